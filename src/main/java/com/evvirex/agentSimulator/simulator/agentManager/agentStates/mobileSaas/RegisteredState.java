/*
 * Handles messages for a mobile SaaS agent that has registered but has no app yet, through one
 * shared instance. Incoming messages are ignored. The only outgoing message it accepts is a
 * create-app message, which makes the comm manager log in with the context's credentials and then
 * add the app. Any other outgoing message stops the whole simulator.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates.mobileSaas;

import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextMobileSaas;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.AbstractState;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.AgentState;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileCommManager;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileSaasLoginRequest;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptCreateAppMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent is registered and is awaiting the user to create an app (addApp).
 */
public class RegisteredState extends AbstractState implements AgentState {
	private static RegisteredState instance = new RegisteredState();
    private static final Logger logger = LoggerFactory.getLogger(RegisteredState.class);

	public static RegisteredState instance() {
	    return instance;
	}
	
	/**
	 * Every incoming message is discarded in this state without logging.
	 */
	@Override
	public void processIncomingMessage(AgentContext c, IncomingMessage message) throws IOException {
	}
	
	@Override
	public void processOutgoingMessage(AgentContext c, ScriptDelayedMessage message) throws IOException {
		
		// The cast assumes a mobile SaaS context; any other context type throws
		// ClassCastException.
		AgentContextMobileSaas agentContextMobileSaas = (AgentContextMobileSaas)c;

		// The login request is built before the type check, so it is created even when the message
		// is then rejected.
		MobileSaasLoginRequest loginRequest = new MobileSaasLoginRequest(
				agentContextMobileSaas.usernameEmail, 
				agentContextMobileSaas.pswd, 
				agentContextMobileSaas.company);

		if (message instanceof ScriptCreateAppMessage) {
			ScriptCreateAppMessage scriptCreateAppMessage = (ScriptCreateAppMessage)message;
			
			MobileCommManager.loginAndAddApp(agentContextMobileSaas, loginRequest, scriptCreateAppMessage);
		}
		else {
			// Register then create-app is the only accepted order, so any other message ends the
			// run.
			logger.error("processOutgoingMessage: Expecting ScriptCreateAppMessage, but got {}. User must create app after register.", message);
			System.err.println("processOutgoingMessage: Expecting ScriptCreateAppMessage. User must create app after register. See log");
			Simulator.stop();
		}
	}


}
