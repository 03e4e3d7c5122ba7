package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** A reply other than 200 is a failure, and five in a row stop the run. */
public class HttpFailuresTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void fiveFailedRequestsInARowStopTheRun() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port), "--tuple-reply", "500");
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port));
        // Keeps the header through the six-character "------" separator and its newline (indexOf +
        // 7).
        StringBuilder lines = new StringBuilder(scenario.substring(0, scenario.indexOf("------") + 7));
        lines.append("1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n");
        lines.append("1,2000,TUPLE,-1,0,1,11,<111=t0,112=PHI><1111=12,1112=1.5>\n");
        for (int i = 1; i < 8; i++) {
            lines.append("1,100,TUPLE,-1,0,1,11,<111=t").append(i).append(",112=PHI><1111=12,1112=1.5>\n");
        }
        // The report waits 40 s, long after the fifth failure, so its absence shows the run had
        // already stopped.
        lines.append("1,40000,REPORT,45=too late\n1,1000,EXIT\n");
        // The simulator still exits with 0 after stopping this way.
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", lines.toString()).getPath()));

        assertEquals(run.records.toString(), 5, run.matching("/Httpagent/Tuple ").size());
        assertTrue(run.matching("too late").isEmpty());
        assertTrue(run.simulatorOutput().contains("num of exceptions thrown from httpClient.executeMethod = 5"));
    }
}
