/*
 * Decodes the 'q' reply, taking the EPM id from the little-endian int in bytes 1–4.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingRedirectMessage extends IncomingMessage {
	public Integer epmId;

	/* (non-Javadoc)
	 * @see com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage#endMessageConstruct()
	 */
	@Override
	protected void endMessageConstruct() {
		// toString prints only the agent id, so this value does not appear in its output.
		epmId = readInt(1);
	}

	@Override
	public String toString() {
		return "IncomingRedirectMessage AgentId:" + id;
	}

}
