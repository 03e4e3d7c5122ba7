package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base of the outgoing encoders. The buffer starts with a 4-byte length slot and the opcode;
 * length counts the bytes after the slot. Integers and shorts are little-endian.
 */
public class OutgoingMessage
{
	protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
	protected int length = 0;

	public OutgoingMessage(byte opcode) throws IOException
	{
		baos.write(new byte[4]);
		writeByte(opcode);
	}

	/**
	 * @return the buffer with bytes 0-3 set to the size after them; the buffer itself is left as it is
	 */
	public byte[] encode() throws IOException
	{
		byte[] bytes = baos.toByteArray();
		System.arraycopy(getIntegerBytes(bytes.length - 4), 0, bytes, 0, 4);
		return bytes;
	}

	public static byte[] getIntegerBytes(int value)
	{
		return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	protected void writeBytes(byte[] bytes) throws IOException
	{
		baos.write(bytes);
		length += bytes.length;
	}

	protected void writeByte(int value)
	{
		baos.write(value);
		length++;
	}

	protected void writeByte(String value)
	{
		writeByte(Integer.parseInt(value.trim()));
	}

	protected void writeShort(short value)
	{
		writeByte(value);
		writeByte(value >> 8);
	}

	protected void writeInteger(int value) throws IOException
	{
		writeBytes(getIntegerBytes(value));
	}

	protected void writeInteger(String value) throws IOException
	{
		writeInteger(Integer.parseInt(value.trim()));
	}

	/** 8 bytes, big-endian (the timestamps). */
	protected void writeLong(long value)
	{
		for (int shift = 56; shift >= 0; shift -= 8) {
			writeByte((int) (value >> shift));
		}
	}

	/** 4 bytes: the value as an IEEE float, little-endian. */
	protected void writeDouble(String value) throws IOException
	{
		writeInteger(Float.floatToIntBits(Float.parseFloat(value.trim())));
	}

	protected void writeBool(String value)
	{
		writeByte(Boolean.parseBoolean(value.trim()) ? 1 : 0);
	}

	/** A 2-byte count, then one byte per character. */
	protected void writeStringShortPrefix(String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		writeShort((short) bytes.length);
		writeBytes(bytes);
	}

	/** A 4-byte count, then the bytes, as IncomingMessage.readString reads them. */
	protected void writeStringIntPrefix(String value) throws IOException
	{
		byte[] bytes = value.getBytes();
		writeInteger(bytes.length);
		writeBytes(bytes);
	}
}
