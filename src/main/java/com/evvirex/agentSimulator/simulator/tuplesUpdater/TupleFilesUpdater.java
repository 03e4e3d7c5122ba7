/*
 * Rewrites the tuple script files in one directory so that their monitor and activity id pairs
 * match a new id mapping. Each rewritten file is staged beside its original under a suffixed name,
 * and the staged files are swapped in only after every file has been processed. main and
 * initUpdater parse the positional arguments into Configuration statics and a params holder, then
 * build the shared static ChangesReader, which supplies the old-to-new id map and the sets of
 * disabled pairs. main then hands off either to the arc transformer or to run, which streams each
 * file line by line, rewriting, copying or dropping lines. On failure the suffixed files are
 * deleted and, on the static path, the ChangesReader is rolled back and the process exits;
 * updateTuple offers the same per-pair lookup to callers working one tuple at a time.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;
import com.evvirex.agentSimulator.simulator.util.ArgumentsParser;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.Pair;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes process-wide static state (logger, ChangesReader, header comment, diff flag) shared by
 * main, initUpdater and the tuple methods with one per-instance choice, removeBadTuples.
 */
public class TupleFilesUpdater {
    
	/**
	 * Assigned in getTupleFilesUpdaterParams, from HttpCommManager's logger or from prepareLog;
	 * the other methods use it without a null check, so argument parsing has to run before any of
	 * them.
	 */
	private static Logger logger = null;
	public static final String LOGGER_CONF = "TupleFilesUpdater.xml";
	public static File logFile = null;

	/**
	 * Assigned by main or initUpdater; updateTuple reads it, so one of those must have run before
	 * updateTuple is called.
	 */
	public static ChangesReader changesReader;
	
    /**
     * Appended to each original file name to name its staged rewrite; rollBack deletes every file
     * whose name contains this text anywhere, not only at the end.
     */
    public static final String FILE_SUFFIX = "__new";
     
    public static boolean useMaType = true;

    public static boolean useCtxSaId = true;

    /**
     * When true, a tuple whose pair is missing from the id map is dropped with a warning instead
     * of aborting the whole update.
     */
    private boolean removeBadTuples = false;

	/**
	 * Header line built in getTupleFilesUpdaterParams and ending with the platform line separator;
	 * it is written as the first line of every staged file.
	 */
	public static String timestampComment;
	
	
	public static final Integer WPM_APP_TYPE_ID = 24;
	public static final String WPM_OTHER_OLD_ACTIVITY_NAME = "Other";
	public static final String WPM_OTHER_ACTIVITY_NAME = "Other Pages";
	
	/**
	 * Starts true; initUpdater clears it when the ChangesReader reports no differences, after
	 * which updateTuple returns null for every pair.
	 */
	public static boolean areThereDiffs = true;

	/**
	 * Keys are the ",monitor,activity,<" fragments already traced, so run traces each distinct
	 * replacement once; it is filled only while trace logging is enabled.
	 */
	static Map<String, String> logOfReplacements = new HashMap<>();

	/**
	 * Passed as a class to ArgumentsParser.parseKeyValue to fill parameterToValue, and
	 * parseAccountKey compares the first part of its input with the name of account.
	 */
	public enum ParamNames {
		account, account_name, outputAsArc, useEncryption, java
	}
	
    public TupleFilesUpdater(boolean removeBadTuples) {
		this.removeBadTuples = removeBadTuples;
    }
    

	/**
	 * Without a loggerPath, uses user.dir/simulation/simulation/AgentSimulator if the conf file
	 * exists there, otherwise user.dir; a given loggerPath is treated as a directory. A missing
	 * file only prints a warning, and log4j is configured anyway. Assignments to the logger and
	 * logFile parameters stay local, so the caller gets the logger only through the return value.
	 */
	public static Logger prepareLog(String loggerPath, String confFileName, String className, Logger logger, File logFile) {
		System.out.println("prepareLog: confFileName=" + confFileName + ", className=" + className);
		if (loggerPath == null) {
			//first try context folder for conf file
			if (new File(
					System.getProperty("user.dir") + File.separator + "simulation" + File.separator + "simulation" + File.separator + "AgentSimulator" + File.separator + confFileName).exists()) {
				loggerPath = System.getProperty("user.dir") + File.separator + "simulation" + File.separator + "simulation" + File.separator + "AgentSimulator" + File.separator;
			} else {
				loggerPath = System.getProperty("user.dir") + File.separator;
			}
		}

		// catch null pointer exception if file not found
		try {
			loggerPath = loggerPath + File.separator + confFileName;
			logFile = new File(loggerPath);
			if (!logFile.exists()) {
				System.err.println("Couldn't find the " + loggerPath + " file");
			}

			// configureAndWatch also rereads the XML whenever it changes on disk, so logging
			// levels can be changed while the update runs.
			DOMConfigurator.configureAndWatch(loggerPath);
			logger = LoggerFactory.getLogger(className);
		} catch (NullPointerException npe) {
			System.err.print("Couldn't find the " + loggerPath + " file");
		}

		return logger;

	}

	/**
	 * Passes a null path so the default directory lookup applies, and passes the current static
	 * logger and logFile only as parameters.
	 */
	public static Logger prepareLog() {
		return prepareLog(null, LOGGER_CONF, TupleFilesUpdater.class.getName(), logger, logFile);
	}

	/**
	 * Filled by getTupleFilesUpdaterParams from the positional arguments; that method sets neither
	 * removeBadTuples nor forceCheckActivityEnabled, so on the main and initUpdater paths both
	 * keep their false defaults.
	 */
	public static class TupleFilesUpdaterParams {
		public String tuplesDir;
		public String dbTablesFileName;
		public String updatedDbNames;
		public boolean removeBadTuples = false;
		boolean forceCheckActivityEnabled = false;
		Map<ParamNames, String> parameterToValue;
	}


	/**
	 * Running tupleFilesUpdater programmatically, not via jar.
	 */
	public void initUpdater(String[] args) {

		//get params for updater
		TupleFilesUpdaterParams tupleFilesUpdaterParams = getTupleFilesUpdaterParams(args);
		
		// Copies the parsed flag into this instance, so the constructor's value is replaced by the
		// params value before any tuple is checked.
		removeBadTuples = tupleFilesUpdaterParams.removeBadTuples;
		//read changes from db + file
		if (! Configuration.idsFromDbTableFile) {
			// Ids come from the database; the connection, user and password are the values
			// getTupleFilesUpdaterParams copied into Configuration from arguments 0 to 2.
			changesReader = new ChangesReader(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd, tupleFilesUpdaterParams.dbTablesFileName, tupleFilesUpdaterParams.updatedDbNames, tupleFilesUpdaterParams.parameterToValue);
		}
		else {
			// The default name counts as unset, so loading ids from a db tables file requires an
			// explicit dbtable.file.name, otherwise the process exits with -1.
			if (Configuration.dbTablesFileName.equals("_db_tables.csv")) {
				logger.error("To load monitor ids from db tables file, please specify db tables file name, by entering value for parameter [dbtable.file.name]");
				System.exit(-1);
			}
			else {
				// This reader is built from the db tables file and the optional names file only,
				// with no database credentials.
				changesReader = new ChangesReader(tupleFilesUpdaterParams.dbTablesFileName, tupleFilesUpdaterParams.updatedDbNames);
			}
		}

		// processChanges must succeed before the attribute types are installed and the difference
		// check runs; any exception here goes to the static rollBack, which exits.
		try {
			//process changes (from old to new)

			if (!changesReader.processChanges()) {
				// The static rollBack deletes the staged files, rolls back the reader and exits
				// with -1, so nothing after it runs.
				rollBack(tupleFilesUpdaterParams.tuplesDir, this, changesReader);
			}

			// Replaces Configuration.attributesDataTypeMap with the three-entry map built in
			// prepareConfiguration.
			prepareConfiguration();

			if (!changesReader.thereAreDifferences()) {
				logger.info("changesReader.thereAreDifferences()=false");
				// With the flag cleared, updateTuple returns null for every pair without
				// consulting the id map.
				areThereDiffs = false;
			}
		} catch (Exception ex) {
			logger.error("Error while running TupleFilesUpdater, going to rollback", ex);
			System.err.println("Error while running TupleFilesUpdater, going to rollback\n" + ex);
			rollBack(tupleFilesUpdaterParams.tuplesDir, this, changesReader);
		}


	}

	/**
	 * Unlike initUpdater, main always builds the ChangesReader from the database, whatever
	 * Configuration.idsFromDbTableFile says.
	 */
	public static void main(String[] args) {
		TupleFilesUpdaterParams tupleFilesUpdaterParams = getTupleFilesUpdaterParams(args);
		TupleFilesUpdater fileUpdater = new TupleFilesUpdater(tupleFilesUpdaterParams.removeBadTuples);

		changesReader = new ChangesReader(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd, tupleFilesUpdaterParams.dbTablesFileName,
						tupleFilesUpdaterParams.updatedDbNames, tupleFilesUpdaterParams.parameterToValue);

		// First phase: computing the id changes. A false result or an exception leads to the
		// static rollBack, which ends the process, so the second phase runs only after success.
		try {
			if (!changesReader.processChanges()) {
				rollBack(tupleFilesUpdaterParams.tuplesDir, fileUpdater, changesReader);
			}
			prepareConfiguration();
		} catch (Exception ex) {
			logger.error("Error while running TupleFilesUpdater, going to rollback", ex);
			System.err.println("Error while running TupleFilesUpdater, going to rollback\n" + ex);
			rollBack(tupleFilesUpdaterParams.tuplesDir, fileUpdater, changesReader);
		}

		try {
			//process changes (from old to new)
			if (changesReader.isArcOutput) {
				// Arc output: the transformer rewrites the tuples, and a db tables file is then
				// built for arc mode, using the account name and encryption setting the reader
				// parsed from the options.
				TupleArcFileTransformer.run(tupleFilesUpdaterParams.tuplesDir, changesReader, tupleFilesUpdaterParams.forceCheckActivityEnabled, logger, changesReader.account.accountName, changesReader.useEncryption);
				logger.info("\nGoing to prepare db tables file for arc mode\n");
				new DBTableArcGenerator();
				// Every "<separator>tuples" is stripped from the path, e.g.
				// "C:\sc\SpOutput\tuples" -> "C:\sc\SpOutput".
				String outputPath = tupleFilesUpdaterParams.tuplesDir.replace(File.separator + "tuples", "");
				logger.info("Going to write db tables for arc into [{}]", outputPath);
				DBTableArcGenerator.buildDBTable(outputPath);
			}
			else {
				// Non-arc output: run rewrites the files in place through the staged files and the
				// final rename.
				fileUpdater.run(tupleFilesUpdaterParams.tuplesDir, changesReader, tupleFilesUpdaterParams.forceCheckActivityEnabled);
			}
			// get rid of changesReader's allocated resources
			changesReader.terminate();
		} catch (Exception ex) {
			// Also reached when run has already rolled back and rethrown; the static rollBack then
			// also rolls back the reader and exits with -1.
			logger.error("Error while running TupleFilesUpdater, going to rollback", ex);
			System.err.println("Error while running TupleFilesUpdater, going to rollback\n" + ex);
			rollBack(tupleFilesUpdaterParams.tuplesDir, fileUpdater, changesReader);
		}
	}

	/**
	 * Picks the logger, logs the arguments, requires at least five positional ones, and copies
	 * them into Configuration and the params holder. For example, with six arguments where the
	 * sixth is "account_name:x", that sixth one contains ':', so updatedDbNames stays null and the
	 * value is left to parseKeyValue.
	 */
	private static TupleFilesUpdaterParams getTupleFilesUpdaterParams(String[] args) {
		if(HttpCommManager.logger==null) {
			logger = prepareLog();
		}
		else {
			logger = HttpCommManager.logger;
		}
		if (logger == null) {
			System.err.println("Couldn't init logger, exiting");
			System.exit(1);
		}
		if (args != null) {
			logger.info("Executing program with following parameters: ");
			for (int i = 0; i < args.length; i++) {
				// Index 2 is the database password, so it is logged as stars.
				logger.info("arg: [{}]", i == 2 ? "****" : args[i]);
			}
		} else {
			logger.error("No parameters given! aborting...");
			System.err.println("No parameters given! aborting...");
			System.exit(-1);
		}
		// With fewer than five arguments the usage is logged as errors and the process exits with
		// -1; otherwise the same help is logged at info level.
		if ((args != null) && (args.length >= 5)) {
			logger.info("Usage: TupleFilesUpdater <db_conn_str> <db_user> <db_pass> <tuples_dir> <db_tables_file_path> <update_db_names_path>");
			logger.info("db_conn_str: IP:1521:SID .example: 172.16.0.20:1521:evvirex");
			logger.info("db_user, db_pass: db credentials");
			logger.info("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			logger.info("db_tables_file_path: full path of the the mapping between object key and id. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\db_tables.csv");
			logger.info("update_db_names_path: Optional parameter. full path object names that changed between DB version. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\update_db_names.csv");
			logger.info("account key: Optional parameter. Use if you wish to update according to monitors of a specific account. Expected as a string 'account:afa2343jf'");
			logger.info("account name: Optional parameter. Use if you wish to update according to monitors of a specific account. Expected as a string 'account_name:myAccount'");
			logger.info("outputAsArc: Optional parameter. Use if you wish to construct tuple files in Arc format. Expected as a string 'outputAsArc:true'");
			logger.info("useEncryption: Optional parameter. Use if you wish to us eEncryption. Expected as a string 'useEncryption:true'");
		} else {
			logger.error("Usage: TupleFilesUpdater <db_conn_str> <db_user> <db_pass> <tuples_dir> <db_tables_file_path> <update_db_names_path>");
			logger.error("db_conn_str: IP:1521:SID .example: 172.16.0.20:1521:evvirex");
			logger.error("db_user, db_pass: db credentials");
			logger.error("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			logger.error("db_tables_file_path: full path of the the mapping between object key and id. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\db_tables.csv");
			logger.error("update_db_names_path: Optional parameter. full path object names that changed between DB version. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\update_db_names.csv");
			logger.error("account_key: Optional parameter. Use if you wish to update according to monitors of a specific account. Expected as a string 'account=afa2343jf'");
			logger.error("outputAsArc: Optional parameter. Use if you wish to construct tuple files in Arc format. Expected as a string 'outputAsArc:true'");
			System.err.println("Usage: TupleFilesUpdater <db_conn_str> <db_user> <db_pass> <tuples_dir> <db_tables_file_path> <update_db_names_path>. More details in log");
			System.exit(-1);
		}

		TupleFilesUpdaterParams tupleFilesUpdaterParams = new TupleFilesUpdaterParams();
		// Stored in Configuration statics, where both ChangesReader constructors in this class
		// read the connection settings.
		Configuration.dbConn = args[0];
		Configuration.dbUser = args[1];
		Configuration.dbPwd = args[2];
		tupleFilesUpdaterParams.tuplesDir = args[3];
		tupleFilesUpdaterParams.dbTablesFileName = args[4];
		tupleFilesUpdaterParams.updatedDbNames = null;
		// The names file is optional: a key:value option may stand in its place.
		if (args.length > 5 && !args[5].contains(":")) {
			tupleFilesUpdaterParams.updatedDbNames = args[5];
		}
		// ArgumentsParser receives the whole argument array and the ParamNames enum, and it
		// returns the key:value options.
		tupleFilesUpdaterParams.parameterToValue = ArgumentsParser.parseKeyValue(args, logger, ParamNames.class);
		String account = "";
		// The account name wins over the account key, and both are read from Configuration as they
		// stand at this point; if neither is set, the header shows an empty account.
		if (! StringUtils.isEmpty(Configuration.accountName)) {
			account = Configuration.accountName;
		} else if (! StringUtils.isEmpty(Configuration.accountKey)) {
			account = Configuration.accountKey;
		}
		timestampComment = "# updated on " + StringUtils.getTimestampString() + ", db=" + Configuration.dbConn + ", account=" + account + System.getProperty("line.separator");
		return tupleFilesUpdaterParams;
	}

	/**
	 * Accepts only the form "account:<key>" with exactly two parts: "account:abc" gives "abc",
	 * while "account:a:b" or "account_name:x" give null.
	 */
	private static String parseAccountKey(String accountKey) {
		logger.info("Parsing account key [{}]", accountKey);
		String[] split = accountKey.split(":");
		accountKey = null;
		if ((split.length == 2) && (split[0].equals(ParamNames.account.name()))) {
			accountKey = split[1];
			logger.info("account key = [{}]", accountKey);
		}
		return accountKey;
	}

	/**
	 * Deletes the staged files first, then rolls back the reader, then exits with -1, so this
	 * method never returns to its caller.
	 */
	private static void rollBack(String tuplesDir, TupleFilesUpdater fileUpdater, ChangesReader changesReader) {
		fileUpdater.rollBack(tuplesDir);
		changesReader.rollBack();

		System.exit(-1);
	}

	/**
	 * Maps the keys -6, -5 and LineParser.DEVICE to the Integer data type and installs the table
	 * in Configuration, replacing any earlier map.
	 */
	private static void prepareConfiguration() {
		logger.info("=============================================================================================");
		Hashtable<Integer, ScriptReader.AttributeDataType> attributesDataTypeMap = new Hashtable<Integer, ScriptReader.AttributeDataType>();
		attributesDataTypeMap.put(-6, ScriptReader.AttributeDataType.Integer);
		attributesDataTypeMap.put(-5, ScriptReader.AttributeDataType.Integer);
		attributesDataTypeMap.put(LineParser.DEVICE, ScriptReader.AttributeDataType.Integer);
        Configuration.attributesDataTypeMap = attributesDataTypeMap;

	}
	
	
	/**
	 * @param oldMonitorId
	 * @param oldActivityId
	 * @return the new (monitorId, activityId) pair if it differs from the old one, otherwise null
	 * @throws Exception
	 */
	public Pair<Integer, Integer> updateTuple(Integer oldMonitorId, Integer oldActivityId) throws Exception {

		// With no differences the method returns null before validating the ids, so invalid ids
		// pass unnoticed in that case.
		if (!areThereDiffs) {
			return null;
		}

		Map<Pair<Integer, Integer>, Pair<Integer, Integer>> oldMonAndActIdToNewMonAndActId = changesReader.getOldMonAndActIdToNewMonAndActId();
		// Null or negative ids throw at once, before the map lookup.
		if((oldMonitorId==null) || (oldMonitorId < 0)){
			throw new Exception("can't find monitor id: [" + oldMonitorId + "], act id=[" + oldActivityId + "]");
		}
		if((oldActivityId==null) || (oldActivityId < 0)){
			throw new Exception("can't find activity id. monitor id: [" + oldMonitorId + "], act id=[" + oldActivityId + "]");
		}
		Pair<Integer, Integer> oldKey = new Pair<>(oldMonitorId, oldActivityId);

		// A pair present with a null target throws here, whereas run silently drops such a tuple.
		// A pair mapped to itself falls through to the null return.
		if(oldMonAndActIdToNewMonAndActId.containsKey(oldKey)) {
			Pair<Integer, Integer> newKey = oldMonAndActIdToNewMonAndActId.get(oldKey);
			if(newKey==null) {
				logger.error("no new key for old monitorId={}, actId={}", oldMonitorId, oldActivityId);
				throw new Exception("no new monitor/activity id for old monitor and activity");
			}
			else if(!oldKey.equals(newKey)) {
				// These fragments are used only for the trace message, and updateTuple does not
				// add them to logOfReplacements.
				String oldVal = "," + oldKey.first + "," + oldKey.second + ",<";
				String newVal = "," + newKey.first + "," + newKey.second + ",<";
				if(logger.isTraceEnabled()) {
					if (!logOfReplacements.containsKey(oldVal)) {
						logger.trace("Replace [{}] with [{}]\n", oldVal, newVal);
					}
				}
				return newKey;
			}
		}
		else {
			// With removeBadTuples set, the method logs a warning and returns null, the same value
			// it returns for an unchanged pair.
			if (!removeBadTuples) {
				String message = "Tuple files updater - no new monitor/activity id for old monitor and activity: "
						+ oldMonitorId + ", " + oldActivityId + ", tupleFileName=" + "\nPlease make sure your db_tables file fits the tuple files\nRolling back";
				logger.error(message);
				throw new Exception("no new monitor/activity id for old monitor and activity");
			}
			else {
				String message = "Tuple files updater - no new monitor/activity id for old monitor and activity: "
						+ oldMonitorId + ", " + oldActivityId + "\nPlease make sure your db_tables file fits the tuple files\nRemoving tuple";
				logger.warn(message);
			}
		}
		return null;
	}


	/**
	 * Returns early when there are no differences unless forceCheckActivityEnabled is set.
	 * Otherwise it writes a staged copy of every file and renames them all at the end; any failure
	 * deletes the staged files and rethrows.
	 */
	public void run(String tuplesDirName, ChangesReader changesReader, boolean forceCheckActivityEnabled) throws Exception {
		if (! changesReader.thereAreDifferences()) {
			logger.info("No changes, nothing to do");
			if (! forceCheckActivityEnabled) {
				logger.info("Exiting without check of activity enableness. To check this, specify check_Activity_Enabled as true as the seventh param for tupleFilesUpdater. Then we check that tuples are not sent on a disabled activity (if there are monitor id changes, this is checked anyway)");
				return;
			}
			else {
				logger.info("force_check_for_activity_enableness=true, therefore we go over tuple files for this check");
			}
		}
		Map<Pair<Integer, Integer>, Pair<Integer, Integer>> oldMonAndActIdToNewMonAndActId = changesReader.getOldMonAndActIdToNewMonAndActId();
		Set<Pair<Integer, Integer>> monAndActIdWithActDisabled = changesReader.getMonAndActIdWithActDisabled();
		Set<Pair<Integer, Integer>> monAndActIdWithMaDisabled = changesReader.getMonAndActIdWithMaDisabled();
		changesReader.getMonAndActIdWithMaEnabled();
		logger.info("TupleFilesUpdater.run: monAndActIdWithMaDisabled={}", monAndActIdWithMaDisabled);
		logger.info("TupleFilesUpdater.run: monAndActIdWithActDisabled={}", monAndActIdWithActDisabled);
		try {
			//get all the old Files from the folder 
			File tuplesDir = new File(tuplesDirName);
			// A missing directory yields null here, and the loop's NullPointerException reaches
			// the outer catch, which rolls back and rethrows.
			File[] tupleFiles = tuplesDir.listFiles();
			//for each file create a new file with the new suffix 
			for(File tupleFile : tupleFiles) {
				String fileName = tupleFile.getName();
				logger.debug("processing file {}", fileName);
				
				//Read the file, line by line (well, message by message). each line is written, updated if needed, to the new file
				FileReader fr = new FileReader(tupleFile);
				BufferedReader br = new BufferedReader(fr);
				
				// create new file + buffered writer
				String newTupleFileName = tuplesDir + File.separator + fileName + FILE_SUFFIX;
				File newTupleFile = new File(newTupleFileName);
				// FileWriter truncates the file, so a staged file left over from an earlier run is
				// overwritten rather than appended to.
				if (!newTupleFile.exists()) {
					newTupleFile.createNewFile();
				}
				logger.debug("Created new tuple file : {}", newTupleFileName);
				FileWriter tupleFw = new FileWriter(newTupleFile);
				BufferedWriter tupleBr = new BufferedWriter(tupleFw);
				tupleBr.write(timestampComment);

				// traverse the file, line by line, compose the new message, and write it to the new tuple file.
				String line = br.readLine();
				while (line != null) {
					try{
						// Blank lines fall through without being written, so they do not appear in
						// the staged file.
						if(!StringUtils.isEmpty(line)) {//if it's a blank line - ignore and continue
							// Lines rejected by inputValidator are copied if they are comments and
							// abort the whole run otherwise.
							if(!LineParser.inputValidator.matcher(line).matches()){ 
								if(StringUtils.isCommentLine(line)) {
									logger.debug("Ignoring comment line={}", line);
									tupleBr.write(line+"\n");
									line = br.readLine();
									continue;
								}
								throw new Exception("Unknown format of message. line="+line+"\n"+"filename="+fileName);
							}
							// The split limit of 4 keeps the rest of the line in the last part;
							// only the third field, the message type, is needed here.
							String[] params = LineParser.commaPattern.split(line,4);
							String type = params[2];
							// Lines of other message types are copied unchanged.
							if(!type.equalsIgnoreCase("TUPLE")) {
								logger.debug("Ignoring non tuple line={}", line );
								tupleBr.write(line + "\n");
								line = br.readLine();
								continue;
							}
							// A full split is used here to reach fields 5 and 6 (monitor and
							// activity id); a non-numeric value throws NumberFormatException,
							// which aborts the run like any other error.
							String[] vals = line.split(",");

                            Integer oldMonitorId = new Integer(vals[5]);
                            Integer oldActivityId = new Integer(vals[6]);
                            if ((oldMonitorId == null) || (oldMonitorId < 0)) {
                                throw new Exception("Corrupted tuple line, can't find monitor id: " + line);
                            }
                            if ((oldActivityId == null) || (oldActivityId < 0)) {
                                throw new Exception("Corrupted tuple line, can't find activity id: " + line);
                            }
                            Pair<Integer, Integer> oldKey = new Pair<Integer, Integer>(oldMonitorId, oldActivityId);

							if (oldMonAndActIdToNewMonAndActId.containsKey(oldKey)) {
								Pair<Integer, Integer> newKey = oldMonAndActIdToNewMonAndActId.get(oldKey);
                                // A pair mapped to null means the tuple is dropped: the line is
                                // skipped and never written.
                                if (newKey == null) {
									logger.trace("going to remove tuple with monitor-activity: monitorId={}, activityId={}",
                                            oldMonitorId, oldActivityId);
                                    // will not write the line in the new tuple file
                                    line = br.readLine();
                                    continue;
                                }
                                // The disabled check applies to the new pair and only when
                                // forceCheckActivityEnabled is set.
                                if (forceCheckActivityEnabled && monAndActIdWithActDisabled.contains(newKey)) {
									String msg = "Tuple on disabled activity/application/container. oldKey=" + oldKey +
											", newKey=" + newKey +
											". Sending measurements on it will cause errors in server. \n" +
											"line=" + line;
									logger.error(msg);
									throw new Exception(msg);
                                }
								// Example: for a tuple line with fields 5 and 6 equal to 12 and 7,
								// and the map giving (15,9), every ",12,7,<" in the line becomes
								// ",15,9,<".
								if (!oldKey.equals(newKey)) {
									String oldVal = "," + oldKey.first + "," + oldKey.second + ",<";
									String newVal = "," + newKey.first + "," + newKey.second + ",<";
                                    if (logger.isTraceEnabled()) {
										if(!logOfReplacements.containsKey(oldVal)) {
											logger.trace("Replace [{}] with [{}]\nline before replace=[{}]", oldVal, newVal, line);
										}
                                    }
                                    line = line.replace(oldVal, newVal);
                                    if (logger.isTraceEnabled()) {
										if (!logOfReplacements.containsKey(oldVal)) {
											logOfReplacements.put(oldVal, newVal);
											logger.trace("\n line after replace=[" + line + "]");
										}
                                    }
                                }
                                // Reached for every mapped, non-dropped tuple, whether its ids
                                // changed or not.
                                tupleBr.write(line + "\n");
                            }
                            else {
								// The pair is missing from the map: the run aborts unless
								// removeBadTuples is set, in which case the line is left out of
								// the staged file.
								if (!removeBadTuples) {
									String message = "Tuple files updater - no new monitor/activity id for old monitor and activity: "
											+ oldMonitorId + ", " + oldActivityId + ", tupleFileName=" +
											tupleFile.getName() + "\n" + "line=" + line + "\nPlease make sure your db_tables file fits the tuple files\nRolling back";
									logger.error(message);
									throw new Exception("no new monitor/activity id for old monitor and activity");
								}
								else {
									String message = "Tuple files updater - no new monitor/activity id for old monitor and activity: "
											+ oldMonitorId + ", " + oldActivityId + ", tupleFileName=" +
											tupleFile.getName() + "\n" + "line=" + line + "\nPlease make sure your db_tables file fits the tuple files\nRemoving tuple";
									logger.warn(message);
								}
                            }
						}
					
					
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("Exception while trying to parse line=" + line + " in file=" + tupleFile.getName(), e);
						
						br.close();
						fr.close();
						tupleBr.close();
						tupleFw.close();
					
						//if new files exist, we need to roll back
						rollBack(tuplesDirName);
						throw e;
						
					}
					//read the next line
					line = br.readLine();					
				}
				// Closed per file so every staged file is flushed before the final rename.
				br.close();
				fr.close();
				tupleBr.close();
				tupleFw.close();
			}
			//when finished, we need to rename the old file
			logger.info("Finished processing, going to remove old files and rename new files");
			// Runs only after every file has been processed; if the swap throws, the outer catch
			// deletes whatever staged files remain.
			removeOldFilesAndRename(tuplesDirName);
			
			
		}catch(Exception ex){
			logger.error("Failed processing files, rollback");

			// failure flow.
			rollBack(tuplesDirName);
			throw ex;
		}
		
	}
	
	private void removeOldFilesAndRename(String tuplesDirName) throws Exception {
		FileUtil.removeOldFilesAndRename(tuplesDirName, logger, FILE_SUFFIX);
	}
	
	
	/**
	 * Deletes staged files only; unlike the three-argument static rollBack it neither rolls back
	 * the ChangesReader nor exits.
	 */
	private void rollBack(String tuplesDirName) {
		rollBack(tuplesDirName, logger);
	}

	/**
	 * Deletes every entry whose name contains FILE_SUFFIX and does not check the result of delete;
	 * a null listing is logged and the method returns without deleting anything.
	 */
	public static void rollBack(String tuplesDirName, Logger logger) {
		logger.info("=============================================================================================");
		logger.info("                                                                                             ");
		logger.info("Rollback, delete all the temporary files...");

		File tuplesDir = new File(tuplesDirName);
		File[] tupleFiles = tuplesDir.listFiles();
		if(tupleFiles==null) {
			logger.error("listFiles for tuplesDirName="+tuplesDirName+" returned null. This means path does not denote a directory, or an I/O error occurred");
			return;
		}
		for(File tupleFile : tupleFiles) {
			String fileName = tupleFile.getName();
			if(fileName.contains(FILE_SUFFIX)) {
				tupleFile.delete();
				logger.debug("deleted {}", fileName);
			}
		}
	}

	/** same as rollback, but for a specific file */
	public static void rollBackFile(String filePath, Logger logger) {
		logger.info("=============================================================================================");
		logger.info("                                                                                             ");
		logger.info("Rollback, delete temporary file...");

		// For example, "/t/a.txt" maps to "/t/a.txt__new"; a missing staged file is only logged.
		String filePathForDel = filePath + FILE_SUFFIX;
		File file = new File(filePathForDel);
		if(!file.exists()) {
			logger.info("rollBackFile: file [{}] does not exist", filePathForDel);
			return;
		}
		file.delete();
		logger.debug("deleted {}", filePathForDel);
	}

}
