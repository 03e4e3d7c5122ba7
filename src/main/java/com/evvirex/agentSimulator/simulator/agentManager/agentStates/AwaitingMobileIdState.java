/*
 * Handles a mobile-device agent while it waits for its id from the EPM. A mobile id message stores
 * the id and moves the agent straight to fully connected; unlike the agent-id path, no
 * configuration request is sent. A lost connection triggers a reconnect. A redirect hands the
 * agent to another EPM and keeps it in this state. Anything else goes to the unexpected-message
 * handling.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMobileIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingRedirectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting Mobile Id State
 * 
 * 
 */
public class AwaitingMobileIdState extends AbstractState implements AgentState{
	private static AwaitingMobileIdState instance = new AwaitingMobileIdState();
	private static Logger logger = Logger.getLogger(AwaitingMobileIdState.class.getName());

	public static AwaitingMobileIdState instance() { return instance; }

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) throws IOException {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException {

		if (message instanceof IncomingLostConnectionMessage)
			onConnectionLostMessage(context, logger);
		else if (message instanceof IncomingMobileIdMessage) {
			logger.info(context.getIdString() + " received id for mobile device (IncomingMobileIdMessage)");
			IncomingMobileIdMessage mobileIdMessage = (IncomingMobileIdMessage) message;

			// Logs the whole message through its string form at debug level.
			logger.debug("mobileIdMessage = " + mobileIdMessage);

			// The message's mobileEpId becomes the context's global id before the state changes.
			context.setGlobalId(mobileIdMessage.mobileEpId);
			context.setState(FullyConnectedState.instance());
		}
		else if (message instanceof IncomingRedirectMessage) {
			int newEpmId = ((IncomingRedirectMessage)message).epmId;
			logger.debug(context.getIdString() + " recieved a redirect message To EPM ID(" + newEpmId + ")");
			// No state change follows, so the agent keeps waiting for a mobile id in this state.
			context.redirect(newEpmId);
		}
		else {
			onUnexpectedMessage(context, logger, message);
		}
	}
}
