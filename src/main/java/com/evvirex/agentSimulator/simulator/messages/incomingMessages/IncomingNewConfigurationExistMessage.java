/*
 * Message for opcode 'j' with no payload decoding; it holds only the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingNewConfigurationExistMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingNewConfigurationExistMessage, AgentId:" + id;
	}
}
