/*
 * Handles the agent while it waits for its configuration from the EPM. Receiving the configuration
 * completes the connection: the agent becomes fully connected and its sessions are marked as
 * having the server up. Tuples stored for reconnecting sessions are rescheduled from the current
 * time and re-enqueued, a configuration-errors message is sent, and hypervisor agents are
 * recorded. A lost connection triggers a reconnect and commands go to the shared command handling.
 * A redirect closes the agent instead of being followed.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.HypervisorAgent;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingCommandMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingConfigurationMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingRedirectMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingConfigurationErrorsMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting Configuration State
 * 
 * 
 */
public class AwaitingConfigurationState extends AbstractState implements AgentState {
	private static AwaitingConfigurationState instance = new AwaitingConfigurationState();
	private static Logger logger = Logger.getLogger(AwaitingConfigurationState.class.getName());

	public static AwaitingConfigurationState instance() {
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
		else if (message instanceof IncomingRedirectMessage) {
			// Unlike the agent-id and mobile-id states, a redirect here is not followed; the
			// agent's resources are closed instead.
			logger.warn(context.getIdString() + " received a redirect message from EPM Agent is closed");
			context.closeResources();
		}
		else if (message instanceof IncomingConfigurationMessage) {
			logger.info(context.getIdString() + " is Fully Connected");
			// The state is switched first. If the send below throws IOException, the agent stays
			// fully connected with its tuples already enqueued, and the hypervisor update is
			// skipped.
			context.setState(FullyConnectedState.instance());

			// Mark the agent's sessions as having the server up
			int localaId = context.getLocalId();
			Configuration.updateSessionStatusWithAgentServerUp(localaId);

			// Re-enqueue the stored reconnect-ready tuples of this agent
			Collection<ScriptTupleMessage> tupleSessionlist = Configuration.getReconectReadySessions(localaId);
			handleSessionStoredTuples(tupleSessionlist);

			sendMessage(context, new OutgoingConfigurationErrorsMessage());

			// Record hypervisor agents in the DB
			if (context.isHypervisor())
				HypervisorAgent.updateAgentInDbToBecomeHypervisor(context);
		}

		else if (message instanceof IncomingCommandMessage)
			onCommandMessage(message, context, logger);
		else
			onUnexpectedMessage(context, logger, message);
	}

	/**
	 * Each tuple gets its execution start time and trigger reset to now before it goes back on the
	 * AgentManager queue. An empty collection does nothing, and a null one throws
	 * NullPointerException in the loop.
	 */
	private void handleSessionStoredTuples(Collection<ScriptTupleMessage> tupleSessionlist) {
		for (ScriptTupleMessage scriptTupleMessage : tupleSessionlist) {
			scriptTupleMessage.updateExecutionStartTimeToCurrentTime();
			scriptTupleMessage.updateTriggerWithCurrentTime();
			AgentManager.instance().enqueueMessage(scriptTupleMessage);
		}
	}

}
