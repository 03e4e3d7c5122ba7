/*
 * Message for opcode 'U' with no payload; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingFileUploadCommandMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingFileUploadCommandMessage, AgentId:" + id;
	}
}
