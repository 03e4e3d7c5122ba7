package com.evvirex.agentSimulator.simulator.commManager;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for inbound and outbound aggregators 
 * Holds the ConcurrentLinkedQueue for incoming and outgoing SizedBuffers
 * 
 */
class AgentMessageAggregator {

	/**
	 * AgentMessageInAggregator also keeps received data in this queue.
	 */
	ConcurrentLinkedQueue<SizedBuffer> outboundQueue;
	CachingPool cachingPool;
	
	AgentMessageAggregator() {
		outboundQueue = new ConcurrentLinkedQueue<SizedBuffer>();
		cachingPool = CachingPool.getInstance();
	}
	
	/**
	 * Reset data
	 */
	void releaseData() {
		
		ByteBuffer buffer;
		
	   // This only resets each buffer's position and limit. The buffers stay queued and their
	   // SizedBuffer counts do not change.
	   for (Iterator<SizedBuffer> it = outboundQueue.iterator(); it.hasNext();) 
	   {
		   SizedBuffer sizedBuffer = it.next();
		   buffer = sizedBuffer.getBuffer();
		   buffer.rewind();
		   buffer.clear();
	   }
	}

}
