/*
 * Models a simulated agent that talks to the EPM over TCP, with its behaviour delegated to the
 * current state object. The short constructor opens a new connection to the configured default EPM
 * address once the base class is built. The long one forwards the given address, EPM id, static
 * attribute message, reconnect counter and black list to the base class and makes no connect call
 * itself. processMessage dispatches each message to the state by runtime type, and the agent's TCP
 * resources are released through CommManager.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.commManager.CommManager;
import com.evvirex.agentSimulator.simulator.messages.BackOffWakeUpMessage;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AgentContextTcp extends AgentContext {
    /**
     * Unlike the two-argument constructor, this one makes no connect call of its own.
     */
    public AgentContextTcp(Integer id, HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress,
                                    int curEpmId, ScriptStaticMessage staticAtributeMessage,int reconectCounter,Set blackList) throws IOException {
        super(id, connectsStaticData, epmAddress, curEpmId, staticAtributeMessage, reconectCounter, blackList);
    }


    public AgentContextTcp(Integer id, HashMap<Integer, List<String>> connectsStaticData) throws IOException {
        super(id, connectsStaticData);
        // create TCP connection
        CommManager.instance().connect(id, Configuration.defaultEPMAddress);
    }

    @Override
    public void processMessage(DelayedMessage delayedMessage) {
        if (logger.isTraceEnabled()) logger.trace(idString + " received new message, state is(" + state.getClass().getSimpleName() + "), message details(" + delayedMessage.toString() + ")");
        try {
            if (delayedMessage instanceof IncomingMessage) {
                state.processIncomingMessage(this,(IncomingMessage)delayedMessage) ;
            } else if (delayedMessage instanceof ScriptDelayedMessage) {
                state.processOutgoingMessage(this,(ScriptDelayedMessage)delayedMessage);
            } else if (delayedMessage instanceof BackOffWakeUpMessage) {
                state.processBackOffMessage(this,delayedMessage,logger);
            } else {
                // Unknown message types close this agent's resources and leave the state
                // unchanged; only IOException is caught below.
                logger.error(idString + "received an unrecognized message, message details(" + delayedMessage + ")");
                closeResources();
                return;
            }
        } catch (IOException e) {
            logger.error(idString + " un expected error occurred, agent aborts", e);
            closeResources();
            return;
        }
    }

    @Override
    public void closeCommunicationResources() {
        // Releases whatever CommManager holds for this agent's localId.
        CommManager.instance().closeAgentResources(localId);
    }

}
