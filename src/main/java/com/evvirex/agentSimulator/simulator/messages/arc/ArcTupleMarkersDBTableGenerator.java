/*
 * Parses a comma-separated db tables file, which the constructor locates, into lookup maps:
 * contextual ids from APP-CTX lines, measurement ids from APP-MA lines, and per-monitor id sets
 * from the same APP-MA lines. The path and both value maps are static. An instance must therefore
 * be built before any getter runs, and the maps keep entries across calls and instances, with
 * later lines overwriting earlier ones that have the same key.
 */
package com.evvirex.agentSimulator.simulator.messages.arc;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the ids created by the db (contextuals, measurements and monitors) from the db tables file.
 *
 */

public class ArcTupleMarkersDBTableGenerator {


    private static final Logger logger = LoggerFactory.getLogger(ArcTupleMarkersDBTableGenerator.class);
    public static HashMap<String,String>contextualValues= new HashMap<String,String>(){};
    public static HashMap<String,String>measurmentValues= new HashMap<String,String>(){};
    public static String[] availability = new String[]{"ClientServer", "Web Page Monitoring", "DNS"};
    /**
     * Shared by every instance; each constructor call replaces it, and the getters read whatever
     * value it holds when they run.
     */
    public static String dbTablesPath = "";

    public ArcTupleMarkersDBTableGenerator() {
        logger.info("ArcTupleMarkersDBTableGenerator: going to find db tables file name. Configuration.dbTablesFileName=" + Configuration.dbTablesFileName);
        dbTablesPath = ScriptReaderManager.findDbTablesFile(Configuration.dbTablesFileName);
    }

    public HashMap<String,String> getContextuals()  throws  IOException
    {
        File dbTablesFile = new File(dbTablesPath);
        logger.info("db tables location=" + dbTablesFile.getAbsolutePath());
        // Each call rereads the whole file, so repeated calls put the same keys into the shared
        // map again.
        List<String> lines = FileUtils.readLines(dbTablesFile);
        for(String line: lines){
            // APP-CTX lines key on fields 2 and 7 through generateCtxKey and store field 8. A line
            // with fewer than nine fields throws ArrayIndexOutOfBoundsException.
            if(line.startsWith("APP-CTX"))
            {
                String monitorCtxKey = DBTableArcGenerator.generateCtxKey(line.split(",")[2],line.split(",")[7]);
                contextualValues.put(monitorCtxKey,line.split(",")[8]);
            }

        }
        return contextualValues;
    }

    public HashMap<String,String> getAllMeasurment() throws IOException
    {
        List<String> lines = FileUtils.readLines(new File(dbTablesPath));
        for(String line: lines){

            if(line.startsWith("APP-MA"))
            {
               // For APP-MA lines, fields 2 and 8 form the key and field 9 is the value; the
               // type__application__activity__measurement key (fields 4, 2, 6, 8) is the one that
               // ArcTupleBuilder.handleMeasurement looks up.
               String monitorMaKey = DBTableArcGenerator.generateOldMaKey(line.split(",")[2],line.split(",")[8]);
              measurmentValues.put(monitorMaKey,line.split(",")[9]);
              measurmentValues.put(DBTableArcGenerator.generateMaKey(line.split(",")[4], line.split(",")[2], line.split(",")[6], line.split(",")[8]), line.split(",")[9]);
            }

        }
        return measurmentValues;
    }


    /**
     * Each APP-MA line gives a key of fields 4, 2 and 6 joined by commas, mapped to three
     * placeholder values taken from fields 3, 5 and 1. Unlike the other getters, this one returns
     * a new map on every call.
     */
    public HashMap<String,HashMap<String,String>> getAllMonitorsKeys() throws Exception{

        HashMap<String,HashMap<String,String>> allMonitors = new HashMap<String,HashMap<String,String>>(){};
        List<String> lines = FileUtils.readLines(new File(dbTablesPath));
        String appTypeID = "";
        String applicationID = "";
        String activityID = "";
        for(String line: lines){
            if(line.startsWith("APP-MA")){
                appTypeID = line.split(",")[3];
                applicationID = line.split(",")[1];
                activityID =line.split(",")[5];
                HashMap<String,String> values = new HashMap<String,String>(){};
                values.put("APP_TYPE_ID_PLACE_HOLDER",appTypeID);
                values.put("ACTIVITY_ID_PLACE_HOLDER", activityID);
                values.put("MONITOR_ID_PLACE_HOLDER", applicationID);
                allMonitors.put(line.split(",")[4]+","+line.split(",")[2]+","+line.split(",")[6],values);
            }

        }
        return allMonitors;
    }


}
