/*
 * Turns one script message into counters on the scenario statistics held by the StatisticsManager
 * singleton. StatisticsManager.submitMessage runs it on its thread pool. Connect messages
 * contribute their static data, tuple messages flagged as session updates add a session, and
 * mobile messages of the handshake-attributes type add a device. Other message types change
 * nothing, and any exception is logged and swallowed.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptConnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.evvirex.agentSimulator.simulator.util.ReportUtil;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageAnalyzerWorker implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(MessageAnalyzerWorker.class);
    /**
     * May be null, in which case the run returns after a debug line.
     */
    private DelayedMessage message;
    public MessageAnalyzerWorker(DelayedMessage msg)
    {
        message = msg;
    }

    @Override
    public void run() {
        takeStatisticsFromMessage();
    }

    public void takeStatisticsFromMessage()
    {
        ReportUtil.debug("takeStatisticsFromMessage START", getClass().getName());

        try{
            if (message == null){
                ReportUtil.debug("takeStatisticsFromMessage: null msg");
                return;
            }

            // Connect messages pass their static data to the scenario statistics.
            if(message instanceof ScriptConnectMessage)
            {

                HashMap<Integer, List<String>>  staticData = null;

                staticData = ((ScriptConnectMessage) message).getStaticData();

                // scenarioEntity is read straight from the singleton without the active check that
                // the manager's own increment methods apply. If init never created it, the
                // resulting exception is caught below.
                StatisticsManager.instance().scenarioEntity.addToStatistics(staticData);
            }
            else if(message instanceof ScriptTupleMessage)
            {
                ScriptTupleMessage scriptTupleMessage = ((ScriptTupleMessage) message);
                // isSessionUpdate is a public field, and only tuple messages that set it count as
                // a new session.
                if(scriptTupleMessage.isSessionUpdate)
                {
                    StatisticsManager.instance().scenarioEntity.incrementSessionsNum();
                }
            }
            else if(message instanceof ScriptMobileMessage)
            {
                ScriptMobileMessage scriptMobileMessage = ((ScriptMobileMessage) message);
                // A null message type makes equals throw, and the catch logs it. Each
                // handshake-attributes message counts as one device.
                if(scriptMobileMessage.getMessageType().equals(MessageType.HandshakeAttributes))
                {
                    StatisticsManager.instance().scenarioEntity.incrementDevicesNum();
                }
            }

        } catch (Exception e){
            logger.error("takeStatisticsFromMessage", e);
        }

        ReportUtil.debug(getClass().getName() + " takeStatisticsFromMessage END");
    }
}
