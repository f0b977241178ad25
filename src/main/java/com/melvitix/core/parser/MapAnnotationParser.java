package com.melvitix.core.parser;

import com.melvitix.core.model.BankInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析地图注解xml类.
 *
 */
public final class MapAnnotationParser extends DefaultHandler {

	private List annotations = null;

	private BankInfo currentAnnotation = null;

	private String currentElement = null;

	/**
	 * 创建地图注解的List集合.
	 *
	 * @param xmlStream
	 *            the xml stream
	 * @return the list
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ParserConfigurationException
	 *             the parser configuration exception
	 * @throws SAXException
	 *             the sAX exception
	 */
	public static List parseMapAnnotations(InputSource xmlStream)
			throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		MapAnnotationParser saxParser = new MapAnnotationParser();
		parser.parse(xmlStream, saxParser);
		return saxParser.annotations;
	}

	/**
	 * 不加载外部实体.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty input, so no outside content is loaded.
		return new InputSource(new StringReader(""));
	}

	/**
	 * XML开始解析.
	 */
	@Override
	public void startDocument() {
		// A new list is made per document; parseMapAnnotations returns it.
		annotations = new ArrayList();
	}

	/**
	 * XML解析结束.
	 *
	 * @param uri
	 *            the uri
	 * @param localName
	 *            the local name
	 * @param name
	 *            the name
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		// Any closing tag stores the pending annotation. All data comes from attributes, so the
		// first end tag after MapAnnotation completes it.
		if (null != currentAnnotation) {
			annotations.add(currentAnnotation);
		}
		currentAnnotation = null;
	}

	/**
	 * XML元素解析开始.
	 *
	 * @param uri
	 *            the uri
	 * @param localName
	 *            the local name
	 * @param name
	 *            the name
	 * @param atts
	 *            the atts
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) {
		// This compares the qualified name; a namespace prefix prevents a match.
		if ("MapAnnotation".equals(name)) {
			currentAnnotation = new BankInfo();
			// Each value is the attribute's raw text, or null if the attribute is absent. lat and
			// lon are kept as strings and must be parsed by the caller.
			currentAnnotation.id = atts.getValue("id");
			currentAnnotation.address1 = atts.getValue("address1");
			currentAnnotation.address2 = atts.getValue("address2");
			currentAnnotation.description = atts.getValue("description");
			currentAnnotation.lat = atts.getValue("lat");
			currentAnnotation.lon = atts.getValue("lon");
			currentAnnotation.misc = atts.getValue("misc");
			currentAnnotation.phone = atts.getValue("phone");
			currentAnnotation.pin = atts.getValue("pin");
			currentAnnotation.title = atts.getValue("title");
			currentAnnotation.type = atts.getValue("type");
			currentAnnotation.fax = atts.getValue("fax");
			currentAnnotation.email = atts.getValue("email");
			currentAnnotation.website = atts.getValue("website");
		}
	}

	/**
	 * 解析字符.
	 *
	 * @param ch
	 *            the ch
	 * @param start
	 *            the start
	 * @param length
	 *            the length
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

	}
}
