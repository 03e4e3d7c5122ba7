/*
 * Adds an application name to a mobile script message. Device-id suffixing and handshake JSON
 * rewriting come unchanged from the parent constructor.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile;

import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;

public class ScriptMobileSaasMessage extends ScriptMobileMessage
{
    public String appName;
    public ScriptMobileSaasMessage(MessageType messageType, Integer agentId, long timeSinceStartOfSession, String deviceIdStr, String appName, String jsonString)
    {
        super(messageType, agentId, timeSinceStartOfSession, deviceIdStr, jsonString);
        this.appName = appName;
    }

}
