package com.evvirex.agentSimulator.simulator.commManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.zipper.Deflater;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregated messages for a agent
 * Polls messages from aggregator and puts them in the outgoing queue
 * 
 */
class AgentMessageOutAggregator extends AgentMessageAggregator {

	/**
	 * One compressor per aggregator, reused for every message.
	 */
	private Deflater compresser;
	private final static Logger logger = Logger.getLogger(AgentMessageOutAggregator.class.getName());
	private final static org.slf4j.Logger TupleEncodelogger = LoggerFactory.getLogger("TupleEncodeLogger");
	
	AgentMessageOutAggregator() {
		super();
		compresser = new Deflater(Configuration.compressionLevel);
	}
	
	/**
	 * Get the SizedBuffer at the head of the queue without removing it
	 * @return the head SizedBuffer
	 */
	SizedBuffer getBuffer() {
		// Returns null when the queue is empty.
		return(outboundQueue.peek());
	}
	
	/**
	 * Remove buffer and return to caching pool
	 * @return the removed SizedBuffer
	 */
	SizedBuffer removeBuffer() {
		SizedBuffer retVal;
		
		// poll returns null on an empty queue, so check isEmpty first.
		retVal = outboundQueue.poll();
		
		retVal.getBuffer().rewind();
		retVal.getBuffer().clear();
		final long timestamp1 = Calendar.getInstance().getTimeInMillis();
		// The returned SizedBuffer still refers to the pooled ByteBuffer, which may be reused at
		// once; read nothing from it afterwards.
		cachingPool.put(retVal.getBuffer());
		if(logger.isTraceEnabled()) {
			final long timestamp2 = Calendar.getInstance().getTimeInMillis();
			if (timestamp2-timestamp1 >1) {
				logger.trace("amoa.removeBuffer: put wait time = " + (timestamp2-timestamp1));
			}
		}
		
		return (retVal);
	}
	
	/**
	 * Checks if there is data waiting to be converted to SizedBuffers
	 * @return true if buffers ready to be sent, otherwise false
	 */
	boolean isEmpty() 
	{
		// True when no buffers are queued.
		return outboundQueue.isEmpty();
	}
	
	/**
	 * Get the total size of the current queue
	 * @return the current size
	 */
	int getQueueSize() 
	{
		// The count is in buffers, not bytes. size() walks the whole ConcurrentLinkedQueue.
		return outboundQueue.size();
	}
	
	/**
	 * Enqueue data into chunks (of CachingPool's capacity)
	 * @param data The data to enqueue
	 */
	void enqueueData(byte[] data) 
	{
		
		// Framing comes before chunking, so the chunks carry a framed byte stream.
		byte[] channelCompressionData = compressChannel(data);

		int bLen;
		byte[] array = channelCompressionData;
		int count = array.length;
		if (TupleEncodelogger.isTraceEnabled()) {
			TupleEncodelogger.trace("compressed data size=" + count);
		}

		int index = 0;
		while (count > 0) 
		{
			final long timestamp1 = System.currentTimeMillis();
			ByteBuffer bb = CachingPool.getInstance().get();
		
			if (bb == null) {
				// buffer isn't immediately available - wait by Pool for the finish of sending the buffer on the network
				if (logger.isTraceEnabled()) {
					logger.trace("amoa.enqueueData: calling getBufferWithWait");
				}
				bb = getBufferWithWait();
			}				

			if (logger.isTraceEnabled()) {
				final long timestamp2 = System.currentTimeMillis();
				if (timestamp2 - timestamp1 > 1) {
					logger.trace("amoa.enqueueData: get wait time = " + (timestamp2 - timestamp1));
				}
			}

			// Pooled buffers can come back in any state.
			bb.clear();
			// Data is split into chunks of the pool capacity, e.g. capacity 1024 and a 2500-byte
			// frame give 1024, 1024 and 452.
			bLen = CachingPool.getInstance().getCapacity();
			if (bLen>count) 
			{
				bLen = count;
			}

			bb.put(array, index, bLen);
			// rewind then limit makes [0, bLen) the readable window for sending.
			bb.rewind();
			bb.limit(bLen);
			count = count-bLen;
			index = index + bLen;
			outboundQueue.add(new SizedBuffer(bb, bLen, System.currentTimeMillis()));
		}
	}
	
	/**
	 * Allocate a byte buffer. If no byte buffer is immediately available - wait by Pool for the finish of sending 
	 * the decomposition buffer on the network
	 * @return A byteBuffer object with data still not sent to the network connection
	 */
	public ByteBuffer getBufferWithWait() {
		ByteBuffer byteBuffer = null;

		int numOfSleepAndGetAttempts = 0;
		// Gives up after 101 failed gets. An interrupted sleep ends the wait with an exception.
		int MAX_CONSECUTIVE_GET_ATTEMPTS = 100;

		while(byteBuffer == null) {
			if (numOfSleepAndGetAttempts > MAX_CONSECUTIVE_GET_ATTEMPTS) {
				// enough tries - quitting
				logger.error("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
				throw new OutOfMemoryError ("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");

			}
			try {
				if (logger.isTraceEnabled()) {
					logger.trace(Thread.currentThread().getName());
					logger.trace("getBufferWithWait: Going to sleep. Sleep time in millis = " + Configuration.cachingPoolSleepMillis);
				}
				System.out.println(Thread.currentThread().getName());
				Thread.sleep(Configuration.cachingPoolSleepMillis);
				byteBuffer = CachingPool.getInstance().get();
				numOfSleepAndGetAttempts++;

			} catch (InterruptedException e) {
				logger.error ("InterruptedException resulted from Thread.sleep: " + e.getMessage());
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while waiting for a pool buffer", e);
			}
		}
		return (byteBuffer);

	}

	
	/**
	 * Checks if we need to compress the message, and if so compresses it.
	 * @param message to be compressed.
	 * @return compressed or uncompressed message.
	 */
	private byte[] compressChannel(byte[] message){
		        // Byte 4 is read as the opcode, so the message must have at least 5 bytes. The
		        // opcode is boxed as a Byte, so only Byte entries in the list can match.
		        byte opcode = message[4];
		        // Excluded opcodes are returned unchanged, without the channel header.
		        if (Configuration.msgNotToCompressChannelList.contains(opcode)) {
					return message;
				}
				//We check the compression here to see if we have the option to compress
				if (Configuration.compressionIsOn){
			        byte[] output = new byte[message.length+50];
					compresser.setInput(message);
					compresser.flush();
					int compressedDataLength = compresser.deflate(output);
		            // The header is a 4-byte length, flag 1 and the 4-byte original length, so 9
		            // bytes come before the data. e.g. 100 compressed bytes give 109 bytes with
		            // length field 105, which does not count its own 4 bytes.
		            int compressedMsgLenght = compressedDataLength+9;
					byte[] compressedMsg = new byte[compressedMsgLenght];
					compressedMsg[0] = (byte) ((compressedMsgLenght-4)			& 0xff);
					compressedMsg[1] = (byte) (((compressedMsgLenght-4) >>8) 	& 0xff);
		            compressedMsg[2] = (byte) (((compressedMsgLenght-4) >>16)	& 0xff);
		            compressedMsg[3] = (byte) (((compressedMsgLenght-4) >>24)	& 0xff);
		            compressedMsg[4] = 1;
		            compressedMsg[5] = (byte) (message.length 		& 0xff);
		            compressedMsg[6] = (byte) ((message.length >>8) 	& 0xff);
		            compressedMsg[7] = (byte) ((message.length >>16)	& 0xff);
		            compressedMsg[8] = (byte) ((message.length >>24)	& 0xff);
		            System.arraycopy( output, 0, compressedMsg, 9, compressedDataLength );
		            return compressedMsg;
				}
				//If we don't compress, we create a byte array of the same size + 4 bytes for the header length + 1 byte for the compression flag
		        int unCompressedMsgLenght = message.length+5;
		        byte[] unCompressedMsg = new byte[unCompressedMsgLenght];
		        unCompressedMsg[0] = (byte) ((unCompressedMsgLenght-4)			& 0xff);
		        unCompressedMsg[1] = (byte) (((unCompressedMsgLenght-4) >>8) 	& 0xff);
		        unCompressedMsg[2] = (byte) (((unCompressedMsgLenght-4) >>16)	& 0xff);
		        unCompressedMsg[3] = (byte) (((unCompressedMsgLenght-4) >>24)	& 0xff);
		        unCompressedMsg[4] = 0;
		        System.arraycopy( message, 0, unCompressedMsg, 5, message.length );
		        return unCompressedMsg;
		}
	
}
