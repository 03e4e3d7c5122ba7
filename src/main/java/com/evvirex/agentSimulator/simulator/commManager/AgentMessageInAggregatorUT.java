package com.evvirex.agentSimulator.simulator.commManager;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Manual test for com.evvirex.agentSimulator.simulator.commManager.AgentMessageInAggregator
 */
public class AgentMessageInAggregatorUT extends TestCase {

	private final static Logger logger = Logger.getLogger(AgentMessageInAggregatorUT.class.getName());
	public static final String LoggerConfigFile = "SimulatorLog.xml";

	/**
	 * log4j is configured from SimulatorLog.xml in the working directory, and the file is watched
	 * for changes.
	 */
	static
	{
		DOMConfigurator.configureAndWatch(LoggerConfigFile);
	}

	/**
	 * Each run uses a new aggregator for agent 1, and messages go to the shared AgentManager. An
	 * IOException is printed rather than failing the test.
	 */
	private void innerTest(SizedBuffer[] buffers) {
		AgentMessageInAggregator agg = new AgentMessageInAggregator(1);
		try {
			for (int i = 0; i < buffers.length; i++) {
				agg.feed(buffers[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three cases run in one call so that main can run them without a JUnit runner.
	 */
	@Override
	public void runTest() {
		testBigMessage();
		testManyBigMessages();
		testManySmallMessages();
	}

	public void testBigMessage() {
		SizedBuffer[] buffers = generateMessage(1, 5000);
		innerTest(buffers);
	}

	public void testManySmallMessages() {
		SizedBuffer[] buffers = generateMessage(10, 30);
		innerTest(buffers);
	}

	public void testManyBigMessages() {
		SizedBuffer[] buffers = generateMessage(10, 2000);
		innerTest(buffers);
	}

	/**
	 * The stream is cut into buffers of at most 1024 bytes, regardless of message boundaries. e.g.
	 * 10 messages of 2000 give 20040 bytes: 19 full buffers and one of 584.
	 */
	public SizedBuffer[] generateMessage(int msgCnt, int msgLen) {
		ArrayList<SizedBuffer> buffers = new ArrayList<>();
		int bLen;
		byte[] messages = generateBytes(msgCnt, msgLen);

		ByteBuffer bb;

		for (int pos = 0; pos < messages.length; pos += bLen) {
			final long timestamp = Calendar.getInstance().getTimeInMillis();

			if (logger.isTraceEnabled()) {
				logger.trace("AgentMessageInAggregatorUT.generateMessage: will get: CachingPool.getInstance().get(), timestamp=" + timestamp);
			}
			// Pool buffers must hold at least 1024 bytes, or put throws BufferOverflowException.
			if ((bb = CachingPool.getInstance().get()) == null) {
				// No buffer found in the pool - waiting for one
				if (logger.isTraceEnabled()) {
					logger.trace("amiaut.generateMessage: calling getBufferWithWait");
				}
				bb = getBufferWithWait();
			}

			bLen = messages.length-pos<1024?messages.length-pos:1024;
			
			bb.put(messages, pos, bLen);
			// flip sets the limit to bLen and the position to 0, so the aggregator reads from the
			// start.
			bb.flip();

			buffers.add (new SizedBuffer(bb, bLen, 0));
		}
		return (buffers.toArray (new SizedBuffer[] {}));
	}
	
	/**
	 * Allocate a buffer. If the pool is empty we wait for the first available buffer.
	 * @return a buffer from the pool
	 */
	public static ByteBuffer getBufferWithWait() {
		ByteBuffer byteBuffer = null;
		int numOfSleepAndGetAttempts = 0;
		boolean interrupted = false;

		// Gives up after 101 failed gets, about 101 times cachingPoolSleepMillis. An interrupted
		// sleep is not counted and the loop retries.
		int MAX_CONSECUTIVE_GET_ATTEMPTS = 100;

		// if buffer isn't immediately available - wait by Pool for the finish of sending the buffer on the network 
		while(byteBuffer == null) {
			if (numOfSleepAndGetAttempts > MAX_CONSECUTIVE_GET_ATTEMPTS) {
				// enough tries - quitting
				logger.error("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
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
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return (byteBuffer);
	}
	
	/**
	 * Generate a test byte array containing the given number of messages of len 4 + msgLen.
	 * @param msgCnt Number of messages
	 * @param msgLen length of message
	 */
	public byte[] generateBytes(int msgCnt, int msgLen) {
		// Each message is a 4-byte length plus msgLen bytes, e.g. 10 messages of 30 give 340
		// bytes.
		byte[] array = new byte[(msgLen + 4) * msgCnt];
		for (int i = 0; i < msgCnt; i++) {
			putLength(array, i * (4 + msgLen), msgLen);
			// Each message is filled with its own byte, 40 + i, so messages can be told apart.
			putData(array, i * (4 + msgLen) + 4, msgLen, (byte) (40 + i));
		}
		return array;
	}

	/**
	 * Set "num" for each byte in range [position]->[position+len].
	 */
	public void putData(byte[] array, int position, int len, int num) {
		for (int i = position; i < position + len; i++) {
			array[i] = (byte) num;
		}
	}

	/** 
	 * Set the length of the message (len) in position "position" in the byte[]
	 * @param array bytes to write to
	 * @param position Position to write length to
	 * @param len length of message (not with the 4 bytes of the msg descriptor)
	 */
	void putLength(byte[] array, int position, int len) {
		// Little-endian, the order AgentMessageInAggregator.setLength reads.
		array[position] 	= (byte) (len 		& 0xff);
		array[position+1] 	= (byte) ((len>>8) 	& 0xff);
		array[position+2] 	= (byte) ((len>>16) & 0xff);
		array[position+3] 	= (byte) ((len>>24) & 0xff);
	}
	
	
	public static void main(String[] args) {
		AgentMessageInAggregatorUT ut = new AgentMessageInAggregatorUT();
		ut.runTest();
	}

}
