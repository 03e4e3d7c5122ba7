/*
 * Checks that LineParser applies replacements loaded from an ordered properties file in file
 * order: "ctx###" keys apply to tuples and "stat###" keys apply to reports.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ReplacementMapOrderTest {

    @Test
    public void replacementsApplyInFileOrder() throws Exception {
        // Each key rewrites to the next one, so only file order turns AA into FF.
        File propFile = File.createTempFile("values", ".prop");
        propFile.deleteOnExit();
        Files.write(propFile.toPath(), Arrays.asList(
                "ctx###AA=BB", "ctx###BB=CC", "ctx###CC=DD", "ctx###DD=EE", "ctx###EE=FF",
                "stat###Los@@Angeles=Munich"), StandardCharsets.ISO_8859_1);

        LineParser lineParser = new LineParser();
        // The loaded properties must keep file order, or the chain of rules below would not end at
        // FF.
        lineParser.populateReplacementMap(FileUtil.loadOrderedPropertiesFromFile(propFile.getPath()));

        // Traced in file order, AA becomes BB, then CC, DD, EE and finally FF. Applying EE=FF
        // before the rule that produces EE would stop the chain early.
        assertEquals("<1=FF>", lineParser.preProcessTupleService.replaceStringsInTuple("<1=AA>"));
        // "@@" in a key stands for a space: the key Los@@Angeles matches "Los Angeles" in the
        // report line.
        assertEquals("45=Munich", lineParser.preProcessTupleService.replaceStringsInReport("45=Los Angeles"));
    }
}
