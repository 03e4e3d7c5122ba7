package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.group;
import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

/** The HTTP example over HTTPS, with keep-alive, cookies and one HTTP client per agent. */
public class HttpTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    /** Makes a self-signed keystore with the JDK's keytool. */
    static String keystore(SimulatorRun run) throws Exception {
        File keystore = new File(run.workDir, "epm.p12");
        // keytool is taken from the same folder as the java binary by replacing the trailing
        // "java" of SimulatorRun.JAVA; CN=localhost matches the host used by HTTPS clients, and
        // the key is valid for 2 days.
        Process keytool = new ProcessBuilder(SimulatorRun.JAVA.replaceAll("java$", "keytool"), "-genkeypair", "-alias", "epm",
                "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-keypass", "changeit", "-dname", "CN=localhost", "-validity", "2").redirectErrorStream(true).start();
        // A nonzero keytool exit fails the test before any server starts.
        assertEquals(0, keytool.waitFor());
        return keystore.getPath();
    }

    static void assertAgentPlayed(SimulatorRun run, String hostname, String report, int localPathId, String agentTuple, String sessionTuple, String event) {
        String register = one(run, "RegisterAgent .*value=\"" + hostname + "\"");
        String epId = group(register, " agent=(\\d+)");
        // Captures the session cookie from the registration record; every later request of this
        // agent must send it back.
        String cookie = group(register, "(EPMSESSION=s\\d+)");
        // Regex that picks this agent's requests: its epId in the query and its cookie followed by
        // ';' in the cookie header.
        String agent = "query=[^ ]*\\bepId=" + epId + "\\b[^ ]* cookie=.*\\b" + cookie + ";.* ";
        one(run, "/Httpagent/Report " + agent + "op=R .*" + Pattern.quote(report));
        String pathId = group(one(run, "/Httpagent/RegisterSession " + agent + "op=K localPathId=" + localPathId + " "), "pathId=(\\d+)");
        one(run, "/Httpagent/Tuple " + agent + "op=X physicalId=" + epId + " virtualId=" + epId + " appType=0 " + Pattern.quote(agentTuple));
        // The session tuple carries the session's pathId as its virtualId, while the agent tuple
        // carries the epId.
        one(run, "/Httpagent/Tuple " + agent + "op=X physicalId=" + epId + " virtualId=" + pathId + " appType=0 " + Pattern.quote(sessionTuple));
        assertFalse(run.matching("/Httpagent/KeepAlive " + agent + "op=M").isEmpty());
        // the script's lines go one after another: its keep-alive lies between its event log and its session disconnection
        int eventLog = run.records.indexOf(one(run, "/Httpagent/EventLog " + agent + "op=E .*" + Pattern.quote(event)));
        int disconnect = run.records.indexOf(one(run, "/Httpagent/SessionDisconnect " + agent + "op=d pathId=" + pathId + "\\b"));
        // subList runs from the event log (inclusive) to the disconnect (exclusive); if the
        // disconnect were recorded first, subList would throw and fail the test.
        assertTrue(run.records.subList(eventLog, disconnect).stream().anyMatch(r -> r.matches(".*/Httpagent/KeepAlive " + agent + "op=M.*")));
    }

    @Test
    public void playsTheExampleOverHttps() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port), "--keystore", keystore(run), "--password", "changeit");
        // Adds one client per agent and SSL to the example's options.
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("keep.alive=true,cookies=true", "keep.alive=true,cookies=true,http.client.per.agent=true,SSL=true");
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        assertAgentPlayed(run, "host1", "45=[Tel Aviv], 46=[1360]", 10005,
                "contextuals=[1, 11, mail, PHI] measurements=[[12, 1.5]]",
                "contextuals=[1, 11, session-mail, PHI] measurements=[[30, 3.5]]", "eventId=7 params=[param1, param2]");
        assertAgentPlayed(run, "host2", "45=[Boston], 46=[1361]", 20007,
                "contextuals=[1, 11, web, srv2] measurements=[[22, 2.5]]",
                "contextuals=[1, 11, session-web, x] measurements=[[40, 4.5]]", "eventId=8 params=[param3]");
        String sessionPathId = group(one(run, "op=K localPathId=10005 "), "pathId=(\\d+)");
        // The session-level report goes out as JSON with the session's pathId as its epId.
        one(run, "/Httpagent/Tuple query=epId=\\d+ .*op=R json=\\[\\{\"epId\":" + sessionPathId + ",\"singleAttrValues\":\\{\"32086\":\"Sales\"\\}\\}\\]");
        // Exactly two setCookie records are expected for the two agents.
        assertTrue(run.matching("setCookie").size() == 2);
    }
}
