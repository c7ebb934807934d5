package com.obmerex.component.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Loads a DOM document from a file or a stream with the default JAXP parser settings.
 */
public class XMLDocumentLoader
{
	public Document loadXMLDocument(String fileName) throws Exception
	{
		// A new factory and builder are made on every call, so no DocumentBuilder is shared
		// between calls or threads. A relative fileName resolves against the working directory.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new File(fileName));
	}

	public Document loadXMLDocument(InputStream inputStream) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				inputStream);
	}
}
