package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the main interface for all agent states
 * 
 * 
 */
public interface AgentState {
	/**
	 * gets script message and updates the relevant agent context (which is probably the state that agent uses) 
	 * @param socket - relevant socket
	 * @param message script message to process
	 * @throws IOException
	 */
	void processOutgoingMessage(AgentContext socket, ScriptDelayedMessage message) throws IOException;
	/**
	 * gets a message from EPM server and updates the relevant agent context (which is probably the state that agent uses)
	 * @param socket - relevant socket
	 * @param message from EPM server to process
	 * @throws IOException
	 */
	void processIncomingMessage(AgentContext socket, IncomingMessage message) throws IOException;
	/** the agent received a back off wake up message
	 * @param scheduledMessage the back off wake up message
	 * @param logger the logger of the class
	 * @param socket - relevant socket
	 */
	void processBackOffMessage(AgentContext socket, DelayedMessage scheduledMessage, Logger logger);
	
    /**
     * Used to send a message to the EPM server and update the relevant agent context accordingly.
     * @param socket - relevant socket
     */
    void sendMessage(AgentContext socket, OutgoingMessage outgoingMessage) throws IOException;
}
