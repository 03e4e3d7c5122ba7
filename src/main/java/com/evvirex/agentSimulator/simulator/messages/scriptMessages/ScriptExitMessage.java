/*
 * Script exit message with a timestamp but no agent; the constructor passes -1 as the agent id.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

public class ScriptExitMessage extends ScriptDelayedMessage
{
    public ScriptExitMessage(long timestamp)
    {
        super(-1, timestamp);
    }

    @Override
    public String toString()
    {
        return "Exit Message, timestmap=" + timestamp;
    }

}
