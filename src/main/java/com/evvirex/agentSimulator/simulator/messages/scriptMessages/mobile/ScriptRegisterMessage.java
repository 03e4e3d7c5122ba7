/*
 * Holds one registration step from a script as the full attribute map parsed from its input line,
 * keyed by attribute name. No key is required or checked. The getter returns the stored map
 * itself, so changes made by a caller affect this message.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;

import java.util.HashMap;

public class ScriptRegisterMessage extends ScriptDelayedMessage
{

    private HashMap<String, String> staticData;

    public ScriptRegisterMessage(Integer agentId, long timeSinceStartOfSession, String input)
    {
        super(agentId, timeSinceStartOfSession);
        this.staticData = LineParser.parseAttributeDataByString(input);
    }

    public HashMap<String, String> getStaticData()
    {
        return staticData;
    }

    public void setStaticData(HashMap<String, String> staticData)
    {
        this.staticData = staticData;
    }

    @Override
    public String toString()
    {
        // Prints the agent id and the whole attribute map, in HashMap order.
        return "Register Message" +
                ", AgentId:" + this.id +
                ", staticData=" + this.staticData;
    }
}
