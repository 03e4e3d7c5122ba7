/*
 * Handles the agent while it waits for the EPM's authentication reply, using one shared instance.
 * A challenge-sequence-length message moves the agent on to waiting for the EPM list. A challenge
 * message closes the agent. Anything else goes to the base class's unexpected-message handling.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingChallengeMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingChallengeSequenceLengthMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import org.apache.log4j.Logger;

/** the general implementation of the Authentication state
 * 
 * 
 */
public class AuthenticationState extends AbstractState implements AgentState{
	/**
	 * The class has only static fields, so this single instance is shared by every agent in this
	 * state and keeps all per-agent data in the AgentContext.
	 */
	private static AuthenticationState instance = new AuthenticationState();
	private static Logger logger = Logger.getLogger(AuthenticationState.class.getName());


	public static AuthenticationState instance() {
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) {
		// Nothing is sent back here; the only effect is the state change.
		if (message instanceof IncomingChallengeSequenceLengthMessage)
			context.setState(AwaitingEPMListState.instance());
		else if (message instanceof IncomingChallengeMessage) {
			logger.error(context.getIdString() + " simulator doesnt support EPM challenges)");
			context.closeResources();
		}
		else
			onUnexpectedMessage(context,logger,message);
	}
}
