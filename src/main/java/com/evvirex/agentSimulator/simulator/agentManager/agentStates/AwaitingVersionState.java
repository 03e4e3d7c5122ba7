/*
 * Handles the step in which the agent waits for the EPM's version. A version identification
 * message makes the agent send a challenge-sequence-length message and move to
 * AuthenticationState. A lost connection goes to the shared lost-connection handling, and any
 * other message is reported as unexpected. Outgoing script messages take the default path of
 * AbstractState. One static instance serves every agent, so all per-agent data is kept in the
 * AgentContext passed into each call.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingVersionIdentificationMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingChallengeSequenceLengthMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting Version State: the agent sent its version and waits for the EPM's
 * 
 * 
 */
public class AwaitingVersionState extends AbstractState implements AgentState{
	private static AwaitingVersionState instance = new AwaitingVersionState();
	private static Logger logger = Logger.getLogger(AwaitingVersionState.class.getName());

	public static AwaitingVersionState instance() {
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException {
		if (message instanceof IncomingLostConnectionMessage)
			onConnectionLostMessage(context, logger);
		else if (message instanceof IncomingVersionIdentificationMessage) {
			logger.debug(context.getIdString() + " received the EPM version(" + message.getMessageString() + ")");
			// The reply is sent before the state changes. Any incoming message after it is
			// therefore handled by AuthenticationState and not by this state.
			sendMessage(context, new OutgoingChallengeSequenceLengthMessage());
			context.setState(AuthenticationState.instance());
		}
		else
			onUnexpectedMessage(context, logger, message);
	}
}
