package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.SimulatorMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingCommandMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptEventLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/** the general implementation of an agent state machine, each state class implements the message filters of each state
 * 
 * 
 */
public abstract class AbstractState implements AgentState {

	private static final Logger IGNORING_MSG_LOGGER = Logger.getLogger("IgnoredMsgLogger");

	/**
	 * Sends straight through the context. An IOException from the send reaches the caller, which
	 * then skips any steps after the send.
	 */
	public void sendMessage(AgentContext context, OutgoingMessage message) throws IOException {
		context.sendMessage(message);
	}

	/** gets a message that was not expected for the current state (according to the protocol)
	 * 
	 * @param context - the relevant agent's context
	 * @param logger - the logger of the extensions class
	 * @param message - the unexpected message 
	 */
	public void onUnexpectedMessage(AgentContext context, Logger logger, SimulatorMessage message) {
		// Static attribute messages can arrive in any state, so they are kept on the context
		// rather than treated as errors.
		if (message instanceof ScriptStaticMessage) {
			context.setStaticAtributeMessage((ScriptStaticMessage) message);
			logger.info(context.getIdString() + " Storing Static Script Message(" + message.toString() + ")");
		}
		else if ( (message instanceof ScriptTupleMessage) ||
				(message instanceof ScriptLogMessage) ||
				(message instanceof ScriptEventLogMessage)) {

			logger.info(context.getIdString() + " ignoring Script Message(" + message.toString() + ")");
		}
		else {
			// Any other message ends this agent, including a lost-connection message in a state
			// that doesn't test for one.
			logger.error(context.getIdString() + " is closing down due to unexpected message in State machine,message:" + message.toString());
			context.closeResources();
		}
	}

	/** an specialized message that handles the disconnect message from the EPM agent
	 * 
	 * @param context - the relevant agent's context
	 * @param logger - the logger of the extensions class
	 */
	public void onDisconnectMessage(AgentContext context, Logger logger) {
		logger.debug(context.getIdString() + " recieved a script disconnect message");
		context.closeResources();
	}

	/** an specialized message that handles the lost connection message from the EPM agent (unexpected socket closure)
	 * 
	 * @param context - the relevant agent's context
	 * @param logger - the logger of the extensions class
	 */
	public void onConnectionLostMessage(AgentContext context, Logger logger) {
		logger.warn(context.getIdString() + " connection lost with EPM - trying to reconnect");

		context.reconect();
	}

	/** an internal messages that handles send outgoing messages
	 * in this class static script message and disconnect script message are handled,
	 * each extension should invoke this method after it filters out all other messages
	 * 
	 * @param context - the relevant agent's context
	 * @param logger - the logger of the extensions class
	 */
	protected void defaultProcessOutgoingMessage(AgentContext context, Logger logger, SimulatorMessage message) {
		// Same split as onUnexpectedMessage, except unknown messages never close the agent. They
		// are only logged, to the separate "IgnoredMsgLogger".
		if (message instanceof ScriptStaticMessage) {
			context.setStaticAtributeMessage((ScriptStaticMessage) message);
			logger.info(context.getIdString() + " Storing Static Script Message(" + message.toString() + ")");
		}
		else if (message instanceof ScriptDisconnectMessage)
			onDisconnectMessage(context,logger);
		else
			IGNORING_MSG_LOGGER.warn(context.getIdString() + " ignoring Script Message(" + message.toString() + ")");
	}

	/** an specialized message that handles the back off wake up time out 
	 * 
	 * @param agentContext - the relevant agent's context
	 * @param backOffWakeUpMessage - the BackOffWakeUpMessage
	 * @param logger  - the logger of the extensions class
	 */
	@Override
	public void processBackOffMessage(AgentContext agentContext, DelayedMessage backOffWakeUpMessage, Logger logger) {
		// By default a back-off wake-up is only logged. AwaitingEndOfBackOffPeriodState is the
		// state that reconnects on it.
		logger.info(agentContext.getIdString() + " ignoring Script Message(" + backOffWakeUpMessage.toString() + ")");
	}

	/** an specialized message that handles command messages according to the protocol
	 * 
	 * @param message - the command message
	 * @param context - the relevant agent's context
	 * @param logger - the logger of the extensions class
	 */
	protected void onCommandMessage(IncomingMessage message,
			AgentContext context, Logger logger) {
		// Callers must check for IncomingCommandMessage first, because any other message type
		// throws ClassCastException here.
		IncomingCommandMessage commandMsg = (IncomingCommandMessage) message;
		switch (commandMsg.getCommandType()) {

		// On hangup, shutdown or permanent shutdown, close resources.
		case HANGUP:
		case SHUTDOWN:
		case PERMANENTSD:
			logger.info(context.getIdString() + " is closing down due to a " + commandMsg.getCommandType());
			context.closeResources();
			break;

			// Stop and start only toggle the agent's stopped flag.
		case STOP:
			context.setAgentStoped(true);
			break;
		case START:
			context.setAgentStoped(false);
			break;
		// Command types not listed leave the agent and its state unchanged.
		default:
			break;
		}
	}


}
