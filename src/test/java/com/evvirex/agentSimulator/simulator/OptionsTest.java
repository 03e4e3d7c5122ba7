package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * One INTERNAL_FEEDER run with the options that don't interfere: configFile (the connection file
 * names a closed port, the override the stand-in's), propFile value replacement, the attribute and
 * contextual diversity block, wait.for.eps.to.fully.connect, a folder's wait and firstTupleFileSerialNum.
 */
public class OptionsTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void optionsShowTheirEffect() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));
        String tcp = SimulatorRun.readExample("tcp/scenario.txt");
        String config = tcp.substring(tcp.indexOf("\nconn.epmip"), tcp.indexOf("------")).replace("18686", "1")
                + "wait.for.eps.to.fully.connect=true,sleep.time.in.ms.for.wait.for.fully.connect=500\n";
        // the session is opened at once after the connects: only the wait keeps it from being dropped
        run.write("feeder/conn/_Connection.txt", config + "------\n"
                + "---ATTR_DIVERSITY_START---\nEP,1,1-2\nSLG,1,1-2,-1\n"
                + "SA_CHANGE,45,Location,1,100,x,1-3,1\nCTXT_CHANGE,111,Server,1,100,11,x,1-3,1\n---ATTR_DIVERSITY_END---\n"
                + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n2,0,CONNECT,-2=AG9.0,-1=1,14=host2,15=uuid-2\n"
                + "1,0,TUPLE,5,0,0,0,<1=john,13=10.0.0.5,-3=ICA,87=client-pc>\n");
        run.write("feeder/stats/_1_Statics.txt", "1,100,REPORT,45=Tel Aviv,46=1360\n2,0,REPORT,45=Boston,46=1361\n");
        run.write("feeder/tuples/00.00.00___00.01.00", "1,1000,TUPLE,-1,0,1,11,<111=skipped-file,112=PHI><1111=1,1112=1.5>\n");
        // a minute of script time passes before the last tuples, so the diversity block changes values
        run.write("feeder/tuples/00.01.00___00.02.00", "1,1000,TUPLE,-1,0,1,11,<111=mail,112=PHI><1111=12,1112=1.5>\n"
                + "1,0,TUPLE,10005,0,1,11,<111=session-mail,112=PHI><1111=30,1112=3.5>\n"
                + "1,30000,TUPLE,-1,0,1,11,<111=mail,112=PHI><1111=13,1112=1.5>\n"
                + "2,30000,TUPLE,-1,0,1,11,<111=web,112=srv2><1111=23,1112=2.5>\n"
                + "1,1000,TUPLE,-1,0,1,11,<111=mail,112=PHI><1111=14,1112=1.5>\n"
                + "2,0,TUPLE,-1,0,1,11,<111=web,112=srv2><1111=24,1112=2.5>\n"
                + "1,1000,EXIT\n");
        String override = run.write("override.properties", "conn.epmip=127.0.0.1\nconn.epm.port=" + port + "\n").getPath();
        String values = run.write("values.prop", "ctx###mail=renamed-mail\nstat###Tel@@Aviv=Munich\n").getPath();
        String feeder = run.workDir.getPath() + "/feeder/";

        assertEquals(0, run.runSimulator(null, "INTERNAL_FEEDER", feeder + "conn", "false", "0", feeder + "stats", "false", "6",
                feeder + "tuples", "false", "0", "configFile:" + override, "propFile:" + values, "firstTupleFileSerialNum:1"));

        String agent1 = "TCP agent=" + TcpFileListTest.agentOf(run, "host1") + " ";
        String agent2 = "TCP agent=" + TcpFileListTest.agentOf(run, "host2") + " ";
        one(run, agent1 + "op=R .*attrs=\\{45=\\[Munich\\], 46=\\[1360\\]\\}");
        String pathId = TcpFileListTest.group(one(run, agent1 + "op=K localPathId=10005 "), "pathId=(\\d+)");
        one(run, agent1 + "op=X .* virtualId=" + pathId + " .*contextuals=\\[1, 11, session-renamed-mail, PHI\\]");
        assertTrue(run.matching("skipped-file").isEmpty());
        List<String> tuples = run.matching(agent1 + "op=X .* virtualId=(?!" + pathId + "\\b)");
        assertEquals(tuples.toString(), 3, tuples.size());
        assertTrue(tuples.get(0), tuples.get(0).contains("contextuals=[1, 11, renamed-mail, PHI] measurements=[[12, 1.5]]"));
        // after a minute the statics are sent again with a suffix, and the contextuals get one
        one(run, agent1 + "op=R .*attrs=\\{45=\\[Munich_[123]\\]\\}");
        one(run, agent2 + "op=R .*attrs=\\{45=\\[Boston_[123]\\]\\}");
        assertTrue(tuples.get(2), tuples.get(2).matches(".*contextuals=\\[1, 11, renamed-mail_[123], PHI\\] measurements=\\[\\[14, 1.5\\]\\] .*"));
        // the stats folder's wait of 6 s comes before the first tuple: at least 5 s after the
        // report, which goes out a few ms after the reader has read it and started the wait
        long reported = Long.parseLong(TcpFileListTest.group(run.matching(agent1 + "op=R ").get(0), "timestamp=(\\d+)"));
        long firstTuple = Long.parseLong(TcpFileListTest.group(tuples.get(0), "timestamp=(\\d+)"));
        assertTrue(firstTuple - reported + " ms", firstTuple - reported >= 5000);
        one(run, agent2 + "op=X .*contextuals=\\[1, 11, web_[123], srv2\\] measurements=\\[\\[24, 2.5\\]\\]");
    }
}
