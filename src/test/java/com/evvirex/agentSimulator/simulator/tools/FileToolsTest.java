/*
 * Runs five file tools through their main methods on a folder of two tuple files and checks what
 * each one writes: a sorter, an analyzer that writes CSV summaries, a reader that checks delays, a
 * builder for a sample script, and a recursive file listing with a rename and replace call.
 * Everything is written under the SimulatorRun work folder.
 */
package com.evvirex.agentSimulator.simulator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.SimulatorRun;
import com.evvirex.agentSimulator.simulator.TupleAnalyzer.TupleFilesAnalyzer;
import com.evvirex.agentSimulator.simulator.tests.buildSimpleScript;
import com.evvirex.agentSimulator.simulator.tuplesSorter.TupleFilesSorter;
import com.evvirex.agentSimulator.simulator.util.RecursiveFileIteration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import test.TupleFilesReader;

/** The file tools that need no database, each through its main on a folder written here. */
public class FileToolsTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();
    private File tuples;

    @Before
    public void tuplesFolder() throws Exception {
        // The second field of each line is a delay. This file's delays add up to 0 + 20000 * 3 =
        // 60000, which is one minute.
        run.write("tuples/00.00.00___00.01.00", "2,0,TUPLE,-1,0,1,11,<111=b><100111=2>\n1,20000,TUPLE,-1,0,1,11,<111=a><100111=1>\n"
                + "2,20000,TUPLE,-1,0,1,11,<111=c><100111=3>\n1,20000,TUPLE,-1,0,1,11,<111=d><100111=4>\n");
        // This file's delays add up to 30000 + 20000 = 50000. The field keeps the folder, not the
        // file.
        tuples = run.write("tuples/00.01.00___00.02.00", "1,30000,TUPLE,-1,0,1,11,<111=e><100111=5>\n1,20000,TUPLE,-1,0,1,11,<111=f><100112=6>\n")
                .getParentFile();
    }

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void sorterGroupsEachFilesLinesByAgent() throws Exception {
        // The expected order groups lines by the first field, agent 1 before agent 2, and keeps
        // each agent's lines in file order (a then d, b then c). A "# sorted on" line is added on
        // top.
        assertEquals(0, run.runMain(null, TupleFilesSorter.class.getName(), tuples.getPath()));
        List<String> sorted = lines(new File(tuples, "00.00.00___00.01.00"));
        assertTrue(sorted.get(0), sorted.get(0).startsWith("# sorted on "));
        assertEquals(Arrays.asList("1,20000,TUPLE,-1,0,1,11,<111=a><100111=1>", "1,20000,TUPLE,-1,0,1,11,<111=d><100111=4>",
                "2,0,TUPLE,-1,0,1,11,<111=b><100111=2>", "2,20000,TUPLE,-1,0,1,11,<111=c><100111=3>"), sorted.subList(1, 5));
        // The sort is expected to work in place, leaving the folder with the same two file names
        // and no other files.
        assertEquals(Arrays.asList("00.00.00___00.01.00", "00.01.00___00.02.00"), Arrays.asList(tuples.list()).subList(0, 2));
        assertEquals(2, tuples.list().length);
    }

    @Test
    public void analyzerWritesItsSummariesIntoTheOutputFolder() throws Exception {
        File out = new File(run.workDir, "out");
        out.mkdirs();
        assertEquals(0, run.runMain(null, TupleFilesAnalyzer.class.getName(), tuples.getPath(), out.getPath()));
        List<String> summary = lines(new File(out, "summary.csv"));
        assertEquals("epId,appId,appName,actId,actName,maTypeId,values num", summary.get(0));
        // Agent 1's lines carry 100111 three times (a, d, e) and 100112 once (f), and agent 2's
        // lines carry 100111 twice, which gives counts of 3, 1 and 2. Sets are compared so that
        // row order does not matter.
        assertEquals(new TreeSet<String>(Arrays.asList("1,1,,11,,111,3", "1,1,,11,,112,1", "2,1,,11,,111,2")),
                new TreeSet<String>(summary.subList(1, summary.size())));
        assertEquals("appId,appName,actId,actName,maTypeId,values num", lines(new File(out, "summary_app_act_maTypeId_valuesNum.csv")).get(0));
    }

    @Test
    public void readerPrintsTheFilesWhoseDelaysAreNotAMinute() throws Exception {
        assertEquals(0, run.runMain(null, TupleFilesReader.class.getName(), tuples.getPath()));
        String output = run.simulatorOutput();
        assertTrue(output, output.contains("good: 00.00.00___00.01.00"));
        // The first file's delays total 60000 and count as good; the second file's total 50000
        // does not. Together they give 110000.
        assertTrue(output, output.contains("delay not 60. delay=50000, file=00.01.00___00.02.00"));
        assertTrue(output, output.contains("sum=110000"));
    }

    @Test
    public void scriptBuilderWritesItsSampleScript() throws Exception {
        assertEquals(0, run.runMain(null, buildSimpleScript.class.getName()));
        // The test looks for the builder's output under the work folder, in a file whose name is
        // literally c:\test.
        List<String> script = lines(new File(run.workDir, "c:\\test"));
        assertEquals(960, script.size());
        // Each line is expected to start with agent 1 or 2 and delay 30000, and to end with
        // attribute 196 holding a number, which may be in E notation.
        assertTrue(script.get(0), script.get(0).matches("[12],30000,TUPLE,-1,1,23,27,<30=petstore><.*,196=[0-9.E-]+>"));
    }

    @Test
    public void fileIterationListsATreeAndItsReplaceApiRebrandsIt() throws Exception {
        run.write("model/sap_monitor/sap_x.csv", "name,sap001\nother,sap001\n");
        File model = new File(run.workDir, "model");
        assertEquals(0, run.runMain(null, RecursiveFileIteration.class.getName(), model.getPath()));
        assertTrue(run.simulatorOutput(), run.simulatorOutput().contains("sap_x.csv"));

        // "@@" in a value becomes a space. The expected "erp 042" shows that sap001 was replaced
        // before the shorter rule could turn it into erp001, and the folder and file names are
        // rebranded too: sap_monitor/sap_x.csv becomes erp_monitor/erp_x.csv.
        String props = run.write("brand.prop", "sap001=erp@@042\nsap=erp\n").getPath();
        RecursiveFileIteration.strReplaceDirectoryAndFiles(model.getPath(), props, null);
        assertEquals(Arrays.asList("name,erp 042", "other,erp 042"), lines(new File(model, "erp_monitor/erp_x.csv")));
    }
}
