/*
 * Message for opcode 'l' with no payload; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingAttributeListMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingAttributeListMessage AgentId:" + id;
	}
}
