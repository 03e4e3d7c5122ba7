package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

/**
 * Disconnect message naming one session by its local path id. That id is held as text, apart from
 * the inherited int pathId.
 */
public class ScriptDisconnectSessionMessage extends ScriptDelayedMessage
{
    private String localPathId;

    /**
     * Disconnect session message from a script
     *
     * @param agentId   The agent id of the agent that send the message
     * @param timestamp the time in the script when the message should be sent
     */
    public ScriptDisconnectSessionMessage(Integer agentId, long timestamp, String localPathId)
    {
        super(agentId, timestamp);
        this.localPathId = localPathId;
    }

    @Override
    public String toString()
    {
        return "Disconnect Session Message, AgentId:" + id + ", Session Id (local PathId):" + localPathId + ", timestmap:" + timestamp;
    }

    public String getLocalPathId()
    {
        return localPathId;
    }
}
