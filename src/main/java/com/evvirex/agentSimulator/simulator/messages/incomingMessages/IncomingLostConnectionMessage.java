package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingLostConnectionMessage extends IncomingMessage {

	/**
	 * Used by IncomingMessage.construct for an 'H' message from the server.
	 */
	public IncomingLostConnectionMessage() {
	}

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
