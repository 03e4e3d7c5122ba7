package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.agentManager.SessionContext;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.AwaitingSessionIDState;

import java.io.IOException;

/**
 * Session Update Outgoing Message
 */
public class OutgoingSessionUpdateMessage extends OutgoingMessage
{
	//session context associated with this message
	private SessionContext sessionContext;

    /**
     * Construct a SessionUpdateOutgoingMessage object.
     * @param sessionContext Session context
     * @throws IOException Any exception that occurred while wring to baos
     */
    public OutgoingSessionUpdateMessage(SessionContext sessionContext) throws IOException
    {
        // Same opcode 75 as the HTTP variant, but the int sent is the session's local path id.
        super((byte) 75);
        this.sessionContext = sessionContext;
        //write local PathId for this session
        writeInteger(this.sessionContext.getLocalPathId());
        // The state changes only after both writes succeed. Constructing this message, not sending
        // it, is what moves the session to AwaitingSessionIDState.
        writeStringIntPrefix(this.sessionContext.getSessionUpdateMessage());
        
        //advance state machine
        this.sessionContext.setSessionState(AwaitingSessionIDState.instance());
    }

	/**
	 * This method prints the relevant info of SessionUpdate message
	 */
	@Override
	public String toString() {
		String msgInfo = " message detail: " + "localPathId=>" + sessionContext.getLocalPathId() + 
				" UserName=>" + sessionContext.getUserName() + " IP=>" + sessionContext.getIP() + " Session Type=>" + sessionContext.getSessionType() + 
				" ClientHostname=>" + sessionContext.getClientHostname() + " Client PathId=>" + sessionContext.getClienPathId() + " Physical ID=>" + sessionContext.getPhysicalId()
				+ " My Path ID=>" + sessionContext.getMyPathId();
		// getClass keeps the runtime class name for subclasses.
		return this.getClass().getSimpleName() + msgInfo;
	}
}
