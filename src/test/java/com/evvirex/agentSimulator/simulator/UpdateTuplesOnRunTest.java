package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** update.tuples.on.run=true: the tuples' old monitor and activity ids are mapped to the product database's as they are read. */
public class UpdateTuplesOnRunTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void tuplesGoOutWithTheDatabasesIds() throws Exception {
        // Application 5001, transaction 6001, monitored attributes 1111 and 1112 and contextual
        // 111 carry the names that the tables file below uses.
        run.seed("insert into container values (1, 1)", "insert into application values (5001, 'MailApp', 0, 1, 1)",
                "insert into transaction values (6001, 'Send Mail', 5001)", "insert into monitored_attr values (7001, 'Response', 1111, 1, 6001)",
                "insert into monitored_attr values (7002, 'Size', 1112, 1, 6001)", "insert into activity values (6001, 5001, 1)",
                "insert into static_attr (id, name, contextual) values (111, 'Server', 1)",
                "insert into transaction_contextual values (6001, 111, 'Server')");
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String http = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("keep.alive=true,cookies=true", "update.tuples.on.run=true");
        run.write("feeder/conn/_Connection.txt", http.substring(0, http.indexOf("------") + 7) + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n");
        run.write("feeder/stats/_1_Statics.txt", "1,2000,REPORT,45=Tel Aviv\n");
        // The first tuple uses the pair 1, 11, which the tables file maps; the second uses 9, 99,
        // which it does not.
        run.write("feeder/tuples/00.00.00___00.01.00", "1,1000,TUPLE,-1,0,1,11,<111=mail><1111=12,1112=1.5>\n"
                + "1,0,TUPLE,-1,0,9,99,<111=unmapped><1111=1>\n1,1000,EXIT\n");
        // Each row names app 1 MailApp and activity 11 Send Mail, then a monitor or contextual
        // with its old id, to be matched by name with the seeded rows.
        run.write("feeder/_db_tables.csv", "APP-MA,1,MailApp,0,11,Send Mail,71,Response,1111\nAPP-MA,1,MailApp,0,11,Send Mail,72,Size,1112\n"
                + "APP-CTX,1,MailApp,0,11,Send Mail,Server,111\n");
        run.write("update_db_names.csv", "");
        String feeder = run.workDir.getPath() + "/feeder/";

        // no folder wait: the updater is built before the first line is read
        assertEquals(0, run.runSimulator(null, "INTERNAL_FEEDER", feeder + "conn", "false", "0", feeder + "stats", "false", "0",
                feeder + "tuples", "false", "0"));
        // Old ids 1, 11 come out as 5001, 6001, while the 111 value and the measurements 12 and
        // 1.5 pass through unchanged.
        one(run, "/Httpagent/Tuple .* op=X physicalId=1 virtualId=1 appType=0 contextuals=\\[5001, 6001, mail\\] measurements=\\[\\[12, 1.5\\]\\]");
        // a pair that the tables file does not map is not sent
        assertTrue(run.matching("unmapped").isEmpty());
        assertTrue(run.log("HttpSimulator.log").contains("no new monitor/activity id for old monitor and activity: 9, 99"));
    }
}
