package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.AttributeDiversity;
import com.evvirex.agentSimulator.simulator.ContextualDiversity;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads the optional block between ---ATTR_DIVERSITY_START--- and ---ATTR_DIVERSITY_END--- into EP
 * groups, SLG paths and attribute diversity entries. Malformed lines are logged and skipped, never
 * thrown.
 */
public class AttrDiversityConfigReader {
    private ScriptReader scriptReader;         //the reader responsible to read the configuration file
    private boolean diversityConfigStart = false;   //used in the scenario there is a config for the attr. diversity. used to indicate that we reached ---ATTR_DIVERSITY_START---
    private Map<Integer,List<Integer>> epGroupIdToEpIds = new HashMap<>();     //map between ep group id to a list of ep ids
    private Map<Integer,Map<Integer,Set<Integer>>> slgGrpIdToEpIdToSourceEpIds = new HashMap<>();     //map between slg group id to a map of destination ep id to its source ep ids
    private List<AttributeDiversity> attributeDiversityList = new ArrayList<>();      //list with the static diversity configuration
    private static final Logger logger = Logger.getLogger(AttrDiversityConfigReader.class.getName());
    private final static String DIVERSITY_CONFIG_START_DELIMITER = "---ATTR_DIVERSITY_START---";
    private final static String DIVERSITY_CONFIG_END_DELIMITER = "---ATTR_DIVERSITY_END---";
    private final static String VALUE_FROM_TO_SEPARATOR = "-";
    public final static String EP_HEADER = "EP", SLG_HEADER = "SLG", SA_DIVERSITY_HEADER = "SA_CHANGE", CTX_DIVERSITY_HEADER = "CTXT_CHANGE";
    public final static int EP_LENGTH = 3, SLG_LENGTH = 4, STATIC_DIVERSITY_LENGTH = 8, CONTEXTUAL_DIVERSITY_LENGTH = 9; //when splitting the lines in the config: if header is "SA_CHANGE" the length must be 8.  if header is "CTXT_CHANGE" the length must be 9.  if header is "EP" the length must be 3.  if header is "SLG" the length must be 4

    public AttrDiversityConfigReader(ScriptReader scriptReader) {
        this.scriptReader = scriptReader;
    }

    /**
     * Return a list of all ep ids to source ep ids paths according to the SLG list
     * @return a group of ep->sourceEp ids relations
     */
    public List<Map.Entry<Integer,Integer>> getEpIdToSourceEpIdPaths(List<Integer> slgGroupList) {
        List<Map.Entry<Integer,Integer>> epIdToSourceEpIds = new ArrayList<>();
        int grpId;
        for (Integer integer : slgGroupList) {
            grpId = integer;
            // Every id in slgGroupList must have been defined by an SLG line. An unknown id makes
            // get return null, and keySet on the next line then throws.
            Map<Integer,Set<Integer>> epIdToSourceEpIdsOfSingleGrp= slgGrpIdToEpIdToSourceEpIds.get(grpId);
            int epId;
            for (Integer integer1 : epIdToSourceEpIdsOfSingleGrp.keySet()) {
                epId = integer1;
                int sourceEp;
                // Each source becomes its own (destination, source) pair, e.g. "SLG,13,10-12,3"
                // yields (3,10), (3,11), (3,12). Pair order follows HashMap/HashSet iteration and
                // is unspecified. Listing a group twice repeats its pairs.
                for (Integer integer2 : epIdToSourceEpIdsOfSingleGrp.get(epId)) {
                    sourceEp = integer2;
                    Map.Entry<Integer,Integer> path = new AbstractMap.SimpleEntry<>(epId,sourceEp);
                    epIdToSourceEpIds.add(path);
                }
            }
        }
        if(logger.isTraceEnabled()==true)
            logger.trace(epIdToSourceEpIds);
        return epIdToSourceEpIds;
    }

    /**
     * Return a set of all eps for the input list of ep group ids
     */
    public Set<Integer> getEpListByGroup(List<Integer> epGrpList) {
        // Kept as a set, so eps shared by several groups appear once. Unknown or empty groups are
        // logged and skipped rather than failing the call.
        Set<Integer> epSet = new HashSet<>();
        int epGrpId;
        for (Integer integer : epGrpList) {
            epGrpId = integer;
            List<Integer> epIds = epGroupIdToEpIds.get(epGrpId);
            if (epIds == null) {
                logger.error("getEpListByGroup: no such key as epGrpId=" + epGrpId);
                continue;
            }
            if (epIds.size() == 0) {
                logger.error("getEpListByGroup: empty list of eps for key epGrpId=" + epGrpId);
                continue;
            }

            if (epIds != null)
                epSet.addAll(epIds);
        }
        return epSet;
    }

    /**
     * Read the diversity configuration
     * @return true iff the config was read successfully and possibly there is actual config to read. false if we are not in diversity mode
     * @throws MissingConfigurationData
     * @throws IOException
     * @throws com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException
     */
    boolean readConfig() throws MissingConfigurationData, IOException, ParsingException {
        String  line ;
        for (;;) {    //read all attr. diversity config
            line = scriptReader.readLine();
            // End of file is an error even before the start delimiter, so a script holding only
            // blank lines fails here rather than returning false.
            if(line == null)    //if the script is corrupt
                throw new ParsingException("Missing the diversity config delimiter");
            // The flag is a field, so it stays set once the start delimiter has been seen. Blank
            // lines are skipped only before that point.
            if(diversityConfigStart == false) //if this is the beginning
            {
                if(line.equals(DIVERSITY_CONFIG_START_DELIMITER))
                {
                    diversityConfigStart = true;
                    logger.info("readConfig: reached DIVERSITY_CONFIG_START_DELIMITER: " + DIVERSITY_CONFIG_START_DELIMITER);
                    continue;
                }
                else if(line.length() == 0 || line.replaceAll("\\s","").length() == 0){  //if this is an empty line
                    continue;
                }
                else {   //there is no diversity config; give the line back to the reader
                    // The line is pushed back so the regular script parser still reads it. Without
                    // this the first script line would be lost when no diversity block is present.
                    scriptReader.setNextLine(line);
                    logger.info("readConfig: reached non empty line before DIVERSITY_CONFIG_START_DELIMITER was reached, assuming we are not in attributes diversity mode. For diversity, you must enter " + DIVERSITY_CONFIG_START_DELIMITER + " before diversity config, and " + DIVERSITY_CONFIG_END_DELIMITER + " after diversity config");
                    logger.info("The non empty line reached = " + line);
                    return false;
                }
            }
            if(line.equals(DIVERSITY_CONFIG_END_DELIMITER))
            {
                logger.info("readConfig: reached DIVERSITY_CONFIG_END_DELIMITER: " + DIVERSITY_CONFIG_END_DELIMITER);
                return true;
            }
            else if(line.endsWith("EXIT"))
            {
                logger.info("An exit command has arrived during configuration reading, simulator aborts (" + line + ")");
                Simulator.stop();
                continue;
            }
            if(StringUtils.isCommentLine(line))	continue;
            if(line.length() == 0)	continue;
            parseLine(line);
        }
    }

    /**
     * Parse the diversity config line according to the config type
     */
    public void parseLine(String line) {
        // Spaces are stripped before splitting, so "EP, 12, 2 - 5" parses like "EP,12,2-5". The
        // trim calls in parseStringRangeValue add nothing on this path.
        line = line.replaceAll("\\s",""); //remove all white spaces (space and tabs)
        if (line.length() == 0)
            return;
        logger.info("parsing diversity config line: " + line);
        String[] splitArray = line.split(","); //the expected results are EP:splitArray.len=3 , SLG:splitArray.len=4 , SA_CHANGE:splitArray.len=8 , CTXT_CHANGE:splitArray.len=9
        // A line with no comma can't carry a header plus data, so it is rejected here. Headers are
        // matched case-insensitively.
        if(splitArray.length > 1) {
            String type = splitArray[0];              //the type of the line: EP, SLG, SA_CHANGE or CTXT_CHANGE
            if (type.equalsIgnoreCase(EP_HEADER))
                parseEpLine(splitArray);
            else if (type.equalsIgnoreCase(SLG_HEADER))
                parseSlgLine(splitArray);
            else if (type.equalsIgnoreCase(SA_DIVERSITY_HEADER))
                parseStaticDiversity(splitArray);
            else if (type.equalsIgnoreCase(CTX_DIVERSITY_HEADER))
                parseContextualDiversity(splitArray);
            else
                logger.warn("Unknown line header. Ignoring line (line is printed without original spaces): " + line);
        }
        else
            logger.warn("Unknown line format. Ignoring line (line is printed without original spaces): " + line);
    }

    /**
     * Parse a single line of the EP config and update the map accordingly. EP config: [EP,epGrpId,epIds]  (e.g., EP,12,2-5;8)
     */
    private void parseEpLine(String[] splitArray) {
        if(isExpectedLen(splitArray,3) == true){
            try{
                int epGrpId = Integer.valueOf(splitArray[1]);
                if(epGroupIdToEpIds.containsKey(epGrpId) == false) {
                    List<Integer> epIdsList;
                    epIdsList  = new ArrayList<>();
                    // "2-5;8" gives [2,3,4,5,8]. This is a list, so overlapping parts such as
                    // "2-5;4" keep 4 twice.
                    String[] epIdArray = splitArray[2].split(";"); //Array of ids separated by semicolons. each element may be a range
                    for(String epIdString : epIdArray)
                    {
                        epIdsList.addAll(parseStringRangeValue(epIdString));
                    }
                    // The group is stored only after every part has parsed. A
                    // NumberFormatException leaves the group undefined, so a later EP line with
                    // the same id can still define it.
                    epGroupIdToEpIds.put(epGrpId,epIdsList);
                    if(logger.isDebugEnabled() == true)
                        logger.debug("parseEpLine: epGrpId=" + epGrpId + ", epIds=" + epIdsList);
                }
                else
                    logger.warn("parseEpLine: same ep group id is defined more than once, epGrpId = " + epGrpId + ", ignoring the repetitions");
            }catch (NumberFormatException e){
                logger.error("parseEpLine: wrong format. Raw data: " + Arrays.toString(splitArray) + "\n NumberFormatException: " + e.getMessage());
            }
        }
        else
            logger.error("parseEpLine: was expecting 3 separated by commas, while got " + splitArray.length);
    }

    /**
     * Parse a single line of the SLG config and update the map accordingly. SLG config: [SLG,slgGrpId,sourceEpId,epId]  E.g., SLG,13,10-12,3
     */
    private void parseSlgLine(String[] splitArray) {
        if(isExpectedLen(splitArray,4) == true){
            try{
                int slgGrpId = Integer.valueOf(splitArray[1]);
                Map<Integer,Set<Integer>> epIdToSourceEps;
                if(slgGrpIdToEpIdToSourceEpIds.containsKey(slgGrpId) == true)
                    epIdToSourceEps = slgGrpIdToEpIdToSourceEpIds.get(slgGrpId);
                else
                    epIdToSourceEps = new HashMap<>();
                Set<Integer> epIdsSet = new HashSet<>();
                String[] epIdArray = splitArray[2].split(";"); //Array of ids separated by semicolons. each element may be a range
                for(String epIdString : epIdArray)
                {
                    epIdsSet.addAll(parseStringRangeValue(epIdString));
                }
                int destinationEpId = Integer.valueOf(splitArray[3]);
                // -1 stands for "no destination ep" and is kept as an ordinary key. It works here
                // because the destination is parsed with Integer.valueOf, not through
                // parseStringRangeValue.
                if(destinationEpId >= 0 || destinationEpId == -1) {
                    // A second line with the same group and destination replaces the earlier
                    // source set, so the last line wins. For EP groups the first definition wins
                    // instead.
                    epIdToSourceEps.put(destinationEpId,epIdsSet);
                    slgGrpIdToEpIdToSourceEpIds.put(slgGrpId,epIdToSourceEps);
                    if(logger.isDebugEnabled()==true)
                        logger.debug("parseSlgLine: slgGrpId=" + slgGrpId + ", epIds=" + epIdsSet + ", destinationEpId=" + destinationEpId);
                }
                else
                    logger.error("parseSlgLine: destination ep id is expected to be > 0 or -1 if there is not destination ep. input destinationEpId=" +
                            destinationEpId + ", input line = " + Arrays.toString(splitArray));
            }catch (NumberFormatException e){
                logger.error("parseSlgLine: wrong format. Raw data: " + Arrays.toString(splitArray) + "\n NumberFormatException: " + e);
            }
        }
        else
            logger.error("parseSlgLine: was expecting 4 separated by commas, while got " + splitArray.length);
    }

    /**
     * Parse a single line of the static diversity config and add it to the list
     */
    private void parseStaticDiversity(String[] splitArray) {
        if(isExpectedLen(splitArray,STATIC_DIVERSITY_LENGTH) == true){
            try{
                // Fields read: 1 id, 2 name, 3 groups, 4 percent, 6 values, 7 change frequency in
                // minutes. The values field takes a single value or range only, no ';'.
                AttributeDiversity staticDiversity = new AttributeDiversity();
                staticDiversity.setSaId(Integer.valueOf(splitArray[1]));
                staticDiversity.setSaName(splitArray[2]);
                // The groups field accepts ';'-separated ids and ranges. Duplicates are dropped,
                // and order is not kept because the values pass through a HashSet.
                staticDiversity.setGrpList(new ArrayList<>(parseStringWithVariousSeparators(splitArray[3])));
                staticDiversity.setPercentEpChange(Integer.valueOf(splitArray[4]));
                staticDiversity.setValuesList(parseStringRangeValue(splitArray[6]));
                staticDiversity.setChangeFrequencyInMin(Integer.valueOf(splitArray[7]));
                // The object is added only after all fields have parsed, so a bad number drops the
                // whole entry.
                attributeDiversityList.add(staticDiversity);
            } catch (NumberFormatException e) {
                logger.error("parseStaticDiversity: wrong format. Raw data: " + Arrays.toString(splitArray) + "\n NumberFormatException: " + e.getMessage());
            }
        }
    }

    /**
     * Parse a single line of the contextualized attribute diversity config and add it to the list
     */
    private void parseContextualDiversity(String[] splitArray) {
        if(isExpectedLen(splitArray,CONTEXTUAL_DIVERSITY_LENGTH) == true){
            try{
                // Fields read: 1 id, 2 name, 3 groups, 4 percent, 5 activity id, 7 values, 8
                // change frequency in minutes.
                ContextualDiversity contextualDiversity = new ContextualDiversity();
                contextualDiversity.setSaId(Integer.valueOf(splitArray[1]));
                contextualDiversity.setSaName(splitArray[2]);
                contextualDiversity.setGrpList(new ArrayList<>(parseStringWithVariousSeparators(splitArray[3])));
                contextualDiversity.setPercentEpChange(Integer.valueOf(splitArray[4]));
                contextualDiversity.setActivityId(Integer.valueOf(splitArray[5]));
                contextualDiversity.setValuesList(parseStringRangeValue(splitArray[7]));
                contextualDiversity.setChangeFrequencyInMin(Integer.valueOf(splitArray[8]));
                attributeDiversityList.add(contextualDiversity);
                // The global mode is set only once a contextual entry has parsed and been added. A
                // failed line leaves it unchanged.
                ScriptReaderManager.isContextualDiversityMode = true;
            } catch (NumberFormatException e) {
                logger.error("parseContextualDiversity: wrong format. Raw data: " + Arrays.toString(splitArray) + "\n NumberFormatException: " + e);
            }
        }
    }

    /**
     * Parse string value that contains one or more elements separated by ; or - and may contain whitespaces
     * @param input the input string to parse
     */
    private Set<Integer> parseStringWithVariousSeparators(String input) {
        Set<Integer> intSet = new HashSet<>();
        String[] epIdArray = input.split(";"); //Array of ids separated by semicolons. each element may be a range
        for(String epIdString : epIdArray)
        {
            intSet.addAll(parseStringRangeValue(epIdString));
        }
        return intSet;
    }

    /**
     * Parse the input string to a list of values. Can be a range (5-10) or a single value (4)
     */
    private List<Integer> parseStringRangeValue(String value) {
        List<Integer> valuesList = new ArrayList<>();
        // Only one '-' is allowed, so a value with a leading minus such as "-1" splits into an
        // empty part and throws NumberFormatException. The callers catch it and drop the whole
        // line. A reversed range such as "10-5" gives an empty list because the loop below never
        // runs.
        String temp[] = value.split(VALUE_FROM_TO_SEPARATOR);
        int minValue = 0, maxValue = 0;
        switch (temp.length)
        {
            case 1:     //in case of a single value, not a range
                minValue = maxValue = Integer.parseInt(temp[0].trim());
                break;
            case 2:
                minValue = Integer.parseInt(temp[0].trim());
                maxValue = Integer.parseInt(temp[1].trim());
                break;
            default:
                logger.error("parseStringRangeValue: unexpected length after split by " + VALUE_FROM_TO_SEPARATOR + " , len=" + temp.length);
                throw new NumberFormatException("unexpected range format: " + value);
        }
        for(int i = minValue; i <= maxValue; i++)
            valuesList.add(i);
        return valuesList;
    }

    /**
     * Check the len conditions and print error to log iff not met
     * @param len expected number of comma separated elements
     */
    private boolean isExpectedLen(String[] splitArr,int len) {
        if(splitArr.length != len){
            logger.error("isExpectedLen: expecting " + len + " number of components separated by comma, while got " + splitArr.length + " components. Ignoring line. " + "\nline=" + Arrays.toString(splitArr));
            return false;
        }
        return true;
    }

    /**
     * Returns the internal map itself, so callers see and share later changes.
     */
    public Map<Integer, List<Integer>> getEpGroupIdToEpIds() {
        return epGroupIdToEpIds;
    }

    public Map<Integer,Map<Integer,Set<Integer>>> getSlgGrpIdToEpIdToSourceEpIds() {
        return slgGrpIdToEpIdToSourceEpIds;
    }

    public List<AttributeDiversity> getStaticDiversityList() {
        return attributeDiversityList;
    }
}
