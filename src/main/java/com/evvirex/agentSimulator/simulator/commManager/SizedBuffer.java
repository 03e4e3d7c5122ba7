/*
 * Pairs a ByteBuffer with the number of bytes still meaningful in it and a millisecond timestamp.
 * onWriteSelection lowers the count through setCount after a partial write.
 */
package com.evvirex.agentSimulator.simulator.commManager;

import java.nio.ByteBuffer;

/**
 * simply ByteBuffer wrapper with size and timestamp
 * 
 */
public class SizedBuffer {
		private ByteBuffer buffer;
		private int count;
		private long timestamp;

		public SizedBuffer(ByteBuffer buffer, int count, long timestamp) {
			this.buffer = buffer;
			this.count = count;
			this.timestamp = timestamp;
		}

		public int getCount() {
			return count;
		}

		public ByteBuffer getBuffer() {
			return buffer;
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		public void setCount(int count) {
			this.count = count;
		}

	
}
