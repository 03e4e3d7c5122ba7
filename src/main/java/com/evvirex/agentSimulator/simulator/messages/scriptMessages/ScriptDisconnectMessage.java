package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

/**
 * Disconnect message for an agent. It carries only the agent id and the script timestamp.
 */
public class ScriptDisconnectMessage extends ScriptDelayedMessage
{
    /**
     * Disconnect message from a script
     *
     * @param agentId   The agent id of the agent that send the message
     * @param timestamp the time in the script when the message should be sent
     */
    public ScriptDisconnectMessage(Integer agentId, long timestamp)
    {
        super(agentId, timestamp);
    }

    @Override
    public String toString()
    {
        return "Disconnect Message, AgentId:" + id + ", timestmap:" + timestamp;
    }
}
