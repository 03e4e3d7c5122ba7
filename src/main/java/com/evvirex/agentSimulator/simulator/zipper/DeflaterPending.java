package com.evvirex.agentSimulator.simulator.zipper;

class DeflaterPending extends PendingBuffer {
    /**
     * Construct instance with default buffer size
     */
    public DeflaterPending() {
        // 65536 bytes, that is 64 KiB, is passed as the PendingBuffer size.
        super(65536);
    }
}
