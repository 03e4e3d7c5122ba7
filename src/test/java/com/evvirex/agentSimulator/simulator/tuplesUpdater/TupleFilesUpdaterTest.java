/*
 * Runs TupleFilesUpdater's main on a scenario folder holding one tuple file and a db tables file,
 * against a seeded database. When ids are mapped, they must be rewritten to the database's ids. An
 * id pair that cannot be mapped must make the run exit with 255 and leave every file as it was.
 * The outputAsArc option must write named tuples into a tuples-arc_encript folder and an
 * ARC-layout tables file.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.SimulatorRun;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** tuplesUpdater.TupleFilesUpdater maps a tuple folder's old monitor and activity ids to the product database's. */
public class TupleFilesUpdaterTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Before
    public void seed() throws Exception {
        run.seed("insert into container values (1, 1)", "insert into application values (5001, 'MailApp', 3, 1, 1)",
                "insert into transaction values (6001, 'Send Mail', 5001)",
                "insert into monitored_attr values (7001, 'Activity Response', 17, 1, 6001)",
                "insert into static_attr (id, name, contextual) values (50, 'Application Name', 1)",
                "insert into transaction_contextual values (6001, 50, 'Application Name')", "insert into activity values (6001, 5001, 1)",
                "insert into account values (0, 'default-key', 'Default account')", "insert into monitor values (5001, 0, 3)",
                "insert into ma_vw values ('ClientServer', 'MailApp', 5001, 'Send Mail', 6001, 'Activity Response', 17, 'Application Name', 0)");
    }

    /**
     * Writes both files again on each call, passes the database address, user, password, tuple
     * folder and tables file followed by any options, and returns main's exit code.
     */
    private int update(String tuples, String tables, String... options) throws Exception {
        File tuplesFile = run.write("scenario/tuples/00.00.00___00.01.00", tuples);
        File tablesFile = run.write("scenario/_db_tables.csv", tables);
        List<String> args = new ArrayList<String>(Arrays.asList("127.0.0.1:1521:SIMDB", "simdbuser", "pw", tuplesFile.getParent(), tablesFile.getPath()));
        args.addAll(Arrays.asList(options));
        return run.runMain(null, TupleFilesUpdater.class.getName(), args.toArray(new String[0]));
    }

    /**
     * Reads a file by its path under the scenario folder.
     */
    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(run.workDir, "scenario/" + name).toPath());
    }

    @Test
    public void oldIdsAndRenamedMonitorsBecomeTheDatabases() throws Exception {
        // the tables file names the monitor by its old name, which update_db_names.csv renames
        String names = run.write("scenario/update_db_names.csv",
                "APP-MA,OldMail,Old Send,Activity Response,17,MailApp,Send Mail,Activity Response,17\n").getPath();
        // The tables file ties old ids 1001 and 2001 to OldMail and Old Send. The names file
        // renames them, and the database gives 5001 and 6001 for the new names.
        assertEquals(0, update("1,0,TUPLE,-1,3,1001,2001,<50=Outlook><17=5>\n1,1000,TUPLE,-1,3,1001,2001,<50=Mail2><17=6>\n",
                "APP-MA,1001,OldMail,3,2001,Old Send,3001,Activity Response,17\nAPP-CTX,1001,OldMail,3,2001,Old Send,Application Name,50\n",
                names));

        List<String> tuples = lines("tuples/00.00.00___00.01.00");
        assertEquals("# updated on ", tuples.get(0).substring(0, 13));
        // Only the two id fields change. The values of 50 and 17 stay the same, and a "# updated
        // on" line is added on top.
        assertEquals(Arrays.asList("1,0,TUPLE,-1,3,5001,6001,<50=Outlook><17=5>", "1,1000,TUPLE,-1,3,5001,6001,<50=Mail2><17=6>"),
                tuples.subList(1, 3));
        // The tables file is rewritten below its first line with the database's ids and names.
        assertEquals(Arrays.asList("APP-MA,5001,MailApp,3,6001,Send Mail,7001,Activity Response,17",
                "APP-CTX,5001,MailApp,3,6001,Send Mail,Application Name,50"), lines("_db_tables.csv").subList(1, 3));
    }

    @Test
    public void anUnmappedIdPairAbortsAndRollsBack() throws Exception {
        // The second line's pair 1009 and 2009 appears nowhere in the tables file.
        String tuples = "1,0,TUPLE,-1,3,1001,2001,<50=Outlook><17=5>\n1,1000,TUPLE,-1,3,1009,2009,<50=Mail2><17=6>\n";
        String tables = "APP-MA,1001,MailApp,3,2001,Send Mail,3001,Activity Response,17\n";
        // Exit code 255 is expected, with the tuple file, the tables file and the folder listing
        // all exactly as they were written.
        assertEquals(255, update(tuples, tables));

        assertEquals(Arrays.asList(tuples.split("\n")), lines("tuples/00.00.00___00.01.00"));
        assertEquals(Arrays.asList(tables.trim()), lines("_db_tables.csv"));
        // No other file may be left behind in the tuple folder.
        assertEquals(Arrays.asList("00.00.00___00.01.00"), Arrays.asList(new File(run.workDir, "scenario/tuples").list()));
    }

    @Test
    public void outputAsArcWritesVerbalTuplesAndTheArcTablesFile() throws Exception {
        // A LOG line is expected to pass through unchanged.
        assertEquals(0, update("1,0,TUPLE,-1,3,5001,6001,<50=Outlook><17=5>\n1,1000,LOG,kept\n",
                "APP-MA,5001,MailApp,3,6001,Send Mail,7001,Activity Response,17\nAPP-CTX,5001,MailApp,3,6001,Send Mail,Application Name,50\n",
                "outputAsArc:true"));

        // The tuple names the monitor type, application and transaction, then each value by
        // attribute name: 17 becomes Activity Response=5 and 50 becomes Application Name=Outlook.
        assertEquals(Arrays.asList("1,0,TUPLE,-1,ClientServer,MailApp,Send Mail,measurements:Activity Response=5,CONTEXTUALS:Application Name=Outlook",
                "1,1000,LOG,kept"), lines("tuples-arc_encript/00.00.00___00.01.00"));
        // The ARC tables file is named after the database host and the account name with its
        // space, and its APP-MA row is expected as the third line.
        List<String> arcTables = lines("_db_tables-127.0.0.1-Default account.csv");
        assertEquals("APP-MA,5001,MailApp,3,ClientServer,6001,Send Mail,,Activity Response,17", arcTables.get(2));
    }
}
