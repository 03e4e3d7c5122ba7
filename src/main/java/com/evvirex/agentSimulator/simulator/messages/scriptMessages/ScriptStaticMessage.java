/*
 * Script static report for one agent: an attribute map, set after construction, becomes a static
 * report or, given a mobile id, a mobile report.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMobileReportMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingStaticReportMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ScriptStaticMessage extends ScriptDelayedMessage
{
    /**
     * Null until setAttributesData runs; both outgoing builders pass this same field as it stands
     * at call time.
     */
    HashMap<Integer, List<String>> attributesData;

    public ScriptStaticMessage(Integer agentId, long timestamp)
    {
        super(agentId, timestamp);
    }

    public OutgoingMessage getOutgoingMessage() throws IOException
    {
        return new OutgoingStaticReportMessage(attributesData);
    }


    /**
     * The mobile id comes from the caller, not this message, so one script entry can be reported
     * under different mobile ids.
     */
    public OutgoingMessage getMobileOutgoingMessage(int mobileIdFromEpm) throws IOException {

        return new OutgoingMobileReportMessage(mobileIdFromEpm, attributesData);

    }

    public HashMap<Integer, List<String>> getAttributesData()
    {
        return attributesData;
    }

    public void setAttributesData(HashMap<Integer, List<String>> attributesData)
    {
        this.attributesData = attributesData;
    }

    @Override
    public String toString()
    {
        return "Static Report Message, AgentId:" + id + ", timestmap:" + timestamp;
    }

}
