package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

/** The TCP example, given as a file list with a key:value argument, against the stand-in. */
public class TcpFileListTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    /**
     * Matching uses find, so the pattern may match anywhere in a record; a failure message lists
     * every record.
     */
    static String one(SimulatorRun run, String regex) {
        List<String> found = run.matching(regex);
        assertEquals(regex + " in " + run.records, 1, found.size());
        return found.get(0);
    }

    /**
     * Returns capturing group 1 of the first match only.
     */
    static String group(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, matcher.find());
        return matcher.group(1);
    }

    /** The agent id that the stand-in gave to the agent with this host name. */
    static String agentOf(SimulatorRun run, String hostname) {
        // The host name appears in quotes in the agent's op=V record, and its agent= field holds
        // the digits returned.
        return group(one(run, "op=V .*value=\"" + hostname + "\""), "agent=(\\d+)");
    }

    /** What the stand-in must have decoded from the example's lines for one agent. */
    static void assertAgentPlayed(SimulatorRun run, String hostname, String report, int localPathId,
            String agentTuple, String sessionTuple, String log, String event) {
        // The trailing space keeps, for example, agent=1 from also matching agent=10.
        String agent = "TCP agent=" + agentOf(run, hostname) + " ";
        one(run, agent + "op=G");
        one(run, agent + "op=e");
        // Pattern.quote makes the brackets and commas of the expected text match literally.
        one(run, agent + "op=R .*attrs=\\{.*" + Pattern.quote(report));
        String pathId = group(one(run, agent + "op=K localPathId=" + localPathId + " "), "pathId=(\\d+)");
        // Deleting the non-digits of "TCP agent=3 " leaves "3", which the agent tuple must carry
        // as both physicalId and virtualId.
        String globalId = agent.replaceAll("\\D", "");
        one(run, agent + "op=X physicalId=" + globalId + " virtualId=" + globalId + " appType=0 " + Pattern.quote(agentTuple));
        one(run, agent + "op=X physicalId=" + globalId + " virtualId=" + pathId + " appType=0 " + Pattern.quote(sessionTuple));
        // The $ anchor makes the log text match exactly, not just as a prefix.
        one(run, agent + "op=L text=" + log + "$");
        one(run, agent + "op=E .*" + Pattern.quote(event));
        one(run, agent + "op=M");
        one(run, agent + "op=d pathId=" + pathId + "$");
        one(run, agent + "CLOSED$");
    }

    static void assertExamplePlayed(SimulatorRun run) {
        assertAgentPlayed(run, "host1", "45=[Tel Aviv], 46=[1360]", 10005,
                "contextuals=[1, 11, mail, PHI] measurements=[[12, 1.5]]",
                "contextuals=[1, 11, session-mail, PHI] measurements=[[30, 3.5]]",
                "hello from agent 1", "eventId=7 params=[param1, param2]");
        assertAgentPlayed(run, "host2", "45=[Boston], 46=[1361]", 20007,
                "contextuals=[1, 11, web, srv2] measurements=[[22, 2.5]]",
                "contextuals=[1, 11, session-web, x] measurements=[[40, 4.5]]",
                "hello from agent 2", "eventId=8 params=[param3]");
    }

    @Test
    public void playsTheExampleFromAFileList() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));
        // the file names a closed port; a configFile: argument after the file list gives only the port
        String scenario = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", "1");
        // The override file sets only conn.epm.port, so the rest of the settings still come from
        // the scenario file.
        String override = run.write("override.properties", "conn.epm.port=" + port + "\n").getPath();
        // A null stdin closes the child's input at once.
        int exitCode = run.runSimulator(null, run.write("scenario.txt", scenario).getPath(), "configFile:" + override);
        assertEquals(0, exitCode);
        assertExamplePlayed(run);
    }
}
