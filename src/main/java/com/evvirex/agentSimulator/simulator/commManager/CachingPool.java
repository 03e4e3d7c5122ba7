/*
 * Hands out fixed 1024-byte direct ByteBuffers from one process-wide instance, reusing buffers
 * that callers return with put before allocating new ones. totalCapaicty grows with each
 * allocation and is checked against MAX_CAPACITY. Once it is past that limit and the queue is
 * empty, get either throws OutOfMemoryError (when cachingPoolSleepMillis is zero) or returns null.
 * getBufferWithWait turns that null into repeated sleep-and-retry calls. get, put and clear are
 * synchronized on the instance, so the queue, the total and the once-only warning flag change
 * under one lock.
 */
package com.evvirex.agentSimulator.simulator.commManager;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.nio.ByteBuffer;
import java.util.AbstractQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class CachingPool {

	private static final Logger logger = Logger.getLogger(CachingPool.class.getName());
	/**
	 * Created eagerly when the class first loads, so MAX_CAPACITY is read from Configuration at
	 * that moment and never again; Configuration must already hold its value before any code
	 * touches CachingPool.
	 */
	private static CachingPool pool = new CachingPool();
	/**
	 * Bytes allocated with allocateDirect so far. It grows by CAPACITY per new buffer and is never
	 * lowered, not by put and not by clear.
	 */
	public int totalCapaicty = 0;
	public final int CAPACITY = 1024;
	public final int MAX_CAPACITY  = (int) Configuration.cachingPoolSize;
	private boolean isOverCapacity = false;
	
	private static int getCounter = 0;
	private static int consecutiveAllocations = 0;
	private static int putCounter = 0;

	private AbstractQueue<ByteBuffer> queue;
	
	private CachingPool() {
		queue = new LinkedBlockingQueue<ByteBuffer>();
	}

	public int getCapacity() {
		return CAPACITY;
	}
	public int getToatlCapacity() {
		return totalCapaicty;
	}

	
	public synchronized ByteBuffer get() 
	{
		ByteBuffer byteBuffer = null;
		if (queue.size() == 0) {
			// The test runs before adding, so a buffer can still be allocated at the limit. With
			// MAX_CAPACITY 4096, buffers are made at totals 0, 1024, 2048, 3072 and 4096, which
			// leaves totalCapaicty at 5120; from then on an empty queue means no buffer.
			if (totalCapaicty > MAX_CAPACITY) {
				if (Configuration.cachingPoolSleepMillis == 0) { // zero means the program will throw exception and exit, not waiting for queue elements
					String message = "The buffer pool (caching pool) is over limit(" + MAX_CAPACITY + " [bytes])"
					+ " closing the simulator...\n"
					+ "You may try to increase size of caching pool by setting <allocation.cachingPoolSize> parameter. " +
					"See http://docs.example/wiki/index.php/Agent_Simulator#Configuration";
					logger.error(message); 
					throw new OutOfMemoryError(message);
				}
				// The flag is never reset, so this warning is logged once per process even if
				// returned buffers later refill the queue.
				if (!isOverCapacity) {
					isOverCapacity = true;
					logger.warn("The buffer pool (caching pool) is over limit(" + MAX_CAPACITY + " [bytes]). " +
						"No more allocations will be done. " +
						"From now on, returning null every time there are no elements in queue.");
				}
				return null;
			}
			totalCapaicty += CAPACITY;
			if (logger.isDebugEnabled()) {
				double dRatio = (double) totalCapaicty/MAX_CAPACITY;
				logger.debug("Current Capacity = " + totalCapaicty + " Max Capacity = " + MAX_CAPACITY + " Ratio = " + dRatio);
				if (consecutiveAllocations > 0) {
					logger.debug("consecutiveAllocations = " + consecutiveAllocations);
				}
				// Counted only while debug logging is on, and reset whenever a queued buffer is
				// reused.
				consecutiveAllocations++;				
			}
			byteBuffer = ByteBuffer.allocateDirect(CAPACITY);
		} else {
			consecutiveAllocations = 0;
			// The queue was seen non-empty under the same lock, so remove() finds an element.
			byteBuffer = queue.remove();
		}
		if (logger.isTraceEnabled()) {
			getCounter ++;
			int numOfElementsAllocated = totalCapaicty/CAPACITY;
			logger.trace("get: times GET called = " + getCounter + ", times PUT called = " + putCounter +
					", queue size = " + queue.size() + ", numOfElementsAllocated = " + numOfElementsAllocated);
		}
		return byteBuffer;
	}
	public synchronized void put(ByteBuffer buffer) 
	{
		// Buffers are queued as they are, without clearing; CommManager.onReadSelection clears
		// each buffer after get.
		queue.add(buffer);
		if (logger.isTraceEnabled()) {
			putCounter ++;
            int numOfElementsAllocated = totalCapaicty/CAPACITY;
            logger.trace("put: times GET called = " + getCounter + ", times PUT called = " + putCounter +
                    ", queue size = " + queue.size() + ", numOfElementsAllocated = " + numOfElementsAllocated);			
		}
	}
	
	/**
	 * Issue get to get a free ByteBuffer.
	 * The returned buffer shall be return to the pool by issuing put method
	 * @param cachingPool - the pool to get the buffer from
	 * @return ByteBuffer - a free byte buffer
	 */
	public static ByteBuffer getBufferWithWait(CachingPool cachingPool) {
		// Sleeps before every get, including the first. An interrupted sleep returns null. The
		// 101st failed get raises the error, so the total wait is about 101 sleep periods.
		ByteBuffer byteBuffer = null;
		int numOfSleepAndGetAttempts = 0;
		int MAX_CONSECUTIVE_GET_ATTEMPTS = 100;
		while(byteBuffer == null) {
			if (numOfSleepAndGetAttempts > MAX_CONSECUTIVE_GET_ATTEMPTS) {
				logger.error("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
				throw new OutOfMemoryError("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
			}
			try {
				if (logger.isTraceEnabled()) {
					logger.trace("getBufferWithWait: Going to sleep. Sleep time in millis = " + Configuration.cachingPoolSleepMillis);
				}
				// When cachingPoolSleepMillis is zero, get throws instead of returning null, so
				// this loop never repeats and the only sleep is a zero-length one.
				Thread.sleep(Configuration.cachingPoolSleepMillis);
				byteBuffer = cachingPool.get();
				numOfSleepAndGetAttempts ++;
			} catch (InterruptedException e) {
				logger.error("InterruptedException resulted from Thread.sleep: " + e.getMessage());
				// Restores the interrupt flag before returning null, so the caller can still see
				// the interrupt.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return byteBuffer;
	}
	public static CachingPool getInstance(){
		return pool;
	}
	/**
	 * Drops the queued buffers without lowering totalCapaicty, so they still count toward
	 * MAX_CAPACITY and fewer new allocations remain.
	 */
	public synchronized void clear() {
		queue.clear();
	}
}
