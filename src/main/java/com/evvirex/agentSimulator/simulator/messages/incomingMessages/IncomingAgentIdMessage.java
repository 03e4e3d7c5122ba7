/*
 * Parses the agent-id reply. The physical id is the little-endian int in bytes 1–4, right after
 * the opcode, and a nested JUnit case checks that decoding.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import junit.framework.TestCase;

public class IncomingAgentIdMessage extends IncomingMessage {
	public Integer physicalId;


	/* (non-Javadoc)
	 * @see com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage#endMessageConstruct()
	 */
	@Override
	protected void endMessageConstruct() {
		physicalId = readInt(1);

	}

	/**
	 * Sets the raw bytes directly instead of going through construct. Opcode 0x7a followed by 0x85
	 * in little-endian order must read back as 133.
	 */
	public static class Test extends TestCase {
		public void testReadInt() {
			IncomingAgentIdMessage iam = new IncomingAgentIdMessage();
			int i = 0x85;
			byte[] b = new byte[]{0x7a, (byte) ((i >> 0) & 0xFF),(byte) ((i >> 8) & 0xFF), (byte) ((i >> 16) & 0xFF), (byte) ((i >> 24) & 0xFF)};
			iam.message = b;

			assertEquals(133, iam.readInt(1));
		}
	}

	@Override
	public String toString() {
		return "IncomingAgentIdMessage, AgentId:" + id + ", PhyiscalId=" + physicalId;
	}
}
