/*
 * Sends log messages to SLF4J and, when separateApplicationMode is set, also to the console with a
 * timestamp. Both flags are process-wide statics that every caller shares. The overloads fill in
 * an empty prefix or a false forcePrint and then delegate, so nothing is written unless debugMode
 * is on or the caller forces output.
 */
package com.evvirex.agentSimulator.simulator.util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtil {

    public static boolean separateApplicationMode = false;
    public static boolean debugMode = false;

    private final static Logger logger = LoggerFactory.getLogger(ReportUtil.class);

    public static void debug(String msg) {
        debug(msg, "", false);
    }
    public static void debug(String msg, boolean forcePrint) {
        debug(msg, "", forcePrint);
    }
    public static void debug(String msg, String prefix) {
        debug(msg, prefix, false);
    }
    public static void debug(String msg, String prefix, boolean forcePrint){
        // The prefix appears only in the console line, never in the SLF4J message.
        if (!debugMode && !forcePrint) return;
        logger.debug(msg);
        if (separateApplicationMode){
            System.out.println(new Date() + " || "+prefix+" || " + msg);
        }
    }

    public static void error(String msg){
        error(msg, false);
    }
    public static void error(String msg, boolean forcePrint) {
        if (!debugMode && !forcePrint) return;
        logger.error(msg);
        if (separateApplicationMode){
            System.err.println(new Date() + " || "+msg);
        }
    }
    /**
     * This overload has no forcePrint variant, so exceptions are dropped whenever debugMode is
     * off.
     */
    public static void error(Exception e) {
        if (!debugMode) return;
        logger.error(e.getMessage(), e);
        if (separateApplicationMode){
            System.err.println(new Date() + " || "+e);
        }
    }

}
