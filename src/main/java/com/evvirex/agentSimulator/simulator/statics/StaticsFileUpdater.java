/*
 * Command-line entry point that brings a statics file in line with the current database ids of
 * static attributes. main checks the five arguments and both files, builds the timestamp header
 * shared with ChangesReader, then has ChangesReader rewrite the mapping file and collect id
 * substitutions. run applies those substitutions to every non-empty, non-comment line of the
 * statics file, writing a suffixed copy, and then replaces both originals with their copies
 * through FileUtil. When a step fails or throws, rollback hands both paths to
 * TupleFilesUpdater.rollBackFile and main exits with -1.
 */
package com.evvirex.agentSimulator.simulator.statics;

import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 
 * main class. reads static files and replaces the ids in them
 * according to the ids that are taken from the database.
 * in addition to the db ids the user must supply the name of the static file
 * and the file that holds the names of staic attributes.
 *
 */
public class StaticsFileUpdater {

	/**
	 * Set only by main. run logs through it, so run depends on main having prepared it first.
	 */
	private static Logger logger = null;

	public static final String LOGGER_CONF = "StaticsFileUpdater.xml";

	public static File logFile = null;
	public static final String FILE_SUFFIX = "__new";
	/**
	 * Holds "# updated on <timestamp>, db=<conn>" plus the platform line separator, and is written
	 * as the first line of both new files.
	 */
	static String timestampComment;

	public static void main(String[] args) {
		logger = TupleFilesUpdater.prepareLog(null,
				LOGGER_CONF,
				StaticsFileUpdater.class.getName(), logger, logFile);

		// Without a logger the program exits with status 1 before reading any argument.
		if (logger == null) {
			System.err.println("Couldn't init logger, exiting");
			System.exit(1);
		}

		if (args != null) {
			logger.info("Executing program with following parameters: ");
			for (int i = 0; i < args.length; i++) {
				// index 2 is the db password
				logger.info(i == 2 ? "****" : args[i]);
			}
		} else {
			logger.error("No parameters given! aborting...");
			System.err.println("No parameters given! aborting...");
			System.exit(-1);
		}

		// Fewer than five arguments prints usage and exits with -1. Extra arguments are logged but
		// otherwise ignored.
		if (args == null || args.length < 5) {
			logger.error("Usage: StaticsUpdater <db_conn_str> <db_user> <db_pass> <statics_file_path> <db_statics_file_path>");
			logger.error("db_conn_str: IP:1521:SID .example: 172.16.0.20:1521:simdb");
			logger.error("db_user, db_pass: db credentials");
			logger.error("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			logger.error("db_tables_file_path: full path of the the mapping between object key and id. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\db_tables.csv");
			System.err
					.println("Usage: StaticsUpdater <db_conn_str> <db_user> <db_pass> <tuples_dir> <db_tables_file_path>. More details in log");
			System.exit(-1);

		} else {
			logger.info("Usage: TupleFilesUpdater <db_conn_str> <db_user> <db_pass> <statics_file_path> <db_statics_file_path> <update_db_names_path>");
			logger.info("db_conn_str: IP:1521:SID .example: 172.16.0.20:1521:simdb");
			logger.info("db_user, db_pass: db credentials");
			logger.info("statics_file_path: the file with REPORT messages. New file will override existing file.");
			logger.info("db_statics_file_path: full path of the the mapping between static attribute name and id.");

		}

		// Positional order: connection string, user, password, statics file, mapping file.
		String dbConnStr = args[0];
		String user = args[1];
		String pwd = args[2];
		String staticsFileName = args[3];
		String dbTablesFileName = args[4];
		
		// A missing input only logs and returns from main, before any copy is created.
		if ( ! checkFilesExist (staticsFileName, dbTablesFileName, logger) ) {
			return;
		}
		
		timestampComment = "# updated on " +StringUtils.getTimestampString()+", db="+dbConnStr + System.getProperty("line.separator") ;
		
		StaticsFileUpdater staticsFileUpdater = new StaticsFileUpdater();
		ChangesReader changesReader = new ChangesReader (dbConnStr, user, pwd, dbTablesFileName);
		
		try {

			// A false result, such as an unparsable line or an unknown name, rolls back both files
			// and exits with -1 before the statics file is read.
			if (!changesReader.processChanges()) {
				rollback (staticsFileName, dbTablesFileName, logger);
				System.exit (-1);
			}

			staticsFileUpdater.run(staticsFileName,changesReader);

		} catch (Exception ex) {
			logger.error("Error while running StaticsFilesUpdater, going to rollback", ex);
			System.err.println("Error while running StaticsFilesUpdater, going to rollback\n"+ex);
			// Also reached when run rethrows after its own rollback, so rollback then runs a
			// second time.
			rollback (staticsFileName, dbTablesFileName, logger);
			System.exit (-1);
		}
	}
	
	private static void rollback(String staticsFileName, String dbTablesFileName,
			Logger logger) {
	
		TupleFilesUpdater.rollBackFile (staticsFileName, logger);
		TupleFilesUpdater.rollBackFile (dbTablesFileName,logger);
	}

	private static boolean checkFilesExist(String staticsFileName,
			String dbTablesFilesName, Logger logger) {
		
		File file = new File (staticsFileName);
		
		if ( ! file.exists() ) {
			logger.error ("File does not exist [{}]", staticsFileName);
			return false;
		}
		
		file = new File (dbTablesFilesName);
		if ( ! file.exists() ) {
			logger.error ("File does not exist [{}]", dbTablesFilesName);
			return false;
		}
		
		return true;
	}

	private String prepareNewLine(String saName, int newId) {
		
		StringBuilder sb = new StringBuilder ();
		sb.append (saName).append (",").append (newId);
		return sb.toString();
	}

	public void run(String staticsFileName, ChangesReader changesReader) throws Exception {

		// With no difference in the mapping file, only the mapping path is passed to rollBackFile,
		// and the statics file is left as it was.
		if (!changesReader.thereAreDifferences()) {

			logger.info("No changes, nothing to do, therefore deleting db tables file temp file");
			TupleFilesUpdater.rollBackFile (changesReader.getDbTableNamesFileName(), logger);

			logger.info("No changes, nothing to do");
			return;
		}
		

		File staticsFile = new File (staticsFileName);
		
		String fileName = staticsFile.getName();
		logger.debug("processing file {}", fileName);

		FileReader fr = new FileReader(staticsFile);
		BufferedReader br = new BufferedReader(fr);

		// ChangesReader appends the suffix to the full path, while this line rebuilds the path
		// from the parent directory and the file name.
		String newFileName = staticsFile.getParent() + File.separator
				+ fileName + FILE_SUFFIX;
		File newFile = new File(newFileName);

		if (!newFile.exists()) {
			newFile.createNewFile();
		}

		logger.debug("Created new file : {}", newFileName);

		FileWriter fileWriter = new FileWriter(newFile);
		BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

		bufferedWriter.write(timestampComment);
		
		String line;
		line = br.readLine();
		
		while (line != null) {
		try {

			// Empty lines skip both the comment check and the replacements and are written back
			// unchanged.
			if (!StringUtils.isEmpty(line)) {
					if (StringUtils.isCommentLine(line)) {
						logger.debug("Ignoring comment line={}", line);
						bufferedWriter.write(line + '\n');
						line = br.readLine();
						continue;
					}
					
			// new values are marked with a NUL character so that a replaced value is not replaced again by a later entry
			for (Map.Entry<String, String> oldToNew : changesReader.getReplacementMap().entrySet()) {
					
				String value = oldToNew.getValue();				
				// The marker goes after the leading comma, so ",15=" gets a NUL between "," and "15=". With
				// entries 1→2 and 2→3, ",1=" becomes a marked ",2=", which no longer matches ",2=", so
				// the line ends as ",2=" rather than ",3=".
				value = value.substring(0,1) + "\0" + value.substring(1,value.length());
				line = line.replace(oldToNew.getKey(), value);
				
			}
			
			// Strips every marker in the line at once.
			line = line.replace("\0", "");
				
		}
				
			// Lines end with '\n', while the header ends with the platform line separator.
			bufferedWriter.write(line + '\n');
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(
					"Exception while trying to parse line=" + line + " in file="
							+ staticsFile.getName(), e);

			// On any line failure the streams are closed and both files rolled back here before
			// the exception reaches main.
			br.close();
			fr.close();
			bufferedWriter.close();
			fileWriter.close();
			rollback (staticsFileName, changesReader.getDbTableNamesFileName(), logger);
			throw e;
		}
		
			line = br.readLine();
		}
		
		br.close();
		fr.close();
		bufferedWriter.close();
		fileWriter.close();

		logger.info("Finished processing, going to remove old files and rename new files");

		// The swap happens only after every line has been written, first for the statics file and
		// then for the mapping file, each from its suffixed copy.
		FileUtil.removeOldSingleFileAndRename(staticsFileName, logger, FILE_SUFFIX);
		FileUtil.removeOldSingleFileAndRename(changesReader.getDbTableNamesFileName(), logger, FILE_SUFFIX);

	}

}
