/*
 * Builds an object from a component element: refBean elements resolve through the factory's
 * getComponent, others are instantiated by a no-argument constructor from a class, implClass or
 * classMap-derived name. An element may name a parent element whose class, attributes and children
 * are applied first, after which the element's own attributes and children are applied. Children
 * are built recursively and attached with addComponentToBean, and an init method runs last. An
 * element with no class and only text content yields that text trimmed.
 */
package com.obmerex.component.xml;

import com.obmerex.component.ComponentLogger;
import com.obmerex.component.factory.ComponentFactory;

import java.lang.reflect.Method;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 一般组件解析类
 */
public class GeneralComponentParser extends ComponentParser
{
	/**
	 * Default init method name when the element has no initialize attribute.
	 */
	final static String INIT_METHOD_NAME = "initialize";

	public GeneralComponentParser()
	{
	}

	public GeneralComponentParser(ComponentFactory componentFactory)
	{
		super(componentFactory);
	}

	public Object parseTheElement(Document document, Node elementNode)
			throws Exception
	{
		Object bean;
		// check refBean
		if (ParserConstance.TAG_REF_BEAN.equals(elementNode.getNodeName()))
		{
			// Resolved through the factory, so a cached shared instance is reused rather than
			// built again.
			String beanId = getNodeAttributeValue("id", elementNode);
			return componentFactory.getComponent(beanId);
		}
		// check parent element
		Node parentNode = getParentElement(document, elementNode);
		// Create node object
		// First try to find the class attribute
		String className = getClassName(document, elementNode);
		// The parent's class is used only when the element gives none; example: b with parent="a",
		// where a has class="x.Pool", builds an x.Pool.
		if (className == null && parentNode != null)
		{
			className = getClassName(document, parentNode);
		}
		if (className == null)
		{
			// 当节点不存在类和父节点的时候，如果该节点含有CDATA节点或Text节点,返回Text节点
			// 的值的trim。<br>
			// CDATA节点或Text节点为节点的唯一节点。
			if (elementNode.hasChildNodes())
			{
				NodeList children = elementNode.getChildNodes();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < children.getLength(); i++)
				{
					Node aNode = children.item(i);
					// Only text and CDATA children count; any element or comment child nulls sb
					// and the error below is logged. Example: timeout element holding " 30 "
					// returns "30".
					if (aNode.getNodeType() != Node.CDATA_SECTION_NODE
							&& aNode.getNodeType() != Node.TEXT_NODE)
					{
						// 判断是不是只存在唯一的CDATA节点或Text节点
						sb = null;
						break;
					} else
					{
						sb.append(aNode.getNodeValue());
					}
				}
				if (sb != null)
				{
					return sb.toString().trim();
				}
			}
			ComponentLogger.log(Level.ERROR,
					"Class attribute not set for NodeElement "
							+ elementNode.getNodeName());
			return null;
		}
		try
		{
			// Needs a public no-argument constructor; any failure, linkage errors included, is
			// logged and yields null, so the caller skips this child.
			bean = Class.forName(className).newInstance();
		} catch (Exception e)
		{
			ComponentLogger
					.log(Level.ERROR,
							"Exception while instance node ["
									+ elementNode.getNodeName()
									+ "] className=" + className, e);
			return null;
		} catch (Throwable te)
		{
			ComponentLogger
					.log(Level.ERROR,
							"Exception while instance node ["
									+ elementNode.getNodeName()
									+ "] className=" + className, te);
			return null;
		}
		if (parentNode != null)
		{
			// Parent attributes and children go first, so the element's own setters run later and
			// win for the same property.
			setBeanAttributes(bean, parentNode);
			NodeList nodeList = parentNode.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node aNode = nodeList.item(i);
				// classMap holds class mappings, not components, so it is never built.
				if ("classMap".equals(aNode.getNodeName())) continue;
				// found children and add their attributes
				if (aNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Object subBean = parseTheElement(document, aNode);
					String nameAttr = getNodeAttributeValue("name", aNode);
					if (subBean != null)
					{
						addComponentToBean(bean, subBean, aNode.getNodeName(),
								nameAttr);
					}
				}
			}
		}
		// Add the attributes
		setBeanAttributes(bean, elementNode);
		// and their children node
		NodeList nodeList = elementNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node aNode = nodeList.item(i);
			if ("classMap".equals(aNode.getNodeName())) continue;
			// found children and add their attributes
			if (aNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String nameAttr = getNodeAttributeValue("name", aNode);
				Object subBean = parseTheElement(document, aNode);
				if (subBean != null)
				{
					addComponentToBean(bean, subBean, aNode.getNodeName(),
							nameAttr);
				}
			}
		}
		// do initialize
		doInitializeTheBean(bean, elementNode);
		return bean;
	}

	protected Node getParentElement(Document document, Node elementNode)
	{
		String parentName = getNodeAttributeValue("parent", elementNode);
		if (parentName == null)
		{
			return null;
		}
		return componentFactory.findElementNode(document, parentName);
	}

	/**
	 * 对bean进行初始化
	 * 
	 * @param bean
	 * @param node
	 */
	protected void doInitializeTheBean(Object bean, Node node) throws Exception
	{
		// Tries initMethodName(String) with the factory's name, then initMethodName(); if neither
		// exists nothing happens, but an exception thrown inside either reaches the caller of
		// parseTheElement.
		String initMethodName = null;
		try
		{
			// A missing initialize attribute makes getNamedItem return null, and the swallowed
			// exception leaves the default name.
			initMethodName = node.getAttributes()
					.getNamedItem(ParserConstance.INIT_METHOD).getNodeValue();
		} catch (Exception e)
		{
		}
		if (initMethodName == null)
		{
			initMethodName = INIT_METHOD_NAME;
		}
		try
		{
			Method method = bean.getClass().getMethod(initMethodName,
					new Class[] { String.class });
			method.invoke(bean, new Object[] { componentFactory.getName() });
			return;
		} catch (NoSuchMethodException e)
		{
		}
		try
		{
			Method method = bean.getClass().getMethod(initMethodName,
					new Class[] {});
			method.invoke(bean, new Object[] {});
			return;
		} catch (NoSuchMethodException e)
		{
		}
	}

	/**
	 * These attributes steer construction and init, so setBeanAttributes does not pass them to
	 * bean setters.
	 */
	protected boolean isInnerAttribute(String name)
	{
		if (name.equals(ParserConstance.ATTR_CLASS)
				|| name.equals(ParserConstance.ATTR_IMPL_CLASS))
		{
			return true;
		} else if (name.equals(ParserConstance.INIT_METHOD))
		{
			return true;
		}
		return false;
	}

	public String getClassName(Document document, Node elementNode)
			throws Exception
	{
		// Order: class attribute, then implClass, then the classMap entry for the tag name.
		String className = componentFactory.getNodeAttributeValue(
				ParserConstance.ATTR_CLASS, elementNode);
		if (className == null)
		{
			className = componentFactory.getNodeAttributeValue(
					ParserConstance.ATTR_IMPL_CLASS, elementNode);
		}
		if (className != null)
			return className;
		else if (document == null)
			return null;
		else
			return componentFactory.getMapedClassName(document, elementNode);
	}

}
