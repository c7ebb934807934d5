/*
 * Wraps one string; addComponentToBean adds just that string to a List bean.
 */
package com.obmerex.component.xml;

public class ListEntry
{
    private String Value;

    public String getValue()
    {
        return Value;
    }

    public void setValue(String value)
    {
        Value = value;
    }
    
}
