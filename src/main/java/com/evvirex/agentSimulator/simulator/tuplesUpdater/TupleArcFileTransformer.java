/*
 * Rewrites every file of a tuples directory into a sibling directory with the "-arc_encript"
 * suffix, turning numeric tuple lines into lines that name their monitor, measurements and
 * contextuals. run loads the static MonitorsData tables, builds reverse maps from ids to names,
 * then reads each file line by line. Comment and non-tuple lines are copied, tuple lines are
 * rewritten and, on request, encrypted through PreProcessTupleService. A line in an unknown format
 * stops the whole run with an exception.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.monitorsData.MonitorsData;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.CtxtRowData;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;

/**
 * This class transforms tuples files into ARC format, optionally encrypting the lines. This file is not
 * part of the simulator scope!!!!!!!!!!!!!
 * <p/>
 */
public class TupleArcFileTransformer {

  /**
   * Stays null until run assigns the caller's logger; being static, it is shared by every call.
   */
  private static Logger logger = null;
  public static final String LOGGER_CONF = "TupleFilesUpdater.xml";

  public static final String FILE_SUFFIX = "";

  private static boolean removeBadTuples = false;

  private static final String FILE_VALUES_DELIMETER = Configuration.FILE_VALUES_DELIMITER;
  /**
   * One shared instance encrypts lines; its ARC setup is done once per run by the static
   * initializeForArc call.
   */
  private static final PreProcessTupleService preProcessTupleService = new PreProcessTupleService();

  /**
   * Converts the tuples files of the given directory into ARC format, replacing the numeric monitor, measurement and
   * contextual ids with their names
   */
  public static void run(String tuplesDirName, ChangesReader changesReader, boolean forceCheckActivityEnabled, Logger myLogger, String accountName, Boolean useEncryption)
      throws Exception {

    logger = myLogger;

    // loads the static monitors, measurements and contextuals data
    new MonitorsData(changesReader.getConnection(), accountName, true, true);

    Map<String, String> reverseContextuals = new HashMap<String, String>();
    Map<String, String> reverseMeasurments = new HashMap<String, String>();
    Map<String, String> reverseMonitors = new HashMap<String, String>();

    for (Map.Entry<String, String> entry : MonitorsData.contextualsData.entrySet()) {
      // Keys are split at the first '-': a key "name-m" with value "7" is stored as "7,m" mapping
      // to "name", so a contextual id is resolved only together with the text after the dash.
      reverseContextuals.put(entry.getValue() + "," + entry.getKey().substring(entry.getKey().indexOf("-") + 1), entry.getKey().split("-")[0]);
    }

    for (Map.Entry<String, String> entry : MonitorsData.measurementsData.entrySet()) {
      // Only the type__application__activity__measurement keys are reversed: "t__a__b__c" with value
      // "v" becomes "v,a,b" -> "c".
      if (entry.getKey().contains("__"))
        reverseMeasurments.put(entry.getValue() + "," + entry.getKey().split("__")[1] + "," + entry.getKey().split("__")[2], entry.getKey().split("__")[3]);
    }

    for (Map.Entry<String, HashMap<String, String>> entry : MonitorsData.monitorsData.entrySet()) {
      // Each monitor is indexed as "appType,monitor,activity" from its placeholder values; the
      // monitor key is itself comma-separated, and its second and third parts are later used to
      // look up contextuals and measurements.
      reverseMonitors.put(entry.getValue().get("APP_TYPE_ID_PLACE_HOLDER") + "," + entry.getValue().get("MONITOR_ID_PLACE_HOLDER") + ","
          + entry.getValue().get("ACTIVITY_ID_PLACE_HOLDER"), entry.getKey());
      // GENERAL monitors are also indexed with activity id 0, so tuples carrying 0 as activity
      // still resolve to them.
      if (entry.getKey().contains(",GENERAL")) {
        reverseMonitors.put(entry.getValue().get("APP_TYPE_ID_PLACE_HOLDER") + "," + entry.getValue().get("MONITOR_ID_PLACE_HOLDER") + ","
            + "0", entry.getKey());
      }
    }

    try {
      if (useEncryption) {
        PreProcessTupleService.initializeForArc();
      }

      // The suffix is added whether or not encryption is used; an existing output file with the
      // same name is overwritten, since FileWriter truncates it.
      File tuplesDir = new File(tuplesDirName + "-arc_encript");
      if (!tuplesDir.exists())
        tuplesDir.mkdirs();

      File[] tupleFiles = null;
      // Read each tuple file
      tupleFiles = new File(tuplesDirName).listFiles();
      for (File tupleFile : tupleFiles) {

        String fileName = tupleFile.getName();
        logger.info("processing file {}", fileName);

        // Create file readers
        FileReader fr = new FileReader(tupleFile);
        BufferedReader br = new BufferedReader(fr);
        String newTupleFileName = tuplesDir + File.separator + fileName + FILE_SUFFIX;

        File newTupleFile = new File(newTupleFileName);
        FileWriter tupleFw;
        try {
          if (!newTupleFile.exists())
            newTupleFile.createNewFile();

          logger.debug("Created new tuple ARC file : {}", newTupleFileName);
          tupleFw = new FileWriter(newTupleFile);
        } catch (Exception e) {
          br.close();
          throw e;
        }
        BufferedWriter tupleBr = new BufferedWriter(tupleFw);

        String line = br.readLine();
        while (line != null) {
          try {
            // Lines that StringUtils.isEmpty accepts are not written to the output at all.
            if (!StringUtils.isEmpty(line)) {
              Matcher matchedPattern = LineParser.inputValidator.matcher(line);
              if (matchedPattern.matches()) {

                // The line is split by LineParser.commaPattern into at most four parts, the third
                // being the record type; only TUPLE records are rewritten, while other valid
                // records are copied unencrypted.
                String[] params = LineParser.commaPattern.split(line, 4);
                String type = params[2];

                if (!type.equalsIgnoreCase("TUPLE")) { // take only the tuples
                  logger.debug("Ignoring non tuple line={}", line);
                  tupleBr.write(line + "\n");
                  line = br.readLine();
                  continue;
                }

                // proper line. process
                String[] vals = line.split(FILE_VALUES_DELIMETER);

                boolean isActivityDeleted = false;
                // Only tuples whose fifth field starts with a digit still hold numeric ids and are
                // rewritten; others keep their text and go straight to the optional encryption
                // below.
                if (vals[4].matches("\\d+.*")) {
                  // The ids are parsed as Integer, so "007" becomes 7 in the lookup keys below,
                  // and a non-numeric field throws NumberFormatException, which aborts the run.
                  CtxtRowData valueToFind = new CtxtRowData(new Integer(vals[5]), new Integer(vals[4]), new Integer(vals[6]), null);
                  String contextuals = "CONTEXTUALS:";
                  // The contextual section is the text between the first and second '<' with its
                  // last character removed, split into key=value entries; PHI and
                  // TIMESTAMP_PLACE_HOLDER values are left out.
                  for (String contextual : line.split("<")[1].substring(0, line.split("<")[1].length() - 1).split(FILE_VALUES_DELIMETER)) {
                    if (!(contextual.split("=")[1].equalsIgnoreCase("PHI")) && !(contextual.split("=")[1].equalsIgnoreCase("TIMESTAMP_PLACE_HOLDER"))) {
                      // A "100" prefix is stripped before lookup, so "100123" is looked up as
                      // "123".
                      String contextualWithout100Prefix = (contextual.split("=")[0].startsWith("100")) ? contextual.split("=")[0].substring(3) : contextual.split("=")[0];
                      try {
                        // An unknown monitor or contextual makes this lookup throw a
                        // NullPointerException, caught below, so only that contextual is logged
                        // and skipped while the rest of the line goes on.
                        String contextulaKey = reverseContextuals.get(contextualWithout100Prefix + ","
                                + reverseMonitors.get(valueToFind.appTypeId + "," + valueToFind.appId + "," + valueToFind.actId).split(",")[1]);

                        if (contextual.contains("{") && contextual.contains("ActiveTime")) {
                          // Doubled quotes and quotes around braces are undone, so a value written
                          // as "{""ActiveTime"":5}" becomes {"ActiveTime":5}.
                          contextual = contextual.replaceAll("\\\"\\\"", "\\\"").replaceAll("\"\\{", "{").replaceAll("\\}\\\"", "}");
                        }

                        if (!contextulaKey.equalsIgnoreCase("null"))
                          contextuals = contextuals + contextulaKey + "=" + contextual.split("=")[1] + FILE_VALUES_DELIMETER;
                        else
                          logger.debug("Seems that monitor does not contain this ctx. contextualWithout100Prefix=" + contextualWithout100Prefix + ". appTypeId, appId, actId = "
                                  + valueToFind.appTypeId + "," + valueToFind.appId + "," + valueToFind.actId);
                      } catch (Exception e) {
                        logger.error("Fail to find Contextual values [" + contextual + " ==>" + contextualWithout100Prefix + "]" + "\nline=" + line);
                      }

                    }
                  }

                  // Removes the trailing delimiter; when no contextual was added and the delimiter
                  // is one character, this cuts the colon instead, which the check before
                  // rebuilding the line puts back.
                  contextuals = contextuals.substring(0, contextuals.length() - new String(FILE_VALUES_DELIMETER).length());

                  String measurements = ",measurements:";
                  // When the first measurement entry contains "1;", the output holds only
                  // availability from that entry, and every other measurement of the tuple is left
                  // out.
                  if (line.split("<")[2].substring(0, line.split("<")[2].length() - 1).split(FILE_VALUES_DELIMETER)[0].contains("1;")) { // availability is available in the tuple
                    measurements = measurements + "availability=" + line.split("<")[2].substring(0, line.split("<")[2].length() - 1).split(FILE_VALUES_DELIMETER)[0].split("=")[1];
                  } else {
                    int measurementsSectionSplitter = 2;
                    // Otherwise the first entry whose value contains ';' gives availability, which
                    // is written only when it contains "0;".
                    String availabiltyValue = getAvailabilityValue(line.split("<")[2].substring(0, line.split("<")[2].length() - 1).split(FILE_VALUES_DELIMETER));
                    if (availabiltyValue != null && availabiltyValue.contains("0;")) {
                      measurements = measurements + "availability=" + availabiltyValue + FILE_VALUES_DELIMETER;
                      // The measurement section moves to the fourth '<' part when more '<' text
                      // follows the first "0;" of the measurement section.
                      if (line.split("<", 3)[2].split("0;")[1].contains("<"))
                        measurementsSectionSplitter = 3;
                    }

                    for (String measurement : line.split("<")[measurementsSectionSplitter].substring(0, line.split("<")[measurementsSectionSplitter].length() - 1)
                            .split(FILE_VALUES_DELIMETER)) {
                      // Entries whose value contains "0;" are skipped so the availability written
                      // above is not repeated.
                      if (!(measurement.split("=")[1].equalsIgnoreCase("PHI")) && !(measurement.split("=")[1].equalsIgnoreCase("TIMESTAMP_PLACE_HOLDER"))
                              && !(measurement.split("=")[1].contains("0;"))) {
                        String measurementWithout100Prefix = (measurement.split("=")[0].startsWith("100")) ? measurement.split("=")[0].substring(3) : measurement.split("=")[0];
                        String measurementKey = "";
                        try {
                          String fullMonitor = reverseMonitors.get(valueToFind.appTypeId + "," + valueToFind.appId + "," + valueToFind.actId);
                          // The name is found by the measurement id plus the second and third
                          // parts of the monitor key; a failed lookup sets NA, logs an error and
                          // drops that measurement.
                          measurementKey = reverseMeasurments.get(measurementWithout100Prefix + "," + fullMonitor.split(",")[1] + "," + fullMonitor.split(",")[2]);
                          if (!measurementKey.equalsIgnoreCase("null"))
                            measurements = measurements + measurementKey + "=" + measurement.split("=")[1] + FILE_VALUES_DELIMETER;
                          else
                            logger.debug("Seems that monitor does not contain this ctx. measurementWithout100Prefix=" + measurementWithout100Prefix + ". appTypeId, appId, actId = "
                                    + valueToFind.appTypeId + "," + valueToFind.appId + "," + valueToFind.actId);
                        } catch (Exception e) {
                          measurementKey = "NA";
                          logger.error("Failed to value to measurement [" + measurementKey + " ==>" + measurementWithout100Prefix + "]" + "\nline=" + line);
                        }

                        // A name containing "deleted on" marks the activity as deleted and stops
                        // the loop; the line is then only logged, not written.
                        if (measurementKey.contains("deleted on")) {
                          isActivityDeleted = true;
                          break;

                        }
                      }
                    }

                    // The trailing delimiter is cut only when at least one measurement was added.
                    measurements = measurements.endsWith("measurements:") ? measurements : measurements.substring(0, measurements.length()
                            - new String(FILE_VALUES_DELIMETER).length());
                  }

                  String[] lineVals = line.split(FILE_VALUES_DELIMETER, 6);
                  contextuals = (contextuals.equalsIgnoreCase("CONTEXTUALS")) ? "CONTEXTUALS:" : contextuals;

                  String verbalMonitor = reverseMonitors.get(valueToFind.appTypeId + "," + valueToFind.appId + "," + valueToFind.actId);
                  // An unknown monitor makes verbalMonitor null, which is logged as an error here.
                  if (verbalMonitor == null || verbalMonitor.equalsIgnoreCase("null"))
                    logger.error("Fail to find values over line:" + line);

                  // The first four fields are kept; everything after them is replaced by monitor
                  // name, measurements and contextuals, and since measurements starts with its own
                  // comma, monitor and measurements are always joined by a comma, while an unknown
                  // monitor puts the text null here.
                  line = lineVals[0] + FILE_VALUES_DELIMETER + lineVals[1] + FILE_VALUES_DELIMETER + lineVals[2] + FILE_VALUES_DELIMETER + lineVals[3] + FILE_VALUES_DELIMETER
                          + verbalMonitor + measurements + FILE_VALUES_DELIMETER + contextuals;

                }

                if (isActivityDeleted) {
                  logger.info("Following activity is deleted:" + line + " in file=" + tupleFile.getName());
                } else {

                  // Encryption applies only to tuple lines, rewritten or not; comment and
                  // non-tuple lines were written in plain text.
                  if (useEncryption) {
                    line = preProcessTupleService.encryptLine(line, FILE_VALUES_DELIMETER);
                  }
                  tupleBr.write(line + "\n");

                }
              } else {
                if (StringUtils.isCommentLine(line)) {
                  logger.debug("Ignoring comment line={}", line);
                  tupleBr.write(line + "\n");
                  line = br.readLine();
                  continue;
                }

                // Any line that neither matches the input format nor is a comment aborts the run.
                throw new Exception("Unknown format of message. line=" + line + "\nfilename=" + fileName);
              }

            }
          } catch (Exception e) {
            // This file's streams are closed and the exception rethrown, so output files already
            // written stay and later files are not processed.
            e.printStackTrace();
            logger.error("Exception while trying to parse line=" + line + " in file=" + tupleFile.getName(), e);
            br.close();
            fr.close();
            tupleBr.close();
            tupleFw.close();

            throw e;
          }

          line = br.readLine();
        }

        br.close();
        fr.close();
        tupleBr.close();
        tupleFw.close();
      }
    } catch (Exception ex) {
      logger.error("Failed processing files !!!");
      throw ex;
    }

  }

  /**
   * Returns the value part of the first entry whose value contains ';', or null when none does; an
   * entry with no '=' throws ArrayIndexOutOfBoundsException, which aborts the run.
   */
  private static String getAvailabilityValue(String[] allValues) {
    for (String val : allValues) {
      if (val.split("=")[1].contains(";"))
        return val.split("=")[1];
    }

    return null;

  }
}
