/*
 * Test bean that records what the parser does to it: public fields expose each set value, children
 * collects addBean calls, and calls logs every initialize or start call in order, so tests can see
 * which lifecycle method ran.
 */
package com.obmerex.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bean
{
	public String id, name;

	public int size;

	public boolean flag;

	public Map attributes, table;

	public Object helper, other;

	/**
	 * calls and children start empty because they are appended to; items, attributes and table
	 * stay null until their setters run.
	 */
	public List items, calls = new ArrayList(), children = new ArrayList();

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public void setAttributes(Map attributes)
	{
		this.attributes = attributes;
	}

	public void addBean(Bean child)
	{
		children.add(child);
	}

	public void setHelper(Object helper)
	{
		this.helper = helper;
	}

	public void setOther(Object other)
	{
		this.other = other;
	}

	public void setItems(List items)
	{
		this.items = items;
	}

	public void setTable(Map table)
	{
		this.table = table;
	}

	public void initialize(String factoryName)
	{
		calls.add("initialize(" + factoryName + ")");
	}

	public void initialize()
	{
		calls.add("initialize()");
	}

	public void start()
	{
		calls.add("start");
	}
}
