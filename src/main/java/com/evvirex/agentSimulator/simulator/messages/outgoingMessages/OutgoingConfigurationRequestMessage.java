package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * ConfigurationRequest Outgoing Message
 */
public class OutgoingConfigurationRequestMessage extends OutgoingMessage
{
	/**
	 * Constructor
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingConfigurationRequestMessage() throws IOException
	{
		// Opcode 71 with a parameter of 0.
		super((byte) 71);
		writeInteger(0);
	}

	/**
	 * Constructor
	 * @param configurationParameter configuration Parameter
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingConfigurationRequestMessage(Integer configurationParameter) throws IOException
	{
		// Same opcode as the no-argument form, with the given parameter in place of the 0.
		super((byte) 71);
		writeInteger(configurationParameter);
	}
}
