package com.evvirex.agentSimulator.simulator.tuplesUpdater;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.tenant.Account;
import com.evvirex.agentSimulator.simulator.tenant.AccountInDb;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.CtxtRowData;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.CtxtRowKey;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.MaRowData;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.MaRowKey;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.Pair;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads monitor and contextual names and IDs from the db or from a db tables file,
 * applies the name changes from the names mapping files and maps old IDs to new IDs.
 *
 */
public class ChangesReader {

	/**
	 * Row tags matched with startsWith. Neither tag is a prefix of the other, so a line falls into
	 * at most one branch; lines with neither tag are copied or skipped depending on the reader.
	 */
	final String APP_MA = "APP-MA";
	final String APP_CTX = "APP-CTX";

	/**
	 * Starts true, so thereAreDifferences reports a change until readAndUpdateTablesFile has
	 * compared the original and new files and set the real result.
	 */
	public boolean isChanged = true;
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ChangesReader.class.getName());
	/**
	 * Holds the key or name that selects the account id; the constructors fill it, setAccountId
	 * resolves the id, and readFromDb uses that id to filter its queries.
	 */
	Account account = new Account();
	final String DEFAULT_ACCOUNT_ID = "0";
	/**
	 * Filled by readAndUpdateTablesFile from every APP-MA row so updateAppNameToAppIdMap can
	 * recover an app's name from its old id; if two names share one id, the last row read wins.
	 */
	Map<Integer, String> oldAppIdToAppName = new HashMap<Integer, String>();
	/**
	 * Static, so shared by all instances. readAndUpdateTablesFile puts a name's first-seen old id
	 * only when the name is absent, and updateAppNameToAppIdMap later replaces it once with the
	 * matched new id.
	 */
	public static Map<String, Integer> monitorNameToMonitorId = new HashMap<String, Integer>();
	/**
	 * Names whose id in monitorNameToMonitorId has already been switched to a new id. A name in
	 * this set is not changed again, including by later instances in the same process.
	 */
	public static Set<String> monitorNamesAlreadyUpdatedIds = new HashSet<String>();
	/**
	 * Target rows keyed by app, activity and MA name, or by MA type id text when
	 * TupleFilesUpdater.useMaType is set. Filled by readFromDb or readTablesFile, and must be
	 * complete before readAndUpdateTablesFile looks rows up in it.
	 */
	public Map<MaRowKey, MaRowData> maMap = new HashMap<MaRowKey, MaRowData>();
	/**
	 * Target contextual rows. The third key part is the context name, or its id text when
	 * TupleFilesUpdater.useCtxSaId is set.
	 */
	public Map<CtxtRowKey, CtxtRowData> ctxtMap = new HashMap<CtxtRowKey, CtxtRowData>();

	/**
	 * Rows parsed from the file being rewritten, keyed after the "Other Pages" rename; filled
	 * alongside the lookups but not read back within this class.
	 */
	private Map<MaRowKey, MaRowData> old_maMap = new HashMap<MaRowKey, MaRowData>();
	private Map<CtxtRowKey, CtxtRowData> old_ctxtMap = new HashMap<CtxtRowKey, CtxtRowData>();

	// these maps provide mapping from current ids to new ids. key is from current
	// db and value is from new db.
	// in case there is no need to update the value will be the same id.
	// in case the new value for the id does not exist in current db , update map
	// will contain null for that id.
	private Map<Integer, Integer> oldActIdToNewActId = new HashMap<>();
	/**
	 * Old app id to matched target app id. Written only for rows that found a match, and a later
	 * row with the same old id overwrites an earlier one.
	 */
	private Map<Integer, Integer> oldMonitorIdToNewMonitorId = new HashMap<>();
	/**
	 * Keys are (old app id, old activity id). A null value marks a pair whose rows the names file
	 * deletes. A GENERAL activity maps both (app, act) and (app, 0) to (new app, 0).
	 */
	private Map<Pair<Integer, Integer>, Pair<Integer, Integer>> oldMonAndActIdToNewMonAndActId = new HashMap<>();

	// Used them to track disabled components:
	// 1. activities
	// 2. monitors
	// 3. containers
	private Set<Integer> actIdDisabled = new HashSet<>();
	/**
	 * processEnableness puts each pair into exactly one of the three pair sets: activity disabled,
	 * some MA of the activity disabled, or MAs enabled.
	 */
	private Set<Pair<Integer, Integer>> monAndActIdWithActDisabled = new HashSet<>();

	/**
	 * Activity ids with at least one disabled MA, taken from readFromDb; an activity can be in
	 * this set and in actIdWithMaEnabled at once.
	 */
	private Set<Integer> actIdWithMaDisabled = new HashSet<>();
	private Set<Pair<Integer, Integer>> monAndActIdWithMaDisabled = new HashSet<>();

	/**
	 * Activity ids with at least one enabled MA; only readFromDb adds to it.
	 */
	private Set<Integer> actIdWithMaEnabled = new HashSet<>();
	private Set<Pair<Integer, Integer>> monAndActIdWithMaEnabled = new HashSet<>();

	// tracking changes in names of monitors, activities and monitored attributes
	private Map<MaRowKey, MaRowKey> oldTripletToNewTriplet = new HashMap<>();
	/**
	 * From nine-value names lines: (app, activity, null) maps to (new app, new activity, null).
	 * When the new activity is empty, both activities are null, which gives an app-only mapping.
	 */
	private Map<MaRowKey, MaRowKey> oldPairToNewPair = new HashMap<>();
	/**
	 * Context renames from APP-CTX names lines. There is no deletion form for these.
	 */
	private Map<CtxtRowKey, CtxtRowKey> oldCtxTripletToNewCtxTriplet = new HashMap<>();

	/**
	 * Appended to the JDBC URL prefix in getConnection, for example "dbhost:1521/svc".
	 */
	public String dbConnStr;
	private String dbUser;
	private String dbPass;

	private String dbTableNamesFileName;
	/**
	 * Static, so a later run in the same process can use the file produced by an earlier one.
	 * processChanges reads target rows from it when Configuration.idsFromDbTableFile is set.
	 */
	public static String updatedDbTableNamesFileName; // to be used in case we run loop and need the updated
														// dbTablesNames file
	private String updatedDbNames;
	/**
	 * The "__new" output file. readAndUpdateTablesFile sets it; terminate and rollBack do nothing
	 * while it is null.
	 */
	private File newDbTableNamesFile;

	/**
	 * Set only by the second constructor. Boolean.valueOf gives true only for "true" in any letter
	 * case, so any other text leaves false.
	 */
	public boolean isArcOutput = false;
	public boolean useEncryption = false;

	/**
	 * Constructor used when no need to accees db (when file with db table names is
	 * supplied rather than IDs
	 * 
	 * @param originaldbTableNamesFile
	 * @param updatedDbNames
	 */
	public ChangesReader(String originaldbTableNamesFile, String updatedDbNames) {
		// Leaves db credentials and account fields unset, which suits runs where target rows come
		// from a tables file rather than from readFromDb.
		logger.info("ChangesReader using scenario original db tables file: " + originaldbTableNamesFile);
		this.dbTableNamesFileName = originaldbTableNamesFile;
		this.updatedDbNames = updatedDbNames;
	}

	/**
	 *
	 * @param dbConnStr             : ip:port/dbname
	 * @param dbUser
	 * @param dbPass
	 * @param originaldbTableNamesFile
	 * @param updated_db_names
	 * @param paramToValue
	 */
	public ChangesReader(String dbConnStr, String dbUser, String dbPass, String originaldbTableNamesFile,
			String updated_db_names, Map<TupleFilesUpdater.ParamNames, String> paramToValue) {
		// Stored for getConnection and readFromDb; the tables and names file paths are only read
		// later by processChanges.
		this.dbConnStr = dbConnStr;
		this.dbUser = dbUser;
		this.dbPass = dbPass;
		this.dbTableNamesFileName = originaldbTableNamesFile;
		this.updatedDbNames = updated_db_names;

		// Parameters fill only values Configuration still lacks, so values already in
		// Configuration win. Whichever results is then copied into account.
		if (paramToValue != null && paramToValue.size() > 0) {

			if (StringUtils.isEmpty(Configuration.accountKey)) {
				Configuration.setAccountKey(paramToValue.get(TupleFilesUpdater.ParamNames.account));
			}

			if (StringUtils.isEmpty(Configuration.accountName)) {
				Configuration.accountName = paramToValue.get(TupleFilesUpdater.ParamNames.account_name);
			}

			this.account.accountKey = Configuration.accountKey;
			this.account.accountName = Configuration.accountName;

			// adding timestamp
			TupleFilesUpdater.timestampComment = "# updated on " + StringUtils.getTimestampString() + ", db="
					+ Configuration.dbConn + ", account=" + this.account + System.getProperty("line.separator");

			// A missing parameter leaves the field at its default of false.
			String outputAsArcParamValue = paramToValue.get(TupleFilesUpdater.ParamNames.outputAsArc);
			String useEncryptionParamValue = paramToValue.get(TupleFilesUpdater.ParamNames.useEncryption);

			if (outputAsArcParamValue != null) {
				try {
					this.isArcOutput = Boolean.valueOf(outputAsArcParamValue);
				} catch (Exception e) {
					logger.error("Parameter value for outputAsArc supplied in connection file is invalid, "
							+ "should be boolean (true or false). value read = <" + outputAsArcParamValue
							+ ">\nSetting it to false", e);
					this.isArcOutput = false;
				}
			}

			if (useEncryptionParamValue != null) {
				try {
					this.useEncryption = Boolean.valueOf(useEncryptionParamValue);
				} catch (Exception e) {
					logger.error(
							"Parameter value for useEncryption supplied in connection file is invalid,"
									+ " should be boolean (true or false). value read = <" + useEncryptionParamValue
									+ ">\nSetting it to false",
							e);
					this.useEncryption = false;
				}
			}

		} else {
			// take the account from Configuration if not set yet
			if (StringUtils.isEmpty(this.account.accountName)) {
				// Without a parameter map, each account field still empty is taken from
				// Configuration.
				this.account.accountName = Configuration.accountName;
			}
			if (StringUtils.isEmpty(this.account.accountKey)) {
				this.account.accountKey = Configuration.accountKey;
			}
		}

	}

	/**
	 * set account Id if account name or key given
	 *
	 * @param conn
	 * @throws Exception
	 */
	private void setAccountId(Connection conn) throws Exception {
		// With neither key nor name, accountId stays null. readFromDb may then fall back to the
		// default id "0" through checkIfAccountsExist.
		if (StringUtils.isEmpty(this.account.accountKey) && StringUtils.isEmpty(this.account.accountName)) {
			logger.info("No account key/name specified, working without account");
			return;
		}
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// The key takes precedence; lookup by name is used only when the key is empty.
			if (!StringUtils.isEmpty(this.account.accountKey)) {
				String idColName = "account_id";
				// Single quotes in the key are doubled, which keeps the key inside one SQL string
				// literal.
				String QUERY_FOR_ACCOUNT_ID = "select account_id from account where account_key='"
						+ this.account.accountKey.replace("'", "''") + "'";

				logger.info(QUERY_FOR_ACCOUNT_ID);
				ResultSet resultSet = null;

				try {
					// A query failure is logged and rethrown as a plain Exception, which aborts
					// readFromDb before any monitor rows are read.
					resultSet = statement.executeQuery(QUERY_FOR_ACCOUNT_ID);
				} catch (SQLException e) {
					logger.error("setAccountId failed", e);
					logger.error(
							"***\n***\n***\n***account key given as parameter to TupleFilesUpdater:{}.\n"
									+ "***Please make sure your server version >= 8.1\n***\n***\n***\n",
							this.account.accountKey);
					throw new Exception("Account query failed, see error message above");

				}
				logger.info("Querying for account id");
				// With several matching rows, the last one wins. With none, accountId stays null
				// and the check below throws.
				while (resultSet.next()) {
					this.account.accountId = resultSet.getString(idColName);
				}

				if (this.account.accountId == null) {
					String message = "setAccountId: could not find account id for accountKey=" + this.account.accountKey;
					logger.error(message);
					throw new Exception(message);
				}
				logger.info("setAccountId: accountId={}", this.account.accountId);

			} else {
				// set accountId by name
				if (!AccountInDb.setAccountByName(conn, this.account)) {
					// AccountInDb.setAccountByName reports failure by returning false, which
					// becomes an exception here.
					throw new Exception("\n\n\n*************************\n" + "\t\tCount not set id for account name="
							+ this.account.accountName + "\n" + "\n" + "\n" + "*************************\n");
				}

			}

		} catch (Exception e) {
			logger.error("e:", e);
			throw e;

		} finally {
			// Runs on success and on failure. Under JDBC rules, closing the statement also closes
			// its result set.
			if (statement != null) {
				statement.close();
			}
		}

	}

	/**
	 * Returns true only when the account table can be queried and holds a row whose account_id is
	 * 0. Because getInt returns 0 for SQL NULL, a null id also counts. Any SQLException is taken
	 * to mean the table is absent.
	 */
	private boolean checkIfAccountsExist(Connection conn) throws Exception {
		Statement statement = conn.createStatement();
		String idColName = "account_id";
		String QUERY = "select * from account";
		logger.info("Querying to check if accounts exist (only from server 8.1 there are accounts");
		ResultSet resultSet = null;

		try {
			resultSet = statement.executeQuery(QUERY);
			logger.info("Sever has ACCOUNT table");

			while (resultSet.next()) {
				Integer accountIdFromDB = resultSet.getInt(idColName);
				if (accountIdFromDB.equals(0)) {
					return true;
				}

			}
			logger.info("Sever has ACCOUNT table but without the default account id 0");
			return false;

		} catch (SQLException e) {
			logger.info("Sever does not have ACCOUNT table");
			return false;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

	}

	/**
	 * Probes existence by running a select on the name and ignoring the rows; any SQLException
	 * means absent. The name is concatenated into the SQL, and the one caller passes a constant.
	 */
	private boolean checkIfTableExists(Connection conn, String tableName) throws Exception {
		Statement statement = conn.createStatement();
		String QUERY = "select * from " + tableName;
		logger.info("Querying to check if {} exist", tableName);

		try {
			statement.executeQuery(QUERY);
			logger.info("Sever has {} table", tableName);
			return true;

		} catch (SQLException e) {
			logger.info("Sever does not have {} table", tableName);
			return false;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

	}

	/**
	 * process changes and save into monitorNameToMonitorId and
	 * monitorNamesAlreadyUpdatedIds the mapping of monitor name -> new id, based on
	 * the updated names file and the db tables.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean processChanges() throws Exception {
		// Loads target rows into maMap and ctxtMap first. All lookups in readAndUpdateTablesFile
		// go to these maps, so this step must come before it.
		if (!Configuration.idsFromDbTableFile) {
			// when there is no db table file we need to read the equivalent info from db
			// (monitors names -> IDs)
			logger.info("processChanges: reading from db");
			this.readFromDb();

		} else {
			// in case we have db tables file rather than db we read the names and IDs
			// from the updatedDbTableNamesFileName file
			logger.info("processChanges: not reading from db, reading from [{}]", updatedDbTableNamesFileName);
			this.readTablesFile(updatedDbTableNamesFileName);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("maMap=\n" + this.maMap.toString());
			logger.trace("ctxMap=\n" + this.ctxtMap.toString());
		}

		// A null path is accepted and adds nothing. A format error stops here, before any output
		// file is written.
		boolean res = this.readUpdatedNamesFile(updatedDbNames);
		if (!res) {
			logger.error("processChanges: readUpdatedNamesFile failed, exiting. file=[{}]", updatedDbNames);
			return res;
		}

		if (!StringUtils.isEmpty(Configuration.monitorNamesMapping)) {
			// The second file adds into the same maps, so its lines replace earlier ones that have
			// the same old key.
			res = this.readUpdatedNamesFile(Configuration.monitorNamesMapping);
			if (!res) {
				logger.error("processChanges: readUpdatedNamesFile failed, exiting. file=[{}]",
						Configuration.monitorNamesMapping);
				return res;
			}
		}

		// When target ids come from the db during a runtime update with id-format input, the file
		// to rewrite becomes the one a previous run produced rather than the original.
		if (Configuration.updateTupleFilesRuntime && Configuration.useIdFormatInput && !Configuration.idsFromDbTableFile
				&& !StringUtils.isEmpty(updatedDbTableNamesFileName)) {
			// This will make the next call to readAndUpdateTablesFile use the updated
			// db_tables file
			this.dbTableNamesFileName = updatedDbTableNamesFileName;
			logger.info("dbTableNamesFileName={}", this.dbTableNamesFileName);
		}
		// Even on failure, a partial __new file may already exist. It stays until rollBack or
		// terminate removes it.
		if (!this.readAndUpdateTablesFile(dbTableNamesFileName)) {
			logger.error("readAndUpdateTablesFile failed, exiting");
			System.err.println("readAndUpdateTablesFile failed, exiting");
			return false;
		}

		logger.info("processChanges: monitorNamesAlreadyUpdatedIds=\n{}", ChangesReader.monitorNamesAlreadyUpdatedIds);
		logger.info("processChanges: monitorNameToMonitorId=\n{}", ChangesReader.monitorNameToMonitorId);

		return true;
	}

	// ---------------------------------------------------------------------------------
	// --- Reading the names change file
	// ---------------------------------------------------------------------------------
	public boolean readUpdatedNamesFile(String updatedDbNames) throws Exception {
		logger.info(
				"=============================================================================================");
		// A missing path is not an error; no mappings are added and true is returned.
		if (updatedDbNames == null) {
			logger.info("Update Names file was not given as a parameter, no processing is done");
			return true;
		}
		logger.info("Reading updated names file: " + updatedDbNames);

		File updatedNamesFile = new File(updatedDbNames);
		FileReader fr = new FileReader(updatedNamesFile);
		BufferedReader br = new BufferedReader(fr);

		boolean returnValue = true;
		String line;
		while ((line = br.readLine()) != null) {

			try {
				// split drops trailing empty strings, so a line ending in empty fields yields
				// fewer values and falls to the wrong-format branch. For example,
				// "APP-MA,Shop,Login" gives three values.
				String[] vals = line.split(",");

				if (line.startsWith(APP_MA)) {
					MaRowKey oldTriplet = null;
					MaRowKey oldPair = null;
					// Three values mark a deletion keyed (app, activity, null).
					// readAndUpdateTablesFile checks each row's (app, activity, null) key against
					// this map, so every MA row of that activity is dropped and its id pair is
					// mapped to null.
					if (vals.length == 3) {
						logger.info("readUpdatedNamesFile: To be removed from tuple files: " + line);
						oldTriplet = new MaRowKey(vals[1], vals[2], null);
						oldTripletToNewTriplet.put(oldTriplet, null);
						continue;
					}
					// Indexes 1 to 4 hold the old app, activity, MA name and MA type; 5 to 8 hold
					// the same for the new names. In
					// "APP-MA,Shop,Login,Latency,5,WebShop,,Latency,5", vals[6] is empty, so both
					// activities become null and (Shop,null,null) maps to (WebShop,null,null).
					if (vals.length == 9) {
						// we take the indexes as if we are working with ma names, if it turns out we
						// work with ma type we decide in the following if clause
						String activityNameOld = vals[2];
						String activityNamNew = vals[6];
						if (StringUtils.isEmpty(activityNamNew)) {
							activityNameOld = null;
							activityNamNew = null;
						}
						MaRowKey newTriplet;
						// Chooses the MA name columns or the MA type columns, to match how maMap
						// keys were built.
						if (!TupleFilesUpdater.useMaType) {
							oldTriplet = new MaRowKey(vals[1], activityNameOld, vals[3]);
							newTriplet = new MaRowKey(vals[5], activityNamNew, vals[7]);
						} else {
							oldTriplet = new MaRowKey(vals[1], activityNameOld, vals[4]);
							newTriplet = new MaRowKey(vals[5], activityNamNew, vals[8]);
						}

						oldPair = new MaRowKey(vals[1], activityNameOld, null);
						MaRowKey newPair = new MaRowKey(vals[5], activityNamNew, null);

						// this point we do not know for sure what are the IDs of the old and new db
						// but we populate the values we have
						oldTripletToNewTriplet.put(oldTriplet, newTriplet);
						oldPairToNewPair.put(oldPair, newPair);

						logger.debug("readUpdatedNamesFile: old monitor names - {}, new monitor names - {}", oldTriplet,
								newTriplet);
						continue;
					}
					logger.error(updatedDbNames + " file contains line in wrong format: " + line);
					returnValue = false;
					break;

				} else if (line.startsWith(APP_CTX)) {
					CtxtRowKey oldTriplet = null;
					// Context lines use the same positions: 1 to 3 are the old app, activity and
					// context name, 4 is the old id, and 5 to 8 are the new values.
					if (vals.length == 9) {

						// no support for deleting context values

						CtxtRowKey newTriplet;
						// Uses name or id columns to match the ctxtMap keys built under the same
						// flag.
						if (!TupleFilesUpdater.useCtxSaId) {
							oldTriplet = new CtxtRowKey(vals[1], vals[2], vals[3]);
							newTriplet = new CtxtRowKey(vals[5], vals[6], vals[7]);
						} else {
							oldTriplet = new CtxtRowKey(vals[1], vals[2], vals[4]);
							newTriplet = new CtxtRowKey(vals[5], vals[6], vals[8]);

						}
						// this point we do not know for sure what are the IDs of the old and new db
						// but we populate the values we have
						logger.debug(
								"readUpdatedNamesFile: old contextual names - {}, new contextual names - {}",
								oldTriplet, newTriplet);
						oldCtxTripletToNewCtxTriplet.put(oldTriplet, newTriplet);
						continue;
					}
					logger.error(updatedDbNames + " file contains line in wrong format: " + line);
					returnValue = false;
					break;
				}

				else {
					// we might have empty lines or comment lines in file
					if (StringUtils.isEmpty(line) || StringUtils.isCommentLine(line)) {
						continue;
					}

					// Reading stops at the first bad line. Mappings from lines read before it stay
					// in the maps, but the result is false.
					logger.error(updatedDbNames + " file contains line in wrong format: " + line);
					returnValue = false;
					break;
				}
			} catch (Exception e) {
				// no real exception handling is done (only for clarity, as this will not happen
				// anyway since it is wrapped by if statements)
				logger.error(updatedDbNames + " file contains line in wrong format: " + line);
				// Unlike a format error, an exception does not stop the loop. Later lines are
				// still read, but the method returns false.
				returnValue = false;
			}
		}

		br.close();
		fr.close();

		return returnValue;
	}

	/**
	 * Reads the supplied scenario db table file. Builds the maps of current names and
	 * IDs used later in this class
	 *
	 * @param originalDbTableNamesFileName
	 * @return
	 * @throws Exception
	 */
	public boolean readTablesFile(String originalDbTableNamesFileName) throws Exception {
		// Fills this instance's target maps. processChanges uses it when target rows come from a
		// file instead of the db.
		return readTablesFile(originalDbTableNamesFileName, maMap, ctxtMap);
	}

	/**
	 * @param originalDbTableNamesFileName
	 * @param maMap
	 * @param ctxtMap
	 */
	private boolean readTablesFile(String originalDbTableNamesFileName, Map<MaRowKey, MaRowData> maMap, Map<CtxtRowKey, CtxtRowData> ctxtMap)
			throws Exception {

		logger.info(
				"=============================================================================================");

		logger.info("Reading DB tables file: " + originalDbTableNamesFileName);

		// Set false by any exception; rows parsed before the exception stay in the maps.
		boolean returnVal = true;
		File dbTablesFile = new File(originalDbTableNamesFileName);
		FileReader fr = new FileReader(dbTablesFile);
		BufferedReader br = new BufferedReader(fr);

		String line = "";
		try {
			while ((line = br.readLine()) != null) {
				// Column layout: 0 tag, 1 app id, 2 app name, 3 app type id, 4 activity id, 5
				// activity name, 6 MA id, 7 MA name, 8 MA type id. This matches the header
				// writeTablesFile emits.
				if (line.startsWith(APP_MA)) {
					String[] vals = line.split(",");
					MaRowKey oldKey = new MaRowKey();
					MaRowKey oldKeyOnlyAppAndActivity = new MaRowKey();
					MaRowData oldData = new MaRowData();

					// vals index as populated in MaRowKey starts from 0
					oldKey.appName = vals[2];
					oldKey.activityName = vals[5];
					// With useMaType, the key's third part is the MA type id text, so names-file
					// lines and db rows keyed by type still match.
					if (!TupleFilesUpdater.useMaType) {
						oldKey.maName = vals[7];

					} else {
						oldKey.maName = vals[8];
					}

					oldKeyOnlyAppAndActivity.appName = vals[2];
					oldKeyOnlyAppAndActivity.activityName = vals[5];
					oldKeyOnlyAppAndActivity.maName = null;

					// Integer.valueOf throws on non-numeric text. That ends the whole read with
					// false; header comments start with "#" and never reach this point.
					oldData.appId = Integer.valueOf(vals[1]);
					oldData.appTypeId = Integer.valueOf(vals[3]);
					oldData.actId = Integer.valueOf(vals[4]);
					oldData.maId = Integer.valueOf(vals[6]);
					oldData.maTypeId = Integer.valueOf(vals[8]);

					oldData.maName = vals[7];

					// Called before the put, because it may rename the key's activity to "Other
					// Pages" in place.
					handleWpmOtherRenameForMa(oldKey,oldKeyOnlyAppAndActivity,oldData);
					maMap.put(oldKey, oldData);
					continue;
				}
				// Context columns: 1 app id, 2 app name, 3 app type id, 4 activity id, 5 activity
				// name, 6 context name, 7 context id.
				if (line.startsWith(APP_CTX)) {
					String[] vals = line.split(",");
					CtxtRowKey oldKey = new CtxtRowKey();
					String appName = vals[2];
					String activityName = vals[5];

					MaRowKey oldKeyOnlyAppAndActivity = new MaRowKey(appName,activityName);
					CtxtRowData oldData = new CtxtRowData();

					// vals index as populated in MaRowKey starts from 0
					oldKeyOnlyAppAndActivity.appName = appName;
					oldKey.appName = appName;
					oldKeyOnlyAppAndActivity.activityName = activityName;
					oldKey.activityName = activityName;
					// Index 7 is the context id, so with useCtxSaId the key's third part is the id
					// text.
					if (!TupleFilesUpdater.useCtxSaId) {
						oldKey.ctxName = vals[6];
					} else {
						oldKey.ctxName = vals[7];
					}
					oldKeyOnlyAppAndActivity.maName = null;

					oldData.appId = Integer.valueOf(vals[1]);
					oldData.appTypeId = Integer.valueOf(vals[3]);
					oldData.actId = Integer.valueOf(vals[4]);
					oldData.ctxId = Integer.valueOf(vals[7]);

					oldData.ctxName = vals[6];

					// May rename oldKey's activity in place before the put; the pair key here is
					// not changed.
					handleWpmOtherRenameForCtx(oldKey,oldData);
					ctxtMap.put(oldKey, oldData);
				}
			}
		} catch (Exception e) {
			logger.error("readAndUpdateTablesFile: Exception: " + e + "\n" + e.getMessage());
			e.printStackTrace();
			returnVal = false;
		}

		br.close();
		fr.close();

		return returnVal;
	}

	/**
	 * Reads the supplied db tables file and updates names and IDs according to the
	 * names mapping and the new db tables. The result is written into
	 * "orig db tables file"__new.
	 *
	 * @param originalDbTableNamesFileName
	 * @return
	 * @throws Exception
	 */
	public boolean readAndUpdateTablesFile(String originalDbTableNamesFileName) throws Exception {
		logger.info(
				"=============================================================================================");
		logger.info("readAndUpdateTablesFile: " + originalDbTableNamesFileName);

		// Set false by any exception in the loop; lines after the failing one are not written.
		boolean returnVal = true;
		File dbTablesFile = new File(originalDbTableNamesFileName);
		FileReader fr = new FileReader(dbTablesFile);
		BufferedReader br = new BufferedReader(fr);

		// The output path is the input plus "__new", so "db.csv" becomes "db.csv__new". The
		// FileWriter below replaces any content left from an earlier run.
		String newDbTableNamesFileName = originalDbTableNamesFileName + "__new";
		newDbTableNamesFile = new File(newDbTableNamesFileName);
		if (!newDbTableNamesFile.exists()) {
			newDbTableNamesFile.createNewFile();
		}

		logger.info("Created new db table file : " + newDbTableNamesFile);
		FileWriter dbTablesFw = new FileWriter(newDbTableNamesFile);
		BufferedWriter dbTablesBr = new BufferedWriter(dbTablesFw);

		// adding timestamp and db information in a new line as first line
		dbTablesBr.write(TupleFilesUpdater.timestampComment);

		try {
			String line = "";

			// Lines that are neither APP-MA nor APP-CTX (comments, headers, blanks) skip both
			// branches and are written unchanged.
			while ((line = br.readLine()) != null) {
				if (line.startsWith(APP_MA)) {
					String[] vals = line.split(",");
					MaRowKey oldKey = new MaRowKey();
					MaRowKey newKey = null;
					MaRowKey oldKeyOnlyAppAndActivity = new MaRowKey();
					MaRowKey oldKeyOnlyApp = new MaRowKey();
					MaRowData newData;

					MaRowData oldData = new MaRowData();

					// vals index as populated in MaRowKey starts from 0
					oldKey.appName = vals[2];
					oldKey.activityName = vals[5];
					if (!TupleFilesUpdater.useMaType) {
						oldKey.maName = vals[7];

					} else {
						oldKey.maName = vals[8];
					}
					oldKeyOnlyAppAndActivity.appName = vals[2];
					oldKeyOnlyAppAndActivity.activityName = vals[5];
					oldKeyOnlyAppAndActivity.maName = null; // no need to insert value

					oldKeyOnlyApp.appName = vals[2];
					oldKeyOnlyApp.activityName = null;
					oldKeyOnlyApp.maName = null;

					// Parsing uses the same column layout as readTablesFile. A bad number throws
					// to the outer catch and ends the rewrite.
					oldData.appId = Integer.valueOf(vals[1]);
					oldData.appTypeId = Integer.valueOf(vals[3]);
					oldData.actId = Integer.valueOf(vals[4]);
					oldData.maId = Integer.valueOf(vals[6]);
					oldData.maTypeId = Integer.valueOf(vals[8]);

					// Recorded before the rename and the match, so even rows that are later
					// dropped contribute their old name and id.
					oldAppIdToAppName.put(oldData.appId, oldKeyOnlyAppAndActivity.appName);
					// Keeps only the first id seen for a name. Because the map is static, an entry
					// left by an earlier instance also blocks this put.
					if (!monitorNameToMonitorId.containsKey(oldKeyOnlyAppAndActivity.appName)) {
						monitorNameToMonitorId.put(oldKeyOnlyAppAndActivity.appName, oldData.appId);
						logger.trace("readAndUpdateTablesFile: monitorNameToMonitorId.put {}, {}", oldKeyOnlyAppAndActivity.appName, oldData.appId);
					}

					// Must run before the lookups. For WPM app type rows with activity "Other", it
					// renames both oldKey and the pair key to "Other Pages".
					handleWpmOtherRenameForMa(oldKey,oldKeyOnlyAppAndActivity,oldData);

					old_maMap.put(oldKey, oldData);
					Pair<Integer, Integer> appActPairGeneral = null;

					boolean isGeneral = false;
					// GENERAL is detected only when Configuration.generalActiviyIdAsZero is set,
					// using a case-sensitive comparison.
					if (Configuration.generalActiviyIdAsZero) {
						isGeneral = oldKey.activityName.equals("GENERAL");
					}
					Pair<Integer, Integer> appActPair = new Pair<>(oldData.appId, oldData.actId);
					if (isGeneral) {
						appActPairGeneral = new Pair<>(oldData.appId, 0);
					}

					// Classifies every row, including rows that are later deleted or unmatched.
					processEnableness(oldData, appActPair);
					if (appActPairGeneral != null) {
						processEnableness(oldData, appActPairGeneral);
					}

					// remove row if the names file marks it for deletion
					if (oldTripletToNewTriplet.containsKey(oldKeyOnlyAppAndActivity)) {
						// Only three-value deletion lines put keys with a null MA part. The
						// continue skips the write at the end of the loop, so the row is left out
						// of the new file.
						logger.info("readAndUpdateTablesFile: To be deleted from tuple files: " + oldKeyOnlyAppAndActivity);
								oldMonAndActIdToNewMonAndActId.put(appActPair, null);
						if (appActPairGeneral != null) {
							oldMonAndActIdToNewMonAndActId.put(appActPairGeneral, null);
						}
						continue;
					}

					// When true, the written row takes the renamed app and activity names from
					// newKey.
					boolean useNewKey = false;

					// Tries exact names first. Renames are consulted only when the old names are
					// missing from the target and the names file has a pair or app-only mapping
					// for this row.
					newData = this.maMap.get(oldKey);
					if (newData == null
							&& (oldPairToNewPair.containsKey(oldKeyOnlyAppAndActivity) || oldPairToNewPair.containsKey(oldKeyOnlyApp)))
					{
						useNewKey = true;
						// Fallback order is the full triplet mapping, then the mapped app and
						// activity with the old MA name, then the mapped app with the old activity
						// and MA names. With (Shop,null,null)→(WebShop,null,null), row
						// Shop/Login/Latency ends up looking for (WebShop,Login,Latency).
						newKey = oldTripletToNewTriplet.get(oldKey);
						MaRowKey newKeyOnlyAppAndActivity = oldPairToNewPair.get(oldKeyOnlyAppAndActivity);
						if (newKey != null) {
							logger.info(
									"readAndUpdateTablesFile1: Monitor names have changed, using the key {} instead of {}",
									newKey, oldKey);

							newData = this.maMap.get(newKey);
							if (newData == null) {
								logger.error("readAndUpdateTablesFile: null newData. oldKey={}", oldKey);
							}
						}

						// no match for the full key, use the mapped app and activity names
						if (newData == null) {
							if (newKeyOnlyAppAndActivity != null) {
								newKey = new MaRowKey(newKeyOnlyAppAndActivity.appName, newKeyOnlyAppAndActivity.activityName, oldKey.maName);
								logger.info("readAndUpdateTablesFile2: Monitor names have changed, using the key {} instead of {}",
												newKey, oldKey);
								newData = this.maMap.get(newKey);
								if (newData == null) {
									logger.error("readAndUpdateTablesFile: null newData. newKeyOnlyAppAndActivity={}",
											newKeyOnlyAppAndActivity);
								}
							}
							else {
								newKeyOnlyAppAndActivity = oldPairToNewPair.get(oldKeyOnlyApp);
								newKey = newKeyOnlyAppAndActivity;
								newKey.activityName = oldKey.activityName;
								newKey.maName = oldKey.maName;

								logger.info("readAndUpdateTablesFile3: Monitor names have changed, using the key {} instead of {}", newKey, oldKey);
								newData = this.maMap.get(newKey);
								if (newData == null) {
									logger.warn("readAndUpdateTablesFile4: null newData. newKey={}", newKey);
								}
							}


						}

					}

					logger.debug("readAndUpdateTablesFile: looking for monitor {}, {}", oldKey, oldData);

					// An unmatched row is dropped from the new file and gets no id mapping.
					if (newData == null) {
						logger.warn("No matching found for app-act-ma " + oldKey + ", " + oldData
								+ ". This app-act-ma does not seem to appear in new db\n" + "Ignoring");
						continue;
					}

					// isDifferent only affects logging; the mappings below are recorded either
					// way.
					boolean isDifferent = !oldData.equalsWithGeneral(newData, isGeneral);

					// A later row with the same old activity or app id overwrites the entry, so
					// the last matched row decides.
					oldActIdToNewActId.put(oldData.actId, newData.actId);
					oldMonitorIdToNewMonitorId.put(oldData.appId, newData.appId);
					// Switches the app name's shared id to the new one, at most once per name.
					updateAppNameToAppIdMap(oldData, newData);
					logger.trace("after updateAppNameToAppIdMap:monitorNameToMonitorId={}", monitorNameToMonitorId);

					// Both the real pair and the (app, 0) pair point at (new app, 0), so lookups
					// by either old id land on the zero activity id.
					if (isGeneral) {
						oldMonAndActIdToNewMonAndActId.put(new Pair<>(oldData.appId, 0), new Pair<>(newData.appId, 0));
						oldMonAndActIdToNewMonAndActId.put(new Pair<>(oldData.appId, oldData.actId), new Pair<>(newData.appId, 0));

					} else {
						oldMonAndActIdToNewMonAndActId.put(new Pair<>(oldData.appId, oldData.actId), new Pair<>(newData.appId, newData.actId));

						if (isDifferent) {
							logger.debug("readAndUpdateTablesFile: Monitor IDs have changed. appName={}, appId={}, actId={}",
									useNewKey ? newKey.appName : oldKey.appName, newData.appId, newData.actId);
						}
					}

					if (!isDifferent) {
						logger.debug("readAndUpdateTablesFile: No Changes found");
					}

					// A renamed monitor's row takes its new names, as the APP-CTX rows do.
					line = prepareNewLine(useNewKey ? newKey : oldKey, newData, vals);
					// line now holds the rewritten row; the shared write after the if-else stores
					// it.
					logger.trace(line);
				} else if (line.startsWith(APP_CTX)) {
					String[] vals = line.split(",");
					CtxtRowKey oldKey = new CtxtRowKey();
					String appName = vals[2];
					String activityName = vals[5];
					MaRowKey oldKeyOnlyAppAndActivity = new MaRowKey(appName,activityName);
					MaRowKey oldKeyOnlyApp = new MaRowKey(appName);

					MaRowKey newKeyOnlyAppAndActivity = null;
					MaRowKey newKeyOnlyApp = null;

					CtxtRowData oldData = new CtxtRowData();

					// vals index as populated in MaRowKey starts from 0
					oldKeyOnlyAppAndActivity.appName = appName;
					oldKey.appName = appName;
					oldKeyOnlyAppAndActivity.activityName = activityName;
					oldKey.activityName = activityName;
					if (!TupleFilesUpdater.useCtxSaId) {
						oldKey.ctxName = vals[6];
					} else {
						oldKey.ctxName = vals[7];
					}
					oldKeyOnlyAppAndActivity.maName = null;

					oldData.appId = Integer.valueOf(vals[1]);
					oldData.appTypeId = Integer.valueOf(vals[3]);
					oldData.actId = Integer.valueOf(vals[4]);
					// Index 7 is parsed as the context id in both flag modes.
					oldData.ctxId = Integer.valueOf(vals[7]);

					// Only oldKey's activity may become "Other Pages" here.
					handleWpmOtherRenameForCtx(oldKey,oldData);
					old_ctxtMap.put(oldKey, oldData);
					CtxtRowData newData = this.ctxtMap.get(oldKey);

					CtxtRowKey newKey = null;
					// Context renames are tried only when the MA pair map has a pair or app-only
					// entry for this app and activity. Fallback order is the context triplet
					// mapping, then the mapped app and activity with the old context name, then
					// the mapped app with the old activity and context name.
					if (newData == null && (oldPairToNewPair.containsKey(oldKeyOnlyAppAndActivity)
							|| oldPairToNewPair.containsKey(oldKeyOnlyApp))) {
						newKey = oldCtxTripletToNewCtxTriplet.get(oldKey);
						newKeyOnlyAppAndActivity = oldPairToNewPair.get(oldKeyOnlyAppAndActivity);

						if (newKey != null) {
							logger.debug(
									"readAndUpdateTablesFile: Contextual names have changed, using the key {} instead of {}",
									newKey, oldKey);
							newData = this.ctxtMap.get(newKey);

						} else if (newKeyOnlyAppAndActivity != null) {
							newKey = new CtxtRowKey(newKeyOnlyAppAndActivity.appName, newKeyOnlyAppAndActivity.activityName, oldKey.ctxName);
							logger.info("readAndUpdateTablesFile: (ctx) Monitor names have changed, using the key {} instead of {}", newKey, oldKey);
							newData = this.ctxtMap.get(newKey);

						} else {
							newKeyOnlyApp = oldPairToNewPair.get(oldKeyOnlyApp);
							newKeyOnlyApp.activityName  = oldKey.activityName;
							newKey = new CtxtRowKey(newKeyOnlyApp.appName, oldKey.activityName, oldKey.ctxName);

							logger.info("readAndUpdateTablesFile: (ctx) Monitor names have changed, using the key {} instead of {}",
											newKey, oldKey);
							newData = this.ctxtMap.get(newKey);
						}
					}

					logger.debug("readAndUpdateTablesFile: looking for contextuals {}, {}", oldKey, oldData);

					// An unmatched contextual row is dropped from the new file.
					if (newData == null) {
						logger.warn("No matching found for app-act-ctx " + oldKey + ", " + oldData
								+ ". This app-act-ctx does not seem to appear in new db\n" + "Ignoring");
						continue;
					}

					// newKey is null only when the exact old names matched, so the row then keeps
					// its old names.
					if (newKey == null) {
						line = prepareNewCtxLine(oldKey, newData, vals);
					} else {
						line = prepareNewCtxLine(newKey, newData, vals);
					}

					oldKeyOnlyAppAndActivity = null;
					oldKey = null;
				}

				// write the (updated or unchanged) line to the new db table file
				dbTablesBr.write(line + "\n");

			} // while

			// These are the static maps, so they include entries from any earlier instance in the
			// process.
			logger.info("readAndUpdateTablesFile: monitorNamesAlreadyUpdatedIds=\n{}", ChangesReader.monitorNamesAlreadyUpdatedIds);
			logger.info(   "readAndUpdateTablesFile: monitorNameToMonitorId=\n{}", ChangesReader.monitorNameToMonitorId);

		} catch (Exception e) {
			// Any exception, such as an unparsable id, ends the loop. Lines not yet read are never
			// written, and the result is false.
			logger.error("readAndUpdateTablesFile: Exception: " + e + "\n" + e.getMessage());
			e.printStackTrace();

			returnVal = false;
		}

		br.close();
		fr.close();
		dbTablesBr.close();
		dbTablesFw.close();

		// Compares the whole files, including the timestamp comment written first. terminate reads
		// the result through thereAreDifferences.
		isChanged = !FileUtil.areFilesEqual(originalDbTableNamesFileName, newDbTableNamesFileName);
		return returnVal;
	}



	/**
	 * Finds the app name by old id, then replaces its id once. If "Shop" was stored with old id
	 * 12, the first match with new id 40 sets it to 40 and marks Shop; later Shop rows leave 40 in
	 * place.
	 */
	private void updateAppNameToAppIdMap(MaRowData oldData, MaRowData newData){
		try {
			String appName = oldAppIdToAppName.get(oldData.appId);
			if (!monitorNamesAlreadyUpdatedIds.contains(appName)) {
				monitorNameToMonitorId.put(appName, newData.appId);
				monitorNamesAlreadyUpdatedIds.add(appName);
				logger.trace("appName={}, id={}", appName, newData.appId);
			}
		} catch (Exception e){
			// Failures are only logged, so the rewrite continues.
			logger.error("updateAppNameToAppIdMap: oldData={}, newData={}", oldData, newData);
		}
	}


	/* Write db tables (IDs, names and related
	 * into a file called _db_tables-<db ip>-<account name>.csv at the requested output path
	 * This is the same format as in originalDbTableNamesFileName
	 *
	 * @param outputPath
	 * @return
	 * @throws Exception
	 */
	public boolean writeTablesFile(String outputPath) throws Exception {
		// With dbConn "dbhost:1521/svc", the part before the colon is "dbhost", and "/" characters
		// are removed. Account "My Account" becomes "MyAccount", so the file is
		// "_db_tables-dbhost-MyAccount.csv".
		String dbIp = Configuration.dbConn.split(":")[0].replaceAll("\\/", "");
		String accountNameForFileName = Configuration.accountName.replaceAll(" ", "");
		String dbTablesPath = outputPath + File.separator + "_db_tables" + "-" + dbIp + "-" + accountNameForFileName
				+ ".csv";

		logger.info(
				"=============================================================================================");
		logger.info("Writing DB tables file: " + dbTablesPath);

		boolean returnVal = true;

		try {
			String line;
			// Sized to the map, so every slot is filled before sorting.
			String[] rowsArray = new String[maMap.size()];

			StringBuilder dbTableFile = new StringBuilder();

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();

			dbTableFile.append("# created on " + dateFormat.format(date) + ", db=" + Configuration.dbConn
					+ ", Account Name=" + Configuration.accountName + ", key=" + Configuration.accountKey + "\n");
			dbTableFile.append("# APP-MA,APP_ID,APP_NAME,APP_TYPE_ID,ACT_ID,ACT_NAME,MA_ID,MA_NAME,MA_TYPE_ID\n");
			int i = 0;

			for (MaRowKey maRowKey : maMap.keySet()) {

				line = prepareNewLine(maRowKey, maMap.get(maRowKey));

				rowsArray[i++] = line + "\n";
			}
			// Sorts as plain strings, character by character, so "APP-MA,10,..." comes before
			// "APP-MA,9,...".
			Arrays.sort(rowsArray);
			for (String row : rowsArray) {
				dbTableFile.append(row);
			}

			dbTableFile.append("# APP-CTX,APP_ID,APP_NAME,APP_TYPE_ID,APP_TYPE_NAME,ACT_ID,ACT_NAME,CTX_NAME,CTX_ID\n");

			i = 0;
			rowsArray = new String[ctxtMap.size()];
			for (CtxtRowKey rowK : ctxtMap.keySet()) {
				// Uses the eight-slot contextual overload.
				line = prepareNewLine(rowK, ctxtMap.get(rowK));
				rowsArray[i++] = line + "\n";

			}

			Arrays.sort(rowsArray);
			for (String row : rowsArray) {
				dbTableFile.append(row);
			}

			// replacing file in case one with the same name already exists
			File dbTableAsFile = new File(dbTablesPath);
			// Overwrites any existing file at that path.
			FileUtils.write(dbTableAsFile, dbTableFile);

			// The same text is also printed to standard output.
			System.out.println(dbTableFile.toString());

		} catch (Exception e) {
			logger.error("writeTablesFile: Exception: " + e + "\n" + e.getMessage());
			e.printStackTrace();

			returnVal = false;
		}

		return returnVal;
	}

	/**
	 * oldKeyWpm is the same object as oldKey, so the caller's key itself changes. The caller's
	 * later puts and lookups therefore use "Other Pages" too.
	 */
	private void handleWpmOtherRenameForCtx(CtxtRowKey oldKey, CtxtRowData oldData) {
		if (oldData.appTypeId.equals(TupleFilesUpdater.WPM_APP_TYPE_ID) && oldKey.activityName.equalsIgnoreCase("Other")){
			CtxtRowKey oldKeyWpm = oldKey;
			oldKeyWpm.activityName = "Other Pages";
			old_ctxtMap.put(oldKeyWpm,oldData);
		}

	}

	/**
	 * Renames the same key object the caller holds, and also the pair key. Deletion checks and
	 * pair lookups in readAndUpdateTablesFile then use "Other Pages".
	 */
	private void handleWpmOtherRenameForMa( MaRowKey oldKey, MaRowKey oldKeyOnlyAppAndActivity, MaRowData oldData) {
		if (oldData.appTypeId.equals(TupleFilesUpdater.WPM_APP_TYPE_ID) && oldKey.activityName.equalsIgnoreCase("Other")) {
			MaRowKey oldKeyWpm = oldKey;
			oldKeyWpm.activityName = "Other Pages";
			old_maMap.put(oldKeyWpm, oldData);
			oldKeyOnlyAppAndActivity.activityName = "Other Pages";
		}
	}

	/**
	 * Builds a Map of IDs to names based on the supplied db tables file (reads the
	 * file)
	 *
	 * @param originalDbTableNamesFileName
	 * @return
	 * @throws Exception
	 */
	public static Map<MaRowData, MaRowKey> readTablesFileIntoIdToNameMap(String originalDbTableNamesFileName,
			Logger logger) throws Exception {

		logger.info(
				"=============================================================================================");
		logger.info("Reading DB tables file: " + originalDbTableNamesFileName);

		File dbTablesFile = new File(originalDbTableNamesFileName);
		FileReader fr = new FileReader(dbTablesFile);
		BufferedReader br = new BufferedReader(fr);

		// Keys carry only the app id and activity id, with the other fields null. Values are the
		// name triples, whose MA part follows useMaType.
		Map<MaRowData, MaRowKey> monitorIdsToNames = new HashMap<MaRowData, MaRowKey>();

		try {
			String line = "";
			while ((line = br.readLine()) != null) {
				if (line.startsWith("APP-MA")) {
					String[] vals = line.split(",");
					MaRowKey namesTriple = new MaRowKey();
					MaRowKey namesPair = new MaRowKey();

					MaRowData monitorIds = new MaRowData();

					// index as populated in MaRowKey starts from 0
					namesTriple.appName = vals[2];
					namesTriple.activityName = vals[5];
					if (!TupleFilesUpdater.useMaType) {
						namesTriple.maName = vals[7];
					} else {
						namesTriple.maName = vals[8];
					}

					namesPair.appName = vals[2];
					namesPair.activityName = vals[5];
					namesPair.maName = null;

					monitorIds.appId = Integer.valueOf(vals[1]);
					monitorIds.appTypeId = null;
					monitorIds.actId = Integer.valueOf(vals[4]);
					monitorIds.maId = null;
					monitorIds.maTypeId = null;

					boolean isGeneral = false;
					if (Configuration.generalActiviyIdAsZero) {
						isGeneral = namesTriple.activityName.equals("GENERAL");
					}

					// Uses the zero activity id that readAndUpdateTablesFile maps GENERAL pairs
					// to.
					if (isGeneral) {
						monitorIds.actId = 0;
					}
					monitorIdsToNames.put(monitorIds, namesTriple);
				} else if (line.startsWith("APP-CTX")) {

				}
			}

		}

		catch (Exception e) {
			// On error, the map is returned with the rows read so far.
			logger.error("readTablesFileIntoIdToNameMap: Exception: " + e + "\n" + e.getMessage());
			e.printStackTrace();
		}

		br.close();
		fr.close();
		return monitorIdsToNames;
	}

	/**
	 * Picks the highest disabled level. If activity 7 is in both actIdWithMaDisabled and
	 * actIdWithMaEnabled but not in actIdDisabled, its pair goes to the MA-disabled set. Only
	 * readFromDb fills the source sets, so with a tables file every pair counts as enabled.
	 */
	private void processEnableness(MaRowData oldData, Pair<Integer, Integer> appActPair) {
		boolean actDisabled = actIdDisabled.contains(oldData.actId);
		boolean actMaDisabled = actIdWithMaDisabled.contains(oldData.actId);

		// choose the highest disabled level:
		// disabled cont/app/act vs. ma disabled vs ma enabled.
		if (actDisabled) {
			monAndActIdWithActDisabled.add(appActPair);
		} else if (actMaDisabled) {
			monAndActIdWithMaDisabled.add(appActPair);
		} else {
			monAndActIdWithMaEnabled.add(appActPair);
		}

	}

	/**
	 * make a line in writable format from the supplied key and data values
	 *
	 * @param key
	 * @param data
	 * @param vals
	 */
	private String prepareNewLine(MaRowKey key, MaRowData data, String[] vals) {
		// Overwrites positions 1 to 8 in place and joins every element with commas, so extra
		// trailing columns survive. Column 7 takes data.maName because with useMaType the key
		// holds the type id. A result looks like "APP-MA,40,WebShop,3,77,Login,501,Latency,5".
		vals[2] = key.appName;
		vals[5] = key.activityName;
		vals[7] = data.maName;
		vals[1] = String.valueOf(data.appId);
		vals[3] = String.valueOf(data.appTypeId);
		vals[4] = String.valueOf(data.actId);
		vals[6] = String.valueOf(data.maId);
		vals[8] = String.valueOf(data.maTypeId);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vals.length; i++) {
			sb.append(vals[i]);
			if (i < vals.length - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	private String prepareNewLine(MaRowKey key, MaRowData data) {
		// Nine slots with the tag in slot 0; the overload fills slots 1 to 8.
		String[] vals = new String[9];
		vals[0] = APP_MA;
		return prepareNewLine(key, data, vals);
	}

	/**
	 * make a line in writable format from the supplied key and data values
	 *
	 * @param key
	 * @param data
	 */
	private String prepareNewLine(CtxtRowKey key, CtxtRowData data) {
		// Eight slots, indexes 0 to 7, which is exactly what prepareNewCtxLine writes.
		String[] vals = new String[8];
		vals[0] = APP_CTX;

		return prepareNewCtxLine(key, data, vals);

	}

	/**
	 * make a line in writable format from the supplied key and data values
	 *
	 * @param key
	 * @param data
	 * @param vals
	 */
	private String prepareNewCtxLine(CtxtRowKey key, CtxtRowData data, String[] vals) {

		// Same in-place fill and join as the MA version, using the contextual columns 1 to 7.
		vals[2] = key.appName;
		vals[5] = key.activityName;
		vals[6] = data.ctxName;
		vals[1] = String.valueOf(data.appId);
		vals[3] = String.valueOf(data.appTypeId);
		vals[4] = String.valueOf(data.actId);
		vals[7] = String.valueOf(data.ctxId);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vals.length; i++) {
			sb.append(vals[i]);
			if (i < vals.length - 1) {
				sb.append(",");
			}

		}

		return sb.toString();
	}

	public void readDisabledActivitiesFromDb(Connection conn) throws Exception
	{
		// An activity counts as disabled when the activity, its application or its container has
		// enabled=0. readFromDb runs this first so processEnableness can see the result.
		String QUERY_FOR_DISABLED_ACTIVITY = "select act.id as act_id from \n"
				+ "(activity act join application app \n"
				+ "on act.monitor_id=app.id)  \n"
				+ "join container cont\n"
				+ "on app.container_id=cont.id\n"
				+ "where act.enabled=0 or app.enabled=0 or cont.enabled=0";
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet resultSet = statement.executeQuery(QUERY_FOR_DISABLED_ACTIVITY);
			logger.info("Querying for disabled activities");
			while (resultSet.next()) {
				actIdDisabled.add(resultSet.getInt("act_id"));
			}

			logger.info("List of disabled activities (on activity/application/container level:{}", actIdDisabled);
		} catch (SQLException e) {
			logger.error("e:", e);
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

	}

	/**
	 * Reads the db to get initial maps of IDs to names and save to current maps
	 */
	public void readFromDb() throws Exception {
		logger.info(
				"=============================================================================================");
		logger.info("Connecting to DB");

		// One connection serves all queries and is closed in the outer finally, whether the reads
		// succeed or fail.
		Connection conn = this.getConnection();
		try {

		readDisabledActivitiesFromDb(conn);

		// set accountId if necessary
		setAccountId(conn);

		// If no account is given but the server has default account 0, queries filter on "0".
		// Otherwise no account filter is added.
		if (this.account.accountId == null && checkIfAccountsExist(conn)) {
			this.account.accountId = DEFAULT_ACCOUNT_ID;
		}

		// monitors
		Statement statement = null;
		String QUERY_JOIN_ACCOUNT = null;
		try {
			statement = conn.createStatement();
			QUERY_JOIN_ACCOUNT = "";

			// QUERY_JOIN_ACCOUNT ends up holding the whole WHERE clause, with the account filter
			// and the not-deleted filters. The contextual query reuses it.
			if (this.account.accountId != null) {
				QUERY_JOIN_ACCOUNT = "join monitor mon on mon.id=app.id where mon.account_id=" + this.account.accountId
						+ " ";
			}
			// Excludes apps and activities whose names contain "deleted" anywhere.
			String QUERY_USE_ONLY_NOT_DELETED = "app.name not like '%deleted%'\n" + "and tr.name not like '%deleted%' ";

			if (!StringUtils.isEmpty(QUERY_JOIN_ACCOUNT)) {
				QUERY_JOIN_ACCOUNT = QUERY_JOIN_ACCOUNT + " and " + QUERY_USE_ONLY_NOT_DELETED;
			} else {
				QUERY_JOIN_ACCOUNT = QUERY_JOIN_ACCOUNT + " where " + QUERY_USE_ONLY_NOT_DELETED;
			}

			String QUERY_MON_ATTR = "select app.id as APP_ID, app.name as APP_NAME, app.app_type_id as APP_TYPE_ID, "
					+ "tr.id as ACT_ID, tr.name as ACT_NAME, ma.id as MA_ID, ma.name as MA_NAME, "
					+ "ma.monitored_attr_type_id as MA_TYPE_ID, ma.ENABLED as MA_ENABLED, con.enabled as CON_ENABLED "
					+ "from application app join container con on app.container_id=con.id " + "join transaction tr on app.id=tr.application_id "
					+ "join monitored_attr ma on tr.id=ma.transaction_id " + QUERY_JOIN_ACCOUNT + "order by 1,4,8";

			logger.info("Running Query: [{}]", QUERY_MON_ATTR);
			ResultSet maRs = statement.executeQuery(QUERY_MON_ATTR);

			logger.info("Processing Monitors...");
			while (maRs.next()) {

				MaRowKey key = new MaRowKey();
				MaRowData data = new MaRowData();

				key.appName = maRs.getString("APP_NAME");
				key.activityName = maRs.getString("ACT_NAME");
				if (!TupleFilesUpdater.useMaType) {
					key.maName = maRs.getString("MA_NAME");
				} else {
					// With useMaType, the key holds the type id as text, matching how
					// readTablesFile and the names file build keys.
					key.maName = maRs.getString("MA_TYPE_ID");
				}

				data.appId = maRs.getInt("APP_ID");
				data.appTypeId = maRs.getInt("APP_TYPE_ID");
				data.actId = maRs.getInt("ACT_ID");
				data.maId = maRs.getInt("MA_ID");
				data.maTypeId = maRs.getInt("MA_TYPE_ID");
				data.maName = maRs.getString("MA_NAME");

				int maEnabled = maRs.getInt("MA_ENABLED");
				int conEnabled = maRs.getInt("CON_ENABLED");

				// Recorded before the container check, so rows of disabled containers still count
				// toward the activity sets.
				if (maEnabled == 0) {
					actIdWithMaDisabled.add(data.actId);
				} else {
					actIdWithMaEnabled.add(data.actId);
				}

				// These rows never reach maMap, so matching rows in the file find no target and
				// are dropped.
				if (conEnabled == 0) {
					logger.info("Container is disabled, ignoring: row {}, {}", key, data);
					continue;
				}
				logger.debug( "found Monitor row {}, {}", key, data);
				// A later row with the same names replaces an earlier one.
				this.maMap.put(key, data);
			}

		} catch (SQLException e) {
			logger.error("e", e);
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

		Statement statementCtx = null;
		try {
			statementCtx = conn.createStatement();

			// query contextuals

			String ACTVITIVITY_CTX_ATTR_VW_NAME = "activity_ctx_attr_vw";
			String QUERY_ACTIVITY_CONTEXTUAL = "activity_ctx_attr_vw tc on tr.id=tc.activity_id ";
			String QUERY_STATIC_ATTR_JOIN_ON = "on tc.ctx_attr_id=sa.id ";

			// Prefers activity_ctx_attr_vw joined on ctx_attr_id. If that name cannot be queried,
			// it falls back to transaction_contextual joined on contextual_id.
			if (!checkIfTableExists(conn, ACTVITIVITY_CTX_ATTR_VW_NAME)) {
				QUERY_ACTIVITY_CONTEXTUAL = "transaction_contextual tc " + "on tr.id=tc.transaction_id ";
				QUERY_STATIC_ATTR_JOIN_ON = "on tc.contextual_id=sa.id ";
			}

			String QUERY_CONTEXTUALS = "select app.id as APP_ID, app.name as APP_NAME, app.app_type_id as APP_TYPE_ID, "
					+ "tr.id as ACT_ID, tr.name as ACT_NAME, sa.name as CTX_NAME, sa.id as CTX_ID , con.enabled as CON_ENABLED "
					+ "from application app join container con on app.container_id=con.id " + "join transaction tr on app.id=tr.application_id "
					+ "join " + QUERY_ACTIVITY_CONTEXTUAL + "join static_attr sa " + QUERY_STATIC_ATTR_JOIN_ON
					+ QUERY_JOIN_ACCOUNT + "order by 1,4,7";

			logger.info("ctx sql query:\n{}", QUERY_CONTEXTUALS);

			ResultSet ctxtRs = statementCtx.executeQuery(QUERY_CONTEXTUALS);

			logger.info("Processing Contextuals...");
			while (ctxtRs.next()) {

				CtxtRowKey key = new CtxtRowKey();
				CtxtRowData data = new CtxtRowData();

				key.appName = ctxtRs.getString("APP_NAME");
				key.activityName = ctxtRs.getString("ACT_NAME");
				if (!TupleFilesUpdater.useCtxSaId) {
					key.ctxName = ctxtRs.getString("CTX_NAME");
				} else {
					// The id is read as text to form the key under useCtxSaId.
					key.ctxName = ctxtRs.getString("CTX_ID");
				}

				data.appId = ctxtRs.getInt("APP_ID");
				data.appTypeId = ctxtRs.getInt("APP_TYPE_ID");
				data.actId = ctxtRs.getInt("ACT_ID");
				data.ctxId = ctxtRs.getInt("CTX_ID");
				data.ctxName = ctxtRs.getString("CTX_NAME");

				int conEnabled = ctxtRs.getInt("CON_ENABLED");

				if (conEnabled == 0){
					logger.info("Container is disabled, ignoring: row {}, {}", key, data);
					continue;
				}
				logger.debug( "found contextual row {}, {}", key, data);
				this.ctxtMap.put(key, data);

			}

		} catch (SQLException e) {
			logger.error("e", e);
			throw e;
		} finally {
			if (statementCtx != null) {
				statementCtx.close();
			}
		}
		} finally {
			conn.close();
		}
	}

	public Connection getConnection() throws Exception {
		Connection connection = null;
		try {
			// The driver class is loaded by name. A missing class and a failed login are both
			// rethrown as plain Exceptions. dbConnStr "dbhost:1521/svc" gives
			// "jdbc:oracle:thin:@dbhost:1521/svc".
			String driverName = "oracle.jdbc.driver.OracleDriver";
			Class.forName(driverName);
			String url = "jdbc:oracle:thin:@" + dbConnStr;

			logger.info("getConnection: url=" + url);
			connection = DriverManager.getConnection(url, this.dbUser, this.dbPass);
		} catch (ClassNotFoundException e) {
			logger.error("getConnection:ClassNotFoundException", e);
			throw new Exception("Could not find DB driver", e);
		} catch (SQLException e) {
			logger.error("getConnection:SQLException", e);
			throw new Exception("Could not connect to DB", e);
		}
		return connection;
	}

	public void rollBack() {
		logger.info(
				"=============================================================================================");
		logger.info("                                                                                             ");
		logger.info("Rollback, delete temporary db tables file...");

		// Removes only the new file and leaves the original tables file untouched. It does nothing
		// before readAndUpdateTablesFile has run.
		if (this.newDbTableNamesFile != null && this.newDbTableNamesFile.exists()) {
			this.newDbTableNamesFile.delete();
		}
	}

	public void terminate() {
		// Because isChanged starts true, calling this before any rewrite finds no new file and
		// does nothing.
		boolean newFileExists = this.newDbTableNamesFile != null && this.newDbTableNamesFile.exists();

		if (this.thereAreDifferences()) {

			if (newFileExists) {
				// create backup
				File dbTablesFile = new File(this.dbTableNamesFileName);
				Calendar cal = Calendar.getInstance();
				cal.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
				// The backup name is the original path plus "_bkup_" and a yyyy_MM_dd_HH_mm stamp,
				// so two runs in the same minute produce the same backup name.
				String backupFileName = this.dbTableNamesFileName + "_bkup_" + sdf.format(cal.getTime());
				boolean res = dbTablesFile.renameTo(new File(backupFileName));

				// A failed backup is only logged; the new file is still renamed over the original
				// name.
				if (res) {
					logger.debug("Saved backup for {}. Name of backup file: {}", this.dbTableNamesFileName, backupFileName);
				} else {
					logger.error("Failed saving backup file for " + this.dbTableNamesFileName);
				}

				// rename new db tables file to main file name
				logger.info("renaming " + this.newDbTableNamesFile.getPath() + " to " + this.dbTableNamesFileName);
				res = this.newDbTableNamesFile.renameTo(new File(this.dbTableNamesFileName));

				if (res) {
					logger.info("Renamed new db tables file into " + this.dbTableNamesFileName);
				} else {
					logger.error("Failed renaming file for " + this.dbTableNamesFileName);
				}
			}
		} else {
			// delete new db tables file as it was not used and regularDb tables is not
			// modified
			if (newFileExists) {
				logger.info("deleting " + this.newDbTableNamesFile.getPath());
				// With no differences, the new file is discarded and the original is kept.
				this.newDbTableNamesFile.delete();
			}
		}

	}

	/**
	 * returns true if there was a change between db tables file and new db tables
	 * file
	 *
	 * @return
	 */
	public boolean thereAreDifferences() {
		return isChanged;
	}

	public Map<Pair<Integer, Integer>, Pair<Integer, Integer>> getOldMonAndActIdToNewMonAndActId() {
		// Returns the live map rather than a copy, so changes by callers show up in this instance.
		return oldMonAndActIdToNewMonAndActId;
	}

	public Set<Pair<Integer, Integer>> getMonAndActIdWithMaDisabled() {
		return monAndActIdWithMaDisabled;
	}

	public Set<Pair<Integer, Integer>> getMonAndActIdWithMaEnabled() {
		return monAndActIdWithMaEnabled;
	}

	public Set<Pair<Integer, Integer>> getMonAndActIdWithActDisabled() {
		return monAndActIdWithActDisabled;
	}

	public Map<MaRowKey, MaRowKey> getOldTripletToNewTriplet() {
		return oldTripletToNewTriplet;
	}

	public Map<CtxtRowKey, CtxtRowKey> getOldCtxTripletToNewCtxTriplet() {
		return oldCtxTripletToNewCtxTriplet;
	}

	public File getNewDbTableNamesFile() {
		return newDbTableNamesFile;
	}

}
