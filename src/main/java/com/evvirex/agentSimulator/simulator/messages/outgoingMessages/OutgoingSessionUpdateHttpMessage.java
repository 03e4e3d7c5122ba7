package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingSessionUpdateHttpMessage extends OutgoingMessage
{

	private static final Logger logger = LoggerFactory.getLogger(OutgoingSessionUpdateHttpMessage.class);

	public enum SessionType
	{
		RDP,
		ICA
	}
	
	/**
	 * This is an instance field, so Configuration's attribute ids are read each time a message is
	 * constructed. {0} to {3} are MessageFormat slots.
	 */
	private String attributesAgentLessTemple = 
		"<AttributeValueList>\n" + 
        "         <AttributeValue id=\"" + Configuration.getUserNameAttrId() + "\" type=\"String\" value=\"{0}\" />\n" +
		"\t\t <AttributeValue id=\"" + Configuration.getClientHostnameAttrId() + "\" type=\"String\" value=\"{1}\" />\n" +
        "\t\t <AttributeValue id=\"" + Configuration.getClientIpAttrId() + "\" type=\"String\" value=\"{2}\" />\n" +
        "\t\t <AttributeValue id=\"" + Configuration.getSessionTypeAttrId() + "\" type=\"String\" value=\"{3}\" />\n" +
	    "\t\t </AttributeValueList>"; 

	private String attributesPhysicalAgentTemple = 
		"<AttributeValueList>\n" +
        "         <AttributeValue id=\"" + Configuration.getClientPathPhysicalAttrId()  + "\" type=\"Integer\" value=\"{0}\" />\n" +
        "\t\t <AttributeValue id=\"" + Configuration.getSessionTypeAttrId() + "\" type=\"String\" value=\"{1}\" />\n" +
        "\t\t </AttributeValueList>"; 
					
    /**
     * Construct a SessionUpdateHttpOutgoingMessage object.
     * @param physicalId Physical id
     * @param sessionType session type
     * @throws IOException Any exception that occurred while wring to baos
     */
    public OutgoingSessionUpdateHttpMessage(int physicalId, String sessionType) throws IOException
    {
        super((byte) 75);
        // Every variant opens with int 0, followed by one int-prefixed XML string.
        writeInteger(0);
 
        // The id is passed as a String, since MessageFormat would format an int with locale
        // grouping, so 12345 would become "12,345" in an English locale.
        String attributes = MessageFormat.format(attributesPhysicalAgentTemple, String.valueOf(physicalId), sessionType);

        writeStringIntPrefix(attributes);
    }

    /**
     * Construct a SessionUpdateHttpOutgoingMessage object.
     * @param userName User name
     * @param clientHostName Client host name
     * @param ip IP address.
     * @param sessionType Session type
     * @throws IOException Any exception that occurred while wring to baos
     */
    public OutgoingSessionUpdateHttpMessage(String userName, String clientHostName, String ip, String sessionType) throws IOException
    {
        super((byte) 75);
        writeInteger(0);
 
        String attributes = MessageFormat.format(attributesAgentLessTemple, userName, clientHostName, ip, sessionType);
        logger.debug("userName={}, clientHostname={}, ip={}.\nattributes=[{}]", userName, clientHostName, ip, attributes);

        writeStringIntPrefix(attributes);
    }


    /**
     * Construct a SessionUpdateHttpOutgoingMessage object.
     * @param attributesList attribute value list
     * @throws IOException Any exception that occurred while wring to baos
     */
    public OutgoingSessionUpdateHttpMessage(String attributesList) throws IOException
    {
        super((byte) 75);
        writeInteger(0);
        // The caller's XML is sent exactly as given.
        writeStringIntPrefix(attributesList);
    }

	@Override
	public String toString() {
		return super.toString() + ", byte array output stream :" + baos.toString();
	}
}
