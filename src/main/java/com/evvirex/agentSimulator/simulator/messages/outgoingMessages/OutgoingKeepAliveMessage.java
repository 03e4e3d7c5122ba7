package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * KeepAlive Outgoing Message
 */
public class OutgoingKeepAliveMessage extends OutgoingMessage
{
	/**
	 * Constructor
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingKeepAliveMessage() throws IOException
	{
		// Opcode 77 alone, with no body.
		super((byte) 77);
	}

}
