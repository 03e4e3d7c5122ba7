/*
 * Loads a simulator run's connection settings and then serves the script lines that follow them,
 * one line at a time. The constructor picks one of three input modes from the first argument:
 * standard input, an internal feeder, or a fixed list of files that must all exist. readConfig
 * must run next. It reads comma-separated key=value lines up to the delimiter line, and
 * setConfigurationParameters removes each known key from that table and writes the parsed value
 * into static Configuration fields, throwing when a required key is missing. Any keys left over
 * are taken as attribute id to data type entries. readLine then continues from the same reader,
 * either moving across the listed files or delegating to the feeder.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.tenant.Account;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most state written here is static on Configuration, so one readConfig call sets the options for
 * the whole process. The instance fields only track where script reading stands.
 */
public class ScriptReader {
	
	private static final Logger logger = LoggerFactory.getLogger(ScriptReader.class);
	
	/**
	 * Count of trailing key:value arguments on the command line. initFiles drops that many entries
	 * from the end before checking files, so it must be set before a reader is built in no-feeder
	 * mode. Example: arguments a.txt, b.txt, x:1 with a count of 1 check only the two files.
	 */
	public static int numOfKeyValueParams = 0;
	
	/**
	 * A config section ends only at a line equal to this text exactly, with no surrounding spaces.
	 */
	public static final String GENERAL_CONFIG_DELIMITER = "------";
    /**
     * Matched with startsWith, so any first argument that begins with a dash selects
     * standard-input mode.
     */
    public static final String STDIN_ARG = "-";
    public static final String INTERNAL_FEEDER_ARG = "INTERNAL_FEEDER";

    public static final String EPM_IP = "conn.epmip";// lower case, since conn file reading makes lower case
    public static final String EPM_PORT = "conn.epm.port"; // lower case, since conn file reading makes lower case

    private static final String MANAGEMENT_IP = "conn.management.host"; // lower case, since conn file reading makes lower case
    private static final String MANAGEMENT_PORT = "conn.management.port"; //  lower case, since conn file reading makes lower case
    private static final String EPM_CONTEXT = "epm.context"; // lower case, since conn file reading makes lower case
    private static final String ACCUMULATE_TUPLES = "accumulate.tuples"; // lower case, since conn file reading makes lower case
    private static final String MAX_NUM_OF_TUPLES_FOR_ACCUMULATION = "max.num.of.tuples.for.accumulate"; // lower case, since conn file reading makes lower case

    public static final String KEEP_ALIVE = "keep.alive"; // lower case, since conn file reading makes lower case
    public static final String COOKIES = "cookies"; // lower case, since conn file reading makes lower case
    public static final String AGENT_REPORT_FREQUENCY = "tuple.file.for.minutes"; // lower case, since conn file reading makes lower case
    public static final String COMMUNICATION_MODE = "communication.mode"; // lower case, since conn file reading makes lower case
    private static final String NUM_OF_THREADS = "num.of.threads"; // lower case, since conn file reading makes lower case
    
    //arcTransformMethod
    public static final String ARC_TRANSFORM_METHOD = "arc.transform.method"; // lower case, since conn file reading makes lower case
    
    private static final String WAIT_FOR_AGENTS_TO_FULLY_CONNECT = "wait.for.eps.to.fully.connect"; // lower case, since conn file reading makes lower case
    private static final String SLEEP_TIME_FOR_FULLY_CONNECT_WAIT = "sleep.time.in.ms.for.wait.for.fully.connect"; // lower case, since conn file reading makes lower case
    public static final String SLEEP_TIMEOUT_FOR_FULLY_CONNECT_WAIT = "sleep.timeout.in.ms.for.wait.for.fully.connect"; // lower case, since conn file reading makes lower case
    public static final String DB_CONN = "db.conn";
    public static final String DB_USER = "db.user";
    public static final String DB_PWD = "db.pwd";

    public static final String USE_OLD_FORMAT_INPUT_PARAM = "use.old.format.input"; // lower case, since conn file reading makes lower case
    public static final String USE_ID_FORMAT_INPUT_PARAM = "use.id.format.input"; // lower case, since conn file reading makes lower case
    public static final String UPDATE_TUPLE_FILES_RUNTIME_PARAM = "update.tuples.on.run"; // lower case, since conn file reading makes lower case
    public static final String IDS_FROM_DB_TABLE = "get.arc.markers.from.dbtable"; // lower case, since conn file reading makes lower case
    public static final String DB_TABLE_FILE_NAME = "dbtable.file.name"; // lower case, since conn file reading makes lower case
    public static final String MONITOR_NAMES_MAPPING_FILE_NAME = "monitor.names.mapping.file.name"; // lower case, since conn file reading makes lower case
    public static final String RECONNECT = "reconnect"; // lower case, since conn file reading makes lower case
    public static final String NO_SESSIONS = "no.sessions"; // lower case, since conn file reading makes lower case
    /**
     * Lookups lowercase every key name, so mixed-case names like this one still match the
     * lowercased keys that addConfigParams stores.
     */
    public static final String HTTP_CLIENT_IDLE_TIMEOUT = "httpClient.idleTimeout";
    public static final String HTTP_CLIENT_DELETE_IDLE_CONNECTIONS_EVERY_NUM_OF_INVOKES = "httpClient.deleteIdleConnections";

    public static final String LOW_PERCENTAGE_OF_TUPLES = "low.percentage.of.tuples";// lower case, since conn file reading makes lower case
    public static final String HIGH_PERCENTAGE_OF_TUPLES = "high.percentage.of.tuples";// lower case, since conn file reading makes lower case
    public static final String HOSTNAME_TO_APPLICATIONS_FOR_EXCLUSION = "hostname.to.app.for.exclusion";// lower case, since conn file reading makes lower case

	private static final String TIME_FACTOR = "playback.timeFactor";
	private static final String CACHING_POOL_SIZE = "allocation.cachingPoolSize";
	private static final String CACHING_POOL_SLEEP_MILLIS = "allocation.cachingPoolSleepMillis";
	private static final String AGENT_MSG_QUEUE_SIZE_LIMIT = "allocation.agentMsgQueueSizeLimit";
	private static final String AGENT_MSG_QUEUE_SMALL_SIZE = "allocation.agentMsgQueueSmallSize";
	private static final String AGENT_MSG_QUEUE_SLEEP_MILLIS = "allocation.agentMsgQueueSleepMillis";
    private static final String EP_ID_ON_HTTP_URL = "epId.on.http.url";
	public static final String ACCOUNT = "account"; // lower case, since conn file reading makes lower case
	public static final String ACCOUNT_NAME = "account.name"; // lower case, since conn file reading makes lower case

	/**
	 * Looked up as "ssl" after lowercasing, so the config line may spell it in any case.
	 */
	public static final String EPM_SSL = "SSL";
    private static final String SSL_KEY_STORE = "ssl.keyStore";
    private static final String SSL_KEY_STORE_PWD = "ssl.keyStorePassword";
    public static final String CLOCK_SYNC = "clock.sync"; // lower case, since conn file reading makes lower case
    private static final String MANAGEMENT_SSL = "management.SSL";
    public static final String HTTP_CLIENT_PER_AGENT = "http.client.per.agent";
	private static final String MOBILE_DEVICE_ID_WITH_ACCOUNT_KEY = "mobile.device.id.concat.with.account.key";
	private static final String TIMESTAMP_DELTA_MILLIS = "timestamp.delta.millis";
	
	public static final String LOGS_AT_SCENARIO_DIR = "logs.at.scenario.dir"; // lower case, since conn file reading makes lower case
	public static final String LOGS_DIR_NAME = "logs.dir.name"; // lower case, since conn file reading makes lower case
	public static final String DEBUG_ON_URL = "debug.on.url"; // lower case, since conn file reading makes lower case
    public static final String COMMA_PLACE_HOLDER = "comma.place.holder"; // lower case, since conn file reading makes lower case

    private static final String IGNORE_TUPLE_ON_AWAITING_SESSION_CONNECTION = "ignore.tuple.on.awaiting.session.connection";
	private static final String IGNORE_TUPLE_ONSESSION_CONNECTION = "ignore.session.connection.tuple";
	private static final String SESSION_TUPLE_PUT_BACK_DELAY = "session.tuple.put.back.delay";
	private static final String SESSION_LOCAL_PATH_IDS_FACTOR = "session.local.path.ids.factor";

    private static final String COMPRESSION_LEVEL = "channel.compression.level"; // lower case, since conn file reading makes lower case
    private static final String COMPRESSION_IS_ON = "compression.is.on"; // lower case, since conn file reading makes lower case

    /**
     * 3 * 1024 * 1024 * 100 is computed in int arithmetic as 314572800, well below the int limit,
     * and then widened to double.
     */
    private static final double DEFAULT_CACHING_POOL_MAX_SIZE = 3 * 1024 * 1024 * 100;
	private static final long DEFAULT_CACHING_POOL_SLEEP_MILLIS = 0;
	private static final long DEFAULT_AGENT_MSG_QUEUE_SIZE_LIMIT = 10000;
	private static final long DEFAULT_AGENT_MSG_QUEUE_SMALL_SIZE = 10000;
	private static final long DEFAULT_AGENT_MSG_QUEUE_SLEEP_MILLIS = 100;
	/**
	 * Three minutes: 3 * 60 * 1000 = 180000 milliseconds.
	 */
	private static final long DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT = 3*60*1000;
	public static final int DEFAULT_HTTP_CLIENT_NUM_OF_INVOKES_FOR_CLEAN = 1000;
	

	/**
	 * Used for epm.context and parsed with getModeByName. An unmatched value makes
	 * setConfigurationParameters exit the process.
	 */
	public static enum EpmContext {
		Management,
		Slave;

		/**
		 * Matches case-insensitively, so "slave" and "SLAVE" both give Slave. Anything else is
		 * logged and returns null, and the caller decides what to do.
		 */
		public static EpmContext getModeByName(String modeName) {
			if (modeName.equalsIgnoreCase(Management.name())) {
				return Management;
			}
			if (modeName.equalsIgnoreCase(Slave.name())) {
				return Slave;
			}
			logger.error("The following value of EpmContext is not supported: " + modeName);
			return null;
		}
	}

    /**
     * Returns the data type of the given attribute id, falling back to the built-in defaults.
     */
    public static AttributeDataType getAttributeType(Integer id)  {
    	// The id must be non-null. With no table loaded from config, the built-in defaults from
    	// getAttributeDataType decide. Otherwise the table wins and the defaults cover ids it
    	// lacks. readConfig always leaves the table non-empty, so the table path is taken from
    	// then on.
    	AttributeDataType dataType;
        if(Configuration.attributesDataTypeMap == null || Configuration.attributesDataTypeMap.size() == 0) {
            dataType = getAttributeDataType(id);
        } else {
            dataType = Configuration.attributesDataTypeMap.get(id);
        }
        
        if (dataType == null) {
        	dataType = getAttributeDataType(id);
        	if (dataType == null) {
        		logger.warn("Unknown attribute dataType has arrived dataType  = " + dataType + "");
        	}
        }
        
        return dataType;
    }

    /**
     * A config value must match one of these names exactly, including case, for
     * setConfigurationParameters to accept it: "Double" is accepted but "double" is rejected.
     */
    public enum AttributeDataType {
    	Integer,
    	Double,
    	Boolean,
    	String,
    	Byte
    }

    /**
     * Only the accessor pair near the end of the class reads or writes this field.
     */
    private String nextLine = null;
    /**
     * Set only in internal feeder mode. readLine and the state queries check it to decide whether
     * to delegate.
     */
    private Feeder feeder;
    /**
     * Paths read in order in no-feeder mode. In standard-input mode it only holds the "STDIN"
     * entry added by readConfig, so log lines that index it stay valid.
     */
    private ArrayList<String> files;
    /**
     * Index into files of the file currently open. readLine advances it before opening the next
     * file, so after a failed open it still points at the file that failed.
     */
    private int currFileIndex = 0;
    /**
     * Null before readConfig and after the last file has ended. In no-feeder mode readLine returns
     * null in both cases.
     */
    private BufferedReader currentReader = null;
    private boolean usingStdIn;
    private boolean usingInternalFeeder = false;

    /**
     * Building the reader only checks the arguments and may build the feeder; no file is opened
     * until readConfig.
     */
    ScriptReader(String[] files) throws MissingFileException {
        this.files = new ArrayList<>();

        initFiles(files);
    }

    //checks the given files exist
    private void initFiles(String[] files) throws MissingFileException {
        // files must hold at least one element, since the first argument decides the mode before
        // anything else is examined. Standard-input and internal feeder modes return early, so
        // file existence is never checked for them.
        if (files[0].startsWith(STDIN_ARG)) {
            logger.info("Reading input files in 'external feeder' mode (ie a separate feeder process is reading the files, printing to stdout and simulator reads from stdin)");
            usingStdIn = true;
            return;
        } else if (files[0].startsWith(INTERNAL_FEEDER_ARG)) {
            usingInternalFeeder  = true;
            logger.info("Reading input files in 'internal feeder' mode (ie simulator is reading files from the dirs supplied [including loop booleans and time of wait between folders])");
            // The whole argument array goes to the feeder, which handles the folders from here on.
            feeder = new Feeder(files);
            return;
        } else {
            logger.info("Reading input files in 'no feeder' mode (ie from a final list of files (not folders, not loops))");
        }

        // In no-feeder mode, every path must exist when the reader is built; the first missing one
        // aborts construction. The key:value arguments at the end are not files.
        for (String filePath : Arrays.copyOf(files, files.length - numOfKeyValueParams)) {
            File file = new File(filePath);

            if (file.exists()) {
                this.files.add(filePath);
            } else {
                // The exception carries the first missing path; construction stops there, so later
                // paths are not checked.
                throw new MissingFileException(filePath);
            }
        }
    }

    /**
     * read connection tuple file. Configure config file names
     *
     * @throws MissingConfigurationData
     */
    void readConfig() throws MissingConfigurationData, IOException, ParsingException {
        // Must run once, before readLine, because it opens the reader that readLine continues
        // from. In no-feeder mode the config section is the head of the first file, and the script
        // lines after the delimiter are read from that same open reader.
        if (usingStdIn) {
            currentReader = new BufferedReader(new InputStreamReader(System.in));
            // Gives files one entry so that readLine's log messages, which index files by
            // currFileIndex, have something at index 0. With a single entry, readLine stops at end
            // of input instead of switching files.
            files.add("STDIN");
        } else if (usingInternalFeeder) {
        	// Takes the reader the feeder has already opened instead of opening one here.
        	currentReader = Feeder.currentReader;
        } else {
            String filePath = files.get(0);
            currentReader = new BufferedReader(new FileReader(filePath));
        }

        String line;
        Hashtable<String, String> htParams = new Hashtable<String, String>();

        while (true) {
            line = currentReader.readLine();

            // Reaching end of input before the delimiter means there is no script part, so this is
            // treated as a parse failure rather than as an empty config.
            if (line == null) {
                throw new ParsingException("Missing the config delimiter=" + ScriptReader.GENERAL_CONFIG_DELIMITER);
            }

            if (line.equals(ScriptReader.GENERAL_CONFIG_DELIMITER)) {
                break;
            }

            // The stop request is sent, but reading goes on to the delimiter, so the remaining
            // lines are still parsed.
            if (line.endsWith("EXIT")) {
                logger.info("An exit command has arrived during configuration reading, simulator aborts (" + line + ")");
                Simulator.instance().stop();
                continue;
            }

            // Comment detection is left to StringUtils.isCommentLine; comment lines are logged and
            // never parsed.
            if(StringUtils.isCommentLine(line)) {
                logger.info("comment line: " + line);
                continue;
            }

            // The length check comes before trimming. A line of spaces therefore reaches
            // addConfigParams as an empty string and is dropped there with a warning.
            if(line.length() != 0) {
                addConfigParams(line.trim(), htParams);
            }
        }

        // All lines are collected first. A key given twice keeps its last value, since put
        // replaces the earlier one.
        setConfigurationParameters(htParams);
    }

    /**
     * Each known key is removed from htParams as it is read, which is why the final loop can treat
     * every leftover key as an attribute entry. Missing required keys throw
     * MissingConfigurationData, and an unsupported epm.context or communication.mode exits the
     * process. For most optional keys, a bad value is logged and the earlier value is kept.
     */
    private void setConfigurationParameters(Hashtable<String, String> htParams) throws MissingConfigurationData {
        String tmpValue = htParams.remove(EPM_IP.toLowerCase());
        int port;

        if (tmpValue == null) {
            throw new MissingConfigurationData("missing epm address");
        }

        String portStr = htParams.remove(EPM_PORT.toLowerCase());

        if (portStr == null) {
            throw new MissingConfigurationData("missing epm port");
        }

        try {
            // Parsed as an int. An out-of-range port such as 70000 passes here but makes
            // InetSocketAddress throw IllegalArgumentException in configureEpmAdress, and that
            // exception is not caught here.
            port = Integer.valueOf(portStr);
        } catch (NumberFormatException ex) {
            throw new MissingConfigurationData("invalid epm port");
        }

        // Done first because later steps read Configuration.defaultEPMAddress, both to check that
        // it resolved and to build the default database connection string.
        configureEpmAdress(tmpValue, port);

        tmpValue = htParams.remove(MANAGEMENT_IP.toLowerCase());

        // The management address is set only when both a host and a parseable port are present.
        // With no port, nothing is configured and only a message is logged.
        if (tmpValue != null) {
            portStr = htParams.remove(MANAGEMENT_PORT.toLowerCase());

            if (portStr == null) {
                logger.info("No " + MANAGEMENT_PORT + " supplied by user, using default value=443");
            } else {
                try {
                    port = Integer.valueOf(portStr);
                    configureManagementsAddress(tmpValue, port);
                } catch (Exception e) {
                    logger.error(MANAGEMENT_PORT + " supplied in connection file is invalid. value read = <" + portStr + ">\n"
                            + "Not configureing management port and ip (using epm port and ip)", e);
                }
            }
        }

        tmpValue = htParams.remove(EPM_CONTEXT.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + EPM_CONTEXT + " supplied by user, using default mode=" + Configuration.epmContext);
        } else {
            // Unknown text comes back as null, which the next check turns into a process exit.
            Configuration.epmContext = EpmContext.getModeByName(tmpValue);
            if (Configuration.epmContext == null) {
                String message = "Value of connection parameter " + EPM_CONTEXT + " is not supported. Value=<" + tmpValue + ">\nSimulator aborts";
                logger.error(message);
                System.err.println(message);
                // Exits with status -1 rather than throwing, so callers of readConfig never see
                // this case as an exception.
                System.exit(-1);
            }
        }

        logger.info(EPM_CONTEXT + "=" + Configuration.epmContext);

        tmpValue = htParams.remove(COMMUNICATION_MODE.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + COMMUNICATION_MODE + " supplied by user, using default mode=" + Configuration.communicationMode);
        } else {
            // Same contract as epm.context: a null from getModeByName ends the process.
            Configuration.communicationMode = AgentManager.CommunicationMode.getModeByName(tmpValue);
            if (Configuration.communicationMode == null) {
                String message = "Value of connection parameter " + COMMUNICATION_MODE + " is not supported. Value=<" + tmpValue + ">\nSimulator aborts";
                logger.error(message);
                System.err.println(message);
                System.exit(-1);
            }
        }

        logger.info(COMMUNICATION_MODE + "=" + Configuration.communicationMode);

        tmpValue = htParams.remove(AGENT_REPORT_FREQUENCY.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + AGENT_REPORT_FREQUENCY + " supplied by user, default value=" + Configuration.numMinutesInTupleFile);
        } else {
            try {
                // Parsed with Integer.valueOf, so text such as 2.5 fails and the earlier
                // numMinutesInTupleFile stays in place.
                Configuration.numMinutesInTupleFile = Integer.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(AGENT_REPORT_FREQUENCY + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Default value=" + Configuration.numMinutesInTupleFile, e);
            }
        }
        logger.info(COMMUNICATION_MODE + "=" + Configuration.communicationMode);

        tmpValue = htParams.remove(MAX_NUM_OF_TUPLES_FOR_ACCUMULATION.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + MAX_NUM_OF_TUPLES_FOR_ACCUMULATION + " supplied by user, using default value=" + Configuration.tuplesAccumulationLimit);
        } else {
            try {
                Configuration.tuplesAccumulationLimit = Integer.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(MAX_NUM_OF_TUPLES_FOR_ACCUMULATION + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.tuplesAccumulationLimit, e);
            }
        }

        logger.info(MAX_NUM_OF_TUPLES_FOR_ACCUMULATION + "=" + Configuration.tuplesAccumulationLimit);

        tmpValue = htParams.remove(NUM_OF_THREADS.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + NUM_OF_THREADS + " supplied by user, using default value=" + Configuration.numOfThreads);
        } else {
            try {
                Configuration.numOfThreads = Integer.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(NUM_OF_THREADS + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.numOfThreads, e);
            }
        }
        logger.info(NUM_OF_THREADS + "=" + Configuration.numOfThreads);

        tmpValue = htParams.remove(WAIT_FOR_AGENTS_TO_FULLY_CONNECT.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + WAIT_FOR_AGENTS_TO_FULLY_CONNECT + " supplied by user, using default value=" + Configuration.waitForEpsToFullyConnect);
        } else {
            try {
                // Boolean.valueOf does not throw. Any text other than "true", in any case, gives
                // false; "yes", for example, gives false.
                Configuration.waitForEpsToFullyConnect = Boolean.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(WAIT_FOR_AGENTS_TO_FULLY_CONNECT + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.waitForEpsToFullyConnect, e);
            }
        }
        logger.info(WAIT_FOR_AGENTS_TO_FULLY_CONNECT + "=" + Configuration.waitForEpsToFullyConnect);
        
        tmpValue = htParams.remove(ACCUMULATE_TUPLES.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + ACCUMULATE_TUPLES + " supplied by user, using default value=" + Configuration.accumulateTuples);
        } else {
            try {
                Configuration.accumulateTuples = Boolean.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(ACCUMULATE_TUPLES + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.accumulateTuples, e);
            }
        }
        logger.info(ACCUMULATE_TUPLES + "=" + Configuration.accumulateTuples);
        
        // extractValue chooses its parser from the type of the current Configuration value and
        // keeps that value when the text fails to parse.
        Configuration.keepAlive = extractValue(htParams, KEEP_ALIVE, Configuration.keepAlive);
        Configuration.cookies  = extractValue(htParams, COOKIES, Configuration.cookies);
        
        tmpValue = htParams.remove(SLEEP_TIME_FOR_FULLY_CONNECT_WAIT.toLowerCase());
        
        if (tmpValue == null) {
            logger.info("No " + SLEEP_TIME_FOR_FULLY_CONNECT_WAIT + " supplied by user, using default value=" + Configuration.sleepTimeMsForWaitForFullyConnect);
        } else {
            try {
                Configuration.sleepTimeMsForWaitForFullyConnect = Long.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(SLEEP_TIME_FOR_FULLY_CONNECT_WAIT + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.sleepTimeMsForWaitForFullyConnect, e);
            }
        }
        logger.info(SLEEP_TIME_FOR_FULLY_CONNECT_WAIT + "=" + Configuration.sleepTimeMsForWaitForFullyConnect);

        tmpValue = htParams.remove(SLEEP_TIMEOUT_FOR_FULLY_CONNECT_WAIT.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + SLEEP_TIMEOUT_FOR_FULLY_CONNECT_WAIT + " supplied by user, using default value=" + Configuration.sleepTimeoutMsForWaitForFullyConnect);
        } else {
            try {
                Configuration.sleepTimeoutMsForWaitForFullyConnect = Long.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(SLEEP_TIMEOUT_FOR_FULLY_CONNECT_WAIT + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.sleepTimeoutMsForWaitForFullyConnect, e);
            }
        }
        logger.info(SLEEP_TIMEOUT_FOR_FULLY_CONNECT_WAIT + "=" + Configuration.sleepTimeoutMsForWaitForFullyConnect);

        tmpValue = htParams.remove(NO_SESSIONS.toLowerCase());
        if (tmpValue == null) {
            logger.info("No " + NO_SESSIONS + " supplied by user, using default value=" + Configuration.noSessionsMode);
        } else {
            try {
                Configuration.noSessionsMode = Boolean.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(NO_SESSIONS + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + Configuration.noSessionsMode, e);
            }
        }
        logger.info(NO_SESSIONS + "=" + Configuration.noSessionsMode);
        
        Configuration.httpClientPerAgent = extractValue(htParams, HTTP_CLIENT_PER_AGENT, Configuration.httpClientPerAgent);
        Configuration.epmSsl = extractValue(htParams, EPM_SSL, Configuration.epmSsl);
        Configuration.managementSsl = extractValue(htParams, MANAGEMENT_SSL, Configuration.managementSsl);
        Configuration.sslKeyStore = extractValue(htParams, SSL_KEY_STORE, Configuration.sslKeyStore);
        Configuration.sslKeyStorePwd = extractValue(htParams, SSL_KEY_STORE_PWD, Configuration.sslKeyStorePwd);
        Configuration.timestampDeltaMillis = extractValue(htParams, TIMESTAMP_DELTA_MILLIS, Configuration.timestampDeltaMillis);

        Configuration.logsAtScenarioDir = extractValue(htParams, LOGS_AT_SCENARIO_DIR, Configuration.logsAtScenarioDir);
        Configuration.logsDirName = extractValue(htParams, LOGS_DIR_NAME, Configuration.logsDirName);
        Configuration.debugModeUrl = extractValue(htParams, DEBUG_ON_URL, Configuration.debugModeUrl);
        Configuration.commaPlaceHolder = extractValue(htParams, COMMA_PLACE_HOLDER, Configuration.commaPlaceHolder);
        // The two percentages are read here but checked together only after the exclusion map,
        // since the check needs both.
        Configuration.lowPercentageOfTuplesForRead = extractValue(htParams, LOW_PERCENTAGE_OF_TUPLES, Configuration.lowPercentageOfTuplesForRead);
        Configuration.highPercentageOfTuplesForRead = extractValue(htParams, HIGH_PERCENTAGE_OF_TUPLES, Configuration.highPercentageOfTuplesForRead);

        // Consumes its key as well, so the exclusion setting is not taken for an attribute entry
        // in the final loop.
        extractHostnameToMonitorNameForExclusion(htParams);
        
        // Both bounds fall back to 100 when they are out of order or outside 1..100. Examples: low
        // 30 and high 20 give 100 and 100; low 0 and high 50 give 100 and 100; low 20 and high 80
        // are kept.
        if (Configuration.lowPercentageOfTuplesForRead > Configuration.highPercentageOfTuplesForRead) {
            logger.error("lowPercentageOfTuplesForRead > highPercentageOfTuplesForRead, therefore setting both to 100");
            Configuration.highPercentageOfTuplesForRead = 100;
            Configuration.lowPercentageOfTuplesForRead = 100;
        } else {
            if (Configuration.lowPercentageOfTuplesForRead > 100 || Configuration.highPercentageOfTuplesForRead > 100
                    || Configuration.lowPercentageOfTuplesForRead <= 0 || Configuration.highPercentageOfTuplesForRead <= 0) {
                logger.error("lowPercentageOfTuplesForRead=" + Configuration.lowPercentageOfTuplesForRead + ", highPercentageOfTuplesForRead=" + Configuration.highPercentageOfTuplesForRead + " while values should be > 0, <=100, therefore setting both to 100");
                Configuration.highPercentageOfTuplesForRead = 100;
                Configuration.lowPercentageOfTuplesForRead = 100;
            }

        }
        // The feeder is built before this section is read, so it learns here whether lines are dropped.
        Feeder.randNumOfTuplesRead = !(Configuration.lowPercentageOfTuplesForRead == 100 && Configuration.highPercentageOfTuplesForRead == 100);
        // An unresolved InetSocketAddress has no InetAddress, so a null here means the epm host
        // name could not be resolved. The simulator is stopped and reading fails.
        if(null == Configuration.defaultEPMAddress.getAddress()) {
            logger.error("******************************\n" +
                    "Could not get address of " + Configuration.defaultEPMAddress + "\n" +
                    "please make sure epm param value is correct\n" +
                    "******************************\n");
            Simulator.stop();
            throw new MissingConfigurationData("could not resolve epm address");
        } else if(null == Configuration.defaultEPMAddress.getAddress().getHostName()) {
            logger.error("******************************\n" +
                    "Could not get hostname of " + Configuration.defaultEPMAddress + "\n" +
                    "please make sure epm param value is correct\n" +
                    "******************************\n");
            Simulator.stop();
        }
        // The default connection string is built from the epm host, so these lines depend on the
        // epm address having been set above.
        Configuration.dbConn = extractValue(htParams, DB_CONN, Configuration.defaultEPMAddress.getAddress().getHostName() + ":1521:SIMDB");
        Configuration.dbUser = extractValue(htParams, DB_USER, "simdbuser");
        // Defaults apply only when the key is absent. loggable masks this parameter in every log
        // line that extractValue writes.
        Configuration.dbPwd = extractValue(htParams, DB_PWD, "DB_PASSWORD_PLACEHOLDER");

        // Required, with no default: missing or non-numeric text aborts with
        // MissingConfigurationData.
        tmpValue = htParams.remove(TIME_FACTOR.toLowerCase());
        if (tmpValue == null) {
            throw new MissingConfigurationData("missing time factor");
        }
        try {
            Configuration.timeFactor = Double.valueOf(tmpValue);
        } catch (NumberFormatException ex) {
            logger.error(ex.toString(), ex);
            throw new MissingConfigurationData("invalid playback time factor - should be double");
        }

        tmpValue = htParams.remove(CACHING_POOL_SIZE.toLowerCase());
        // The default is assigned before parsing, so a malformed value falls back to this constant
        // rather than to whatever Configuration held before. The sleep, idle timeout and queue
        // settings below follow the same pattern.
        Configuration.cachingPoolSize = DEFAULT_CACHING_POOL_MAX_SIZE;
        if (tmpValue == null) {
        	logger.info("no caching pool size supplied by user, will use the default value");
        } else {
        	try {
				Configuration.cachingPoolSize = Double.valueOf(tmpValue);
			} catch (NumberFormatException ex) {
				logger.error("bad format caching pool size supplied by user, will use the default value\n", ex);
			}
        }
        logger.info("Caching pool size = " + Configuration.cachingPoolSize);
        
        tmpValue = htParams.remove(CACHING_POOL_SLEEP_MILLIS.toLowerCase());
        Configuration.cachingPoolSleepMillis = DEFAULT_CACHING_POOL_SLEEP_MILLIS;
        if (tmpValue == null) {
            logger.info("no caching pool sleep millis supplied by user, will use the default value");
        } else {
            try {
                Configuration.cachingPoolSleepMillis = Long.valueOf(tmpValue);
            } catch (NumberFormatException ex) {
                logger.error("bad format caching pool sleep millis supplied by user, will use the default value\n", ex);
            }
        }
        logger.info("Caching pool sleep millis = " + Configuration.cachingPoolSleepMillis);

        //http.client.

        tmpValue = htParams.remove(HTTP_CLIENT_IDLE_TIMEOUT.toLowerCase());
        Configuration.httpClientIdleTimeoutMillis = DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT;
        if (tmpValue == null) {
            logger.info("no http client idle timeout millis supplied by user, will use the default value");
        } else {
            try {
                Configuration.httpClientIdleTimeoutMillis = Long.valueOf(tmpValue);
            } catch (NumberFormatException ex) {
                logger.error("bad format supplied by user, will use the default value\n", ex);
            }
        }
        logger.info("Http client idle timout in millis = " + Configuration.httpClientIdleTimeoutMillis);

        tmpValue = htParams.remove(HTTP_CLIENT_DELETE_IDLE_CONNECTIONS_EVERY_NUM_OF_INVOKES.toLowerCase());
        if (tmpValue == null) {
            // Here the default is assigned only when the key is absent. A malformed value logs an
            // error and leaves the earlier Configuration value in place.
            Configuration.httpClientNumOfInvokesForCleanConnections = DEFAULT_HTTP_CLIENT_NUM_OF_INVOKES_FOR_CLEAN;
            logger.info("No " + HTTP_CLIENT_DELETE_IDLE_CONNECTIONS_EVERY_NUM_OF_INVOKES + " supplied by user, using default value=" + DEFAULT_HTTP_CLIENT_NUM_OF_INVOKES_FOR_CLEAN);
        } else {
            try {
                Configuration.httpClientNumOfInvokesForCleanConnections = Integer.valueOf(tmpValue);
            } catch (Exception e) {
                logger.error(HTTP_CLIENT_DELETE_IDLE_CONNECTIONS_EVERY_NUM_OF_INVOKES + " supplied in connection file is invalid. value read = <" + tmpValue + ">\n"
                        + "Using default value=" + DEFAULT_HTTP_CLIENT_NUM_OF_INVOKES_FOR_CLEAN);
            }
        }

        logger.info(HTTP_CLIENT_DELETE_IDLE_CONNECTIONS_EVERY_NUM_OF_INVOKES + "=" + Configuration.httpClientNumOfInvokesForCleanConnections);
        
        tmpValue = htParams.remove(AGENT_MSG_QUEUE_SIZE_LIMIT.toLowerCase());
        Configuration.agentMsgQueueMaxSize = DEFAULT_AGENT_MSG_QUEUE_SIZE_LIMIT;
        if (tmpValue == null) {
            logger.info("no AgentManager.messagesQueue size limit supplied by user, will use the default value");
        } else {
            try {
                Configuration.agentMsgQueueMaxSize = Double.valueOf(tmpValue);
            } catch (NumberFormatException ex) {
                logger.error("bad format AgentManager.messagesQueue size limit supplied by user, will use the default value\n", ex);
            }
        }
        logger.info("AgentManager.messagesQueue size limit = " + Configuration.agentMsgQueueMaxSize);
        
        tmpValue = htParams.remove(AGENT_MSG_QUEUE_SMALL_SIZE.toLowerCase());
        Configuration.agentMsgQueueSmallSize = DEFAULT_AGENT_MSG_QUEUE_SMALL_SIZE;
        if (tmpValue == null) {
            logger.info("no AgentManager.messagesQueue small size supplied by user, will use the default value");
        } else {
            try {
            	double value = Double.valueOf(tmpValue);
            	// Compares against the limit set just above, so the limit must be read first.
            	// Example: a limit of 5000 with a small size of 8000 ends with a small size of
            	// 5000, while a small size of 3000 is kept.
            	if (value <= Configuration.agentMsgQueueMaxSize) {
            		Configuration.agentMsgQueueSmallSize = value;
            	} else {
            		logger.warn(AGENT_MSG_QUEUE_SMALL_SIZE + "=" + value + " is larger than " + AGENT_MSG_QUEUE_SIZE_LIMIT + "=" + Configuration.agentMsgQueueMaxSize + ", therefore disregarding user config param " + AGENT_MSG_QUEUE_SMALL_SIZE + " and setting " + AGENT_MSG_QUEUE_SMALL_SIZE + "=agentMsgQueueMaxSize");
            		Configuration.agentMsgQueueSmallSize = Configuration.agentMsgQueueMaxSize;
            	}
            } catch (NumberFormatException ex) {
                logger.error("bad format AgentManager.messagesQueue small size supplied by user, will use the default value\n", ex);
            }
        }
        logger.info("AgentManager.messagesQueue small size = " + Configuration.agentMsgQueueSmallSize);

        tmpValue = htParams.remove(AGENT_MSG_QUEUE_SLEEP_MILLIS.toLowerCase());
        Configuration.agentMsgQueueSleepMillis = DEFAULT_AGENT_MSG_QUEUE_SLEEP_MILLIS;
        if (tmpValue == null) {
            logger.info("no AgentManager.messagesQueue sleep millis supplied by user, will use the default value");
        } else {
            try {
                Configuration.agentMsgQueueSleepMillis = Long.valueOf(tmpValue);
            } catch (NumberFormatException ex) {
                logger.error("bad format AgentManager.messagesQueue sleep millis supplied by user, will use the default value\n", ex);
            }
        }
        logger.info("AgentManager.messagesQueue sleep millis = " + Configuration.agentMsgQueueSleepMillis);

        // The account key does not go through extractValue, so a missing key sets it to null
        // rather than keeping an earlier value.
        ScriptReader.extractAccountKey(htParams);
        ScriptReader.extractAccountName(htParams);
        // The keys come from the Simulator.ParamNames names, lowercased to match how
        // addConfigParams stores keys.
        Configuration.valueReplacementMapPropFile = extractValue(htParams, Simulator.ParamNames.propFile.name().toLowerCase(), Configuration.valueReplacementMapPropFile);
        Configuration.configurationOverrideFile = extractValue(htParams, Simulator.ParamNames.configFile.name().toLowerCase(), Configuration.configurationOverrideFile);
        Configuration.mobileDeviceIdConcatWithAccountKey = extractValue(htParams, MOBILE_DEVICE_ID_WITH_ACCOUNT_KEY, Configuration.mobileDeviceIdConcatWithAccountKey);

        // is synch
        tmpValue = htParams.remove(CLOCK_SYNC.toLowerCase());
        if (tmpValue == null) {
            logger.info("no " + CLOCK_SYNC + " supplied by user, will use the default value");
        } else {
            try {
                Configuration.clockSync = Boolean.valueOf(tmpValue);
            } catch (Exception ex) {
                logger.error("bad format of " + CLOCK_SYNC + " supplied by user, will use the default value\n", ex);
            }
        }
        logger.info(CLOCK_SYNC + "=" + Configuration.clockSync);

		// From here on each key is required. A missing key, or a non-numeric value for one of the
		// numeric keys, throws MissingConfigurationData and stops parsing, so the settings after
		// it are not read.
		tmpValue = htParams.remove(IGNORE_TUPLE_ON_AWAITING_SESSION_CONNECTION.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing " + IGNORE_TUPLE_ON_AWAITING_SESSION_CONNECTION);
		}

        // No parse error is possible here: anything other than "true" gives false.
        Configuration.ignoreOnTupleNoSession = Boolean.valueOf(tmpValue);

        tmpValue = htParams.remove(IGNORE_TUPLE_ONSESSION_CONNECTION.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing " + IGNORE_TUPLE_ONSESSION_CONNECTION);
		}

        Configuration.ignoreOnTupleSessionConnection = Boolean.valueOf(tmpValue);

        tmpValue = htParams.remove(SESSION_TUPLE_PUT_BACK_DELAY.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing " + SESSION_TUPLE_PUT_BACK_DELAY);
		}
        try {
            Configuration.tupleSessionPutBackDelay = Long.valueOf(tmpValue);
        } catch (NumberFormatException ex) {
            logger.error(ex.toString(), ex);
            throw new MissingConfigurationData("invalid " + SESSION_TUPLE_PUT_BACK_DELAY + " - should be long");
        }

        tmpValue = htParams.remove(SESSION_LOCAL_PATH_IDS_FACTOR.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing " + SESSION_LOCAL_PATH_IDS_FACTOR);
		}
        try {
            Configuration.sessionLocalPathIdsFactor = Integer.valueOf(tmpValue);
        } catch (NumberFormatException ex) {
            logger.error(ex.toString(), ex);
            throw new MissingConfigurationData("invalid " + SESSION_LOCAL_PATH_IDS_FACTOR + " - should be Integer");
        }

        tmpValue = htParams.remove(COMPRESSION_LEVEL.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing compression level value");
		}
        try {
            Configuration.compressionLevel = Integer.valueOf(tmpValue);
        } catch (NumberFormatException ex) {
            logger.error(ex.toString(), ex);
            throw new MissingConfigurationData("invalid compression level - should be integer");
        }

        tmpValue = htParams.remove(COMPRESSION_IS_ON.toLowerCase());
		if (tmpValue == null) {
			throw new MissingConfigurationData("missing " + COMPRESSION_IS_ON);
		}

        Configuration.compressionIsOn = Boolean.valueOf(tmpValue);

        // The delimiter key is checked with get and taken out with remove only when present.
        // Without it, tuple values split on commas and LineParser.commaPattern is left as it was.
        if (htParams.get("tuple.file.value.delimiter")==null) {
        	//use , 
        	Configuration.FILE_VALUES_DELIMITER = ",";
        } else {
        	//use non , delimiter
        	Configuration.FILE_VALUES_DELIMITER = htParams.remove("tuple.file.value.delimiter");
        	// The value is compiled as a regular expression, so a character such as | or . keeps
        	// its regex meaning. It cannot contain a comma, since config lines are split on commas
        	// first.
        	LineParser.commaPattern = Pattern.compile(Configuration.FILE_VALUES_DELIMITER);
        }
        logger.info("tuple.file.value.delimiter=" + Configuration.FILE_VALUES_DELIMITER);

        Configuration.idsFromDbTableFile = extractValue(htParams, IDS_FROM_DB_TABLE, Configuration.idsFromDbTableFile);
        Configuration.dbTablesFileName = extractValue(htParams, DB_TABLE_FILE_NAME, Configuration.dbTablesFileName);
        Configuration.monitorNamesMapping = extractValue(htParams, MONITOR_NAMES_MAPPING_FILE_NAME, Configuration.monitorNamesMapping);
        Configuration.reconnect = extractValue(htParams, RECONNECT, Configuration.reconnect);

        Configuration.useIdFormatInput = extractValue(htParams, USE_OLD_FORMAT_INPUT_PARAM, Configuration.useIdFormatInput);
        Configuration.useIdFormatInput = extractValue(htParams, USE_ID_FORMAT_INPUT_PARAM, Configuration.useIdFormatInput);




        // The current template's name serves as the default, so an absent key leaves the template
        // unchanged.
        String modeName = extractValue(htParams, ARC_TRANSFORM_METHOD, Configuration.arcTransformTemplate.name());
        Configuration.arcTransformTemplate = Configuration.ArcTransformTemplate.getArcTransformTemplateByName(modeName);
        logger.info("Configuration.arcTransformTemplate.name()={}", Configuration.arcTransformTemplate.name());

        if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.gson) {
            logger.info("Not using ftl files, Serialization via Gson !!!");
        }
        
        // Runs after the input-format keys were read, so for jsonInput it overrides whatever the
        // config file said.
        if ((Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.jsonInput)) {
        	Configuration.useIdFormatInput = true;
        	logger.info("Setting useIdFormatInput to true because ArcTransformTemplate = jsonInput");
        }

        Configuration.updateTupleFilesRuntime = extractValue(htParams, UPDATE_TUPLE_FILES_RUNTIME_PARAM, Configuration.updateTupleFilesRuntime);

        // These keys are given as literal names rather than constants; like all the others, they
        // are lowercased on lookup.
        Configuration.USE_TUPLES_ENCRYPTION = extractValue(htParams, "use.tuple.encryption", Configuration.USE_TUPLES_ENCRYPTION);
        Configuration.ADDITIONAL_PRE_PROCESS_MARKERS_FILE = extractValue(htParams, "additonal.pre.process.markers.file", Configuration.ADDITIONAL_PRE_PROCESS_MARKERS_FILE);
        Configuration.SIMULATOR_ACTIVEMQ_BROKER_URL = extractValue(htParams, "jms.broker.url", Configuration.SIMULATOR_ACTIVEMQ_BROKER_URL);
        Configuration.TIMEFRAME_TUPLE_BEHAVIOUR = extractValue(htParams, "set.timeframe.behaviour", Configuration.TIMEFRAME_TUPLE_BEHAVIOUR);

        // remaining params are attribute id -> data type entries
        Hashtable<Integer, AttributeDataType> attributesDataTypeMap = new Hashtable<Integer, ScriptReader.AttributeDataType>();
        // Reads values with get and does not remove entries, so the Hashtable is not modified
        // while its keys are iterated.
        for (String id : htParams.keySet()) {
            tmpValue = htParams.get(id);

            if (tmpValue == null) {
                logger.info("Attribute [" + id + "] was ignored since has null value");
                continue;
            }

			// Both parses only validate. NumberFormatException from a non-numeric key is a
			// subclass of IllegalArgumentException, so one catch covers both a bad key and a bad
			// type name. Example: 42=Double is kept, while 42=double and foo=Double are dropped.
			try {
                AttributeDataType.valueOf(tmpValue);
                Integer.valueOf(id);
			} catch (IllegalArgumentException ex) {
				// Compared case-insensitively, though addConfigParams has already lowercased every
				// key.
				if (id.equalsIgnoreCase("automatic.measurements")) {
					// skipped without a warning
					continue;
				}
				logger.warn("Unknown attribute [" + id + "] was ignored");
				continue;
			}

			// A key reaches this point only if its value names an AttributeDataType and the key
			// parses as an integer attribute id.
			attributesDataTypeMap.put(Integer.valueOf(id), AttributeDataType.valueOf(tmpValue));
        }
        // Put after the loop, so these ids are Integer whatever the config file assigned to them.
        attributesDataTypeMap.put(-6, AttributeDataType.Integer);
        attributesDataTypeMap.put(-5, AttributeDataType.Integer);
        attributesDataTypeMap.put(LineParser.DEVICE, AttributeDataType.Integer);

        // Replaces the whole table. The forced entries make it non-empty, so getAttributeType
        // consults it from now on.
        Configuration.attributesDataTypeMap = attributesDataTypeMap;
    }

	public static void extractHostnameToMonitorNameForExclusion(Hashtable<String, String> htParams) {
		// Starts from the empty string, so an absent key reaches the isEmpty check and nothing is
		// changed.
		String epToMonitorForExclusion = "";
		epToMonitorForExclusion = extractValue(htParams, HOSTNAME_TO_APPLICATIONS_FOR_EXCLUSION, epToMonitorForExclusion);

		// The value has the form host;monitor, split on semicolons, and only the first two parts
		// are used: "h1;m1" yields a one-entry map from h1 to m1. An absent or empty value leaves
		// Configuration.hostnameToExcludedMonitor untouched.
		if (!StringUtils.isEmpty(epToMonitorForExclusion)) {
			Configuration.hostnameToExcludedMonitor = new HashMap<>();
			String[] split = epToMonitorForExclusion.split(";");
			Configuration.hostnameToExcludedMonitor.put(split[0], split[1]);
			logger.info("extractHostnameToMonitorNameForExclusion: {}", Configuration.hostnameToExcludedMonitor.toString());
		}
	}

	public static void extractAccountName(Hashtable<String, String> htParams) {
		// An absent key keeps the current account name. Either way, the result is then passed
		// through Account.fixAccountName.
		Configuration.accountName = extractValue(htParams, ACCOUNT_NAME, Configuration.accountName);

		Configuration.accountName = Account.fixAccountName(Configuration.accountName, logger);
	}

	public static void extractAccountKey(Hashtable<String, String> htParams) {
		// Read directly rather than through extractValue, so there is no default: an absent key
		// leaves the account key null, and the text "-1" is also turned into null.
		Configuration.accountKey = htParams.remove(ACCOUNT.toLowerCase());

        if (Configuration.accountKey != null) {
            if (Configuration.accountKey.equalsIgnoreCase("-1")) {
                Configuration.accountKey = null;
            }
        }
        logger.info(ACCOUNT + "=" + Configuration.accountKey);
	}

	// passwords are masked when logged
	private static Object loggable(String paramName, Object value) {
		// Only these two parameter names are masked, compared without regard to case. The check
		// applies both to raw text and to the defaults passed in.
		if (DB_PWD.equalsIgnoreCase(paramName) || SSL_KEY_STORE_PWD.equalsIgnoreCase(paramName)) {
			return "****";
		}
		return value;
	}

	/**
	 * Removes the lowercased key from htParams, so each key is consumed once: a second call for
	 * the same key finds it absent and returns the default. The runtime type of the default picks
	 * the parser. Integer, Long and Boolean are parsed; anything else, including a null default,
	 * gets the raw text. A parse failure logs an error and keeps the default, so a default of 5
	 * with the text "abc" returns 5.
	 */
	public static <T> T  extractValue(Hashtable<String, String> htParams, String paramName, T defaultParamValue) {
		T value = defaultParamValue;
		String tmpValue = htParams.remove(paramName.toLowerCase());

		if (tmpValue == null) {
			logger.info("No " + paramName + " supplied by user, using default value=" + loggable(paramName, defaultParamValue));
		} else {
            try {
                if(defaultParamValue instanceof Integer){
                    value = (T) Integer.valueOf(tmpValue);
                }
                else if(defaultParamValue instanceof Long){
                    value = (T) Long.valueOf(tmpValue);
                }
                else if(defaultParamValue instanceof Boolean){
                    value = (T) Boolean.valueOf(tmpValue);
                }
                else if(defaultParamValue instanceof String){
                    value = (T) String.valueOf(tmpValue);
                }
                else{
                    value = (T) String.valueOf(tmpValue);
                }
            } catch (Exception e) {
				logger.error(paramName + " supplied in connection file is invalid. value read = <" + loggable(paramName, tmpValue) + ">\n"
						+ "Using default value=" + loggable(paramName, defaultParamValue), e);
			}
		}

		// value can be null here only when the default was null and no text was read; it then
		// stays null.
		if (value == null) {
			logger.error(paramName + " supplied in connection file is invalid, got null value. value read = <" + loggable(paramName, tmpValue) + ">\n"
					+ "Using default value=" + loggable(paramName, defaultParamValue));
			value = defaultParamValue;
		}
		logger.info(paramName + "=" + loggable(paramName, value));
		return value;

	}

	public static void configureEpmAdress(String epmIp, int port) {
        // The host name is resolved when the address is built. The table holds the same address
        // under key 1, and a fresh table replaces any earlier one.
        Configuration.defaultEPMAddress = new InetSocketAddress(epmIp, port);
	    Configuration.epmAddresses = new Hashtable<Integer, InetSocketAddress>();
		Configuration.epmAddresses.put(1, Configuration.defaultEPMAddress);
        logger.info("EPM ip and port: " + Configuration.defaultEPMAddress);
	}

	public static void configureManagementsAddress(String ip, int port) {
        // Also resolves the host immediately. An unresolvable host still yields an address object,
        // but one with no InetAddress.
        Configuration.ManagementAddress = new InetSocketAddress(ip, port);
        logger.info("Management ip and port: " + Configuration.ManagementAddress);
    }


    /**
     * Returns the next script line, or null once every source is exhausted or after an unexpected
     * error. In no-feeder mode readConfig must have run first; otherwise currentReader is null and
     * this returns null straight away.
     */
    String readLine() {
			try {
                if (usingInternalFeeder) {
                    // A tuple folder switch reopens the feeder's reader under the same lock.
                    synchronized (Feeder.class) {
                        return feeder.readLine();
                    }
                }

            	if (currentReader == null) {
					return null;
				}

				String line = currentReader.readLine();
				if (line != null) {
					return line;
				}

				// if we got here, we've reached the eof - must switch to next file
				logger.info("readLine: line is null, trying to switch to next file if exists");
				// Closing and nulling before the loop means that a later call, made after the last
				// file, returns null at the check above instead of reading a closed reader.
				currentReader.close();
				currentReader = null;

				// Empty files are skipped. With files a, b and c where b is empty, the end of a
				// opens b, finds no line, closes it and returns the first line of c.
				do {
					// With a single entry, or at the last entry, this is false and the walk ends
					// with currentReader left null.
					if (currFileIndex < files.size() - 1) { // hasNext
						String filePath = files.get(++currFileIndex);
						currentReader = new BufferedReader(new FileReader(filePath));
						line = currentReader.readLine();
						if (line != null) {
							return line;
						}
						currentReader.close();
						currentReader = null;
					} else {
						// no more lines to read
						logger.warn("readLine: No more lines to read, returning null");
						return null;
					}
				} while (true);
			} catch (IOException e) {
                // When the FileReader constructor fails, currentReader was already nulled before
                // the loop, so there is nothing to close. currFileIndex already points at the file
                // that failed, so the retry moves past it rather than reopening it.
                if (currentReader != null) {
                    logger.error("readLine: the file " + files.get(currFileIndex) + " failed to open");
                    try {
                        currentReader.close();
                    } catch (IOException ex) {
                        logger.error("readLine: IOException when trying to close file " + files.get(currFileIndex));
                    }
                }

                // keep reading - switch to next file
                currentReader = new BufferedReader(new StringReader(""));
				// The empty reader reports end of input at once, so the recursive call goes
				// straight on to the next file. Each failing file in a row adds one level of
				// recursion.
				return readLine();
            } catch (Exception e) {
                logger.error("readLine: Exception when trying to read file " + files.get(currFileIndex) + ", e=" + e.getMessage() + "\n" +
                        "returning null");
				// Any other exception ends this call with null, the same value callers get after
				// the last file.
				return null;
			}
	}

	/**
	 * adds the key=value pairs of the line to htParams
	 */
	private void addConfigParams(String line, Hashtable<String, String> htParams) {
		// Keys are trimmed and lowercased, while values are only trimmed and keep their case. Each
		// comma-separated piece must hold exactly one equals sign: "a=1, B = x" stores a as 1 and
		// b as x, while "k=v=w" or a piece with no = is dropped with a warning. A comma therefore
		// cannot appear inside a value.
		String pair[] = new String[2];
		for (String str : line.split(",")) {
			pair = str.split("=");
			if (pair.length != 2) {
				logger.warn("addConfigParams: the line " + line + " was ignored");
                logger.debug("If this line is not a 'config' line, make sure you have put a 'config delimiter' in the end of the config lines. Expected config delimiter="+ GENERAL_CONFIG_DELIMITER);
            } else {
				htParams.put(pair[0].trim().toLowerCase(), pair[1].trim());
			}
		}
	}

	public String getNextLine() {
		return nextLine;
	}

	public void setNextLine(String nextLine) {
		this.nextLine = nextLine;
	}

	/**
	 * Built-in fallback for ids the config does not type. Listed ids are checked first, then the
	 * two inclusive ranges, and String covers everything else, so it never returns null. Example:
	 * 100110 and 10025 give Double, while 10030 gives String.
	 */
	public static AttributeDataType getAttributeDataType(Integer key) {
		switch (key)
		{
			case -6: return AttributeDataType.Integer;
			case -5: return AttributeDataType.Integer;
			case -4: return AttributeDataType.String;
			case -3: return AttributeDataType.String;
			case -2: return AttributeDataType.String;
			case -1: return AttributeDataType.Integer;
			case -10: return AttributeDataType.String;
			case 1: return AttributeDataType.String;
			case 5: return AttributeDataType.String;
			case 11: return AttributeDataType.String;
			case 13: return AttributeDataType.String;
			case 14: return AttributeDataType.String;
			case 15: return AttributeDataType.String;
			case 18: return AttributeDataType.String;
			case 87: return AttributeDataType.String;

			case 1001: return AttributeDataType.Byte;
			case 10017: return AttributeDataType.Double;
			case 10011: return AttributeDataType.Byte;
			case 32093: return AttributeDataType.Double;
			case 32015: return AttributeDataType.Integer;
		}

		// The range checks are reached only for ids that matched none of the cases above.
		if (key >= 100100 && key <= 100124)
		{
			return AttributeDataType.Double;
		}

		if (key >= 10021 && key <= 10029)
		{
			return AttributeDataType.Double;
		}

		return AttributeDataType.String;
	}

    /**
     * feeder is only assigned in internal feeder mode. Without it there are no feeder states, and
     * the current file is the open script file (or "-" for stdin).
     */
    public boolean isConnectionState() {
        // False outside internal feeder mode, since feeder is then null.
        return feeder != null && feeder.isConnectionState();
    }
    /**
     * Same null guard: false when there is no feeder.
     */
    public boolean isStaticsState() {
        return feeder != null && feeder.isStaticsState();
    }

    public boolean isAfterConnectionState() {
        // Reads feeder without a null check, so it may only be called in internal feeder mode.
        // True once the feeder has left both BEFORE_SIMULATION and CONN.
        return feeder.simulationFeederState != Feeder.SimulationFeederState.BEFORE_SIMULATION && feeder.simulationFeederState != Feeder.SimulationFeederState.CONN;
    }
    public boolean isInTupleState() {
        // True only in the TUPLES state, and false when there is no feeder.
        return feeder != null && feeder.simulationFeederState == Feeder.SimulationFeederState.TUPLES;
    }

    public String getCurrentFileName() {
        // In standard-input mode this returns "-" rather than the "STDIN" entry stored in files.
        return feeder != null ? feeder.getCurrentFileName() : usingStdIn ? STDIN_ARG : files.get(currFileIndex);
    }

    public int getCurrFileNum() {
        // Reads feeder without a null check, so it is only valid in internal feeder mode.
        return feeder.getLoadedFilesNum();
    }

    public String toStringFeeder() {
        // String.valueOf yields "null" when there is no feeder, so this can be called in every
        // mode.
        return String.valueOf(feeder);
    }
}
