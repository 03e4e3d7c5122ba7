/*
 * Parses one script line into a delayed message naming an existing application by its "appName"
 * attribute and its app key. The key's attribute name is taken from the mobile request parameter
 * enum. Unlike the create-app message, a missing value here is fatal, and every instance that is
 * built is logged once.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile;

import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequest;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;

import java.util.HashMap;

public class ScriptExistingAppMessage extends ScriptDelayedMessage
{

    public String appName;
    public String appKey;

    public ScriptExistingAppMessage(Integer agentId, long timeSinceStartOfSession, String input)
    {
        super(agentId, timeSinceStartOfSession);
        HashMap<String, String> attributeData = LineParser.parseAttributeDataByString(input);
        this.appName = attributeData.get(ScriptCreateAppMessage.MOBILE_SAAS_APP_NAME);
        this.appKey = attributeData.get(MobileRequest.ParamNames.app_key.name());
        // If either value is absent, the process ends with exit code -1. The problem is first
        // reported both to the logger and to standard error. The check happens before any caller
        // gets the object, so a returned instance has both appName and appKey set.
        if (this.appName == null || appKey == null)
        {
            logger.error("Could not find " + ScriptCreateAppMessage.MOBILE_SAAS_APP_NAME + " or " +
                    MobileRequest.ParamNames.app_key.name() + " in " + input);
            System.err.println("Could not find " + ScriptCreateAppMessage.MOBILE_SAAS_APP_NAME + " or " +
                    MobileRequest.ParamNames.app_key.name() + " in " + input);
            System.exit(-1);
        }
        // Logs the parsed name and key at info level on each construction.
        logger.info(toString());

    }

    @Override
    public String toString()
    {
        return "ExistingApplication Message" +
                ", AgentId:" + this.id +
                ", appName=" + this.appName +
                ", appKey=" + this.appKey;
    }
}
