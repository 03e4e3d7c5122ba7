/*
 * Sends the TCP example to the simulator's standard input with compression.is.on set to false, and
 * expects the same records as the file-list run.
 */
package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

/** The TCP example on standard input, with channel compression off. */
public class TcpStdinTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void playsTheExampleFromStdinUncompressed() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));
        String scenario = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port))
                .replace("compression.is.on=true", "compression.is.on=false");
        // The "-" argument makes the simulator read the scenario that runSimulator writes to the
        // child's stdin and then closes.
        assertEquals(0, run.runSimulator(scenario, "-"));
        TcpFileListTest.assertExamplePlayed(run);
    }
}
