/*
 * Checks that, with compression on, AgentMessageOutAggregator turns each queued message into a
 * compressed frame whose deflate bytes continue one stream, so a single Inflater that reads the
 * frames in order recovers every message. The test drains the aggregator with getBuffer and
 * removeBuffer until isEmpty, and joins the chunks as they would appear on the wire. It then walks
 * the frames: a little-endian length, a flag byte of 1, the message's uncompressed length, then
 * the deflate data.
 */
package com.evvirex.agentSimulator.simulator.commManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingLogMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Inflater;

import org.junit.Test;

public class AgentMessageOutAggregatorTest {

    /**
     * Reads a little-endian int at the given index from a fresh wrapper, so no shared buffer
     * position moves.
     */
    private static int readInt(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void compressedFramesInflateInOrderOnOneInflater() throws Exception {
        // These are global static settings, and they stay set for any later test in the same JVM.
        Configuration.cachingPoolSize = 1024 * 1024;
        Configuration.compressionIsOn = true;
        StringBuilder longText = new StringBuilder();
        // The parts are 7, 8 and 9 characters long for one-, two- and three-digit numbers, so the
        // middle text is 10*7 + 90*8 + 200*9 = 2590 characters, far longer than the short messages
        // around it.
        for (int i = 0; i < 300; i++) {
            longText.append("line ").append(i).append(' ');
        }
        byte[][] messages = {
                new OutgoingLogMessage("first log line").encode(),
                new OutgoingLogMessage(longText.toString()).encode(),
                new OutgoingLogMessage("first log line").encode()};

        AgentMessageOutAggregator aggregator = new AgentMessageOutAggregator();
        for (byte[] message : messages) {
            aggregator.enqueueData(message);
        }
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        while (!aggregator.isEmpty()) {
            SizedBuffer buffer = aggregator.getBuffer();
            // getCount gives how many bytes this buffer holds to send; they are read from the
            // current position of getBuffer's buffer.
            byte[] chunk = new byte[buffer.getCount()];
            buffer.getBuffer().get(chunk);
            wire.write(chunk);
            aggregator.removeBuffer();
        }

        byte[] bytes = wire.toByteArray();
        Inflater inflater = new Inflater();
        int index = 0;
        for (byte[] message : messages) {
            int frameLength = readInt(bytes, index);
            assertEquals(1, bytes[index + 4]);
            assertEquals(message.length, readInt(bytes, index + 5));
            // frameLength counts the flag byte and the 4-byte original length, so the deflate data
            // is frameLength - 5 bytes, starting 9 bytes into the frame. The Inflater is never
            // reset, so each frame's data must continue the deflate stream of the frame before it.
            inflater.setInput(bytes, index + 9, frameLength - 5);
            byte[] inflated = new byte[message.length];
            // The whole message must come out of this frame's input alone, so no part of it may be
            // left for a later frame to complete.
            assertEquals(message.length, inflater.inflate(inflated));
            assertArrayEquals(message, inflated);
            index += 4 + frameLength;
        }
        // The three frames must fill the wire exactly, with no bytes after the last one.
        assertEquals(bytes.length, index);
    }
}
