package com.ixravel.openxlib.lib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the answer of the OpenX delivery script (ax.php), an xml document of simple elements.
 */
public class OpenXDataXmlParser {
	private Document document;

	public OpenXDataXmlParser(String xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	// the text of the first element with this tag, "" if there is none
	public String getElement(String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent().trim();
	}
}
