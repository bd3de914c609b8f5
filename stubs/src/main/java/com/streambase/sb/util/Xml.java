// Stand-in for the StreamBase server API: small helpers for reading XML documents.
package com.streambase.sb.util;

import com.streambase.sb.StreamBaseException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML into a DOM document and finds elements and attributes in it.
 */
public final class Xml {

	private Xml() {
	}

	/**
	 * Parses the stream, leaving out comments.
	 *
	 * @throws StreamBaseException when the stream cannot be read or is not well-formed XML
	 */
	public static Document parse(InputStream in) throws StreamBaseException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Fatal errors are thrown, not also printed to standard error.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(in);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new StreamBaseException(MessageFormat.format("Unable to parse XML: {0}", e.getMessage()));
		}
	}

	/**
	 * @throws StreamBaseException when the element's tag is not the given one
	 */
	public static void expectTag(Element element, String tag) throws StreamBaseException {
		if (!element.getTagName().equals(tag)) {
			throw new StreamBaseException(MessageFormat.format("Expected element {0}, found {1}", tag, element.getTagName()));
		}
	}

	/**
	 * The direct child elements of parent with the given tag, in document order.
	 */
	public static List<Element> findAllElements(Element parent, String tag) {
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int index = 0; index < children.getLength(); ++index) {
			Node child = children.item(index);
			if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(tag)) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	/**
	 * The value of the element's attribute, or null when the element does not have it.
	 */
	public static String attribute(Element element, String name) {
		if (!element.hasAttribute(name)) {
			return null;
		}
		return element.getAttribute(name);
	}
}
