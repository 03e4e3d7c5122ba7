/*
 * Switches the ARC example's connection file from the gson transform to the freemarker one. The
 * run must then pass the same checks as the gson form, so both renderers have to produce tuples
 * that meet them.
 */
package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/** The ARC example with arc.transform.method=freemarker gives the JSON of the gson form. */
public class ArcFreemarkerTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void freemarkerTemplatesGiveTheArcJson() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        File scenario = run.copyExample("arc", port);
        File conn = new File(scenario, "conn/_Connection.txt");
        Files.write(conn.toPath(), new String(Files.readAllBytes(conn.toPath()), "UTF-8")
                .replace("arc.transform.method=gson", "arc.transform.method=freemarker").getBytes("UTF-8"));
        // Exit code 0 means the feeder finished without error. The shared assertions then check
        // the tuples logged under /Httpagent/.
        assertEquals(0, run.runFeeder(scenario));
        ArcVerbalTest.assertArcExamplePlayed(run, "/Httpagent/");
    }
}
