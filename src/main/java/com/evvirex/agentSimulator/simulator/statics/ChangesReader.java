/*
 * Builds a rewritten copy of the name-to-id mapping file and a table of id substitutions for the
 * statics file. readFromDb loads NAME and ID pairs from the static_attr table into newStaticIds.
 * readTablesFile then reads each "name,id" line of the mapping file, looks the name up among those
 * database ids and writes the line, carrying the database id where it differs, to a copy whose
 * path adds StaticsFileUpdater.FILE_SUFFIX. processChanges runs the two in that order. Afterwards
 * isChanged and replacementMap tell the caller whether the copy differs and which ",old=" tokens
 * to swap for ",new=" ones.
 */
package com.evvirex.agentSimulator.simulator.statics;

import com.evvirex.agentSimulator.simulator.util.DbUtil;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * reads the static attributes file and updates the ids in it according to current ids that are read
 * from the db based on their names.
 * 
 * 
 */
public class ChangesReader {

	/**
	 * Starts true, so thereAreDifferences reports a change until readTablesFile has compared the
	 * original file with its copy.
	 */
	public boolean isChanged = true;

	public String dbConnStr;
	private String dbUser;
	private String dbPass;
	private String dbTableNamesFileName;
	
	// maps static attribute name to its id
	Map<String, Integer> oldStaticIds = new HashMap<String, Integer>();
	/**
	 * Filled by readFromDb from static_attr and keyed by NAME; a name repeated in the table keeps
	 * the id of the last row read.
	 */
	Map<String, Integer> newStaticIds = new HashMap<String, Integer>();

	/**
	 * Keys and values are ids in the form built by prepareValueForSearchReplace: file id 15
	 * replaced by database id 22 adds ",15=" mapped to ",22=". StaticsFileUpdater.run applies
	 * these to the statics file.
	 */
	Map<String, String> replacementMap = new HashMap<String, String>();

	private File newDbTableNamesFile;

	private static final Logger logger = LoggerFactory.getLogger(ChangesReader.class.getName());

	public ChangesReader(String dbConnStr, String dbUser, String dbPass,
			String dbTableNamesFileName) {
		super();
		this.dbConnStr = dbConnStr;
		this.dbUser = dbUser;
		this.dbPass = dbPass;
		this.dbTableNamesFileName = dbTableNamesFileName;
	}

	/**
	 * read the current file, update the IDs of the objects according to the key
	 * 
	 * @return true if succeeded otherwise false
	 * @throws Exception
	 */
	public boolean readTablesFile() throws Exception {

		logger.info("=============================================================================================");
		logger.info("Reading DB tables file: " + dbTableNamesFileName);

		boolean returnVal = true;

		File dbTablesFile = new File(dbTableNamesFileName);
		FileReader fr = new FileReader(dbTablesFile);
		BufferedReader br = new BufferedReader(fr);

		// The copy sits beside the original at the same full path plus the suffix, where
		// StaticsFileUpdater later looks for it.
		String newDbTableNamesFileName = dbTableNamesFileName
				+ StaticsFileUpdater.FILE_SUFFIX;

		newDbTableNamesFile = new File(newDbTableNamesFileName);

		if (!newDbTableNamesFile.exists()) {
			newDbTableNamesFile.createNewFile();
		}

		logger.info("Created new db table file : " + newDbTableNamesFile);

		FileWriter dbTablesFw = new FileWriter(newDbTableNamesFile);
		BufferedWriter dbTablesBr = new BufferedWriter(dbTablesFw);

		// The copy's first line is the header that StaticsFileUpdater.main builds, so main must
		// set it before this method runs.
		dbTablesBr.write(StaticsFileUpdater.timestampComment);

		try {

			String line;
			Integer saId = null;
			String saName = null;
			
			while ((line = br.readLine()) != null) {

				// Comment lines are copied unchanged and never parsed.
				if (StringUtils.isCommentLine(line)) {
					dbTablesBr.write(line + "\n");
					continue;
				}

				// Only the first two fields are used. An unchanged line is written back as read,
				// while a changed one is rebuilt from just the name and new id. A line without a
				// comma leaves vals with one element, so vals[1] throws and the general catch
				// below ends the pass.
				String[] vals = line.split(",");

				try {
					saName = vals[0];
					saId = Integer.valueOf(vals[1]);

				}

				catch (NumberFormatException e) {
					logger.error(
							"readTablesFile: error parsing line={}. Got exception when trying to get integer from {}\ne={}",
							line, vals[1], e);
					returnVal = false;
					// Any bad line stops the whole pass with false, and the lines after it are
					// never copied.
					break;
				} catch (Exception e) {
				
					logger.error("readTablesFile: error parsing line={}. e={}",
							line, e);
					returnVal = false;
					break;
				}

				if (saId == null) {
					logger.error("readTablesFile: got null saId from line={}",
							line);
					returnVal = false;
					break;
				}

				oldStaticIds.put(saName, saId);

				Integer newId = newStaticIds.get(saName);

				// A name in the file but absent from static_attr is treated as a failure, not
				// skipped.
				if (newId == null) {
					logger.error(
							"Static attribute name =[{}] wasn't found on db",
							saName);
					returnVal = false;
					break;
				}

				if (newId.equals(saId))
					logger.debug("saName=[{}] was not changed", saName);
				else {
					// Example: line "speed,15" with database id 22 becomes "speed,22", and ",15="
					// maps to ",22=" for the statics file.
					line = prepareNewLine (saName, newId);
					replacementMap.put(prepareValueForSearchReplace(saId), prepareValueForSearchReplace (newId));
				}
				
				dbTablesBr.write(line + "\n");
				
			}
		} catch (Exception e) {
			logger.error("readTablesFile: Exception: " + e + "\n"
					+ e.getMessage());
			e.printStackTrace();
			returnVal = false;
		}

		br.close();
		fr.close();
		dbTablesBr.close();
		dbTablesFw.close();

		// Compares the original with the finished copy. run skips the statics rewrite when this
		// leaves isChanged false.
		isChanged = !FileUtil.areFilesEqual(dbTableNamesFileName,
				newDbTableNamesFileName);

		return returnVal;
	}

	private String prepareNewLine(String name, Integer id) {
		return name + "," + id;
	}

	/**
	 * Reads NAME + ID of the static attributes from the DB and stores in a map
	 * @throws Exception 
	 */
	public void readFromDb() throws Exception {
		
		logger.info("=============================================================================================");
		logger.info("Connecting to DB");
		DbUtil dbUtil = new DbUtil(dbConnStr, dbUser, dbPass);
		Connection conn = dbUtil.getConnection();
		
		Statement staticAttrStatement = null;

		try {
		   
			staticAttrStatement = conn.createStatement();
			ResultSet maRs = staticAttrStatement
				.executeQuery("select NAME,ID from static_attr");
			logger.info("Processing static attributes...");
			while (maRs.next()) {
				
				String name = maRs.getString("NAME");
				// The ID column is read as text and parsed. A non-numeric or null value throws
				// NumberFormatException, which is logged and rethrown to processChanges.
				Integer id = Integer.valueOf(maRs.getString("ID"));
			  	  
			  	newStaticIds.put(name, id);	
			}


		}

		catch (Exception e) {
			logger.error("readFromDb failed",e);
			throw e;
		} finally {
			if (staticAttrStatement != null) {
				staticAttrStatement.close();
			}
			DbUtil.closeConnection(conn);
		}
	}

	/**
	 * @return true if succeeded otherwise false
	 * @throws Exception 
	 */
	public boolean processChanges() throws Exception {

		// readFromDb must come first because readTablesFile looks each name up in newStaticIds. A
		// database failure propagates as an exception rather than as false.
		readFromDb();
		if (!readTablesFile()) {
			logger.error("readTablesFile failed, exiting");
			System.err.println("readTablesFile failed, exiting");
			return false;
		}

		return true;
	}

	/**
	 * The comma and the equals sign bound the id, so replacing ",1=" does not touch ",15=" or
	 * ",21=".
	 */
	private String prepareValueForSearchReplace(int id) {
		return "," + id + "=";
	}

	public boolean thereAreDifferences() {

		return isChanged;
	}

	public Map<String, String> getReplacementMap() {
		return replacementMap;
	}

	public String getDbTableNamesFileName() {
		return dbTableNamesFileName;
	}

}
