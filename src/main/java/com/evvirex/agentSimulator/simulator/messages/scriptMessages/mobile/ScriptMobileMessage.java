/*
 * Holds one scripted mobile message: its type, device id and JSON payload, plus an optional file
 * name set after construction. Timing relative to session start comes from the delayed-message
 * base. When the configuration asks for it, the constructor makes device ids unique per account by
 * appending the account key. For handshake attributes it also rewrites the id inside the JSON, so
 * the payload and the stored id match.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

public class ScriptMobileMessage extends ScriptDelayedMessage
{
    String deviceIdStr;
    String jsonString;
    String fileName;
    MessageType messageType;

    public ScriptMobileMessage(MessageType messageType, Integer agentId, long timeSinceStartOfSession, String deviceIdStr, String jsonString)
    {
        super(agentId, timeSinceStartOfSession);
        this.messageType = messageType;
        this.deviceIdStr = deviceIdStr;
        this.jsonString = jsonString;
        // Both the flag and a non-null account key are required. For example, with key "K", the
        // device id "dev1" becomes "dev1_K".
        if (Configuration.mobileDeviceIdConcatWithAccountKey && Configuration.accountKey != null)
        {
            this.deviceIdStr = deviceIdStr + "_" + Configuration.accountKey;
            // Only handshake-attribute payloads are rewritten, and the type is matched by enum
            // name.
            if (this.messageType.name().equals(MessageType.HandshakeAttributes.name()))
            {
                // Replaces the quoted original id, for example "\"dev1\"", with "\"dev1_K\"". It
                // uses the parameter, not the already-suffixed field, so unquoted occurrences stay
                // as they are.
                this.jsonString = this.jsonString.replaceAll("\"" + deviceIdStr + "\"", "\"" + deviceIdStr + "_" + Configuration.accountKey + "\"");
            }
        }
    }


    public String getDeviceIdStr()
    {
        return deviceIdStr;
    }

    public String getJsonString()
    {
        return jsonString;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

    @Override
    public String toString()
    {
        String jsonStr = "";
        // The JSON payload is included only when trace logging is enabled. This keeps large
        // payloads out of normal log lines.
        if (logger.isTraceEnabled())
        {
            jsonStr = ", jsonString='" + jsonString;
        }
        return "ScriptMobileMessage{" +
                "deviceIdStr='" + deviceIdStr + '\'' +
                jsonStr +
                ", fileName='" + fileName + '\'' +
                ", messageType=" + messageType +
                '}';
    }
}
