/*
 * Base of all server messages. construct finds the class for the opcode in byte 0, creates it
 * reflectively, and sets the raw bytes, agent id, opcode and a zero trigger. It then calls
 * endMessageConstruct so the subclass can decode its payload. Helpers read little-endian ints and
 * length-prefixed strings, either at a fixed index or in sequence through messageIndex, which
 * starts at 1 to skip the opcode.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;

import java.util.Hashtable;

public abstract class IncomingMessage extends DelayedMessage {
	/**
	 * Opcode-to-class table, filled once in the static block. Each class listed needs a public
	 * no-argument constructor for newInstance.
	 */
	private static Hashtable<Byte, Class<?>> messageMap;
	protected byte[] message;
	protected byte opcode;

	protected byte messageIndex = 1;

	protected String messageStr = null;

	static
	{
		messageMap = new Hashtable<Byte, Class<?>>();
		messageMap.put((byte) 'C', IncomingChallengeSequenceLengthMessage.class);
		messageMap.put((byte) 'I', IncomingVersionIdentificationMessage.class);
		messageMap.put((byte) 'c', IncomingChallengeMessage.class);
		messageMap.put((byte) 'r', IncomingChallengeResponseMessage.class);
		messageMap.put((byte) 'u', IncomingEPMListMessage.class);
		messageMap.put((byte) 'l', IncomingAttributeListMessage.class);
		messageMap.put((byte) 'q', IncomingRedirectMessage.class);
		messageMap.put((byte) 'g', IncomingConfigurationMessage.class);
		messageMap.put((byte) 'D', IncomingCommandMessage.class);
		messageMap.put((byte) 'U', IncomingFileUploadCommandMessage.class);
		messageMap.put((byte) 'S', IncomingRawDataCommandMessage.class);
		messageMap.put((byte) 'H', IncomingLostConnectionMessage.class);
		messageMap.put((byte) 'A', IncomingAgentIdMessage.class);
		messageMap.put((byte) 'k', IncomingPathIdMessage.class);
		messageMap.put((byte) 'j', IncomingNewConfigurationExistMessage.class);
		messageMap.put((byte) 'i', IncomingUnknownEpIdMessage.class);


	}

	/**
	 * Returns null for an unknown opcode, or when creation or payload decoding throws one of the
	 * three caught exceptions. An empty array fails at data[0], and that exception reaches the
	 * caller.
	 */
	public static IncomingMessage construct(Integer agentId, byte[] data)
	{
		IncomingMessage msg = null;
		try
		{
			Class<?> messageClass = messageMap.get(data[0]);
			if (messageClass == null )
			{
				logger.warn("received invalid opcode [" + (char) data[0] + "] for agentId=" + agentId);
				return null;
			}

			Object t = messageClass.newInstance();
			if (logger.isDebugEnabled())
				logger.debug("constructed data of type " + t.getClass().getSimpleName() + ", AgentId:" + agentId);

			msg = (IncomingMessage) t;
			msg.message = data;
			msg.id = agentId;
			msg.opcode = data[0];
			msg.trigger = 0L;
			// Runs last so that subclass parsing can rely on message, id and opcode already being
			// set.
			msg.endMessageConstruct();
			return msg;
		}
		catch (IllegalAccessException e)		{ logger.error("error while constructing data: ", e); return null; }
		catch (InstantiationException e)		{ logger.error("error while constructing data: ", e); return null; }
		catch (IllegalArgumentException e)	{ logger.error("error while constructing data: ", e); return null; }
	}

	protected void endMessageConstruct() {

	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	/**
	 * Caches the text after the first 5 bytes (the opcode plus a 4-byte int), decoded with the
	 * platform default charset.
	 */
	public String getMessageString() {
		if (messageStr == null) {
			messageStr = new String(message, 5, message.length - 5);
		}
		return messageStr;
	}

	/**
	 * Unlike the instance method, skips 9 bytes and does not cache the result.
	 */
	public static String getMessageString(byte[] message) {
		return new String(message, 9, message.length - 9);
	}



	// reads a little-endian 32-bit int starting at the given index
	protected int readInt(int index)
	{
		// Masking with 0xff stops sign extension; without it, byte 0x85 would add -123 instead of
		// 133.
		int a = message[index++] &0xff;
		int b = (message[index++]&0xff) << 8;
		int c = (message[index++]&0xff) << 16;
		int d = (message[index++]&0xff) << 24;

		return a + b + c + d;
	}


	/**
	 * Same decoding as readInt(int), but from messageIndex, which advances by 4 so the next read
	 * continues after this one.
	 */
	protected int readInt()
	{
		int a = message[messageIndex++] &0xff;
		int b = (message[messageIndex++]&0xff) << 8;
		int c = (message[messageIndex++]&0xff) << 16;
		int d = (message[messageIndex++]&0xff) << 24;

		return a + b + c + d;
	}




	/**
	 * The length comes from the 4 bytes at index, and the text starts at index + 4.
	 */
	protected String readString(int index)
	{
		int length = readInt(index);

		return new String(message, index + 4, length);
	}

	protected String readString()
	{
		int initial_index  = messageIndex;
		int length = readInt();
		messageIndex+=length;
		return new String(message, initial_index + 4, length);
	}



}
