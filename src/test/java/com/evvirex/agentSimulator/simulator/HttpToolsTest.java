package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.SslTest;

import org.junit.Rule;
import org.junit.Test;

/** The one-shot HTTP agent and the HTTPS check, pointed at the stand-in by their arguments. */
public class HttpToolsTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void oneShotAgentRegistersReportsAndSendsATuple() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        assertEquals(0, run.runMain(null, HttpCommManager.class.getName(), "127.0.0.1", String.valueOf(port)));
        one(run, "/Httpagent/RegisterAgent .*agent=1 op=V .*value=\"httpEp1\"");
        one(run, "/Httpagent/Report .*epId=1\\b.* attrs=\\{1=\\[seagull\\], 13=\\[74176\\]\\}");
        one(run, "/Httpagent/Tuple .*epId=1\\b.* op=X physicalId=1 virtualId=1 appType=10 contextuals=\\[87, 252, sapsrv001");
    }

    @Test
    public void sslCheckAcceptsASelfSignedCertificate() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port), "--keystore", HttpTest.keystore(run), "--password", "changeit");
        assertEquals(0, run.runMain(null, SslTest.class.getName(), "https://localhost:" + port + "/api/testGet"));
        one(run, "HTTP GET /api/testGet");
        assertTrue(run.simulatorOutput().contains("status = 200"));
    }
}
