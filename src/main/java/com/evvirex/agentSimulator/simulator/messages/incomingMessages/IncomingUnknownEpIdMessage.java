/*
 * Message for opcode 'i'. Construct sets only the agent id and nothing from the payload is
 * decoded; it declares its own slf4j logger.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingUnknownEpIdMessage extends IncomingMessage {

	private static Logger LOG = LoggerFactory.getLogger(IncomingUnknownEpIdMessage.class);

	@Override
	public String toString() {
		return "IncomingUnknownEpIdMessage, AgentId:" + id;
	}

}
