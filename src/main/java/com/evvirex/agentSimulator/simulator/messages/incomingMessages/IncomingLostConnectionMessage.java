package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingLostConnectionMessage extends IncomingMessage {

	/**
	 * Sets only the agent id, so no message bytes or opcode are attached.
	 */
	public IncomingLostConnectionMessage(Integer agentId) {
		this.id = agentId;
	}

	@Override
	public String toString() {
		return "IncomingLostConnectionMessage, AgentId:" + id;
	}
}
