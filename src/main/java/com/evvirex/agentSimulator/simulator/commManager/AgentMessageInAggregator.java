package com.evvirex.agentSimulator.simulator.commManager;

import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** 
 * Aggregated messages for a agent
 * 
 */
class AgentMessageInAggregator extends AgentMessageAggregator {

	/**
	 * bytesRecieved counts unread bytes still queued. bytesConsumed counts bytes already copied
	 * into outputStream for the current message.
	 */
	private Integer agentId;
	private AgentManager agentManager;
	private int bytesExpected = 0;
	private int bytesRecieved = 0;
	private int bytesConsumed = 0;
	private boolean hasLength = false;
	private ByteArrayOutputStream outputStream;
	/**
	 * 256 is added to a negative signed byte to get its unsigned value, e.g. -1 + 256 = 255.
	 */
	private static final int BYTE_MAX_SIZE = 1 << 8;
	
	/**
	 * Constructor of <code>AgentMessageInAggregator</code>.
	 * @param agentId The id of the agent this inbound aggregator belongs to.
	 */
	AgentMessageInAggregator(Integer agentId) {
		this.agentId = agentId;
		this.agentManager = AgentManager.instance();
	}
	
	/**
	 * Add another SizedBuffer to the queue
	 * @param sizedBuffer The buffer to add
	 * @throws IOException
	 */
	void feed(SizedBuffer sizedBuffer) throws IOException
	{
		// The add, the counter update and the parsing after it all run under the lock.
		synchronized(outboundQueue)
		{
			// Multiple threads may call feed, and the sizedBuffer can be partial.
			outboundQueue.add(sizedBuffer);
		
			bytesRecieved += sizedBuffer.getCount();
		
			// Every complete message now queued is delivered, so one buffer can yield several
			// messages.
			while (getMessage())
				;
		}
	}

	/**
	 * Check to see if we have a message and send it to the agent
	 * @throws IOException
	 */
	private boolean getMessage() throws IOException 
	{
		// More than 4 bytes are needed, so a header that arrives alone waits for a payload byte.
		// setLength reads the four header bytes across queued buffers and drops them.
		if (!hasLength && (bytesRecieved > 4)) 
		{
			setLength();
			// A length with the top bit set reads as negative and is rejected, e.g. header bytes
			// 00 00 00 80.
			if (bytesExpected < 0)
			{
				throw new IOException("Invalid message length: " + bytesExpected);
			}

		}

		if (hasLength && bytesExpected <= bytesRecieved) 
		{
			createMessage();
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Create message
	 * @throws IOException
	 */
	void createMessage() throws IOException 
	{
		if (outputStream == null)
		{
			outputStream = new ByteArrayOutputStream();
		}
		
		// Buffers that end before the message does are copied whole and freed. The loop stops at
		// the buffer that holds the end of the message.
		for (SizedBuffer buffer : outboundQueue) 
		{
			//If the queue posses the whole message, jump to create the entire message,
			if ((bytesConsumed + buffer.getCount() >= bytesExpected))
			{
				break;
			}

			//We didn't get the whole message yet, copy the entire buffer, and free it.
			copyBuffer(outputStream, buffer, buffer.getCount());
			freeBuffer();
		}
		
		//Consume the rest of the message from the head buffer
		int differ = bytesExpected - bytesConsumed;
		SizedBuffer buffer = outboundQueue.peek();
		int bufLen = buffer.getCount();
		
		copyBuffer(outputStream, buffer, differ);
		// compact moves the unread bytes to the front. Position 0 makes the next read start there,
		// and the count, not the limit, marks how much is left.
		compactBuffer(outboundQueue.peek(), differ);
		// A head buffer that is used up exactly goes back to the pool.
		if (outboundQueue.peek().getCount() == 0)
		{
			freeBuffer();
		}
		sendMessage(outputStream.toByteArray());
		
		//Rearranging for the new message
		bytesRecieved = bufLen - differ;
		bytesConsumed = 0;
		bytesExpected = 0;
		hasLength = false;
		outputStream.close();
		outputStream = null;
	}

	/**
	 * Free from the inbound queue the first buffer
	 */
	void freeBuffer() 
	{
		// The queue must not be empty; poll would return null.
		SizedBuffer buffer = outboundQueue.poll();
		buffer.getBuffer().rewind();
		buffer.getBuffer().clear();
		cachingPool.put(buffer.getBuffer());
	}
	
	/**
	 * Append the new data to output structure and increase the consumed variable
	 * @param outputStram the outputStream to add data to
	 * @param sizedBuffer the data
	 * @param bytesToCopy the data size to add
	 * @throws IOException 
	 */
	private void copyBuffer (ByteArrayOutputStream outputStram, SizedBuffer sizedBuffer, int bytesToCopy) throws IOException
	{
		byte[] array = new byte[bytesToCopy];
		// Reads from the buffer's current position and advances it.
		sizedBuffer.getBuffer().get(array, 0, array.length);
		outputStram.write(array);
		bytesConsumed += bytesToCopy;
	}
	
	/**
	 * Add the message to agentManager's incoming queue
	 * @param data The message
	 */
	private void sendMessage(byte[] data) 
	{
		IncomingMessage message = IncomingMessage.construct(agentId, data);
		agentManager.enqueueMessage(message);
	}

	/**
	 * Compressing after consuming
	 * @param sizedBuffer the buffer to compress
	 * @param numOfBytes the number of bytes consumed
	 */
	private void compactBuffer(SizedBuffer sizedBuffer, int numOfBytes) 
	{
		ByteBuffer buffer = sizedBuffer.getBuffer();
		buffer.compact();
		buffer.position(0);
		bytesRecieved -= numOfBytes;
		sizedBuffer.setCount(sizedBuffer.getCount()-numOfBytes);
	}
	
	/**
	 * Get the length of the message
	 */
	private void setLength() 
	{
		int b0 = readHeaderByte();
		int b1 = readHeaderByte();
		int b2 = readHeaderByte();
		int b3 = readHeaderByte();
		// Little-endian: bytes 88 13 00 00 read as 136 + 19*256 = 5000.
		bytesExpected = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
		hasLength = true;
	}

	/**
	 * Read and drop one unsigned header byte from the head buffer
	 */
	private int readHeaderByte()
	{
		SizedBuffer head = outboundQueue.peek();
		int b = (int)head.getBuffer().get();
		if (b < 0)
		{
			b += BYTE_MAX_SIZE;
		}
		compactBuffer(head, 1);
		if (head.getCount() == 0)
		{
			freeBuffer();
		}
		return b;
	}
}
