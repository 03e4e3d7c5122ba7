/*
 * Builds a message with opcode 'F' that adds no fields of its own.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

public class OutgoingStopAgentMessage extends OutgoingMessage {

	public OutgoingStopAgentMessage() throws IOException {
		super((byte) 'F');
	}
}
