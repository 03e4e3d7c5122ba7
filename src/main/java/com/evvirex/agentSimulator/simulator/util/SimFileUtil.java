/*
 * Sets Configuration.simName to the last element of Configuration.scenarioPath, and falls back to
 * "MySim" when that name cannot be obtained.
 */
package com.evvirex.agentSimulator.simulator.util;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

public class SimFileUtil {


    /**
     * An empty scenarioPath returns before the fallback, so simName keeps its old value. Any other
     * failure, including a thrown exception, still reaches the finally block and gets the default.
     */
    public static void setSimName(Logger logger) {

        if (StringUtils.isEmpty(Configuration.scenarioPath)){
            logger.error("Trying to extract sim name, but scenarioPath empty.");
            return;
        }
        try{
            Configuration.simName = getFileNameFromPath(logger);
        }catch(Exception e){
            logger.error("extractSimName failed");
        }finally {
            if (StringUtils.isEmpty(Configuration.simName)){
                logger.error("Could not extract sim name, using default value MySim");
                Configuration.simName = "MySim";
            }
        }
        logger.info("Configuration.simName=[{}]", Configuration.simName);
    }


    /**
     * Returns null when the path does not exist. Otherwise it returns the final name element with
     * its extension, e.g. "/scenarios/demo.json" gives "demo.json".
     */
    public static String getFileNameFromPath(Logger logger) {
        Path path = Paths.get(Configuration.scenarioPath);
        if(!Files.exists(path)){
            logger.error("Trying to extract sim name, but scenarioPath does not exist.");
            return null;
        }
        logger.info("scenarioPath="+Configuration.scenarioPath);
        return path.getFileName().toString();
    }
}
