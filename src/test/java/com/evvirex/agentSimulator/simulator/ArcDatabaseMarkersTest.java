/*
 * Prepares the ARC example so that its markers come only from seeded database rows, then plays it
 * with one extra tuple that names its application, activity, measurement and contextual by old
 * names. The test checks that this tuple goes out with the current ids, found by mapping the names
 * through update_db_names.csv. exampleWithDatabaseMarkers is the shared setup: seed the rows, copy
 * the example, then delete the db tables file and the dbtable flag.
 */
package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * The ARC example with its markers taken from the product database (the Oracle stand-in) instead
 * of the db tables file, and a monitor with its contextual and measurement named by its old name in
 * update_db_names.csv.
 */
public class ArcDatabaseMarkersTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    /** Seeds the example's monitors in the database and returns the ARC example without its db tables file. */
    static File exampleWithDatabaseMarkers(SimulatorRun run, int port) throws Exception {
        // The rows hang together by id: MailApp 1001 with activity 2001, measurement 17 and
        // contextual 50, and Portal 1002 with 2002, 18 and 51. The asserted tuple values come from
        // these ids.
        run.seed("insert into account values (0, 'default-key', 'Default account')", "insert into container values (1, 1)",
                "insert into application values (1001, 'MailApp', 3, 1, 1)", "insert into application values (1002, 'Portal', 4, 1, 1)",
                "insert into monitor values (1001, 0, 3)", "insert into monitor values (1002, 0, 4)",
                "insert into ma_vw values ('ClientServer', 'MailApp', 1001, 'Send Mail', 2001, 'Activity Response', 17, 'Application Name', 0)",
                "insert into ma_vw values ('Web Page Monitoring', 'Portal', 1002, 'Load Page', 2002, 'Page Load Time', 18, 'URL', 0)",
                "insert into transaction_contextual values (2001, 50, 'Application Name')",
                "insert into transaction_contextual values (2002, 51, 'URL')",
                "insert into static_attr (id, name, contextual) values (50, 'Application Name', 1)",
                "insert into static_attr (id, name, contextual) values (51, 'URL', 1)");
        File scenario = run.copyExample("arc", port);
        // Deleting the tables file and the get.arc.markers.from.dbtable flag leaves the database
        // as the only source of markers.
        new File(scenario, "_db_tables.csv").delete();
        File conn = new File(scenario, "conn/_Connection.txt");
        Files.write(conn.toPath(), new String(Files.readAllBytes(conn.toPath()), "UTF-8")
                .replace("get.arc.markers.from.dbtable=true,", "").getBytes("UTF-8"));
        return scenario;
    }

    @Test
    public void verbalTuplesTakeTheirIdsFromTheDatabase() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        File scenario = exampleWithDatabaseMarkers(run, port);
        File tuples = new File(scenario, "tuples/00.00.00___00.01.00");
        // The extra tuple is inserted just before the disconnect line and uses OldMail and Old
        // Send. Those names appear only as old names in the csv, so the tuple can be resolved only
        // through that mapping.
        Files.write(tuples.toPath(), new String(Files.readAllBytes(tuples.toPath()), "UTF-8").replace("1,500,DISCONNECT",
                "1,0,TUPLE,-1,ClientServer,OldMail,Old Send,measurements:Activity Response=9,CONTEXTUALS:Application Name=Aliased\n"
                        + "1,500,DISCONNECT").getBytes("UTF-8"));
        // The APP-MA line maps the old measurement and the APP-CTX line maps the old contextual to
        // MailApp and Send Mail. The tuple should therefore resolve to 1001, 2001, 17 and 50.
        run.write("update_db_names.csv", "APP-MA,OldMail,Old Send,Activity Response,17,MailApp,Send Mail,Activity Response,17\n"
                + "APP-CTX,OldMail,Old Send,Application Name,50,MailApp,Send Mail,Application Name,50\n");

        assertEquals(0, run.runFeeder(scenario));
        ArcVerbalTest.assertArcExamplePlayed(run, "/Httpagent/");
        String epId = TcpFileListTest.group(one(run, "RegisterAgent .*value=\"host1\""), " agent=(\\d+)");
        // Index 2 picks the inserted tuple from host1's tuples, so it depends on how many tuples
        // the example file sends before it.
        JsonObject aliased = ArcVerbalTest.tuple(run.matching("/Httpagent/Tuple .*epId=" + epId + "\\b.* op=T json=").get(2));
        // The tuple must carry the database ids, the contextual value Aliased and the measurement
        // value 9 that were given under the old names.
        ArcVerbalTest.assertTuple(aliased, epId, epId, 3, 1001, 2001, 50, "Aliased", 17, 9.0, null);
    }
}
