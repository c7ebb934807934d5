/*
 * Loads an XML component document and builds objects from its top-level elements through an
 * attached ComponentParser, keyed by each element's id attribute. A static name-to-factory
 * registry lets factories find each other; initializeComponentFactory registers a factory only
 * after its document loads, and close removes it. Built objects are cached per id unless the
 * element says singleton="false". getComponent yields null while no parser is set, so
 * setComponentParser, which also links the parser back to this factory, comes first.
 */
package com.obmerex.component.factory;

import com.obmerex.component.ComponentLogger;
import com.obmerex.component.ComponentNotDefinedException;
import com.obmerex.component.xml.ComponentParser;
import com.obmerex.component.xml.XMLDocumentLoader;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 组件工厂类，用来产生和维护组件。
 */

public class ComponentFactory
{
	/**
	 * Static registry from factory name to factory, shared by every instance and created lazily on
	 * the first add.
	 */
	private static Map factories;

	private String fileName;

	private String name;

	/**
     * 缓存的组件，也就是共享的组件(没有<code>singleton</code>属性或者<code>singleton</code>属性值不为<code>false</code>)
     */
	protected Map componentCache = new HashMap();

	protected Document document;

	protected ComponentParser componentParser;

	protected static String MBEAN_EXPORTOR = "mbeanExportor";

	/**
	 * Registers factory under name, replacing any factory already stored under the same name.
	 */
	public static void addComponentFactory(String name,
			ComponentFactory factory)
	{
		if (factories == null)
		{
			factories = new HashMap();
		}
		factories.put(name, factory);
	}

	/**
	 * Does nothing when no factory was ever registered.
	 */
	public static void removeComponentFactory(String name)
	{
		if (factories != null)
		{
			factories.remove(name);
		}
	}

	/**
	 * Returns null both when nothing was ever registered and when name is unknown.
	 */
	public static ComponentFactory getComponentFactory(String name)
	{
		if (factories == null)
		{
			return null;
		}
		return (ComponentFactory) factories.get(name);
	}

	/**
	 * A load failure is logged with its cause; the factory is then not registered and document
	 * stays null.
	 */
	public ComponentFactory initializeComponentFactory(String name,
			String fileName)
	{
		// Name and file are recorded before loading, so they stay set even when the load fails and
		// the factory is left unregistered.
		this.fileName = fileName;
		this.name = name;
		try
		{
			document = loadXMLDocument(fileName);
			addComponentFactory(name, this);
		} catch (Exception e)
		{
			ComponentLogger.log(Level.ERROR,
					"Exception while loading component file " + fileName, e);
		}
		// Returns this even after a failed load, so callers tell success by a non-null document or
		// by the registry.
		return this;
	}

	/**
	 * Parses an XML string instead of the loaded file: docSrc becomes bytes in the named charset,
	 * is loaded as a fresh DOM, and its root is handed to the parser with that new document; the
	 * result is not cached and the factory's own document is not replaced.
	 */
	public Object parseDocument(String docSrc, String encode) throws Exception
	{
		XMLDocumentLoader loader = new XMLDocumentLoader();
		// An unsupported encode name makes getBytes throw, and that exception reaches the caller.
		Document document = loader.loadXMLDocument(new ByteArrayInputStream(
				docSrc.getBytes(encode)));
		return componentParser.parseTheElement(document, document
				.getDocumentElement());
	}

	/**
	 * Overridable source of the document; initializeComponentFactory obtains document through it.
	 */
	protected Document loadXMLDocument(String fileName) throws Exception
	{
		XMLDocumentLoader loader = new XMLDocumentLoader();
		return loader.loadXMLDocument(fileName);
	}

	/**
	 * Builds the root element anew on every call; unlike getComponent, nothing is cached here.
	 */
	public Object getRootComponent() throws Exception
	{
		Element element = document.getDocumentElement();
		return componentParser.parseTheElement(document, element);
	}

	/**
     * 根据组件的id获取组件(产生组件的实例)。
     * 
     * @param name 组件的id
     * @return 组件实例
     * @throws ComponentNotDefinedException
     */
	public Object getComponent(String name)
			throws ComponentNotDefinedException, Exception
	{
		// check out the componentCache
		// if exist return the same instance
		Object aBean = componentCache.get(name);
		// A cached instance is returned without reparsing; a null result is never cached, so such
		// lookups rebuild on each call.
		if (aBean != null)
		{
			return aBean;
		}
		// Only direct element children of the root are searched by id, so nested elements cannot
		// be fetched by name.
		Node aNode = findElementNode(document, name);

		if (aNode == null)
		{
			throw new ComponentNotDefinedException(
					"Component named '" + name + "' not defined in component factory "
							+ this.name);
		}
		try
		{
			// The id exists but nothing can be built without a parser, so null is returned and
			// nothing is cached.
			if (componentParser == null)
			{
				return null;
			}
			Object bean = componentParser.parseTheElement(document, aNode);
			// Example: singleton="false" builds a new object on every call; a missing attribute or
			// any other value, such as "no", caches the first object for later calls.
			if (bean != null
					&& !"false".equals(getNodeAttributeValue("singleton", aNode)))
			{
				componentCache.put(name, bean);
			}
			return bean;
		} catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Linear scan of the root's direct children returning the first element whose id matches, so
	 * duplicate ids resolve to the earliest one.
	 */
	public Node findElementNode(Document doc, String id)
	{
		Element element = doc.getDocumentElement();
		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& id.equals(getNodeAttributeValue("id", node)))
			{
				return node;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null node or name, a node without attributes such as a text node, or an
	 * absent attribute; otherwise the raw attribute text, which may be empty.
	 */
	public String getNodeAttributeValue(String attrName, Node node)
	{
		if (node == null || attrName == null)
		{
			return null;
		}
		NamedNodeMap attrs = node.getAttributes();
		if (attrs == null)
		{
			return null;
		}
		Node attrNode = attrs.getNamedItem(attrName);
		if (attrNode != null)
		{
			return attrNode.getNodeValue();
		} else
		{
			return null;
		}
	}

	/**
	 * Like the two-argument lookup, but the tag name must also equal nodeName, and a null id
	 * returns null at once.
	 */
	public Node findElementNode(Document doc, String nodeName, String id)
	{
		if (id == null)
		{
			return null;
		}
		Element element = doc.getDocumentElement();
		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& nodeName.equals(node.getNodeName())
					&& id.equals(getNodeAttributeValue("id", node)))
			{
				return node;
			}
		}
		return null;
	}

	public ComponentParser getComponentParser()
	{
		return componentParser;
	}

	/**
	 * Two-way link: the parser's factory is pointed here, so the parser's attribute lookups and
	 * refBean resolution go through this factory.
	 */
	public void setComponentParser(ComponentParser componentParser)
	{
		this.componentParser = componentParser;
		componentParser.setComponentFactory(this);
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gathers the interfaces declared directly by obj's class and by each superclass up to Object,
	 * in that order; interfaces extended by interfaces are not added and duplicates are kept. The
	 * buffer starts at ten slots, grows to count+len+10 when a batch does not fit, and is trimmed
	 * to count at the end. Example: a class implementing two interfaces whose superclass
	 * implements one yields three entries.
	 */
	protected Class[] getObjectInterfaces(Object obj)
	{
		Class tmp[] = new Class[10];
		int count = 0;
		Class aClass = obj.getClass();
		do
		{
			Class interfaces[] = aClass.getInterfaces();
			int len = interfaces.length;
			if (len > 0)
			{
				if (len + count > tmp.length)
				{
					Class buf[] = new Class[count + len + 10];
					System.arraycopy(tmp, 0, buf, 0, count);
					tmp = buf;
				}
				System.arraycopy(interfaces, 0, tmp, count, len);
				count += len;
			}
			aClass = aClass.getSuperclass();
		} while (aClass != null);
		Class aBuf[] = new Class[count];
		System.arraycopy(tmp, 0, aBuf, 0, count);
		return aBuf;
	}

	/**
     * 关闭组件工厂
     */
	public void close()
	{
		// Only unregisters under the current name; componentCache and document are kept, and after
		// a setName the entry stored under the old name remains.
		removeComponentFactory(getName());
	}

	/**
	 * get mapped class name from the xml document
	 * 
	 * @param document
	 * @param elementNode
	 * @return
	 * @throws Exception
	 */
	public String getMapedClassName(Document document, Node elementNode)
			throws Exception
	{
		// Maps an element's tag name to a class through the map children of the first classMap,
		// matching map id against the tag. The given document is searched first; when it has no
		// classMap or no match and differs from this factory's document, the factory's document is
		// searched too. Example: tag "pool" with a map id="pool" class="x.Pool" returns "x.Pool".
		String nodeName = elementNode.getNodeName();
		if (document != null)
		{
			// getElementsByTagName searches all descendants, so a classMap anywhere in the tree
			// counts, and only the first found is read.
			NodeList classMapNode = document.getDocumentElement()
					.getElementsByTagName("classMap");
			if (classMapNode == null || classMapNode.getLength() == 0)
			{
				// no classMap defined
				if (document == this.document || this.document == null)
				{
					// With the factory's own document, or no factory document, there is nowhere
					// else to look.
					return null;
				}
			} else
			{
				NodeList classDefNode = classMapNode.item(0).getChildNodes();
				for (int i = 0; i < classDefNode.getLength(); i++)
				{
					Node node = classDefNode.item(i);
					if ("map".equals(node.getNodeName()))
					{
						// Each map child must carry id and class attributes; a missing one throws
						// NullPointerException.
						String id = node.getAttributes().getNamedItem("id")
								.getNodeValue();
						if (id.equals(nodeName))
						{
							return node.getAttributes().getNamedItem("class")
									.getNodeValue();
						}
					}
				}
			}
		}
		// Fallback to the factory's own classMap, reached only for a different document, such as
		// one built by parseDocument.
		if (document != this.document && this.document != null)
		{
			NodeList classMapNode = this.document.getDocumentElement()
					.getElementsByTagName("classMap");
			if (classMapNode == null || classMapNode.getLength() == 0)
			{
				// no classMap defined
				return null;
			}
			NodeList classDefNode = classMapNode.item(0).getChildNodes();
			for (int i = 0; i < classDefNode.getLength(); i++)
			{
				Node node = classDefNode.item(i);
				if ("map".equals(node.getNodeName()))
				{
					String id = node.getAttributes().getNamedItem("id")
							.getNodeValue();
					if (id.equals(nodeName))
					{
						return node.getAttributes().getNamedItem("class")
								.getNodeValue();
					}
				}
			}
		}
		return null;
	}

}
