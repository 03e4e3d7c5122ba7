/*
 * Script event-log entry that holds an event id and its string parameters and turns them, with a
 * physical id, into an outgoing event-log message on request.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingEvenLogMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptEventLogMessage extends ScriptDelayedMessage {

    /**
     * Not set by the constructor; whatever value it holds when getOutgoingMessage runs, including
     * null, is what the outgoing message receives.
     */
    public Integer physicalId;
    public Integer eventId;
    List<String> parameters = new ArrayList<String>();

    public ScriptEventLogMessage(Integer agentId, long timestamp, Integer eventId, List<String> parameters)
    {
        super(agentId, timestamp);
        this.eventId = eventId;
        this.parameters = parameters;

    }


    public OutgoingMessage getOutgoingMessage() throws IOException
    {

        return new OutgoingEvenLogMessage(physicalId, eventId, parameters);
    }


    @Override
    public String toString()
    {
        return "Event Log Message, AgentId:" + id + ", timestmap:" + timestamp;
    }
}
