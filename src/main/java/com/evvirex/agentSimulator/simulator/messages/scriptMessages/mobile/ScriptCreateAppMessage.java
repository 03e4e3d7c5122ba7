/*
 * Parses one script line into a delayed message that carries the application name, read from the
 * "appName" attribute, for the agent and session offset given to the base class.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;

import java.util.HashMap;

public class ScriptCreateAppMessage extends ScriptDelayedMessage
{

    public String appName;

    public static final String MOBILE_SAAS_APP_NAME = "appName";

    public ScriptCreateAppMessage(Integer agentId, long timeSinceStartOfSession, String input)
    {
        super(agentId, timeSinceStartOfSession);
        HashMap<String, String> attributeData = LineParser.parseAttributeDataByString(input);
        String agentName = attributeData.get(MOBILE_SAAS_APP_NAME);
        // A missing name is only logged. Construction still finishes with appName left null, so
        // code that reads the field later must handle null.
        if (agentName == null)
        {
            logger.error("Could not find " + MOBILE_SAAS_APP_NAME + " in " + input);
        }
        this.appName = agentName;
    }

    @Override
    public String toString()
    {
        // Builds a one-line summary of the agent id and app name for logging. A missing name
        // prints as "null".
        return "CreateApplication Message" +
                ", AgentId:" + this.id +
                ", appName=" + this.appName;
    }
}
