/*
 * Message for opcode 'I'. toString shows messageStr, which stays null until getMessageString has
 * run.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingVersionIdentificationMessage extends IncomingMessage {

	@Override
	public String toString() {
		return "IncomingVersionIdentificationMessage, version(" + messageStr + "), AgentId:" + id;
	}
}
