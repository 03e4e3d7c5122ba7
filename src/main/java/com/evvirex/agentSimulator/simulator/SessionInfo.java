/*
 * Pairs one session tuple message with its agent and server keys. It also holds two flags, both
 * false at construction, that record which side has come back up.
 */
package com.evvirex.agentSimulator.simulator;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;

class SessionInfo
{

	ScriptTupleMessage message = null;
    Integer agentKey = null;
    Integer serverKey = null;
    boolean agentUp = false;
    boolean serverUp = false;
    SessionInfo(ScriptTupleMessage message, Integer agentKey, Integer serverKey )
    {
    	this.message = message;
    	this.agentKey = agentKey;
    	this.serverKey = serverKey;
    }
}
