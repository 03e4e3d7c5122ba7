package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * ConfigurationErrors Outgoing Message
 */
public class OutgoingConfigurationErrorsMessage extends OutgoingMessage
{
	// Configuration error errors string.
	private static final String CONF_ERRRORS_STR = "<ConfigurationErrors fatalErrorOccured=\"False\"/>";

	/**
	 * Constructor
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingConfigurationErrorsMessage() throws IOException
	{
		// Opcode 101. The body is always the same XML, reporting that no fatal error occurred.
		super((byte) 101);
		writeStringIntPrefix(CONF_ERRRORS_STR);
	}
}
