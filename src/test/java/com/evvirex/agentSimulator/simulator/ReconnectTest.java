package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** reconnect=true plays the scenario again after its stop; no.sessions=true drops the session tuples. */
public class ReconnectTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void theScenarioIsPlayedAgainAfterItsStop() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));
        String scenario = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port))
                .replace("compression.is.on=true", "compression.is.on=true,reconnect=true,no.sessions=true")
                .replace("1,500,DISCONNECT\n2,0,DISCONNECT\n", ""); // the agents are still connected at EXIT
        run.startMain(Simulator.class.getName(), run.write("scenario.txt", scenario).getPath());

        // the second pass: two more agents, each with the script's report, tuple and keep-alive
        run.await("op=M", 4, 300000);
        assertEquals(4, run.matching("op=V").size());
        assertEquals(2, run.matching("op=R .*attrs=\\{45=\\[Tel Aviv\\], 46=\\[1360\\]\\}").size());
        assertEquals(2, run.matching("op=X .*contextuals=\\[1, 11, web, srv2\\] measurements=\\[\\[22, 2.5\\]\\]").size());
        assertTrue(run.matching("op=K").isEmpty());
        assertTrue(run.matching("session-").isEmpty());
    }
}
