/*
 * Contract for a running checksum that is fed single bytes or array ranges.
 */
package com.evvirex.agentSimulator.simulator.zipper;

public interface Checksum {

    void update(byte[] b, int off, int len);

    void update(int b);

    long getValue();

    void reset();

}
