package com.melvitix.core.parser;

import com.melvitix.core.model.BankInformation;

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
 * 解析银行信息xml类.
 *
 */
public final class BankInfoParser extends DefaultHandler {

	private List bankList = null;

	private BankInformation currentBank = null;

	/**
	 * 创建银行信息的List.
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
	public static List parseBankInfo(InputSource xmlStream)
			throws IOException, ParserConfigurationException, SAXException {
		// Each call builds its own factory, parser and handler, so no state is shared between
		// calls.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		BankInfoParser saxBankInfoReader = new BankInfoParser();
		parser.parse(xmlStream, saxBankInfoReader);
		return saxBankInfoReader.bankList;
	}

	/**
	 * 不加载外部实体.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty input, so DTD or entity references pull in no
		// outside content.
		return new InputSource(new StringReader(""));
	}

	/**
	 * XML开始解析.
	 */
	@Override
	public void startDocument() {
		bankList = new ArrayList();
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
		// Any closing tag stores the pending bank. Fields come only from attributes, so the record
		// is complete by its first end tag, whether that is its own or a child's.
		if (null != currentBank) {
			bankList.add(currentBank);
		}
		currentBank = null;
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
		// This compares the qualified name; a prefixed element name does not match. Attributes
		// that are missing are left null.
		if ("BankInformation".equals(name)) {
			currentBank = new BankInformation();
			// bankIndex is not read from the XML and stays 0.
			currentBank.bankId = atts.getValue("bankId");
			currentBank.icon = atts.getValue("icon");
			currentBank.name = atts.getValue("name");
			currentBank.bankUrl = atts.getValue("bankUrl");
			currentBank.bankIp = atts.getValue("bankIp");
			currentBank.bandNameFirstChar = atts.getValue("bandNameFirstChar");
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
