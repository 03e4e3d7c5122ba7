package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.agentManager.SessionContext;

import java.io.IOException;

/**
 * Session disconnection Outgoing Message
 */
public class OutgoingSessionDisconnectionMessage extends OutgoingMessage
{
	/**
	 * Constructor.
	 * @param sessionContext Session context object
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingSessionDisconnectionMessage(SessionContext sessionContext) throws IOException
	{
		// Opcode 100. The body is only the session's EPM path id.
		super((byte) 100);
		writeInteger(sessionContext.getEPMPathId());	
	}
}
