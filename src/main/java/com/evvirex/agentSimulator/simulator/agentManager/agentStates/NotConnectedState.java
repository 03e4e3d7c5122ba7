/*
 * Handles an agent that has no connection yet. Outgoing script messages go to the shared default
 * handler. When a connection-established message arrives, the agent moves to AwaitingVersionState
 * and sends its version. Lost-connection and any other incoming messages go to the shared
 * handlers.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingConnectionEstablishedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingVersionMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

public class NotConnectedState extends AbstractState {

	private static NotConnectedState instance = new NotConnectedState();

    private static Logger logger = Logger.getLogger(NotConnectedState.class.getName());

	public static NotConnectedState instance(){
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message){
        defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException{
		if (message instanceof IncomingConnectionEstablishedMessage){
			// The state is switched before the version goes out, so any message processed after
			// the send is dispatched by AwaitingVersionState rather than this state.
			context.setState(AwaitingVersionState.instance());
			sendMessage(context, new OutgoingVersionMessage(context.getVersion()));

		} else if (message instanceof IncomingLostConnectionMessage){
            onConnectionLostMessage(context, logger);

		}else{
            onUnexpectedMessage(context, logger, message);
		}
	}
}
