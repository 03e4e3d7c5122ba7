package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

/**
 * Static message for a mobile session. The local session id is fixed at construction and has no
 * setter.
 */
public class ScriptStaticMobileMessage extends ScriptStaticMessage
{
    int mobileSessionLocalId;

    /**
     * Create a static message for mobile
     *
     * @param agentId
     * @param timestamp
     * @param mobileSessionLocalId
     */
    public ScriptStaticMobileMessage(Integer agentId, long timestamp, int mobileSessionLocalId)
    {
        super(agentId, timestamp);
        this.mobileSessionLocalId = mobileSessionLocalId;
    }

    public int getMobileSessionLocalId()
    {
        return mobileSessionLocalId;
    }
}
