/*
 * Script keep-alive message for one agent; it adds nothing to its parent beyond the message type
 * shown by toString.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

public class ScriptKeepAliveMessage extends ScriptDelayedMessage
{
    public ScriptKeepAliveMessage(Integer agentId, long timestamp)
    {
        super(agentId, timestamp);
    }

    @Override
    public String toString()
    {
        return "KeepAlive Message, AgentId:" + id + ", timestmap:" + timestamp;
    }
}
