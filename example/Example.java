/*
 * Builds a component factory named "shops" from example/components.xml, fetches it back by that
 * name, prints three configured shops and one parsed from an inline XML string, then closes it.
 */
import com.obmerex.component.factory.ComponentFactory;
import com.obmerex.component.xml.GeneralComponentParser;

import org.apache.log4j.BasicConfigurator;

/**
 * Plays the caller of the library: loads example/components.xml and prints what it builds.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Sends log4j output to the console, so errors logged during loading or parsing show up.
		BasicConfigurator.configure();
		new ComponentFactory().initializeComponentFactory("shops",
				"example/components.xml").setComponentParser(
				new GeneralComponentParser());
		ComponentFactory factory = ComponentFactory.getComponentFactory("shops");
		System.out.println(factory.getComponent("corner"));
		System.out.println(factory.getComponent("station"));
		System.out.println(factory.getComponent("airport"));
		System.out.println(factory.parseDocument(
				"<shop name=\"Pop-up Shop\" staff=\"1\"/>", "UTF-8"));
		factory.close();
	}
}
