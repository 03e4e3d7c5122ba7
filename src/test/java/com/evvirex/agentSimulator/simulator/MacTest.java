package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.group;
import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * The ARC example in MAC mode, with its markers from the product database: text handshake, XML
 * registration, JSON statics and JSON tuples.
 */
public class MacTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void playsTheArcExampleAsMacAgents() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        File scenario = ArcDatabaseMarkersTest.exampleWithDatabaseMarkers(run, port);
        File conn = new File(scenario, "conn/_Connection.txt");
        // Rewrites the connection file in place as UTF-8, changing only the communication.mode
        // value.
        Files.write(conn.toPath(), new String(Files.readAllBytes(conn.toPath()), "UTF-8")
                .replace("communication.mode=ARC", "communication.mode=MAC").getBytes("UTF-8"));
        assertEquals(0, run.runFeeder(scenario));

        assertEquals(2, run.matching("/MacAgent/GetHandshakeAttributes ").size());
        String epId = group(one(run, "/MacAgent/RegisterAgent .*xml=<AttributeValueList>.*value=\"host1\""), " agent=(\\d+)");
        // Unlike the ARC report, the MAC statics go as JSON keyed by the agent's epId.
        one(run, "/MacAgent/Report .*epId=" + epId + "\\b.* json=\\[\\{\"epId\":" + epId + ",\"singleAttrValues\":\\{\"45\":\"Tel Aviv\",\"46\":\"1360\"\\}\\}\\]");
        ArcVerbalTest.assertArcExamplePlayed(run, "/MacAgent/");
    }
}
