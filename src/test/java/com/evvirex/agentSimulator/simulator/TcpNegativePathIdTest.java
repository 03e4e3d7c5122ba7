package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** A negative path id for a session stops the whole run. */
public class TcpNegativePathIdTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void negativeSessionPathIdStopsTheRun() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port), "--negative-path-id");
        String scenario = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port));
        // "------" is six characters, so +7 keeps the separator and the character after it before
        // the new lines are appended.
        scenario = scenario.substring(0, scenario.indexOf("------") + 7)
                + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n"
                + "1,2000,TUPLE,5,0,0,0,<1=john,13=10.0.0.5,-3=ICA,87=client-pc>\n"
                + "1,20000,LOG,still running\n"
                + "1,1000,EXIT\n";
        long start = System.currentTimeMillis();
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));
        TcpFileListTest.one(run, "op=K localPathId=10005 pathId=-1");
        assertTrue(run.matching("still running").isEmpty());
        assertTrue(run.simulatorOutput().contains("Negative path id"));
    }
}
