/*
 * Exercises the component factory against src/test/resources/components.xml and inline XML
 * strings. Each test gets a fresh factory named "test" with a general parser, and a writer
 * appender on the ComponentLogger logger captures the log text. The tests cover registration by
 * name, class resolution, attribute conversion, lifecycle calls, caching, parent values and child,
 * list and map filling; several build errors are expected to be logged while the build goes on.
 */
package com.obmerex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmerex.component.factory.ComponentFactory;
import com.obmerex.component.xml.GeneralComponentParser;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComponentTest
{
	private ComponentFactory factory;

	private StringWriter log = new StringWriter();

	@Before
	public void setUp()
	{
		Logger.getLogger(ComponentLogger.class).addAppender(
				new WriterAppender(new SimpleLayout(), log));
		factory = new ComponentFactory().initializeComponentFactory("test",
				"src/test/resources/components.xml");
		factory.setComponentParser(new GeneralComponentParser());
	}

	@After
	public void tearDown()
	{
		// Closing unregisters the name "test", as the first test checks; removing the appenders
		// stops earlier writers from getting later output.
		factory.close();
		Logger.getLogger(ComponentLogger.class).removeAllAppenders();
	}

	private Object parse(String xml) throws Exception
	{
		return factory.parseDocument(xml, "UTF-8");
	}

	@Test
	public void factoryIsRegisteredByNameUntilClosed()
	{
		assertSame(factory, ComponentFactory.getComponentFactory("test"));
		factory.close();
		assertNull(ComponentFactory.getComponentFactory("test"));
		// A missing file does not throw: the factory stays unregistered and the error is logged.
		new ComponentFactory().initializeComponentFactory("missing",
				"no/such/file.xml");
		assertNull(ComponentFactory.getComponentFactory("missing"));
		assertTrue(log.toString().startsWith(
				"ERROR - Exception while loading component file no/such/file.xml"));
	}

	@Test
	public void componentIsBuiltByIdAndInitializedWithFactoryName()
			throws Exception
	{
		Bean bean = (Bean) factory.getComponent("plain");
		assertEquals("plain", bean.name);
		// Only the one-argument initialize runs, and it receives the factory name; the no-argument
		// overload is not called as well.
		assertEquals(Arrays.asList(new String[] { "initialize(test)" }),
				bean.calls);
	}

	@Test
	public void rootComponentGetsEveryTopLevelComponent() throws Exception
	{
		Root root = (Root) factory.getRootComponent();
		// All nine top-level components in the test file are added to the root, and the empty log
		// shows that none failed.
		assertEquals(9, root.children.size());
		assertEquals("", log.toString());
	}

	@Test
	public void parseDocumentUsesTheFactoryClassMap() throws Exception
	{
		// The tag has no class attribute, so its class has to come from the factory's class map.
		assertEquals("x", ((Bean) parse("<thing name='x'/>")).name);
	}

	@Test
	public void classThatCannotBeLoadedIsLoggedAndLeftOut() throws Exception
	{
		Bean bean = (Bean) parse("<x class='com.obmerex.component.Bean'>"
				+ "<child class='no.such.Class'/></x>");
		assertTrue(bean.children.isEmpty());
		assertTrue(log.toString().startsWith(
				"ERROR - Exception while instance node [child] className=no.such.Class"));
	}

	@Test
	public void classIsResolvedFromClassThenImplClassThenClassMap()
			throws Exception
	{
		// Resolution order is the class attribute, then implClass, then the class map; "text"
		// yields the string "a", and an unmapped <v/> yields null.
		assertTrue(factory.getComponent("started") instanceof Bean);
		assertTrue(factory.getComponent("implWins") instanceof Root);
		assertTrue(factory.getComponent("mapped") instanceof Bean);
		assertEquals("a", factory.getComponent("text"));
		assertNull(parse("<v/>"));
	}

	@Test
	public void attributesAreSetConvertedAndPassedToSetAttributes()
			throws Exception
	{
		Bean plain = (Bean) factory.getComponent("plain");
		// The attribute string "7" is converted to int for setSize, while the map passed to
		// setAttributes keeps the raw string.
		assertEquals(7, plain.size);
		assertTrue(plain.flag);
		assertEquals("7", plain.attributes.get("size"));
		Bean started = (Bean) factory.getComponent("started");
		assertEquals(new HashSet(Arrays.asList(new String[] { "id" })),
				started.attributes.keySet());
		// The unconvertible value "big" leaves size at its default of 0 and is logged, not thrown.
		assertEquals(0, ((Bean) parse(
				"<x class='com.obmerex.component.Bean' size='big'/>")).size);
		assertTrue(log.toString().startsWith(
				"ERROR - Exception while setting attribute [size] of com.obmerex.component.Bean"));
	}

	@Test
	public void initializeAttributeAndNoArgumentInitialize() throws Exception
	{
		// "started" records only start, so the named method runs instead of initialize; Root has
		// only a no-argument initialize, and it runs.
		assertEquals(Arrays.asList(new String[] { "start" }),
				((Bean) factory.getComponent("started")).calls);
		assertTrue(((Root) factory.getComponent("implWins")).initialized);
	}

	@Test
	public void sharedComponentsAreCachedAndUnknownIdsThrow() throws Exception
	{
		assertSame(factory.getComponent("plain"), factory.getComponent("plain"));
		// Shared components come from a cache, while "proto" is built afresh on each request.
		assertTrue(factory.getComponent("proto") != factory.getComponent("proto"));
		try
		{
			factory.getComponent("nope");
			fail();
		} catch (ComponentNotDefinedException e)
		{
			assertEquals("Component named 'nope' not defined in component factory test",
					e.getMessage());
		}
	}

	@Test
	public void parentGivesClassValuesAndChildren() throws Exception
	{
		Bean derived = (Bean) factory.getComponent("derived");
		// Size 3 and the single child are expected to come from the parent definition.
		assertEquals("derived", derived.name);
		assertEquals(3, derived.size);
		assertEquals(1, derived.children.size());
	}

	@Test
	public void childrenMatchByClassTagNameAndNameAttribute() throws Exception
	{
		Bean owner = (Bean) factory.getComponent("owner");
		assertEquals(2, owner.children.size());
		// The second child is the cached "plain" instance itself, not a new copy.
		assertSame(factory.getComponent("plain"), owner.children.get(1));
		assertEquals("h", owner.helper);
		assertEquals("o", owner.other);
	}

	@Test
	public void listsAndMapsAreFilled() throws Exception
	{
		Bean owner = (Bean) factory.getComponent("owner");
		assertEquals(Arrays.asList(new String[] { "a", "b" }), owner.items);
		assertEquals("v1", owner.table.get("k1"));
		assertTrue(owner.table.get("i") instanceof Bean);
		assertTrue(owner.table.get("r") instanceof Root);
		assertTrue(owner.table.get("k") instanceof Keyed);
		assertEquals(4, owner.table.size());
	}
}
