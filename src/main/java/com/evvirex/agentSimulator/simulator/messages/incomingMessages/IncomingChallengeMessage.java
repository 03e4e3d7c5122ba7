/*
 * Message for opcode 'c' with no payload; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingChallengeMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingChallengeMessage, AgentId:" + id;
	}
}
