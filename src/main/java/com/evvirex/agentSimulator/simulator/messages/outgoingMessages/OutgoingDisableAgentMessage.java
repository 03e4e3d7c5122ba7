package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * DisableAgent Outgoing Message
 */
public class OutgoingDisableAgentMessage extends OutgoingMessage
{
	/**
	 * Constructor
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingDisableAgentMessage() throws IOException
	{
		// Opcode 102 alone. This message carries no body.
		super((byte) 102);
	}
}
