package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.group;
import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;

/** ARC mode with use.id.format.input=true: the HTTP example's id tuples go out as ARC JSON. */
public class ArcIdFormatTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void idTuplesBecomeArcJson() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("communication.mode=HTTP", "communication.mode=ARC,use.id.format.input=true");
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        // the two agents share one HTTP client, yet each gets a session cookie of its own
        assertEquals(run.records.toString(), 2, run.matching("setCookie=").size());
        String epId = group(one(run, "RegisterAgent .*value=\"host1\""), " agent=(\\d+)");
        String pathId = group(one(run, "op=K localPathId=10005 "), "pathId=(\\d+)");
        JsonObject tuple = ArcVerbalTest.tuple(one(run, "/Httpagent/Tuple .*epId=" + epId + "\\b.* op=T json=.*\"mail\""));
        ArcVerbalTest.assertTuple(tuple, epId, epId, 0, 1, 11, 111, "mail", 1111, 12.0, null);
        // The mail tuple's second measurement must also arrive, with the value 1.5 compared within
        // 0.001.
        assertEquals(1.5, tuple.getAsJsonArray("measurementSets").get(0).getAsJsonObject().getAsJsonArray("measurements")
                .get(1).getAsJsonObject().get("value").getAsDouble(), 0.001);
        ArcVerbalTest.assertTuple(ArcVerbalTest.tuple(one(run, "/Httpagent/Tuple .*epId=" + epId + "\\b.* op=T json=.*session-mail")),
                epId, pathId, 0, 1, 11, 111, "session-mail", 1111, 30.0, null);
    }
}
