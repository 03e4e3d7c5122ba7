package com.evvirex.agentSimulator.simulator.zipper;

/**
 * One zlib stream per agent connection. After flush(), the next deflate() ends on a sync flush,
 * so the receiver can inflate each frame as it arrives.
 */
public class Deflater {
    private final java.util.zip.Deflater deflater;
    private boolean flushNext = false;

    public Deflater(int level) {
        deflater = new java.util.zip.Deflater(level);
    }

    public void setInput(byte[] input) {
        deflater.setInput(input);
    }

    public void flush() {
        flushNext = true;
    }

    /**
     * @return the number of compressed bytes written to output
     */
    public int deflate(byte[] output) {
        int count = deflater.deflate(output, 0, output.length,
                flushNext ? java.util.zip.Deflater.SYNC_FLUSH : java.util.zip.Deflater.NO_FLUSH);
        if (count < output.length) {
            flushNext = false;
        }
        return count;
    }
}
