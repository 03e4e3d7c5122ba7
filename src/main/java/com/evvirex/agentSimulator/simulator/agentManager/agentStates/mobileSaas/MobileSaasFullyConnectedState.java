/*
 * Handles outgoing script messages for a mobile SaaS agent in the fully connected state, through
 * one shared instance. For a mobile message, the app name is looked up in the context's app-name
 * map to get an app key. The message and key are then turned into a request by the factory and
 * sent through the agent manager's mobile gateway. A create-app message instead logs in with the
 * context's credentials and adds the app through the comm manager. Any other message is only
 * logged.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates.mobileSaas;

import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextMobileSaas;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.FullyConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileCommManager;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequest;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequestFactory;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileSaasLoginRequest;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptCreateAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileSaasMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent is fully connected.
 */
public class MobileSaasFullyConnectedState extends FullyConnectedState {
	private static MobileSaasFullyConnectedState instance = new MobileSaasFullyConnectedState();
	private final static Logger logger = LoggerFactory.getLogger(MobileSaasFullyConnectedState.class);

	/**
	 * Each call also runs the inherited incrementCounter before returning the same shared
	 * instance.
	 */
	public static MobileSaasFullyConnectedState instance() {
		incrementCounter();
		return instance;
	}
	
	@Override
	public void processOutgoingMessage(AgentContext c, ScriptDelayedMessage message) throws IOException {

		// The cast assumes a mobile SaaS context, so any other context type throws
		// ClassCastException here.
		AgentContextMobileSaas agentContextMobileSaas = (AgentContextMobileSaas)c;

		if (message instanceof ScriptMobileSaasMessage) {
			ScriptMobileSaasMessage scriptMobileMessage = (ScriptMobileSaasMessage)message;
			
			// An app name with no key is treated as a fatal script error, so the whole simulator
			// is stopped rather than the message being skipped.
			String appKey = agentContextMobileSaas.appNameToAppKey.get(scriptMobileMessage.appName);
			if (appKey == null) {
				logger.error("processOutgoingMessage: cannot find appKey for appName={}. context={}, message={}",
						scriptMobileMessage.appName, agentContextMobileSaas, scriptMobileMessage);
				System.err.println("processOutgoingMessage: cannot find appKey, see log");
				Simulator.stop();
				return;
			}
			
			MessageType messageType = scriptMobileMessage.getMessageType();
			
			MobileRequest mobileRequest = null;

			switch (messageType) {

			// These three message types share one path: the factory builds the request from the
			// message and the resolved app key.
			case HandshakeAttributes:
			case AppEvents:
			case CrashDump:
				mobileRequest = MobileRequestFactory.createMobileRequest(scriptMobileMessage, appKey);
				
				// A send failure is only logged, so the message is dropped and the agent stays in
				// this state.
				try {
					AgentManager.instance().getMobileCommDCGateway().sendRequest(mobileRequest);
				} catch (Exception e) {
					logger.error("processOutgoingMessage: Exception while trying to send request {}", mobileRequest, e);
				}
				break;
			
			// Any other mobile message type is logged and dropped without stopping the simulator.
			default:
				logger.error("processOutgoingMessage: {} type of message is not supported in simulator", 
						scriptMobileMessage.getMessageType());
				return;
			}
			
			return;
		} 
		else if (message instanceof ScriptCreateAppMessage) {

			// Creating an app needs a fresh login, so the request carries the context's email,
			// password and company.
			MobileSaasLoginRequest loginRequest = new MobileSaasLoginRequest(
					agentContextMobileSaas.usernameEmail, 
					agentContextMobileSaas.pswd, 
					agentContextMobileSaas.company);

			ScriptCreateAppMessage scriptCreateAppMessage = (ScriptCreateAppMessage)message;

			MobileCommManager.loginAndAddApp(agentContextMobileSaas, loginRequest, scriptCreateAppMessage);

			return;
		}
		// A message that is neither a mobile message nor a create-app message is logged and
		// otherwise ignored.
		logger.error("processOutgoingMessage: unexpected message type. msg={}", message);
	}
}
