/*
 * Splits the TCP example into the conn, stats and tuples folders of INTERNAL_FEEDER, adds host3
 * and host4, and checks that both example agents still play in full. host3's LOG should leave
 * CLOSED as its last record, and host4's LOG stops that agent before its tuple is sent. host2's
 * connect line is changed to a two-digit major version.
 */
package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The TCP example split into the INTERNAL_FEEDER folders, with a third agent whose LOG the
 * stand-in answers with a HANGUP command, and a fourth whose LOG it answers with a STOP command.
 */
public class TcpInternalFeederTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void playsTheExampleFromFeederFoldersAndHangsUpOnCommand() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port), "--hangup-on-log", "please hang up", "--stop-on-log", "please stop");
        String scenario = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port));
        String[] lines = scenario.split("\n");
        StringBuilder conn = new StringBuilder();
        StringBuilder stats = new StringBuilder();
        StringBuilder tuples = new StringBuilder();
        // Branches are tested in order, so a line holding both ',0,0,0,<' and ',TUPLE,' goes to
        // stats; config, separator and CONNECT lines fall through to conn.
        for (String line : lines) {
            if (line.contains(",REPORT,") || line.contains(",0,0,0,<")) {
                stats.append(line).append('\n');
            } else if (line.contains(",TUPLE,")) {
                tuples.append(line).append('\n');
            } else if (line.contains(",LOG,") || line.contains("_LOG,") || line.contains(",KEEP_ALIVE")
                    || line.contains("DISCONNECT") || line.contains(",EXIT")) {
                tuples.append(line).append('\n');
            } else {
                conn.append(line).append('\n');
            }
        }
        conn.append("3,0,CONNECT,-2=AG9.0,-1=0,14=host3,15=uuid-3\n");
        conn.append("4,0,CONNECT,-2=AG9.0,-1=0,14=host4,15=uuid-4\n");
        // only host4 is stopped: the other agents go on, and host4's later tuple is not sent
        tuples.insert(0, "4,500,LOG,please stop\n");
        // Cuts everything from the last "1,500,DISCONNECT" line onward and appends it again after
        // the new lines, so the host3 and host4 lines come before the closing lines; without that
        // line, lastIndexOf returns -1 and substring throws.
        String lastLines = tuples.substring(tuples.lastIndexOf("1,500,DISCONNECT\n"));
        tuples.setLength(tuples.length() - lastLines.length());
        // host4's tuple follows its stop, and the check at the end expects no op=X from it.
        tuples.append("3,0,LOG,please hang up\n").append("4,0,TUPLE,-1,0,1,11,<111=stopped,112=x><1111=1,1112=1>\n")
                .append(lastLines);
        // host2 reports a two-digit major version, which still sends accurate timestamps (op=X)
        run.write("feeder/conn/_Connection.txt", conn.toString().replace("-2=AG9.0,-1=1", "-2=AG10.0,-1=1"));
        run.write("feeder/stats/_1_Statics.txt", stats.toString());
        run.write("feeder/tuples/00.00.00___00.01.00", tuples.toString());
        String feeder = run.workDir.getPath() + "/feeder/";

        int exitCode = run.runSimulator(null, "INTERNAL_FEEDER", feeder + "conn", "false", "0",
                feeder + "stats", "false", "0", feeder + "tuples", "false", "0");

        assertEquals(0, exitCode);
        TcpFileListTest.assertExamplePlayed(run);
        String agent3 = "TCP agent=" + TcpFileListTest.agentOf(run, "host3") + " ";
        List<String> agent3Records = run.matching(agent3);
        assertTrue(agent3Records.toString(), agent3Records.get(agent3Records.size() - 1).endsWith("CLOSED"));
        TcpFileListTest.one(run, agent3 + "op=L text=please hang up");
        String agent4 = "TCP agent=" + TcpFileListTest.agentOf(run, "host4") + " ";
        TcpFileListTest.one(run, agent4 + "op=L text=please stop");
        assertTrue(run.matching(agent4 + "op=X").isEmpty());
    }
}
