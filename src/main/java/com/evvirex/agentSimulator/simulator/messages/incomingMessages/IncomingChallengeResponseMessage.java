/*
 * Message for opcode 'r' with no payload; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingChallengeResponseMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingChallengeResponseMessage, AgentId:" + id;
	}
}
