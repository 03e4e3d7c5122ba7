/*
 * Checks that a BackOffWakeUpMessage falls due its given delay after the moment it is built, and
 * that building it does not move the shared execution start that script messages measure their
 * triggers from.
 */
package com.evvirex.agentSimulator.simulator.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectMessage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BackOffWakeUpMessageTest {

    @Test
    public void wakesItsDelayAfterNowAndLeavesTheScriptClock() throws Exception {
        DelayedMessage.resetExecutionStartTime();
        ScriptDisconnectMessage first = new ScriptDisconnectMessage(1, 0);
        first.setTrigger(0);
        // After this sleep, a 200 ms delay counted from the execution start would already have
        // passed. A remaining delay above 100 ms therefore shows that the delay is counted from
        // the moment the message is built.
        Thread.sleep(300);

        BackOffWakeUpMessage backOff = new BackOffWakeUpMessage(200, 2);
        assertTrue(backOff.getDelay(TimeUnit.NANOSECONDS) > 100000000L);

        ScriptDisconnectMessage later = new ScriptDisconnectMessage(1, 0);
        later.setTrigger(0);
        // Equal triggers before and after show that the back-off left the script clock where it
        // was.
        assertEquals(first.getTrigger(), later.getTrigger());
    }
}
