/*
 * A JUnit test that sets database connection values in Configuration, reads tables from the
 * database through ChangesReader, and hands the result to writeTablesFile with a local output
 * directory.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.ChangesReader;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.slf4j.Logger;

public class TestDbTablesGenerator {

    private static Logger logger = null;

    /**
     * JUnit creates an instance per test, so the static logger is reassigned each time.
     */
    public TestDbTablesGenerator() {
        logger =  TupleFilesUpdater.prepareLog();
    }

    @Test
    public void writeDbTables() throws Exception {

        String outputPath = "C:\\temp\\";

        String dbIp="172.16.21.28";

        Configuration.dbConn = "//" + dbIp +":1521/Evvirex";
        Configuration.dbUser = "evvirex";
        Configuration.dbPwd = "<db-password>";
        Configuration.accountName = "Default account";

        Map<TupleFilesUpdater.ParamNames, String> paramToValue = new HashMap<>();
        // Built after dbConn is assigned, because it embeds that value along with the current
        // timestamp and a line separator.
        TupleFilesUpdater.timestampComment = "# updated on " + StringUtils.getTimestampString() + ", db=" + Configuration.dbConn + System.getProperty("line.separator");
        // Spaces become underscores, e.g. "Default account" → "Default_account".
        Configuration.accountName = Configuration.accountName.replaceAll(" ", "_");

        ChangesReader changesReader = new ChangesReader(
                Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd, "", "", paramToValue);
        changesReader.readFromDb();

        changesReader.writeTablesFile(outputPath);

    }

}
