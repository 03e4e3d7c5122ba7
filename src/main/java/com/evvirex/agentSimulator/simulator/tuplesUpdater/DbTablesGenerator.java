/*
 * Command-line tool that reads database settings and an output directory from name:value arguments
 * and stores the settings in the shared static Configuration fields. It then has a ChangesReader
 * read from the database and write the tables file into that directory. A missing required
 * argument, or any failure while reading or writing, ends the process with exit code -1.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.util.ArgumentsParser;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is responsible for generating the tables file -- tables tuples file -- from the database. This file is not
 * part of the simulator scope!!!!!!!!!!!!!
 *
 */
public class DbTablesGenerator {

  /**
   * Obtained from TupleFilesUpdater.prepareLog when the class is loaded, before main runs.
   */
  private static Logger logger = TupleFilesUpdater.prepareLog();

  /**
   * Reads the tables from the database and writes the tables file to the output directory
   *
   * @param args
   */
  public static void main(String[] args) {

    // check if there are parameters to run with !!!!!
    if (args != null) {
      logger.info("Executing program with following parameters: ");
      for (String arg : args) {
        logger.info(arg);
      }
    } else {
      logger.error("No parameters given! aborting...");
      System.err.println("No parameters given! aborting...");
      System.exit(-1);
    }

    ChangesReader changesReader = null;

    String outputDirPath = null;

    // Arguments are parsed against the names in DBTableArcGenerator.ParamNames; when the map comes
    // back empty, the Configuration fields are left as they were and the null check below decides
    // whether to go on.
    Map<DBTableArcGenerator.ParamNames, String> paramToValue = ArgumentsParser.parseKeyValue(args, logger, DBTableArcGenerator.ParamNames.class);
    if (paramToValue.size() > 0) {
      Configuration.dbConn = paramToValue.get(DBTableArcGenerator.ParamNames.dbConn);
      Configuration.dbUser = paramToValue.get(DBTableArcGenerator.ParamNames.dbUser);
      Configuration.dbPwd = paramToValue.get(DBTableArcGenerator.ParamNames.dbPass);
      outputDirPath = paramToValue.get(DBTableArcGenerator.ParamNames.outputDirPath);
      Configuration.accountName = paramToValue.get(DBTableArcGenerator.ParamNames.account_name);
    }

    if (Configuration.accountName == null) {
      logger.info("account name param not given, setting it to default account");
      Configuration.accountName = "Default account";
    }

    // The non-short-circuit | evaluates all four tests, but the result is the same as with ||: any
    // single missing value stops the run.
    if (Configuration.dbConn == null | Configuration.dbUser == null | Configuration.dbPwd == null | outputDirPath == null) {

      logger.error("Not all parameters were specified. Please specify values for the following params. Syntax: paramName:paramVal\n" + DBTableArcGenerator.ParamNames.print() + "\n" +
          "where dbConn is in for example 172.16.0.0:1521:Evvirex");
      System.exit(-1);
    }

    // Stored in a static field of TupleFilesUpdater so other code can read it, and echoed to both
    // the console and the log.
    TupleFilesUpdater.timestampComment = "# updated on " + StringUtils.getTimestampString() + ", db=" + Configuration.dbConn +  System.getProperty("line.separator");
    System.out.println("DbTablesGenerator: timestampComment=" + TupleFilesUpdater.timestampComment);
    logger.info("DbTablesGenerator: timestampComment=" + TupleFilesUpdater.timestampComment);
    changesReader = new ChangesReader(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd,
        "", "", null);

    try {

      // Reading comes first, then the tables file is written; an exception from either is logged
      // with its stack trace and exits with -1, so "done" is reported only after both succeed.
      changesReader.readFromDb();
      changesReader.writeTablesFile(outputDirPath);

    } catch (Exception e) {
      logger.error("DbTablesGenerator failed", e);
      System.exit(-1);
      return;
    }
    logger.info("DbTablesGenerator: done");
    System.out.println("DbTablesGenerator: done");
  }
}
