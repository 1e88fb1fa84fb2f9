package com.ixravel.openxlib.lib;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a VAST video ad document: an InLine ad with its media file and video clicks, or a Wrapper pointing to another VAST.
 */
public class VASTXmlParser {
	private Document document;

	public VASTXmlParser(String xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public boolean hasWrapper() {
		return document.getElementsByTagName("Wrapper").getLength() > 0;
	}

	// url of the (first) media file, null if there is none
	public String getMediaFileUrl() {
		return getFirst("MediaFile");
	}

	// where a touch on the video leads, null if not given
	public String getClickThroughUrl() {
		return getFirst("ClickThrough");
	}

	// the click tracking urls (Strings), empty if there are none
	public List getClickTrackingUrl() {
		List<String> urls = new ArrayList<String>();
		NodeList nodes = document.getElementsByTagName("ClickTracking");
		for (int i = 0; i < nodes.getLength(); i++) {
			urls.add(nodes.item(i).getTextContent().trim());
		}
		return urls;
	}

	private String getFirst(String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}
}
