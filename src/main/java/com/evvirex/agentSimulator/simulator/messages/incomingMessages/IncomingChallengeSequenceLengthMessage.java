/*
 * Message for opcode 'C' with no payload decoding; construct fills in only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingChallengeSequenceLengthMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingChallengeSequenceLengthMessage, AgentId:" + id;
	}
}
