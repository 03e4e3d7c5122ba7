/*
 * Checks that IncomingMessage.construct maps a one-byte message holding 'H' to an
 * IncomingLostConnectionMessage.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IncomingMessageTest {

    @Test
    public void anHFromTheServerIsALostConnection() {
        assertTrue(IncomingMessage.construct(1, new byte[] {'H'}) instanceof IncomingLostConnectionMessage);
    }
}
