/*
 * Attribute names, tag name and reflective method names that the parsers read from component XML.
 */
package com.obmerex.component.xml;

public class ParserConstance
{
    public static String ATTR_CLASS = "class";

    public static String ATTR_IMPL_CLASS = "implClass";

    public static String INIT_METHOD = "initialize";

    public static String SET_ATTR_METHOD = "setAttributes";

    public static String TAG_REF_BEAN = "refBean";
}
