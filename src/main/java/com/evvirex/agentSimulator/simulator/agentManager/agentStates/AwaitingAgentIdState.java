/*
 * Handles the agent while it waits for its id from the EPM. A lost connection triggers a
 * reconnect. An id message stores the id, requests the configuration and moves the agent to
 * waiting for it. A redirect hands the agent to another EPM and leaves it in this state. Other
 * messages go to the unexpected-message handling.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingAgentIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingRedirectMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingConfigurationRequestMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting Agent Id State
 * 
 * 
 */
public class AwaitingAgentIdState extends AbstractState implements AgentState{
	private static Logger logger = Logger.getLogger(AwaitingAgentIdState.class.getName());
	private static AwaitingAgentIdState instance = new AwaitingAgentIdState();
	
	public static AwaitingAgentIdState instance() {
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) throws IOException {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException {
		if (message instanceof IncomingLostConnectionMessage)
			onConnectionLostMessage(context, logger);
		else if (message instanceof IncomingAgentIdMessage) {
			// The id is stored first, so it stays in the context even if sending the request below
			// fails.
			context.setGlobalId(((IncomingAgentIdMessage)message).physicalId);

			// If this send throws IOException, the exception propagates and the state change below
			// is skipped, so the agent stays in this state.
			sendMessage(context, new OutgoingConfigurationRequestMessage());

			context.setState(AwaitingConfigurationState.instance());
		}
		else if (message instanceof IncomingRedirectMessage) {
			int newEpmId = ((IncomingRedirectMessage)message).epmId;
			logger.debug(context.getIdString() + " recieved a redirect message To EPM ID(" + newEpmId + ")");
			// No state change follows, so the agent keeps waiting for an id in this state.
			context.redirect(newEpmId);
		}
		else {
			onUnexpectedMessage(context, logger, message);
		}
	}

}
