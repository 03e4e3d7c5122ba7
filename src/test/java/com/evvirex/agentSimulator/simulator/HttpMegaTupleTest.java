package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Accumulated tuples go out as one mega tuple when another agent's tuple comes; the stand-in
 * answers it with 'i' (unknown endpoint), which closes the agent.
 */
public class HttpMegaTupleTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void accumulatedTuplesGoAsOneMegaTupleAndAnUnknownEpReplyClosesTheAgent() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port), "--tuple-reply", "i");
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("keep.alive=true,cookies=true", "accumulate.tuples=true");
        // Twenty agents in the feeder's connection folder: one unknown endpoint stays under the
        // 10% that stops the whole run, so only the agent is closed.
        StringBuilder conn = new StringBuilder(scenario.substring(0, scenario.indexOf("------") + 7));
        // Agents 1 to 20 each connect with their own host and uuid.
        for (int agent = 1; agent <= 20; agent++) {
            conn.append(agent).append(",0,CONNECT,-2=AG9.0,-1=0,14=host").append(agent).append(",15=uuid-").append(agent).append('\n');
        }
        run.write("feeder/conn/_Connection.txt", conn.toString());
        // The after-close tuple waits 2 s after agent 2's tuple, giving the 'i' reply time to
        // close agent 1 first.
        run.write("feeder/tuples/00.00.00___00.01.00",
                "1,5000,TUPLE,-1,0,1,11,<111=first,112=PHI><1111=12,1112=1.5>\n"
                + "1,100,TUPLE,-1,0,1,11,<111=second,112=PHI><1111=13,1112=2.5>\n"
                + "2,100,TUPLE,-1,0,1,11,<111=web,112=srv2><1111=22,1112=2.5>\n"
                + "1,2000,TUPLE,-1,0,1,11,<111=after-close,112=PHI><1111=14,1112=3.5>\n"
                + "1,1000,EXIT\n");
        String feeder = run.workDir.getPath() + "/feeder/";
        assertEquals(0, run.runSimulator(null, "INTERNAL_FEEDER", feeder + "conn", "false", "0", feeder + "tuples", "false", "0"));

        String epId = TcpFileListTest.group(one(run, "RegisterAgent .*value=\"host1\""), " agent=(\\d+)");
        // The mega tuple carries agent 1's epId as both physicalId and virtualId.
        String mega = one(run, "/Httpagent/Tuple .*epId=" + epId + "\\b.* op=X physicalId=" + epId + " virtualId=" + epId + " appType=0 ");
        // Both held tuples appear in the one request, each with its own contextuals and
        // measurements.
        assertTrue(mega, mega.contains("contextuals=[1, 11, first, PHI] measurements=[[12, 1.5]]"));
        assertTrue(mega, mega.contains("contextuals=[1, 11, second, PHI] measurements=[[13, 2.5]]"));
        assertTrue(run.matching("after-close").isEmpty());
        assertEquals(1, run.matching("/Httpagent/Tuple ").size());
        // The HTTP simulator's log must show that the unknown-endpoint reply was received.
        assertTrue(run.log("HttpSimulator.log").contains("received IncomingUnknownEpIdMessage"));
    }
}
