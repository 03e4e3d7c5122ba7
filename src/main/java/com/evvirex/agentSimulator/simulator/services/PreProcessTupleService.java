/*
 * Converts tuple lines between their full text form and a compact form that names a monitor macro
 * by its bracketed key, and rewrites tuple and report text through configurable replacement maps.
 * initializeForArc must run before encryptLine or decryptLine, because both read the static
 * monitorMacro table it loads from a bundled resource and then from an optional scenario file.
 * encryptLine and decryptLine are inverses: values are carried in the order of the macro's
 * measurement and contextual names. The replacement maps belong to each instance;
 * populateReplacementMap fills them, and replaceStringsInTuple and replaceStringsInReport read
 * them.
 */
package com.evvirex.agentSimulator.simulator.services;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.messages.arc.TestResource;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.ChangesReader;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.OrderedProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PreProcessTupleService {

    /**
     * Macro table shared by all instances, null until initializeForArc runs; keys look like "[7]",
     * values like "f4,f5,f6,...measurements:m1,m2CONTEXTUALS:c1,c2".
     */
    public static Properties monitorMacro;
    private static final Logger logger = LoggerFactory.getLogger(PreProcessTupleService.class);
    public static final String CTX_PROPERTY_PREFIX = "ctx###";
    public static final String STAT_PROPERTY_PREFIX = "stat###";
    private static final String SPACE_EQUIVALENT_FOR_PROPERTIES = "@@";
    private static final String EQUAL_EQUIVALENT_FOR_PROPERTIES = "&&";
    /**
     * LinkedHashMap keeps the insertion order from populateReplacementMap, so replacements are
     * applied in property-file order.
     */
    private LinkedHashMap<String, String> replacementMapCtx = new LinkedHashMap<>();
    private LinkedHashMap<String, String> replacementMapStats = new LinkedHashMap<>();

    /**
     * Shared updater, built only by initializeForTupleFilesUpdater.
     */
    public static TupleFilesUpdater tupleFilesUpdater;

    public boolean isEmptyReplacementmap() {
        return (replacementMapCtx.isEmpty() && replacementMapStats.isEmpty());
    }

    /**
     * Failures are only logged, so monitorMacro may stay empty; the additional markers are loaded
     * even then.
     */
    public static void initializeForArc() {
        monitorMacro = new Properties();
        try {
            String monitorMacroValues = new TestResource("PreProcessTuple/monitorMacro.prop").getAsString();
            monitorMacro.load(new StringReader(monitorMacroValues));
            logger.info("Initialize PreProcessTuple monitorMacro OK !!!");
        } catch (FileNotFoundException e) {
            logger.error("=======>>>>>>>> FileNotFoundException" + e.getMessage());
        } catch (Exception e) {
            logger.error("=======>>>>>>>> Exception" + e.getMessage());
        }
        // Runs after the bundled load, so a scenario entry with the same key overrides the bundled
        // one.
        loadAdditionalMarkers();

    }

    public static void initializeForTupleFilesUpdater() {
        String scenarioOriginaldbTablesFile = ScriptReaderManager.findDbTablesFile("_db_tables.csv");
        ChangesReader.updatedDbTableNamesFileName = ScriptReaderManager.findDbTablesFile(Configuration.dbTablesFileName);
        logger.info("initializeForTupleFilesUpdater: updatedDbTableNamesFileName={}", ChangesReader.updatedDbTableNamesFileName);

        tupleFilesUpdater = new TupleFilesUpdater(false);
        // Arguments are positional for initUpdater; the fourth is intentionally an empty string.
        String[] args = {
                Configuration.dbConn,
                Configuration.dbUser,
                Configuration.dbPwd,
                "",
                scenarioOriginaldbTablesFile,
                "update_db_names.csv",
                "account_name:" + Configuration.accountName
        };
        tupleFilesUpdater.initUpdater(args);
        logger.info("initializeForTupleFilesUpdater: done");

    }

    /**
     * Merges an optional scenario-level markers file into monitorMacro; a missing file is silently
     * skipped.
     */
    private static void loadAdditionalMarkers() {
        try {
            String additionalFilePath = Configuration.scenarioPath + File.separator + Configuration.ADDITIONAL_PRE_PROCESS_MARKERS_FILE;
            if (new File(additionalFilePath).exists() && new File(additionalFilePath).isFile()) {
                String monitorMacroValues = FileUtils.readFileToString(new File(additionalFilePath));
                monitorMacro.load(new StringReader(monitorMacroValues));
                logger.info("Initialize Additional  monitorMacro over " + additionalFilePath);
            }
        } catch (Exception e) {
            logger.error("=======>>>>>>>> Exception" + e.getMessage());
        }

    }

    /**
     * Replaces the monitor part of a tuple line with the index tag of the matching monitor macro,
     * followed by the availability, measurement and contextual values.
     *
     * @param line
     * @param lineDelimiter
     * @return The tuple line with the monitor part replaced by the index tag, or the line unchanged if no macro matches
     */
    public String encryptLine(String line, String lineDelimiter) {
        // Normalising the delimiter to commas lets one split find the fixed-position fields; the
        // delimiter is treated as a regex.
        String[] lineParts = line.replaceAll(lineDelimiter, ",").split(",");
        // Fields 4 to 6 identify the monitor; a line with fewer than seven fields throws here,
        // outside the try, to the caller.
        String monitorKey = lineParts[4] + "," + lineParts[5] + "," + lineParts[6];
        String measurmentPart = "measurements:";
        String mVal = "";
        String mContex = "";
        String contextualPart = "CONTEXTUALS:";
        HashMap<String, String> measurementCount = new HashMap<>();
        ArrayList<String> allMeasurements = new ArrayList<>();
        HashMap<String, String> contextCount = new HashMap<>();
        ArrayList<String> allContextuals = new ArrayList<>();
        Integer startPattern;
        try {

            // Takes the text between "measurements:" and "CONTEXTUALS:"; each entry must be
            // name=value, otherwise the catch below ends the process.
            for (String measurement : line.split(measurmentPart)[1].split(contextualPart)[0].split(lineDelimiter)) {
                String measurementKey = measurement.split("=")[0];

                mVal = mVal + measurement.split("=")[1] + lineDelimiter;

                measurementCount.put(measurement.split("=")[0], measurement.split("=")[1]);
            }

            // A line ending in "CONTEXTUALS:" has no contextual values, and splitting it would
            // throw.
            if (!line.endsWith(contextualPart)) {
                for (String contetual : line.split(contextualPart)[1].split(lineDelimiter)) {
                    String ContexKey = contetual.split("=")[0];

                    mContex = mContex + contetual.split("=")[1] + lineDelimiter;

                    contextCount.put(contetual.split("=")[0], contetual.split("=")[1]);
                }
            }
            Enumeration<?> e = monitorMacro.propertyNames();
            String key;

            // First macro whose value starts with the monitor key wins; the order follows
            // Properties hashing, not file order, and no match returns the line unchanged.
            do {
                if (!e.hasMoreElements()) {

                    return line;
                }

                key = (String) e.nextElement();


            } while (!monitorMacro.get(key).toString().startsWith(monitorKey + ","));
            for (String x : monitorMacro.get(key).toString().split(measurmentPart)[1].split(contextualPart)[0].split(",")) {
                allMeasurements.add(x);

            }
            String part2 = "";
            // Availability gets its own slot, so it is removed to keep it out of the measurement
            // list.
            if (measurementCount.containsKey("availability")) {
                part2 = part2 + "|" + measurementCount.get("availability");
                measurementCount.remove("availability");

            }


            if (!monitorMacro.get(key).toString().endsWith(contextualPart)) {
                for (String x : monitorMacro.get(key).toString().split(contextualPart)[1].split(",")) {
                    allContextuals.add(x);

                }
            }
            // Example: macro measurements cpu,mem with only cpu=5 in the line gives "|5,,"; absent
            // names leave empty positions so decryptLine can realign them.
            String part3 = "|" + constructReferenceValues(allMeasurements, measurementCount);
            String part4 = "|" + constructReferenceValues(allContextuals, contextCount);
            // After four matches the end offset lies just past the fourth separator, so fields 0
            // to 3 are kept verbatim.
            Matcher fieldSeparator = Pattern.compile("(?:" + lineDelimiter + ")|,").matcher(line);
            for (int i = 0; i < 4; i++) {
                fieldSeparator.find();
            }
            startPattern = fieldSeparator.end();
            Integer endPart = line.indexOf(contextualPart) + contextualPart.length();
            // For key "[7]", availability 1 and contextual user=bob this builds "[7|1|5,,|bob,]";
            // without availability only two pipes appear.
            key = key.split("]")[0] + part2 + part3 + part4 + "]";
            line = line.substring(0, startPattern) + key;

        } catch (Exception e) {
            logger.error("Got Exception " + e.getMessage());
            logger.error("Error over line :" + line);
            // Any parse error terminates the JVM instead of passing a partial line on.
            System.exit(1);
        }


        return line;
    }

    /**
     * Emits one comma-terminated slot per name in allValues, empty when the line lacks that name.
     */
    private String constructReferenceValues(ArrayList<String> allValues, HashMap<String, String> actualValues) {
        String response = "";
        for (String val : allValues) {
            if (actualValues.containsKey(val)) {
                response = response + actualValues.get(val);
            }
            response = response + ",";

        }
        return response;
    }


    public String decryptLine(String line, String lineDelimiter) {


        // Greedy match from "[digits|" to the last "]" on the line.
        Pattern p = Pattern.compile("\\[\\d+\\|.*]");

        Matcher m = p.matcher(line);
        if (m.find()) {
            try {
                String key = m.group(0);
                String[] keyParts = key.split("\\|");
                // Rebuilds the macro key from the text before the first pipe, e.g.
                // "[7|1|5,,|bob,]" gives "[7]".
                String overAllKey = monitorMacro.get(key.substring(0, key.indexOf("|", 1)) + "]").toString();

                String monitor = overAllKey.replaceAll(",", lineDelimiter);
                monitor = monitor.substring(0, monitor.indexOf("measurements:", 1)) + "measurements:";
                String availability = "";
                // Three pipes mean encryptLine wrote an availability slot, which shifts the
                // measurement and contextual parts one index right.
                if (StringUtils.countOccurrencesOf(key, "|") == 3) {
                    availability = "availability=" + keyParts[1] + lineDelimiter;
                }

                String contextuals = "CONTEXTUALS:";
                String contextualsEncrypted = (keyParts.length == 4) ? keyParts[3] : keyParts[2];

                // A lone "]" means no contextual values; otherwise the trailing ",]" is cut. The
                // limit of 20 keeps trailing empty slots so positions still line up with macro
                // names.
                String[] contextualsEncryptedparts = (contextualsEncrypted.equalsIgnoreCase("]")) ? contextualsEncrypted.replaceAll("\\]", "").split(",", 20) : contextualsEncrypted.replaceAll(",\\]", "").split(",", 20);
                int counter = 0;
                // 12 is the length of "CONTEXTUALS:"; each name is paired with the value at the
                // same position.
                for (String contex : overAllKey.substring(overAllKey.indexOf("CONTEXTUALS:") + 12).split(",")) {
                    // skip positions that carry no value
                    if (contextualsEncryptedparts[counter].length() >= 1) {
                        contextuals = contextuals + contex + "=" + contextualsEncryptedparts[counter] + lineDelimiter;
                    }
                    counter++;
                }
                contextuals = contextuals.endsWith(lineDelimiter) ? contextuals.substring(0, contextuals.length() - lineDelimiter.length()) : contextuals;

                String measurments = "";

                String measurmentsEncrypted = (keyParts.length == 4) ? keyParts[2] : keyParts[1];
                String[] measurmentsEncryptedparts = measurmentsEncrypted.substring(0, measurmentsEncrypted.length()).split(",", 20);
                counter = 0;
                // 13 is the length of "measurements:"; measurements keep their trailing delimiter
                // because contextuals follow directly.
                for (String measur : overAllKey.substring(overAllKey.indexOf("measurements:") + 13, overAllKey.indexOf("CONTEXTUALS:")).split(",")) {
                    // skip positions that carry no value
                    if (measurmentsEncryptedparts[counter].length() >= 1) {
                        measurments = measurments + measur + "=" + measurmentsEncryptedparts[counter] + lineDelimiter;
                    }
                    counter++;
                }
                // Everything before "[" is kept, so the first four fields return unchanged.
                return line.substring(0, line.indexOf("[")) + monitor + availability + measurments + contextuals;
            } catch (Exception e) {
                logger.error("decryptLine: e={}", e);
                // On failure the simulator is stopped and the method falls through to return null.
                Simulator.stop();
            }
        } else {
            return line;
        }
        return null;
    }

    /**
     * Property keys cannot easily hold spaces or "=", so "@@" and "&&" stand for them in keys and
     * values; keys without the ctx### or stat### prefix are ignored.
     */
    public void populateReplacementMap(OrderedProperties properties) {
        Enumeration<?> e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String editedKey = key.replaceAll(SPACE_EQUIVALENT_FOR_PROPERTIES, " ");
            editedKey = editedKey.replaceAll(EQUAL_EQUIVALENT_FOR_PROPERTIES, "=");
            String value = properties.getProperty(key);
            value = value.replaceAll(SPACE_EQUIVALENT_FOR_PROPERTIES, " ");
            value = value.replaceAll(EQUAL_EQUIVALENT_FOR_PROPERTIES, "=");

            if (key.startsWith(CTX_PROPERTY_PREFIX)) {
                editedKey = editedKey.replace(CTX_PROPERTY_PREFIX, "");
                replacementMapCtx.put(editedKey, value);
            } else if (key.startsWith(STAT_PROPERTY_PREFIX)) {
                editedKey = editedKey.replace(STAT_PROPERTY_PREFIX, "");
                replacementMapStats.put(editedKey, value);
            }
        }
        printReplacementMap();
    }

    public void printReplacementMap() {
        logger.info("replacementMapCtx:" + replacementMapCtx);
        logger.info("replacementMapStats:" + replacementMapStats);
    }

    public String replaceStringsInTuple(String input) {
        logger.trace("replaceStringsInTuple: before={}", input);
        for (String oldStr : replacementMapCtx.keySet()) {
            // Keys are regex patterns and values are regex replacements, so "$" or "\" in a value
            // has special meaning.
            input = input.replaceAll(oldStr, replacementMapCtx.get(oldStr));
        }
        // Runs after the ctx map, so a ctx replacement may itself produce the placeholder.
        input = input.replaceAll("SIM_INSTANCE_PLACE_HOLDER", Configuration.simName);
        logger.trace("replaceStringsInTuple: after={}", input);

        return input;
    }

    /**
     * Same regex rules as replaceStringsInTuple, using only the stat### entries.
     */
    public String replaceStringsInReport(String input) {
        for (String oldStr : replacementMapStats.keySet()) {
            input = input.replaceAll(oldStr, replacementMapStats.get(oldStr));
        }
        return input;
    }
}
