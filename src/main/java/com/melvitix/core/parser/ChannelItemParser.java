package com.melvitix.core.parser;

import com.melvitix.core.model.ChannelItem;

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
 * 解析渠道信息.
 *
 */
public final class ChannelItemParser extends DefaultHandler {

	private List items = null;

	private String currentElement = null;

	private ChannelItem currentItem = null;

	/**
	 * Left as "" for the public no-argument constructor. parseItems always passes the caller's
	 * type.
	 */
	private String typeFilter = "";

	private boolean inChannel = false;

	/**
	 * Instantiates a new channel item parser.
	 */
	public ChannelItemParser() {

	}

	/**
	 * Instantiates a new channel item parser.
	 *
	 * @param filter
	 *            the filter
	 */
	private ChannelItemParser(String filter) {
		// A null filter throws NullPointerException at the first channel element.
		this.typeFilter = filter;
	}

	/**
	 * 根据条件解析渠道需要信息并存放到List集合.
	 *
	 * @param xmlStream            the xml stream
	 * @param type            the type
	 * @return the list
	 * @throws IOException            Signals that an I/O exception has occurred
	 * @throws ParserConfigurationException            the parser configuration exception
	 * @throws SAXException            the sAX exception
	 */
	public static List parseItems(InputSource xmlStream, String type)
			throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ChannelItemParser saxParser = new ChannelItemParser(type);
		parser.parse(xmlStream, saxParser);
		return saxParser.items;
	}

	/**
	 * 不加载外部实体.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	/**
	 * XML开始解析.
	 */
	@Override
	public void startDocument() {
		items = new ArrayList();
	}

	/**
	 * XML解析结束.
	 *
	 * @param uri            the uri
	 * @param localName            the local name
	 * @param name            the name
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		// An item is stored only at its own end tag, after its child texts are read.
		if ("item".equals(name)) {
			if (null != currentItem) {
				items.add(currentItem);
			}
			currentItem = null;
		}
		else if ("channel".equals(name)) {
			// Closing any channel stops collecting until a matching channel opens.
			inChannel = false;
		}
		// Cleared at every end tag so whitespace between elements is not written into the last
		// field.
		currentElement = null;
	}

	/**
	 * XML元素解析开始.
	 *
	 * @param uri            the uri
	 * @param localName            the local name
	 * @param name            the name
	 * @param atts            the atts
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) {
		if ("channel".equals(name)) {
			String type = atts.getValue("type");
			// The channel's type must equal the filter exactly. The filter "all" accepts every
			// channel, and a channel with no type attribute only matches "all".
			if (this.typeFilter.equals(type)) {
				inChannel = true;
			}
			else if (this.typeFilter.equals("all")) {
				inChannel = true;
			}
		}
		else if ("item".equals(name) && inChannel) {
			currentItem = new ChannelItem();
			// The id comes from the first attribute by position, not by name. Text that is not a
			// number, or no attribute at all, throws NumberFormatException out of parseItems.
			currentItem.setId(Integer.parseInt(atts.getValue(0)));
		}
		currentElement = name;
	}

	/**
	 * 根据当前元素存放解析值.
	 *
	 * @param ch            the ch
	 * @param start            the start
	 * @param length            the length
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (null != currentItem && null != currentElement) {
			// The parser may deliver one text in several chunks (around an entity, for example), so
			// each call appends to the field.
			String elementVal = new String(ch, start, length);
			if ("link".equals(currentElement)) {
				currentItem.setLink(null == currentItem.getLink() ? elementVal : currentItem.getLink() + elementVal);
			}
			else if ("startDate".equals(currentElement)) {
				currentItem.setStartDate(null == currentItem.getStartDate() ? elementVal : currentItem.getStartDate() + elementVal);
			}
			else if ("endDate".equals(currentElement)) {
				currentItem.setEndDate(null == currentItem.getEndDate() ? elementVal : currentItem.getEndDate() + elementVal);
			}
		}
	}
}
