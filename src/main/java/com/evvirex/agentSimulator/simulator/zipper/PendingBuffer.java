package com.evvirex.agentSimulator.simulator.zipper;

/**
 * A buffer of pending bytes of a fixed size.
 */
class PendingBuffer {
    protected final byte[] buffer;

    PendingBuffer(int bufferSize) {
        buffer = new byte[bufferSize];
    }
}
