/*
 * Script connect message for one agent that can also carry a static-data map from integer keys to
 * string lists, set after construction.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import java.util.HashMap;
import java.util.List;

public class ScriptConnectMessage extends ScriptDelayedMessage
{
    /**
     * Null until setStaticData is called; stored and returned as the same map.
     */
    private HashMap<Integer, List<String>> staticData;

    public ScriptConnectMessage(Integer agentId, long timestamp)
    {
        super(agentId, timestamp);
    }

    public HashMap<Integer, List<String>> getStaticData()
    {
        return staticData;
    }

    /**
     * Set the static data
     *
     * @param staticData
     */
    public void setStaticData(HashMap<Integer, List<String>> staticData)
    {
        this.staticData = staticData;
    }


    @Override
    public String toString()
    {
        return "Connect Message, AgentId:" + id + ", timestmap:" + timestamp;
    }
}
