/*
 * Test bean whose only property is a key with plain accessors.
 */
package com.obmerex.component;

public class Keyed
{
	private String key;

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
