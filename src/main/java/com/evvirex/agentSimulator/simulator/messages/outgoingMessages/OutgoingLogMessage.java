package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * AgentLog Outgoing Message
 */
public class OutgoingLogMessage extends OutgoingMessage
{
	/**
	 * Constructor
	 * @param message Message for a log
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingLogMessage(String message) throws IOException
	{
		// Opcode 76. The body is the log text as one int-prefixed string.
		super((byte) 76);
		writeStringIntPrefix(message);
	}
}
