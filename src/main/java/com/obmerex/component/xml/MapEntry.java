package com.obmerex.component.xml;

/**
 * Lets a map child contribute a key and a string value instead of the entry object itself.
 */
public class MapEntry
{
    /**
     * The capitalised field names do not change the bean properties, which come from the
     * accessors: key and value.
     */
    private String Key;

    private String Value;

    public String getKey()
    {
        return Key;
    }

    public void setKey(String key)
    {
        Key = key;
    }

    public String getValue()
    {
        return Value;
    }

    public void setValue(String value)
    {
        Value = value;
    }
    
}
