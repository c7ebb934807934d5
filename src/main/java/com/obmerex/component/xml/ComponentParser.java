/*
 * Holds the reflection logic that turns a DOM element's attributes and child components into calls
 * on a built object, leaving parseTheElement and isInnerAttribute to subclasses. Attribute values
 * go through String setters or PropertyEditor conversion, and an optional setAttributes(Map)
 * receives all non-inner attributes afterwards. Children are attached through set/add methods
 * named after the child's class, tag, interfaces, name attribute and superclasses, with List and
 * Map beans as fallbacks. Attribute lookups are delegated to the owning ComponentFactory, which
 * must be linked before use.
 */
package com.obmerex.component.xml;

import com.obmerex.component.ComponentLogger;
import com.obmerex.component.factory.ComponentFactory;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 组件解析器抽象基类，主要用来从组件的配置节点中构造组件。
 * 子类主要需要实现parseTheElement方法。
 */

public abstract class ComponentParser
{
	/**
	 * Back-reference set by the constructor or by ComponentFactory.setComponentParser;
	 * getNodeAttributeValue needs it non-null.
	 */
	protected ComponentFactory componentFactory;

	public ComponentParser()
	{
	}

	public ComponentParser(ComponentFactory componentFactory)
	{
		this.componentFactory = componentFactory;
	}

	/**
	 * 解析指定的元素
	 * 
	 * @param document
	 *            DOM文档对象
	 * @param elementNode
	 *            需要解析的元素
	 * @return 组件，如果解析失败返回null
	 * @throws Exception
	 */
	public abstract Object parseTheElement(Document document, Node elementNode)
			throws Exception;

	/**
	 * Applies each non-inner attribute of elementNode, in NamedNodeMap order, through
	 * setBeanProperty, then passes the collected name-value map to setAttributes(Map) when the
	 * bean's class has that public method.
	 */
	public void setBeanAttributes(Object bean, Node elementNode)
	{
		NamedNodeMap attrs = elementNode.getAttributes();
		HashMap attrMap = new HashMap();
		Method setAttrsMethod = null;
		try
		{
			String methodName = ParserConstance.SET_ATTR_METHOD;
			Class[] params = { Map.class };
			// A failed lookup just leaves setAttrsMethod null, so only per-property setters are
			// used.
			setAttrsMethod = bean.getClass().getMethod(methodName, params);
		} catch (Exception e)
		{
		}
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node attr = attrs.item(i);
			String name = attr.getNodeName();
			String value = attr.getNodeValue();
			if (value != null && !isInnerAttribute(name))
			{
				if (setAttrsMethod != null)
				{
					setBeanProperty(bean, name, value, true);
				} else
				{
					setBeanProperty(bean, name, value, false);
				}
				// The map holds the raw strings, including attributes for which no setter was
				// found.
				attrMap.put(name, value);
			}
		}
		try
		{
			if (setAttrsMethod != null)
			{
				// Called once after all single setters, so it sees the full set; a failure is
				// logged, not thrown.
				setAttrsMethod.invoke(bean, new Object[] { attrMap });
			}
		} catch (Exception e)
		{
			ComponentLogger.log(Level.ERROR, "Exception while invoking "
					+ ParserConstance.SET_ATTR_METHOD + " of "
					+ bean.getClass().getName(), e);
		}
	}

	abstract protected boolean isInnerAttribute(String name);

	/**
     * 给组件的指定属性赋值。<br>
     * 方法尝试使用匹配名称为<code>"set"+name</code>,参数类型为String的set方法，如果没有对应的方法，则使用PropertyEditorManager进行类型转换。
     * @param bean 需要设置属性的对象
     * @param name 属性名称
     * @param value 属性值
     */
	protected void setBeanProperty(Object bean, String name, Object value,
			boolean hasSetAttrsMethod)
	{
		// Only the first letter is upper-cased: "maxSize" becomes setMaxSize.
		String methodName = "set" + name.substring(0, 1).toUpperCase()
				+ name.substring(1);
		// try string set method
		try
		{
			// First choice is a public setX(String); if it exists but throws, the error is logged
			// and the typed search below is skipped.
			Method setterMethod = bean.getClass().getMethod(methodName,
					new Class[] { String.class });
			if (setterMethod != null)
			{
				setterMethod.invoke(bean, new Object[] { value });
				return;
			}
		} catch (NoSuchMethodException e)
		{
		} catch (Exception e)
		{
			ComponentLogger.log(Level.ERROR, "Exception while setting attribute ["
					+ name + "] of " + bean.getClass().getName(), e);
			return;
		}
		// try use proper setmethod
		try
		{
			// Fallback: the first one-argument setX in getMethods order whose parameter type
			// equals value's class is called directly; otherwise a PropertyEditor for the
			// parameter type converts the value. Example: value "30" with setTimeout(int) uses the
			// int editor's setAsText and passes 30. Overloads with no editor are skipped, and if
			// none fit the attribute is dropped without a log.
			Method[] methods = bean.getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				if (methods[i].getName().equals(methodName))
				{
					Class parameterTypes[] = methods[i].getParameterTypes();
					if (parameterTypes.length == 1)
					{
						if (parameterTypes[0].equals(value.getClass()))
						{
							methods[i].invoke(bean, new Object[] { value });
							return;
						}
						PropertyEditor editor = PropertyEditorManager
								.findEditor(parameterTypes[0]);
						if (editor != null)
						{
							// String values go through setAsText; other values are handed to
							// setValue unchanged.
							if (String.class.isAssignableFrom(value.getClass()))
							{
								// set as text
								editor.setAsText((String) value);
							} else
							{
								editor.setValue(value);
							}
							methods[i].invoke(bean, new Object[] { editor
									.getValue() });
							return;
						}
					}
				}
			}
		} catch (Exception e)
		{
			ComponentLogger.log(Level.ERROR, "Exception while setting attribute ["
					+ name + "] of " + bean.getClass().getName(), e);
		}
	}

	/**
	 * 把一个组件作为一个属性加入到另一个组件对象中
	 * 
	 * @param bean
	 *            属性所属的组件
	 * @param addBean
	 *            需要作为属性加入的组件
	 * @param beanTagName
	 *            属性名称
	 * @param nameAttr
	 *            name属性名称
	 */
	public void addComponentToBean(Object bean, Object addBean,
			String beanTagName, String nameAttr)
	{
		// A matching set/add method on the bean wins; otherwise a List bean gets the child
		// appended, a ListEntry as its string only, and a Map bean gets a MapEntry's key and value
		// or the child keyed by its id; any other bean leaves the child unattached without a log.
		Method method = foundAddOrSetBeanMethod(bean, addBean, beanTagName,
				nameAttr);
		if (method != null)
		{
			try
			{
				method.invoke(bean, new Object[] { addBean });
			} catch (Exception e)
			{
				ComponentLogger.log(Level.ERROR, "Exception while invoking "
						+ method.getName() + " of " + bean.getClass().getName(), e);
			}
		} else if (bean instanceof List)
		{
			if (addBean instanceof ListEntry)
			{
				((List) bean).add(((ListEntry) addBean).getValue());
			} else
			{
				((List) bean).add(addBean);
			}
		} else if (bean instanceof Map)
		{
			if (addBean instanceof MapEntry)
			{
				((Map) bean).put(((MapEntry) addBean).getKey(),
						((MapEntry) addBean).getValue());
			} else
			{
				String key = null;
				// trying assess the id,name or key
				Class aclass = addBean.getClass();
				// Getters are tried in the order getId, getName, getKey and only the first one
				// present is used; a null or non-String key, or a throwing getter, skips the put
				// silently.
				Method getMethod = null;
				try
				{
					getMethod = aclass.getMethod("getId", null);
				} catch (Exception e)
				{
				}
				if (getMethod == null)
				{
					try
					{
						getMethod = aclass.getMethod("getName", null);
					} catch (Exception e)
					{
					}
				}
				if (getMethod == null)
				{
					try
					{
						getMethod = aclass.getMethod("getKey", null);
					} catch (Exception e)
					{
					}
				}
				if (getMethod != null)
				{
					try
					{
						key = (String) getMethod.invoke(addBean, null);
						if (key != null) ((Map) bean).put(key, addBean);
					} catch (Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * 根据组件属性名称查找组件中的匹配的方法
	 * 
	 * @param bean
	 *            组件 name 属性名称
	 */
	protected Method foundAddOrSetBeanMethod(Object bean, Object value,
			String beanTagName, String nameAttr)
	{
		// Builds candidate suffixes in priority order: value's class, the capitalised tag, value's
		// direct interfaces, the capitalised name attribute, then each superclass with its
		// interfaces up to Object. For each suffix setX is tried before addX, keeping a
		// one-argument method whose parameter accepts value. Example: tag "listener" holding
		// a.MyListener that implements EventListener tries setMyListener, addMyListener,
		// setListener, addListener, setEventListener, addEventListener, then superclass names.
		Method[] methods = bean.getClass().getMethods();
		// type of the class
		ArrayList classes = new ArrayList();
		classes.add(value.getClass().getName());
		// beantagname
		if (beanTagName != null)
		{
			String tmp = beanTagName.substring(0, 1).toUpperCase()
					+ beanTagName.substring(1);
			classes.add(tmp);
		}
		// type name's interface
		Class aClass = value.getClass();
		Class[] interfaces = aClass.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			classes.add(interfaces[i].getName());
		}
		if (nameAttr != null)
		{
			// set property
			String tmp = nameAttr.substring(0, 1).toUpperCase()
					+ nameAttr.substring(1);
			classes.add(tmp);
		}
		// parent class
		while (aClass.getSuperclass() != null)
		{
			aClass = aClass.getSuperclass();
			classes.add(aClass.getName());
			interfaces = aClass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				classes.add(interfaces[i].getName());
			}
		}
		for (int i = 0; i < classes.size(); i++)
		{
			String className = (String) classes.get(i);
			// Tag and name-attribute candidates have no dot and stay whole; a nested class keeps
			// its dollar part, as in Outer$Inner.
			int idx = className.lastIndexOf(".");
			if (idx != -1)
			{
				// it's a class name. get short name.
				className = className.substring(idx + 1);
			}
			// try set method
			String methodName = "set" + className;
			Method method = getMethodMatch(value, methods, methodName);
			if (method != null) return method;
			// try add method
			methodName = "add" + className;
			method = getMethodMatch(value, methods, methodName);
			if (method != null) return method;
		}
		return null;
	}

	/**
	 * Same search as foundAddOrSetBeanMethod, but only addX methods and no name-attribute
	 * candidate.
	 */
	protected Method foundAddBeanMethod(Object bean, Object value,
			String beanTagName)
	{
		Method[] methods = bean.getClass().getMethods();
		// type of the class
		ArrayList classes = new ArrayList();
		classes.add(value.getClass().getName());
		// beantagname
		if (beanTagName != null)
		{
			String tmp = beanTagName.substring(0, 1).toUpperCase()
					+ beanTagName.substring(1);
			classes.add(tmp);
		}
		// type name's interface
		Class aClass = value.getClass();
		Class[] interfaces = aClass.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			classes.add(interfaces[i].getName());
		}
		// parent class
		while (aClass.getSuperclass() != null)
		{
			aClass = aClass.getSuperclass();
			classes.add(aClass.getName());
			interfaces = aClass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				classes.add(interfaces[i].getName());
			}
		}
		for (int i = 0; i < classes.size(); i++)
		{
			String className = (String) classes.get(i);
			int idx = className.lastIndexOf(".");
			if (idx != -1)
			{
				// it's a class name. get short name.
				className = className.substring(idx + 1);
			}
			// try add method
			String methodName = "add" + className;
			Method method = getMethodMatch(value, methods, methodName);
			if (method != null) return method;
		}
		return null;
	}

	/**
	 * Returns the first method named methodName with exactly one parameter assignable from value's
	 * runtime class; a primitive parameter never matches, since value is a boxed object.
	 */
	protected Method getMethodMatch(Object value, Method[] methods,
			String methodName)
	{
		for (int i = 0; i < methods.length; i++)
		{
			String aMethodName = methods[i].getName();
			if (aMethodName.equals(methodName))
			{
				Class params[] = methods[i].getParameterTypes();
				if (params.length == 1
						&& params[0].isAssignableFrom(value.getClass()))
				{
					return methods[i];
				}
			}
		}
		return null;
	}

	/**
	 * Looks up methodName taking exactly value's class, then its direct superclass; a second miss
	 * throws NoSuchMethodException to the caller.
	 */
	protected void invokBeanMethod(Object bean, String methodName, Object value)
			throws Exception
	{
		Method method;
		try
		{
			method = bean.getClass().getMethod(methodName,
					new Class[] { value.getClass() });
		} catch (Exception e)
		{
			method = bean.getClass().getMethod(methodName,
					new Class[] { value.getClass().getSuperclass() });
		}
		if (method != null)
		{
			method.invoke(bean, new Object[] { value });
			return;
		}
	}

	/**
	 * Delegates to the factory, so it throws NullPointerException when no factory is linked.
	 */
	public String getNodeAttributeValue(String name, Node elementNode)
	{
		return componentFactory.getNodeAttributeValue(name, elementNode);
	}

	public ComponentFactory getComponentFactory()
	{
		return componentFactory;
	}

	public void setComponentFactory(ComponentFactory componentFactory)
	{
		this.componentFactory = componentFactory;
	}

}
