package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingLogMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;

import java.io.IOException;

/**
 * Log text from a script. getOutgoingMessage wraps only the text, so the agent id and timestamp do
 * not go into the outgoing message.
 */
public class ScriptLogMessage extends ScriptDelayedMessage
{
    private String logMessage;

    /**
     * Create a log message
     *
     * @param agentId
     * @param timestamp
     */
    public ScriptLogMessage(Integer agentId, long timestamp, String logMessage)
    {
        super(agentId, timestamp);
        this.logMessage = logMessage;
    }

    /**
     * Get the outgoing message
     *
     * @return outgoing message that contain the log
     * @throws IOException
     */
    public OutgoingMessage getOutgoingMessage() throws IOException
    {
        return new OutgoingLogMessage(logMessage);
    }

    @Override
    public String toString()
    {
        return "Static Log Message, AgentId:" + id + ", timestmap:" + timestamp;
    }
}
