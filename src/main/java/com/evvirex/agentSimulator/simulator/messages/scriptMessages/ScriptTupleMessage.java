package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingTuplesMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingTuplesWithAccurateTimestampMessage;

import java.io.IOException;
import java.util.List;

/**
 * Tuple message from a script. The constructor does not set physicalId, contextualData,
 * monitoredData or tupleFileName; they must be assigned before an outgoing message is built.
 */
public class ScriptTupleMessage extends ScriptDelayedMessage
{
    /**
     * Holds the virtualId argument. It is a separate field from the inherited int pathId, which
     * setPathId and getPathId read and write.
     */
    public Integer pathId;
    public Integer appType;
    public Integer physicalId;
    public Integer monitorId;
    public Integer activityId;
    public String contextualDataStr;
    public List<AttributeData> contextualData;
    public List<List<AttributeData>> monitoredData;
    public String tupleFileName;
    public boolean isSessionUpdate = false; // If true: this tuple is a session update

    /**
     * New tuple message
     *
     * @param agentId   The agent id of the agent that send the message.
     * @param timestamp The time in the script
     * @param virtualId The virtual id
     * @param appType   The application type
     * @param monitorId The id of the monitor
     */
    public ScriptTupleMessage(Integer agentId, long timestamp, Integer virtualId, Integer appType, Integer monitorId, Integer activityId)
    {
        super(agentId, timestamp);
        this.pathId = virtualId;
        this.appType = appType;
        this.monitorId = monitorId;
        this.activityId = activityId;
    }

    /**
     * Uses the stored physicalId and pathId. The int overloads take these ids from the caller
     * instead.
     */
    public OutgoingMessage getOutgoingMessage() throws IOException
    {
        return new OutgoingTuplesMessage(contextualData, monitoredData, physicalId, pathId, appType);
    }


    /**
     * Same content, plus the script timestamp from getTimestamp.
     */
    public OutgoingMessage getOutgoingMessageWithAccurateTimestamp() throws IOException
    {
        return new OutgoingTuplesWithAccurateTimestampMessage(contextualData, monitoredData, physicalId, pathId, appType, getTimestamp());
    }



    /**
     * Get an outgoing message with the given ids
     *
     * @param physicalIdIn  tuple's physical id
     * @param pathIdIn      tuple's path id
     * @throws IOException
     */
    public OutgoingMessage getOutgoingMessage(int physicalIdIn, int pathIdIn) throws IOException {

        // The given ids apply to this message only; the stored fields are left unchanged.
        return new OutgoingTuplesMessage(contextualData, monitoredData, physicalIdIn, pathIdIn, appType);
    }

    /**
     * Get an outgoing message with accurate timestamp, with the given ids
     *
     * @param physicalIdIn  tuple's physical id
     * @param pathIdIn      tuple's path id
     * @throws IOException
     */
    public OutgoingMessage getOutgoingMessageWithAccurateTimestamp(int physicalIdIn, int pathIdIn) throws IOException{

        return new OutgoingTuplesWithAccurateTimestampMessage(contextualData, monitoredData, physicalIdIn, pathIdIn, appType, getTimestamp());

    }



    @Override
    public String toString()
    {
        return "Tuple Message, AgentId:" + id + ", timestmap:" + timestamp + ", pathId=" + pathId + ", tupleFileName=" + tupleFileName;
    }

    /**
     * Delay tuple session (session handshake) to this number of milliseconds from now
     */
    public void setTupleSessionHandshakeTriger(long trigger) {
        // Counted from System.nanoTime at call time, not from executionStartTime as in setTrigger;
        // e.g. 20 puts the trigger 20,000,000 ns ahead.
        this.trigger = System.nanoTime() + (trigger * 1000000);

    }
}
