/*
 * Test component whose adder takes any object and whose no-argument initialize sets a flag that
 * tests check.
 */
package com.obmerex.component;

import java.util.ArrayList;
import java.util.List;

public class Root
{
	public String name;

	public boolean initialized;

	public List children = new ArrayList();

	public void addObject(Object child)
	{
		children.add(child);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void initialize()
	{
		initialized = true;
	}
}
