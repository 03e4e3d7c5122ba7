/*
 * Reads three little-endian ints after the opcode: a sync value from bytes 1–4, the path id from
 * bytes 5–8, and optionally a session id.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingPathIdMessage extends IncomingMessage {

	public Integer pathId;
	public Integer sessionId = -1;
	public Integer LocalPathIdSynch;

	@Override
	protected void endMessageConstruct() {
		LocalPathIdSynch = readInt(1);
		pathId = readInt(5);
		// The session id is read only when the message is exactly 13 bytes (1 opcode plus three
		// ints); otherwise it stays -1.
		if (message.length == 13)
			sessionId = readInt(9);

	}




	@Override
	public String toString() {
		return "IncomingPathIdMessage, AgentId:" + id + " Context Session PathId:" + pathId + ", sessionId=" + sessionId;
	}
}
