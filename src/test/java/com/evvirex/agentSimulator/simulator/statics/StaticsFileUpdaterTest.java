/*
 * Runs StaticsFileUpdater's main against a seeded database. The statics file's name-to-id file
 * says Location is 45, while the database says 145, so the test expects 45 to become 145 in the
 * statics lines and in the names file. Department is 46 in both places and stays 46. The rewritten
 * statics file gets a "# updated on" line on top.
 */
package com.evvirex.agentSimulator.simulator.statics;

import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.SimulatorRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** statics.StaticsFileUpdater rewrites a statics file and its name-to-id file with the ids in the product database. */
public class StaticsFileUpdaterTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void reportIdsFollowTheDatabase() throws Exception {
        run.seed("insert into static_attr (id, name) values (145, 'Location')", "insert into static_attr (id, name) values (46, 'Department')");
        File statics = run.write("statics.txt", "1,0,REPORT,45=Tel Aviv,46=Sales\n2,0,REPORT,46=R&D,145=x\n");
        File names = run.write("static_db.csv", "Location,45\nDepartment,46\n");

        // The arguments are the database address, user and password, then the statics file and the
        // names file; exit code 0 means success.
        assertEquals(0, run.runMain(null, StaticsFileUpdater.class.getName(), "127.0.0.1:1521:SIMDB", "simdbuser", "pw",
                statics.getPath(), names.getPath()));

        List<String> lines = Files.readAllLines(statics.toPath());
        assertEquals(lines.toString(), 3, lines.size());
        assertEquals("# updated on ", lines.get(0).substring(0, 13));
        assertEquals("1,0,REPORT,145=Tel Aviv,46=Sales", lines.get(1));
        // An id that already matches the database, such as 145 here, is left as it is, and values
        // such as R&D pass through unchanged.
        assertEquals("2,0,REPORT,46=R&D,145=x", lines.get(2));
        // After its first line, the names file is expected to hold each name with its database id.
        assertEquals("[Location,145, Department,46]", Files.readAllLines(names.toPath()).subList(1, 3).toString());
    }
}
