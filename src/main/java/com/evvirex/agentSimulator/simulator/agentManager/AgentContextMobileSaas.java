/*
 * Models a simulated mobile SaaS agent whose behaviour is delegated to a state object. One
 * constructor validates the user details, sends a registration request and starts in the
 * registered state. The other takes an already known app name and key and starts fully connected.
 * Every later message reaches processMessage, which hands it to the current state according to the
 * message's runtime type; an unrecognized message or an IOException closes the agent's resources.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.agentManager.agentStates.mobileSaas.MobileSaasFullyConnectedState;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.mobileSaas.RegisteredState;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileCommManager;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequestFactory;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileSaasRegisterRequest;
import com.evvirex.agentSimulator.simulator.messages.BackOffWakeUpMessage;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

public class AgentContextMobileSaas extends AgentContext {
    /**
     * Registration details read from the static data map by the first constructor; they stay null
     * when the second constructor is used.
     */
    public String usernameEmail;
    public String name;
    public String pswd;
    public String company;
    /**
     * Maps app name to app key; the second constructor stores exactly one entry and the first
     * leaves the map empty.
     */
    public HashMap<String,String> appNameToAppKey = new HashMap<>();


    /**
     * Use this for mobileSaas mobile agents that still need to register
     * */
    public AgentContextMobileSaas(Integer id, HashMap<String,String> connectsStaticData) {
        super(id);
        usernameEmail = connectsStaticData.get(MobileSaasRegisterRequest.ParamNames.email.name());
        name = connectsStaticData.get(MobileSaasRegisterRequest.ParamNames.name.name());
        pswd = connectsStaticData.get(MobileSaasRegisterRequest.ParamNames.password.name());
        company = connectsStaticData.get(MobileSaasRegisterRequest.ParamNames.companyName.name());
        // All four values are required: if any is empty, the context is logged with its password
        // masked by toString, and the whole JVM exits with status -1, not just this agent.
        if (StringUtils.isEmpty(usernameEmail) || StringUtils.isEmpty(name) || StringUtils.isEmpty(pswd) || StringUtils.isEmpty(company)) {
            String message = "AgentContextMobileSaas: missing user information\n" + this.toString();
            logger.error(message);
            System.err.println(message);
            System.exit(-1);
        }
        // send register for mobileSaas customers
        MobileSaasRegisterRequest registerRequest = MobileRequestFactory.createRegisterRequest(name,pswd,company,usernameEmail);
        // The request is sent on the channel AgentManager provides for registration, and the state
        // is set only after the send call returns.
        MobileCommManager.sendRequest(registerRequest.getParams(),AgentManager.instance().getMobileCommForRegister());
        setState(RegisteredState.instance());
    }

    /**
     * Use this c'tor for mobile agents that are already registered
     * */
    public AgentContextMobileSaas(Integer id, String appName, String appKey) {
        super(id);
        // Either value empty ends the process, as in the first constructor, so an agent built this
        // way always starts with one complete app entry.
        if (StringUtils.isEmpty(appName) || StringUtils.isEmpty(appKey)) {
            logger.error("AgentContextMobileSaas: missing appName or appKey. id=" + id);
            System.err.println("AgentContextMobileSaas: missing appName or appKey. id=" + id);
            System.exit(-1);
        }
        appNameToAppKey.put(appName,appKey);
        setState(MobileSaasFullyConnectedState.instance());

    }

    @Override
    public void processMessage(DelayedMessage delayedMessage) {
        // The trace text is built only when trace logging is on, which avoids a string
        // concatenation for every message.
        if (logger.isTraceEnabled()) logger.trace(idString + " processing new message, state is(" + state.getClass().getSimpleName() + "), message details(" + delayedMessage + ")");
        try {
            if (delayedMessage instanceof IncomingMessage) {
                state.processIncomingMessage(this,(IncomingMessage)delayedMessage);
            } else if (delayedMessage instanceof ScriptDelayedMessage) {
               state.processOutgoingMessage(this,(ScriptDelayedMessage)delayedMessage) ;
            } else if (delayedMessage instanceof BackOffWakeUpMessage) {
                state.processBackOffMessage(this,delayedMessage,logger);
            } else {
                // A message outside the three handled families is fatal for this agent only:
                // resources are closed and the method returns without touching the state.
                logger.error(idString + " processing an unrecognized message, message details(" + delayedMessage + ")");
                closeResources();
                return;
            }
        } catch (IOException e) {
            // An IOException from any state handler ends the agent the same way; other exception
            // types are not caught here and propagate to the caller.
            logger.error(idString + " un expected error occurred, agent aborts", e);
            closeResources();
            return;
        }
    }

    @Override
    public void closeCommunicationResources() {
        // nothing to do
    }

    @Override
    public String toString() {
        // The password prints as **** when set and as null when missing, so a logged context never
        // shows its value.
        return "AgentContextMobileSaas{" +
                "usernameEmail='" + usernameEmail + '\'' +
                ", name='" + name + '\'' +
                ", pswd='" + (pswd == null ? null : "****") + '\'' +
                ", company='" + company + '\'' +
                ", appNameToAppKey=" + appNameToAppKey +
                '}';
    }
}
