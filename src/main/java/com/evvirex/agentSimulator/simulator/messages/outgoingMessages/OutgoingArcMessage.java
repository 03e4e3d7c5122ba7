package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A JSON payload (ARC tuples or session statics) framed like the binary messages:
 * [4-byte length][message id][UTF-8 JSON].
 */
public class OutgoingArcMessage extends OutgoingMessage
{
	public enum HttpMessages {
		tuple('T'), reportStaticSession('R');

		private final byte messageId;

		HttpMessages(char messageId) {
			this.messageId = (byte) messageId;
		}

		public byte getMessageId() {
			return messageId;
		}
	}

	public OutgoingArcMessage(byte messageId, boolean isJson, String content) throws IOException
	{
		super(messageId);
	}

	public byte[] encodeByContent(String content) throws IOException
	{
		writeBytes(content.getBytes(StandardCharsets.UTF_8));
		return encode();
	}
}
