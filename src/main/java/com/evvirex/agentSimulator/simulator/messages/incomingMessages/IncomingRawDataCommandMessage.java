/*
 * Message for opcode 'S' with no payload decoding; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingRawDataCommandMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingRawDataCommandMessage, AgentId:" + id;
	}
}
