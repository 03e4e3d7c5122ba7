/*
 * Builds an 'I' message whose body is the agent version string encoded in the platform default
 * charset.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

public class OutgoingVersionMessage extends OutgoingMessage {

	public OutgoingVersionMessage(String agentVersion) throws IOException {
		super((byte) 'I');
		writeBytes(agentVersion.getBytes());
	}
}
