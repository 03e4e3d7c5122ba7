/*
 * Seeds one application with one transaction, one monitored attribute and one contextual
 * attribute, runs each exporter's main, and compares the data rows it writes with an expected
 * APP-MA row and APP-CTX row. The updater layout drops the spaces from the account name in its
 * file name; the ARC layout keeps them, adds the monitor type ClientServer after the app type, and
 * writes an empty field and no attribute id in the APP-MA row.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.SimulatorRun;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The two exporters of the product database's catalogue: the updater layout and the ARC layout of the db tables file. */
public class DbTablesGeneratorTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Before
    public void seed() throws Exception {
        // The account's name "Default account" shows up in the output file names, and the ma_vw
        // row supplies the ClientServer value used only by the ARC layout.
        run.seed("insert into account values (0, 'default-key', 'Default account')", "insert into container values (1, 1)",
                "insert into application values (5001, 'MailApp', 3, 1, 1)", "insert into transaction values (6001, 'Send Mail', 5001)",
                "insert into monitored_attr values (7001, 'Activity Response', 17, 1, 6001)",
                "insert into static_attr (id, name, contextual) values (50, 'Application Name', 1)",
                "insert into transaction_contextual values (6001, 50, 'Application Name')", "insert into activity values (6001, 5001, 1)",
                "insert into monitor values (5001, 0, 3)",
                "insert into ma_vw values ('ClientServer', 'MailApp', 5001, 'Send Mail', 6001, 'Activity Response', 17, 'Application Name', 0)");
    }

    /**
     * Passes name:value arguments to the given main, then reads the named file from the out folder
     * and keeps only lines that are neither empty nor start with "#".
     */
    private List<String> export(String mainClass, String fileName) throws Exception {
        File out = new File(run.workDir, "out");
        out.mkdirs();
        assertEquals(0, run.runMain(null, mainClass, "dbConn:127.0.0.1:1521:SIMDB", "dbUser:simdbuser", "dbPass:pw",
                "outputDirPath:" + out.getPath()));
        List<String> rows = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(out, fileName).toPath())) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line);
            }
        }
        return rows;
    }

    @Test
    public void updaterLayout() throws Exception {
        // Each row lists the application id and name, 3, the transaction id and name, then the
        // attribute id, name and 17 for APP-MA, or the contextual name and id 50 for APP-CTX.
        // List.toString joins the rows with ", ".
        assertEquals("[APP-MA,5001,MailApp,3,6001,Send Mail,7001,Activity Response,17, APP-CTX,5001,MailApp,3,6001,Send Mail,Application Name,50]",
                export(DbTablesGenerator.class.getName(), "_db_tables-127.0.0.1-Defaultaccount.csv").toString());
    }

    @Test
    public void arcLayout() throws Exception {
        // In the APP-MA row the empty field between Send Mail and Activity Response takes the
        // place of the attribute id 7001.
        assertEquals("[APP-MA,5001,MailApp,3,ClientServer,6001,Send Mail,,Activity Response,17, "
                + "APP-CTX,5001,MailApp,3,ClientServer,6001,Send Mail,Application Name,50]",
                export(DBTableArcGenerator.class.getName(), "_db_tables-127.0.0.1-Default account.csv").toString());
    }
}
