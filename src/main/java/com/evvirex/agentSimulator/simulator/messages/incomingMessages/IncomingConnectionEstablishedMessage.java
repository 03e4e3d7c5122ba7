/*
 * Marks an established connection for an agent id. It is built directly from that id and carries
 * no payload bytes.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingConnectionEstablishedMessage extends IncomingMessage {

	public IncomingConnectionEstablishedMessage(Integer agentId) {
		this.id = agentId;
	}
	
	@Override
	public String toString() {
		return "IncomingConnectionEstablishedMessage, AgentId:" + id;
	}
}
