package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting End Of Back Off State
 * 
 * 
 */
public class AwaitingEndOfBackOffPeriodState extends AbstractState {
	private static AwaitingEndOfBackOffPeriodState instance = new AwaitingEndOfBackOffPeriodState();
	private static Logger logger = Logger.getLogger(AwaitingEndOfBackOffPeriodState.class.getName());

	public static AwaitingEndOfBackOffPeriodState instance() {
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException {
		// Every incoming message is unexpected here, a lost-connection one included. Anything but
		// a static or script message closes the agent.
		onUnexpectedMessage(context, logger, message);
	}

	/** an specialized message that handles the back off wake up time out
	 * Overrides the AbstractState method of the same name (re-attempts to connect EPM)
	 * @param agentContext - the relevant agent's context
	 * @param backOffWakeUpMessage - the BackOffWakeUpMessage
	 * @param logger  - the logger of the extensions class
	 */
	@Override
	public void processBackOffMessage(AgentContext agentContext, DelayedMessage backOffWakeUpMessage, Logger logger) {
		// The logger parameter hides the class logger, so this logs to whichever logger the caller
		// passes. Reconnection is handed to AgentManager.
		logger.info(agentContext.getIdString() + " Backoff Wake Up Message(" + backOffWakeUpMessage.toString() + ")");
		AgentManager.instance().onReconnect(agentContext);
	}

}
