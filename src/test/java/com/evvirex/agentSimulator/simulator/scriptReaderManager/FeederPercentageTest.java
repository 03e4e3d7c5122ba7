/*
 * Checks that a Feeder reading 99% of its tuple lines still passes on the connection and statics
 * lines, and keeps close to that share of 2000 tuple lines. Each section is a temporary folder
 * holding one file. The method run after each test puts both percentage bounds back to 100 and
 * resets Feeder, because these settings are static and would otherwise carry into later tests.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeederPercentageTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void keepEveryLineAgain() {
        Configuration.lowPercentageOfTuplesForRead = 100;
        Configuration.highPercentageOfTuplesForRead = 100;
        Feeder.reset();
    }

    /**
     * Writes the lines to a file named 00.00.00___00.01.00 in a new folder and returns the
     * folder's path, which is what the Feeder arguments take.
     */
    private String dir(String name, List<String> lines) throws Exception {
        File dir = folder.newFolder(name);
        Files.write(new File(dir, "00.00.00___00.01.00").toPath(), lines);
        return dir.getPath();
    }

    @Test
    public void ninetyNinePercentKeepsAboutThatShareOfTheTupleLines() throws Exception {
        Configuration.lowPercentageOfTuplesForRead = 99;
        Configuration.highPercentageOfTuplesForRead = 99;
        ScriptReader.numOfKeyValueParams = 0;
        // as ScriptReader sets it from the connection section
        Feeder.randNumOfTuplesRead = true;
        Feeder.reset();
        // The arguments are a leading "INTERNAL_FEEDER", then one folder for each section, in the
        // order connection, statics, tuples, each followed by "false" and "0".
        Feeder feeder = new Feeder(new String[] {"INTERNAL_FEEDER",
                dir("conn", Collections.singletonList("connection")), "false", "0",
                dir("stats", Collections.singletonList("statics")), "false", "0",
                dir("tuples", Collections.nCopies(2000, "tuple")), "false", "0"});
        List<String> read = new ArrayList<String>();
        // readLine gives null once the last section's lines are used up.
        for (String line = feeder.readLine(); line != null; line = feeder.readLine()) {
            read.add(line);
        }
        // the connection and statics lines are always kept
        assertEquals(Arrays.asList("connection", "statics"), read.subList(0, 2));
        int tuples = read.size() - 2;
        // Both bounds are strict: keeping all 2000 lines, or 1900 or fewer, fails. 99% of 2000 is
        // 1980, and the range allows for random variation around it.
        assertTrue(tuples + " of 2000", tuples < 2000 && tuples > 1900);
    }
}
