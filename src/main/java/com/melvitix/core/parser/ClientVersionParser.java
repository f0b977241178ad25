package com.melvitix.core.parser;

import com.melvitix.core.model.ClientVersion;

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
 * 解析客户端版本信息xml.
 *
 */
public final class ClientVersionParser extends DefaultHandler {

	private List clients = null;

	private ClientVersion currentClient = null;

	private String currentElement = null;

	/**
	 * 创建客户端版本信息的List集合.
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
	public static List parseClientVersions(InputSource xmlStream)
			throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ClientVersionParser saxParser = new ClientVersionParser();
		parser.parse(xmlStream, saxParser);
		return saxParser.clients;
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
		// A new list is made per document; parseClientVersions returns it.
		clients = new ArrayList();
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
		// Any closing tag stores the pending client. Data comes only from attributes, so it is
		// complete by its first end tag.
		if (null != currentClient) {
			clients.add(currentClient);
		}
		currentClient = null;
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
		// The element name is compared by exact qualified name.
		if ("AndroidClient".equals(name)) {
			currentClient = new ClientVersion();
			currentClient.setId(atts.getValue("id"));
			currentClient.setVersion(atts.getValue("version"));
			// Attribute names are lower case and case-sensitive; "versionCode" would not be read.
			// Absent attributes give null.
			currentClient.setVersionCode(atts.getValue("versioncode"));
			currentClient.setForceUpgrade(atts.getValue("forceupgrade"));
			currentClient.setUrl(atts.getValue("url"));
			currentClient.setDesc(atts.getValue("desc"));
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
