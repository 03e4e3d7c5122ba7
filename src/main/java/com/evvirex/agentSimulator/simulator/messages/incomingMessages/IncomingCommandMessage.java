/*
 * Turns a 'D' message into a command type. The payload is a length-prefixed name, with the length
 * in bytes 1–4 and the text from byte 5, matched exactly against the enum constant names.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingCommandMessage extends IncomingMessage {
	private EPMCommandType commandType;

	@Override
	public String toString() {
		return "IncomingCommandMessage, type:" + commandType.toString() + ", AgentId:" + id;
	}

	/* (non-Javadoc)
	 * @see com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage#endMessageConstruct()
	 */
	@Override
	protected void endMessageConstruct() {
		String cmdStr = readString(1);
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, which
		// construct catches and turns into a null result.
		commandType = EPMCommandType.valueOf(cmdStr);
	}

	public EPMCommandType getCommandType() {
		return commandType;
	}

	public enum EPMCommandType {
		HANGUP,
		STOP,
		START,
		RESTART,
		SHUTDOWN,
		PERMANENTSD,
		UNKNOWN,
		SendLog,
		EnableHookLogs,
		ChangeLogConfig
	}
}
