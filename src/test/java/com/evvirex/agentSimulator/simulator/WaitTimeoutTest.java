/*
 * With wait.for.eps.to.fully.connect on and nothing listening on the configured port, the run must
 * end with exit code 0 and report the timeout. The 3000 ms timeout, polled every 500 ms, ends the
 * run long before the EXIT line's 300000 ms delay.
 */
package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** wait.for.eps.to.fully.connect stops the run when the agents don't connect within its timeout. */
public class WaitTimeoutTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void agentsThatDoNotConnectStopTheRunAfterTheTimeout() throws Exception {
        String tcp = SimulatorRun.readExample("tcp/scenario.txt");
        // nothing listens on the port that the connection file names
        String config = tcp.substring(tcp.indexOf("\nconn.epmip"), tcp.indexOf("------")).replace("18686", String.valueOf(SimulatorRun.freePort()))
                + "wait.for.eps.to.fully.connect=true,sleep.time.in.ms.for.wait.for.fully.connect=500,"
                + "sleep.timeout.in.ms.for.wait.for.fully.connect=3000\n";
        run.write("feeder/conn/_Connection.txt", config + "------\n1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n"
                + "1,0,TUPLE,5,0,0,0,<1=john,13=10.0.0.5,-3=ICA,87=client-pc>\n");
        run.write("feeder/stats/_1_Statics.txt", "1,100,REPORT,45=Tel Aviv\n");
        // The EXIT is 300 s away, so the 150 s bound below shows that the timeout, not the
        // script's end, stopped the run.
        run.write("feeder/tuples/00.00.00___00.01.00", "1,1000,LOG,never\n1,300000,EXIT\n");
        String feeder = run.workDir.getPath() + "/feeder/";

        long start = System.currentTimeMillis();
        assertEquals(0, run.runSimulator(null, "INTERNAL_FEEDER", feeder + "conn", "false", "0", feeder + "stats", "false", "0",
                feeder + "tuples", "false", "0"));
        assertTrue(run.simulatorOutput().contains("Not all physical eps connected, reached timeout"));
        assertTrue(System.currentTimeMillis() - start < 150000);
    }
}
