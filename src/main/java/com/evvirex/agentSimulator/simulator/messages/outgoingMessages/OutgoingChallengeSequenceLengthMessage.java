package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;

/**
 * ChallengeSequenceLength Outgoing Message
 */
public class OutgoingChallengeSequenceLengthMessage extends OutgoingMessage
{
	/**
	 * Constructor
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingChallengeSequenceLengthMessage() throws IOException
	{
		// Opcode 67 with a single zero byte as the body. toString reports the same fixed length of
		// 0.
		super((byte) 67);
		writeByte(0);
	}

	@Override
	public String toString() {
		return "OutgoingChallengeSequenceLengthMessage,length=0";
	}
}
