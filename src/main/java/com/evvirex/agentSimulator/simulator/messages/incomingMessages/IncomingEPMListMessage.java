/*
 * Message for opcode 'u' with no payload; it holds only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingEPMListMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingEPMListMessage, AgentId:" + id;
	}
}
