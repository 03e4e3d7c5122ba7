package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * AttributeValueList Outgoing Message
 */
public class OutgoingAttributeValueListMessage extends OutgoingMessage
{
	// EPM Blacklist prefix.
	private static final String SA_BLACK_LIST_PREFIX = "<UnreachableEPMList>";
	// EPM Blacklist suffix.
	private static final String SA_BLACK_LIST_SUFFIX = "</UnreachableEPMList>";

	/**
	 * Constructor
	 * @param values Value list
	 * @param BlackListData black list data
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingAttributeValueListMessage(String values, String BlackListData) throws IOException
	{
		// Opcode 86. The body is two int-prefixed strings: the value list, then the black list
		// data wrapped in UnreachableEPMList tags. An empty black list still yields the tag pair.
		super((byte) 86);
		writeStringIntPrefix(values);
		writeStringIntPrefix(SA_BLACK_LIST_PREFIX + BlackListData + SA_BLACK_LIST_SUFFIX);
	}

	@Override
	public String toString() {
		return super.toString() + ", byte array output stream :" + baos.toString();
	}
}
