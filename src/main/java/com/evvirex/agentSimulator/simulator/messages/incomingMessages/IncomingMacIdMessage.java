/*
 * Extracts an endpoint id from XML. getEpId decodes the given bytes as UTF-8 and parses them with
 * DOCTYPE declarations refused and entity references left unexpanded. It keeps the EpId value in
 * macEpId so toString can show it. It works on the bytes passed in, not on the message field.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IncomingMacIdMessage extends IncomingMessage {

	public Integer macEpId;


	public Integer getEpId(byte[] message) throws ParserConfigurationException, XPathExpressionException, IOException, SAXException
	{
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document document = db.parse(new InputSource(new StringReader(new String(message,  "UTF-8"))));

		// The first EpId element's text is parsed as an int. If there is no such element, XPath
		// yields an empty string and Integer.valueOf throws NumberFormatException.
		macEpId = Integer.valueOf(xp.evaluate("//EpId", document.getDocumentElement()));

		return macEpId;
	}

	@Override
	public String toString() {
		return "IncomingMacIdMessage, AgentId:" + id + "  macEpId=" + macEpId;
	}



}
