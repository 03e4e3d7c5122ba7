package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.SslTest;

import java.io.File;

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
        // The one-shot agent registers as httpEp1, and its later requests are matched by epId 1.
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
        // SslTest prints the reply status; 200 shows the GET went through.
        assertTrue(run.simulatorOutput().contains("status = 200"));
    }

    @Test
    public void sslCheckRefusesACertificateFromAnUnknownIssuer() throws Exception {
        String keystore = new File(run.workDir, "epm.p12").getPath();
        String store = " -keystore " + keystore + " -storetype PKCS12 -storepass changeit -keypass changeit -validity 2";
        // A CA key whose basic constraints mark it as a CA (bc:c).
        keytool("-genkeypair -alias ca -keyalg RSA -dname CN=ca -ext bc:c" + store);
        // -signer ca makes the localhost certificate signed by the CA rather than self-signed.
        keytool("-genkeypair -alias epm -keyalg RSA -dname CN=localhost -signer ca" + store);
        // Deleting the CA entry leaves the server key signed by an issuer that the keystore no
        // longer holds.
        keytool("-delete -alias ca" + store);
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port), "--keystore", keystore, "--password", "changeit");
        assertNotEquals(0, run.runMain(null, SslTest.class.getName(), "https://localhost:" + port + "/api/testGet"));
        assertTrue(run.matching("HTTP GET /api/testGet").isEmpty());
    }

    private static void keytool(String arguments) throws Exception {
        // The command is split on single spaces, so no argument may contain a space; this is why
        // the dname values are single words.
        String command = SimulatorRun.JAVA.replaceAll("java$", "keytool") + " " + arguments;
        assertEquals(0, new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start().waitFor());
    }
}
