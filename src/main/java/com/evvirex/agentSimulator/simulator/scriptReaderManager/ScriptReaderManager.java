/*
 * Reads scenario script lines on a dedicated thread, parses each into a delayed message, and hands
 * it to the agent manager with a cumulative trigger time. A singleton is set up by initialize from
 * the command-line arguments: key=value parameters, config overrides, the value-replacement map
 * and DB statistics. Only then may start be called, because start runs the thread that initRunner
 * builds. While reading the connection and statics sections it counts connect and session-connect
 * messages and can block until the counts of fully connected agents and sessions catch up. A
 * shared command counter throttles reading, and optional attribute diversity injects static
 * messages and contextual suffixes.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.AttributeDiversity;
import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.FullyConnectedState;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.SessionConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptConnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptExitMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleJsonMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptExistingAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptRegisterMessage;
import com.evvirex.agentSimulator.simulator.statistics.DbConfiguration;
import com.evvirex.agentSimulator.simulator.statistics.StatisticsManager;
import com.evvirex.agentSimulator.simulator.util.ArgumentsParser;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.OrderedProperties;
import com.evvirex.agentSimulator.simulator.util.ReportUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;
import com.evvirex.agentSimulator.simulator.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance is shared through instance(). The constructor resets connectMessagesNum,
 * sessionConnectMessagesNum and areAllSessionsConnected. The static timeAggregator and commandCnt
 * are reset only by readOver, so they carry over when the singleton is recreated.
 */
public class ScriptReaderManager {

    private final static Logger logger = LoggerFactory.getLogger(ScriptReaderManager.class);
    /**
     * Guards singleton creation and the updates and resets of commandCnt and timeAggregator.
     */
    private static Object lock = new Object();
    private static ScriptReaderManager instance = null;
    private LineParser lineParser = new LineParser();
    private boolean hasReportMsgBeenRead = false;
    /**
     * Set by waitForSessionsToConnect once sessions are connected. The next tuple message records
     * its file name in firstTupleFileName and clears this flag, so only that first tuple's file is
     * recorded.
     */
    private boolean isFirstTuple = false;
    /**
     * Becomes true only when waitForSessionsToConnect's loop ends without a timeout. The
     * constructor puts it back to false.
     */
    public static boolean areAllSessionsConnected = false;
    private static String firstTupleFileName = "";

    /**
     * Counts connect messages read while the reader is in its connection state.
     * waitForPhysicalEpsToConnect waits until the FullyConnectedState counter reaches this number.
     */
    public static int connectMessagesNum = 0;
    /**
     * Counts tuple messages read in the connection state, and in the statics state when waiting is
     * enabled. waitForSessionsToConnect compares it with the SessionConnectedState counter.
     */
    private int sessionConnectMessagesNum = 0;
    /**
     * Makes the physical-endpoint wait run at most once per instance, even though several messages
     * call it.
     */
    private boolean waitedForPhysicalEpsToConnect = false;

    Map<Integer, List<String>> epToListOfTupleLines;
    int currentTupleFileNum = 0;
    String currentTupleFileName;

    /**
     * Distinct comment lines already logged, so a comment that repeats in the script is logged
     * only once.
     */
    Set<String> comments = new HashSet<>();
    /**
     * Cleared by stop. The Runner checks it after each read, so reading ends at the next line; a
     * new instance starts with it true.
     */
    private boolean loopCond = true;

    /**
     * The same array is handed to ScriptReader and is used by findDbTablesFile to locate files
     * next to the scenario.
     */
    public static String[] files;// for STDIN, the file name will be "-". for INTERNAL_FEEDER, the file name will be INTERNAL_FEEDER
    private static ScriptReader scriptReader;
    private AttrDiversityManager attrDiversityManager;
    /**
     * Placeholder value stored in validator, because Hashtable rejects null values. Only the
     * presence of a key is tested.
     */
    private static String dummy = new String();
    /**
     * Agent ids that have been opened by a connect, register or existing-app message. An id is
     * removed again when its disconnect message passes validation.
     */
    private Hashtable<Integer, String> validator = new Hashtable<Integer, String>();
    /**
     * Running sum of the timestamps of all enqueued messages. Each message's trigger is the sum
     * including its own timestamp.
     */
    private static long timeAggregator = 0;
    /**
     * Read without the lock by processLine's throttle loop, so it is volatile. Every change goes
     * through lock.
     */
    private static volatile int commandCnt = 0;
    protected Thread execThread;
    /**
     * Increments only while trace logging is enabled, so it counts the throttle sleeps only in
     * that case.
     */
    private int sleepCounter = 0;
    private boolean isAttrDiversityMode = false;
    public static boolean isContextualDiversityMode = false;
    /**
     * Sum of message timestamps since the last attribute change point. It is reset to 0 each time
     * isTimeToChange fires.
     */
    private long accumulatedTime = 0;

    /**
     * Resets the static counters so that an instance created after instanceNullify counts connect
     * messages from zero.
     */
    private ScriptReaderManager() {
        logger.info("connectMessagesNum={}", connectMessagesNum);
        connectMessagesNum = 0;
        sessionConnectMessagesNum = 0;
        areAllSessionsConnected = false;
        logger.info("after: connectMessagesNum={}", connectMessagesNum);
    }

    /**
     * Lazily creates the instance under lock. The return reads the field after leaving the
     * synchronized block.
     */
    public static ScriptReaderManager instance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ScriptReaderManager();
            }
        }
        return instance;
    }

    /**
     * The next instance() call builds a fresh object and reruns the constructor's resets. A Runner
     * thread that is already running is left alone.
     */
    public static void instanceNullify() {
        synchronized (lock) {
            instance = null;
        }

    }

    /**
     * Find the DB tables file.
     * When files were given, it is searched in the following order:
     *
     * 1) <ACCOUNT_KEY><dbTablesFileName> in the parent of the directory of the scenario file
     * 2) <dbTablesFileName> in the directory of the scenario file
     * 3) <dbTablesFileName> in the parent of the directory of the scenario file
     *
     * Otherwise (tests), _test<dbTablesFileName> or <dbTablesFileName> in the working directory.
     * returns null in case the test file isn't found.
     * results are logged
     *
     * @return one of the above, or null
     */
    public static String findDbTablesFile(String dbTablesFileName) {
        String origDbTablesFileName = dbTablesFileName;
        // Scenario mode searches relative to files[1] (files[0] when it is the only one). If no
        // candidate exists, the error is reported and the empty string is returned rather than null.
        if (files != null) {
            // Example with separator "/" and files[1]="a/b/scen.txt": dirParts is [a, b,
            // scen.txt], the loop leaves dbTableFile="a/b/" and tmp="a/" (the parent). With a
            // single path part both stay empty, so the lookups are relative to the working
            // directory.
            String[] dirParts = files[Math.min(1, files.length - 1)].split(Pattern.quote(File.separator));
            String dbTableFile = "";
            String tmp = "";
            for (int i = 0; i < dirParts.length - 1; i++) {
                tmp = dbTableFile;
                dbTableFile += dirParts[i] + File.separator;
            }
            String dbTablesValue = "";
            // The account-key-prefixed name is tried only in the parent directory, and only when
            // an account key is set.
            if ((Configuration.accountKey != null) &&
                    new File(tmp + Configuration.accountKey + dbTablesFileName).exists()) {

                dbTablesValue = tmp + Configuration.accountKey + dbTablesFileName;
            }
            else if (new File(dbTableFile + dbTablesFileName).exists()) {
                dbTablesValue = dbTableFile + dbTablesFileName;
            }
            else if (new File(tmp + dbTablesFileName).exists()) {
                dbTablesValue = tmp + dbTablesFileName;
            }
            else {
                ReportUtil.error("Could not find db tables file", true);
            }
            logger.info("findDbTablesFile: result=[{}]", dbTablesValue);
            return dbTablesValue;
        }
        else {
            // In test mode the "_test"-prefixed copy in the working directory takes precedence
            // over the plain name.
            String testDbTables = "_test" + dbTablesFileName;
            if (new File(testDbTables).exists()) {
                return testDbTables;
            }
            else if (new File(origDbTablesFileName).exists()) {
                return dbTablesFileName;
            }
            else {
                logger.error("findDbTablesFile for tests: couldn't file name=" + testDbTables);
            }
            // Reached only when neither the test copy nor the plain file exists.
            return null;
        }
    }

    /**
     * Arguments are parsed before readConfig because they can set the override config file and the
     * replacement map that readConfig and its helpers use. After the configuration is read, the DB
     * statistics are set up and the reader thread is created, but that thread is not started.
     */
    public void initialize(String[] args) throws MissingConfigurationData, IOException, ParsingException, MissingFileException {
        logger.info("initialize was called with parameters: " + Arrays.toString(args));
        logger.info("For STDIN mode (external feeder), give the following parameter: '-'");
        logger.info("For INTERNAL_FEEDER mode, give the following parameter: 'INTERNAL_FEEDER'");
        logger.info("For 'no feeder' mode, give the a list of blank separated files");
        files = args;
        parseKeyValueArguments(args);// parse key=value arguments
        readConfig();
        // initReplacementMap loads only while the map is still empty, so a map already loaded from
        // the propFile argument wins over the configured file.
        initReplacementMap(Configuration.valueReplacementMapPropFile);
        lineParser.preProcessTupleService.printReplacementMap();
        // readConfig has already run, so its StatisticsManager.initLog check saw the
        // dbConfiguration value from before this assignment.
        Configuration.dbConfiguration = new DbConfiguration();
        try {
            Configuration.dbConfiguration.load();
            Properties properties = Configuration.dbConfiguration.getProperties();
            // A DB configuration with no properties turns statistics off instead of initializing
            // the StatisticsManager.
            if (properties == null || properties.size() == 0) {
                logger.info("Statistics will not be written to db");
                StatisticsManager.setActive(false);
            }
            else {
                StatisticsManager.instance().init(properties);
            }
        }
        catch (Exception e) {
            String message = "Simulator statistics will not be written to db";
            System.out.println(message);
            logger.info(message, e);
            StatisticsManager.setActive(false);
            // Any failure while loading or initializing also disables statistics, and it drops the
            // DB configuration so later code sees it as absent.
            Configuration.dbConfiguration = null;
        }

        initRunner();
        logger.info("initialize ended");
    }

    private void initRunner() {
        logger.info("initRunner");
        Runner runner = new Runner();
        // The thread is only created here. start() launches it.
        execThread = new Thread(runner);
        execThread.setName("ScriptReader");
    }

    /**
     * Only the Simulator.ParamNames keys are read from the key=value arguments. Their count is
     * stored in ScriptReader.numOfKeyValueParams.
     */
    private void parseKeyValueArguments(String[] args) {
        Map<Simulator.ParamNames, String> paramNamesStringMap = ArgumentsParser.parseKeyValue(args, logger, Simulator.ParamNames.class);
        ScriptReader.numOfKeyValueParams = paramNamesStringMap.size();
        logger.info("numOfKeyValueParams=" + ScriptReader.numOfKeyValueParams);

        //Init replacement properties
        if (paramNamesStringMap.containsKey(Simulator.ParamNames.propFile)) {
            String valueReplacementPropFileName = paramNamesStringMap.get(Simulator.ParamNames.propFile);
            initReplacementMap(valueReplacementPropFileName);
        }

        if (paramNamesStringMap.containsKey(Simulator.ParamNames.firstTupleFileSerialNum)) {
            try {
                // A non-integer value prints an error and ends the JVM with status -1.
                Feeder.firstTupleFileNum = Integer.parseInt(paramNamesStringMap.get(Simulator.ParamNames.firstTupleFileSerialNum));
            }
            catch (NumberFormatException e) {
                String msg = Simulator.ParamNames.firstTupleFileSerialNum + " should get a value of an integer. Actual value=" + paramNamesStringMap.get(Simulator.ParamNames.firstTupleFileSerialNum);
                System.err.println(msg);
                logger.error(msg);
                System.exit(-1);
            }
        }

        if (paramNamesStringMap.containsKey(Simulator.ParamNames.configFile)) {
            // Only the name is recorded here. readConfig loads it through overrideConfigWithFile.
            Configuration.configurationOverrideFile = paramNamesStringMap.get(Simulator.ParamNames.configFile);
        }
    }

    /**
     * Runs only for a non-empty name while the replacement map is still empty, so the first
     * successful load wins and later calls are ignored. The file name is recorded in Configuration
     * before the load. Load errors are logged and not rethrown.
     */
    private void initReplacementMap(String valueReplacementPropFileName) {
        if (!StringUtils.isEmpty(valueReplacementPropFileName) && lineParser.isEmptyReplacementMap()) {
            try {
                logger.info("initReplacementMap, file={}", valueReplacementPropFileName);
                Configuration.valueReplacementMapPropFile = valueReplacementPropFileName;

                OrderedProperties properties = FileUtil.loadOrderedPropertiesFromFile(valueReplacementPropFileName);
                if (properties == null) {
                    logger.error("initReplacementMap: Failed loading from file=[{}]", valueReplacementPropFileName);
                    Simulator.stop();
                }
                lineParser.populateReplacementMap(properties);
            } catch (Exception e) {
                logger.error("Could not load value replacement properties from file=" + valueReplacementPropFileName);
            }
        }
    }

    /**
     * Each call with a non-empty name replaces overrideConfigParams with a new table filled from
     * the file. With an empty name any existing table is kept, and it stays null if none was
     * built, in which case overrideConfigParams returns early.
     */
    private void overrideConfigWithFile(String configFileName) {
        if (!StringUtils.isEmpty(configFileName)) {
            Configuration.overrideConfigParams = new Hashtable<String, String>();
            try {
                logger.info("overrideConfigWithFile, file={}", configFileName);
                Configuration.configurationOverrideFile = configFileName;

                OrderedProperties properties = FileUtil.loadOrderedPropertiesFromFile(configFileName);
                if (properties == null) {
                    logger.error("overrideConfigWithFile: Failed loading config from file=[{}]", configFileName);
                    Simulator.stop();
                }
                Set<String> stringPropertyNames = properties.stringPropertyNames();
                for (String name : stringPropertyNames) {
                    // Keys are lowercased when stored, so two names that differ only in case keep
                    // the value of the one read last.
                    Configuration.overrideConfigParams.put(name.toLowerCase(), properties.getProperty(name));
                }
            } catch (Exception e) {
                logger.error("overrideConfigWithFile: Could not load values from file=" + configFileName);
            }
            // only the keys are logged, the values may hold credentials
            logger.info("Configuration.overrideConfigParams=" + Configuration.overrideConfigParams.keySet());
        }
        else {
            logger.info("overrideConfigWithFile: no file");
        }
    }

    public void start() {
        logger.info("start was called");
        // execThread is created by initialize, so initialize must run before start.
        logger.info("start: state of execThread={}", execThread.getState());
        if (Simulator.restartingNow.get()) {
            // A Thread object can be started only once, so during a restart execThread goes
            // through ThreadUtil.newThreadIfNeeded with a fresh Runner before it is started.
            execThread = ThreadUtil.newThreadIfNeeded(execThread, new Runner());
        }

        execThread.start();

        logger.info("start ended");
    }

    /**
     * Rewinds the script by building a new ScriptReader over the same files. It resets commandCnt
     * and timeAggregator so the triggers of the replayed script start from zero. If the
     * constructor throws, scriptReader keeps the previous reader and the counters are not reset.
     */
    public static void readOver() {
        logger.info("readOver");
        try {
            if (Simulator.restartingNow.get()) {
                logger.info("readOver: restartingNow=true");
            }
            scriptReader = new ScriptReader(files);
            synchronized (lock) {
                commandCnt = 0;
                timeAggregator = 0;
            }
        } catch (Exception e) {
            logger.error("readOver:", e);
        }
    }

    /**
     * Clears loopCond so the Runner stops after its current line. When called from a thread other
     * than the reader, it waits up to 1500 ms for the reader to end, pauses 500 ms, and logs if
     * the reader is still alive. In reconnect mode it then makes sure an instance exists and
     * rewinds the script.
     */
    public void stop() {
        loopCond = false;
        logger.info("stop was called");

        if (execThread != null) {
            loopCond = false;
            // don't try and join the running thread
            if (false == execThread.equals(Thread.currentThread())) {
                try {
                    // give the running thread 1500 mls to return on it's own
                    execThread.join(1500);

                    // sleep for 500 mls and check again
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.error("stop: InterruptedException " + e.getMessage());
                } catch (Exception e) {
                    logger.error("stop: Exception " + e.getMessage());
                }

                if (execThread.getState() != Thread.State.TERMINATED) {
                    logger.info("working thread wasn't stopped properly thread didn't achieve terminated state yet ...");
                }
            }
        }
        try {
            // This 60-second pause runs on every call, whichever thread calls stop.
            Thread.sleep(60000);
        }
        catch (InterruptedException e) {
            logger.info("exception while trying to sleep before exiting", e);
        }

        if (Configuration.reconnect) {
            ScriptReaderManager.instance();
            ScriptReaderManager.readOver();
        }
        logger.info("stop ended");
    }

    /**
     * Throttles, parses and routes one script line. The throttle has two levels: with a max of
     * 1000 and a small size of 800, reading pauses in steps of agentMsgQueueSleepMillis once the
     * count passes 1000, until it drops to 800 or below. Comment lines produce no message and
     * nothing is enqueued for them.
     */
    private void processLine(String line) throws InterruptedException {
        if (commandCnt > Configuration.agentMsgQueueMaxSize) {
            while (commandCnt > Configuration.agentMsgQueueSmallSize) {
                if (logger.isTraceEnabled()) {
                    logger.trace("processLine: commandCnt > 'AgentManager.messagesQueue size limit' ({} > {}), going to sleep for {} mills in loop, till size < {}. sleepCounter = {}", commandCnt, Configuration.agentMsgQueueMaxSize, Configuration.agentMsgQueueSleepMillis, Configuration.agentMsgQueueSmallSize, sleepCounter);
                    sleepCounter++;
                }

                Thread.sleep(Configuration.agentMsgQueueSleepMillis);
            }
        }
        ScriptDelayedMessage message = null;
        if (StringUtils.isCommentLine(line)) {
            if (!comments.contains(line)) {
                logger.info("comment line: " + line);
                comments.add(line);
            }
        } else {
            message = lineParser.parse(line, true);
        }

        // enqueue a "mobile" message directly to AgentManager and don't perform any processing
        if (message != null && message instanceof ScriptMobileMessage) {
            ((ScriptMobileMessage) message).setFileName(scriptReader.getCurrentFileName());
            enqueueMessage(message);
            return;

        } else if (message != null && messageIsValid(message)) {
            if (isAttrDiversityMode) {
                // Runs before the phase checks. Any static messages it creates are enqueued ahead
                // of this message and so get earlier triggers.
                processForAttrDiversity(message);
            }

            // In the connection state the first tuple (session connect) message blocks until the
            // physical endpoints have connected. The wait runs once, and only when
            // waitForEpsToFullyConnect is set.
            if (scriptReader.isConnectionState()) {
                if (message instanceof ScriptConnectMessage) {
                    connectMessagesNum = connectMessagesNum + 1;
                }
                else if (message instanceof ScriptTupleMessage) { // should be session connect message
                    if (Configuration.waitForEpsToFullyConnect) {
                        waitForPhysicalEpsToConnect();
                    }
                    sessionConnectMessagesNum = sessionConnectMessagesNum + 1;
                }
            }
            else if (scriptReader.isStaticsState()) {
                // In the statics state the tuple messages are counted only when waiting is
                // enabled, and the counting comes after the one-time physical wait.
                if (Configuration.waitForEpsToFullyConnect) {
                    waitForPhysicalEpsToConnect();
                    if (message instanceof ScriptTupleMessage) { // should be a session 'static' (actually includes also contextuals...) message
                        sessionConnectMessagesNum = sessionConnectMessagesNum + 1;
                    }
                }
            }
            else if (scriptReader.isInTupleState()) {
                if (Configuration.waitForEpsToFullyConnect) {
                    // waitForSessionsToConnect clears waitForEpsToFullyConnect, so only the first
                    // tuple-state message waits.
                    waitForSessionsToConnect();
                }
            }

            // The three tuple kinds are stamped with the file they came from. The first
            // ScriptTupleMessage after sessions connect also records that file as the first tuple
            // file.
            if (message instanceof ScriptTupleMessage) {
                ((ScriptTupleMessage) message).tupleFileName = scriptReader.getCurrentFileName();
                if (isFirstTuple) {
                    firstTupleFileName = scriptReader.getCurrentFileName();
                    isFirstTuple = false;
                }
            }
            else if (message instanceof ScriptArcTupleJsonMessage) {
                ((ScriptArcTupleJsonMessage) message).tupleFileName = scriptReader.getCurrentFileName();
            }
            else if (message instanceof ScriptArcTupleMessage) {
                ((ScriptArcTupleMessage) message).tupleFileName = scriptReader.getCurrentFileName();
            }
            enqueueMessage(message);
        }
    }

    /**
     * Attribute-diversity step for one valid message. Static messages refresh the cache of static
     * values, and nothing else happens until the first of them has been read. After that,
     * timestamps accumulate until attrDiversityManager says a change is due. The change then
     * produces static messages and accumulatedTime restarts at 0.
     */
    private void processForAttrDiversity(ScriptDelayedMessage message) {
        if (message instanceof ScriptStaticMessage) {
            attrDiversityManager.updateStaticValuesCache((ScriptStaticMessage) message);
            hasReportMsgBeenRead = true;
        }
        if (!hasReportMsgBeenRead) {
            // nothing changes before the first REPORT (static) message was read
            return;
        }

        // Check if it is time for value change
        accumulatedTime += message.getTimestamp();
        if (logger.isTraceEnabled()) {
            // Logs roughly once per 10000-unit window. For example 20150 % 10000 = 150 < 200, so
            // it logs, while 25000 gives 5000 and does not.
            if (accumulatedTime % 10000 < 200) {
                logger.trace("accumulatedTime={}", accumulatedTime);
            }
        }

        if (isContextualDiversityMode) {
            if (message instanceof ScriptTupleMessage) {
                handleContextualDiv((ScriptTupleMessage) message);
            }
        }

        if (attrDiversityManager.isTimeToChange(accumulatedTime)) {
            logger.info("Attributes change starts: accumulatedTime=" + accumulatedTime);

            // With no scheduled changes left, diversity is turned off for the rest of the run.
            if (attrDiversityManager.getFutureChangeTimeToAttrDiversitySize() == 0) {
                logger.error("attribute diversity mode was ON, but futureChangeTimeToAttrDiversity was empty. Therefore turning attribute diversity OFF");
                isAttrDiversityMode = false;
            }
            else {
                attrDiversityManager.onAttrDiversityChange(accumulatedTime);

                if (attrDiversityManager.getCurrStatChangeEpToAttrToValue().size() == 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("empty current statics change list");
                    }
                }
                else {
                    createAndEnqueueStaticMessages();
                }
            }

            // The reset happens whether or not a change was applied, so the next isTimeToChange
            // check measures time from this point.
            accumulatedTime = 0;
        }
    }

    /**
     * One-time wait until the FullyConnectedState counter reaches connectMessagesNum, polling
     * every sleepTimeMsForWaitForFullyConnect. The timeout counts only the summed sleep time. For
     * example, a timeout of 1800000 with a sleep of 10000 allows 180 polls before the simulator is
     * stopped. After stopping, the method returns normally, so processing of the current line
     * continues.
     */
    private void waitForPhysicalEpsToConnect() throws InterruptedException {
        if (waitedForPhysicalEpsToConnect) {
            return;
        }
        logger.info("waitForPhysicalEpsToConnect. sleepTimeMsForWaitForFullyConnect=" + Configuration.sleepTimeMsForWaitForFullyConnect + ", sleepTimeoutMsForWaitForFullyConnect=" + Configuration.sleepTimeoutMsForWaitForFullyConnect);

        waitedForPhysicalEpsToConnect = true;
        if (Configuration.noSessionsMode) {
            // With no sessions, the later statics and tuple phases skip their waits because this
            // flag is now false.
            Configuration.waitForEpsToFullyConnect = false; // since no sessions will be connected later on
            logger.info("waitForPhysicalEpsToConnect: Setting Configuration.waitForEpsToFullyConnect to false, since will not be connecting sessions later on, no.sessions=true");
            System.out.println("waitForPhysicalEpsToConnect: Setting Configuration.waitForEpsToFullyConnect to false, since will not be connecting sessions later on, no.sessions=true");
        }

        // wait for connections to stabilize
        long sleepTimeMsForWaitForFullyConnect, accumulatedSleepTime = 0;
        int fullyConnectedPhysicalAgents = FullyConnectedState.instance().getCounter();

        // The counter is read again after each sleep. If it already covers connectMessagesNum, the
        // loop is skipped entirely.
        while (connectMessagesNum > fullyConnectedPhysicalAgents) {

            if (accumulatedSleepTime >= Configuration.sleepTimeoutMsForWaitForFullyConnect) {
                String s1, s2, s3;
                s1 = "waitForPhysicalEpsToConnect: reached timeout of " + Configuration.sleepTimeoutMsForWaitForFullyConnect + " ms.\nNum of connMsgsRead=" + connectMessagesNum + ", num of fullyConnectedPhysicalAgents=" + fullyConnectedPhysicalAgents;
                s2 = "\n************************************\n" +
                        "Not all physical eps connected, reached timeout. Exiting simulation" +
                        "\n************************************";
                s3 = "\n************************************" +
                        "You may add/edit the following parameter in connection file: \n" +
                        "sleep.timeout.in.ms.for.wait.for.fully.connect=1800000 (half an hour default value)" +
                        "************************************\n" +
                        "See wiki page: http://docs.example/wiki/index.php/Agent_Simulator#Configuration";
                logger.error(s1);
                logger.error(s2);
                logger.error(s3);
                System.err.println(s1);
                System.err.println(s2);
                System.err.println(s3);
                Simulator.instance();
                Simulator.stop();
                return;
            }

            String msg = "waitForPhysicalEpsToConnect: num of connMsgsRead=" + connectMessagesNum + ", num of fullyConnectedPhysicalAgents=" + fullyConnectedPhysicalAgents;
            logger.info(msg);
            sleepTimeMsForWaitForFullyConnect = Configuration.sleepTimeMsForWaitForFullyConnect;
            Thread.sleep(sleepTimeMsForWaitForFullyConnect);
            accumulatedSleepTime += sleepTimeMsForWaitForFullyConnect;
            fullyConnectedPhysicalAgents = FullyConnectedState.instance().getCounter();
        }

        logger.info("waitForPhysicalEpsToConnect: " + "All physical endpoints connected, num of fullyConnectedPhysicalAgents=" + fullyConnectedPhysicalAgents);
        System.out.println("waitForPhysicalEpsToConnect: " + "All physical endpoints connected, num of fullyConnectedPhysicalAgents=" + fullyConnectedPhysicalAgents);
    }

    /**
     * Clears waitForEpsToFullyConnect first, so this runs only once. It then polls the
     * SessionConnectedState counter until it reaches sessionConnectMessagesNum. On success it sets
     * isFirstTuple and areAllSessionsConnected. The timeout path returns without setting either.
     */
    private void waitForSessionsToConnect() throws InterruptedException {
        Configuration.waitForEpsToFullyConnect = false; // since it's not needed anymore

        // wait for connections to stabilize
        long sleepTimeMsForWaitForFullyConnect, accumulatedSleepTime = 0;
        int fullyConnectedSessions = SessionConnectedState.instance().getCounter();
        int fullyConnectedSessionsInPrevCheck = 0;

        while (sessionConnectMessagesNum > fullyConnectedSessions) {

            // Timing out needs both the summed sleep time at or past the limit and no rise in the
            // counter since the previous poll. For example, with a limit of 60000 and a sleep of
            // 10000, waiting goes on past six polls for as long as each poll finds more connected
            // sessions.
            if (accumulatedSleepTime >= Configuration.sleepTimeoutMsForWaitForFullyConnect && fullyConnectedSessions <= fullyConnectedSessionsInPrevCheck) {
                String s1, s2;
                s1 = "waitForSessionsToConnect: reached timeout of " + Configuration.sleepTimeoutMsForWaitForFullyConnect + " ms.\n" + "sessionConnectMessagesNum=" + sessionConnectMessagesNum + ", num of fullyConnectedSessions=" + fullyConnectedSessions;
                s2 = "\n************************************\n" +
                        "Not all sessions connected, reached timeout. Exiting simulation" +
                        "\n************************************";
                logger.error(s1);
                logger.error(s2);
                System.err.println(s1);
                System.err.println(s2);
                Simulator.instance();
                Simulator.stop();
                return;
            }

            String msg = "waitForSessionsToConnect: sessionConnectMessagesNum=" + sessionConnectMessagesNum + ", num of fullyConnectedSessions=" + fullyConnectedSessions;
            logger.info(msg);
            sleepTimeMsForWaitForFullyConnect = Configuration.sleepTimeMsForWaitForFullyConnect;
            Thread.sleep(sleepTimeMsForWaitForFullyConnect);
            accumulatedSleepTime += sleepTimeMsForWaitForFullyConnect;
            fullyConnectedSessionsInPrevCheck = fullyConnectedSessions;
            fullyConnectedSessions = SessionConnectedState.instance().getCounter();
        }

        logger.info("waitForSessionsToConnect: " + "All sessions connected, num of fullyConnectedSessions=" + fullyConnectedSessions);
        System.out.println("waitForSessionsToConnect: " + "All sessions connected, num of fullyConnectedSessions=" + fullyConnectedSessions);

        isFirstTuple = true;
        areAllSessionsConnected = true;
        HttpComm.printCookies();
    }

    /**
     * Appends configured suffixes to a tuple's contextual values, changing the message in place
     * before it is enqueued. The activity id defaults to 0 when no attribute -6 is present.
     */
    public void handleContextualDiv(ScriptTupleMessage scriptTupleMessage) {
        try {
            // Appends the contextual values associated with the message's activity to its contextual attributes
            if (scriptTupleMessage.isSessionUpdate) {
                return; // 'contextuals in session update' (i.e. with header TRA) are not supported
            }

            int agentId = scriptTupleMessage.getId();
            int pathId = scriptTupleMessage.pathId;
            int activityId = 0;

            // find activity by searching for it in contextualData
            for (ScriptDelayedMessage.AttributeData attributeData : scriptTupleMessage.contextualData) {
                if (attributeData.attId == -6/*Activity id*/) {
                    // values[0] must be a String holding an integer. Otherwise the cast or parse
                    // fails, and only NumberFormatException is caught below.
                    activityId = Integer.valueOf((String) attributeData.values[0]);
                    break;
                }
            }

            // find sourceEpId
            if (pathId != -1) {
                String path = String.valueOf(pathId);
                // Strips the agent id's digits from the front of the path id. For example, agentId
                // 12 and pathId 1234 give "34", so pathId becomes 34. If pathId equals the agent
                // id, the remainder is empty and the parse fails into the catch block.
                if (path.startsWith(String.valueOf(agentId))) {
                    path = (String) path.subSequence(String.valueOf(agentId).length(), path.length());
                    pathId = Integer.valueOf(path);
                }
            }

            // get activity's contextuals
            Map<Integer, String> contextuals = attrDiversityManager.getContextuals(agentId, pathId, activityId);
            // No contextuals for this agent, path and activity, so the message is left unchanged.
            if (contextuals == null) {
                return;
            }

            for (ScriptDelayedMessage.AttributeData attributeData : scriptTupleMessage.contextualData) {
                if (contextuals.containsKey(attributeData.attId)) {
                    String suffixVal = contextuals.get(attributeData.attId);
                    // Only attributes with a non-zero valueSchema get the suffix. For example, "v"
                    // becomes "v" + suffix. Schema 0 values are left as they are.
                    if (attributeData.valueSchema != 0) {
                        attributeData.values[0] = attributeData.values[0] + suffixVal;
                        if (logger.isTraceEnabled()) {
                            logger.trace("handleContextualDiv: agentId=" + agentId + ", sourceEpId=" + pathId + ", activityId=" + activityId + ", message attributeData=" + attributeData);
                        }
                    }
                    else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("handleContextualDiv: PHI for attrId=" + attributeData.attId);
                        }
                    }
                }
            }
        }
        catch (NumberFormatException e) {
            logger.error("handleContextualDiv: e=", e);
            System.err.println("handleContextualDiv: error, see logs");
            logger.error("handleContextualDiv: scriptTupleMessage={}", scriptTupleMessage);
        }
    }

    /**
     * Builds one static message for each endpoint id with pending changes. Each goes through
     * enqueueMessage, so it extends timeAggregator and is counted in commandCnt like script lines.
     * The order follows the map's key iteration.
     */
    private void createAndEnqueueStaticMessages() {
        Map<Integer, Map<Integer, String>> epToStatAttrToValue = attrDiversityManager.getCurrStatChangeEpToAttrToValue();
        if (epToStatAttrToValue == null || epToStatAttrToValue.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("createAndEnqueueStaticMessages: map of eps to stats for change is null or empty");
            }
            return;
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("createAndEnqueueStaticMessages: starting send of REPORT tuples");
            }
            for (int epId : epToStatAttrToValue.keySet()) {
                Map<Integer, String> statAttrToVal = epToStatAttrToValue.get(epId);
                ScriptStaticMessage message = AttributeDiversity.createStaticsMessage(epId, statAttrToVal);
                enqueueMessage(message);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("createAndEnqueueStaticMessages: finished sending REPORT tuples");
            }
            return;
        }
    }

    /**
     * Connect, register and existing-app messages register their agent id, and a repeated connect
     * simply registers it again. Exit and arc tuple messages always pass. Any other message needs
     * a registered id. A disconnect passes and unregisters the id, so later messages for that
     * agent are rejected until it connects again.
     */
    private boolean messageIsValid(ScriptDelayedMessage message) {
        if (message instanceof ScriptConnectMessage ||
                message instanceof ScriptRegisterMessage ||
                message instanceof ScriptExistingAppMessage) {
            validator.put(message.getId(), dummy);
            return true;
        }
        else if (message instanceof ScriptExitMessage ||
                message instanceof ScriptArcTupleMessage) {
            return true;
        }

        if (validator.get(message.getId()) != null) {
            if (message instanceof ScriptDisconnectMessage) { // disconnected already - remove id from validator.
                validator.remove(message.getId());
            }
            return true;
        }
        logger.warn("Message isn't valid, " + "no connect message is logged in the history of this AgentId:" + message);
        return false;
    }

    /**
     * Timestamps act as deltas. For example, timestamps 0, 500 and 200 give triggers 0, 500 and
     * 700. The command count rises after the hand-off, and lowering it through DecreaseCommandCnt
     * is what lets processLine's throttle loop end.
     */
    private void enqueueMessage(ScriptDelayedMessage message) {
        timeAggregator = timeAggregator + message.getTimestamp();
        message.setTrigger(timeAggregator);
        AgentManager.instance().enqueueMessage(message);
        IncreaseCommandCnt();
    }

    public void DecreaseCommandCnt() {
        synchronized (lock) {
            commandCnt--;
        }
    }

    public void IncreaseCommandCnt() {
        synchronized (lock) {
            commandCnt++;
        }
    }

    private void readConfig() throws MissingFileException, IOException, MissingConfigurationData, ParsingException {
        scriptReader = new ScriptReader(files);
        scriptReader.readConfig();
        // override configuration parameters with the following order of priority (from weak to strong):
        // 1) scriptReader.readConfig()
        // 2) overrideConfigWithFile(Configuration.configurationOverrideFile)
        // 3) overrideConfigParams()

        overrideConfigWithFile(Configuration.configurationOverrideFile);
        overrideConfigParams();


        // Logs are re-initialized only after both override layers are applied, so
        // logs.at.scenario.dir set by either layer takes effect.
        if (Configuration.logsAtScenarioDir) {
            Simulator.initLog();           // re-initialize the logs to the new directory
            if (Configuration.dbConfiguration != null) {
                StatisticsManager.initLog();
            }
            logger.info(scriptReader.toStringFeeder());
        }

        // Diversity stays on only when its config enables it and at least one value cache is
        // non-empty. In that case the static changes are sorted by timestamp before reading
        // starts.
        attrDiversityManager = new AttrDiversityManager(scriptReader);
        isAttrDiversityMode = attrDiversityManager.readConfig();
        if (isAttrDiversityMode) {
            logger.info("Attribute Diversity is ON");
            isAttrDiversityMode = attrDiversityManager.initSaValuesCaches();
            if (!isAttrDiversityMode) {
                logger.warn("Attribute Diversity is OFF - turned off since value caches are of size zero for both statics and contextuals");
            }
            else {
                attrDiversityManager.sortStaticAttrDiversityByTimestamp();
            }
        }
        else {
            logger.info("Attribute Diversity is OFF");
        }

    }

    /**
     * Applies the overrides from a copy of overrideConfigParams, using the current Configuration
     * values as defaults. Entries still in the copy at the end are logged as not overridden.
     */
    private void overrideConfigParams() {
        // Manually override additional parameters

        if (Configuration.overrideConfigParams == null) {
            logger.info("no overrideConfigParams");
            return;
        }
        // only the keys are logged, the values may hold credentials
        logger.info(Configuration.overrideConfigParams.keySet().toString());

        Hashtable<String, String> configParams = null;
        if (Configuration.overrideConfigParams != null) {
            configParams = new Hashtable<String, String>(Configuration.overrideConfigParams);
        }

        if (configParams != null && configParams.size() > 0) {

            Configuration.epmSsl = ScriptReader.extractValue(configParams, "SSL", Configuration.epmSsl);
            logger.info("overrideConfigParams: epmSsl=" + Configuration.epmSsl);

            String epmIp = null;
            String epmPort = null;
            Integer epmPortInt = null;
            epmIp = ScriptReader.extractValue(configParams, "conn.epmip", null);
            epmPort = ScriptReader.extractValue(configParams, "conn.epm.port", null);
            // When only one of IP and port is given, the other comes from defaultEPMAddress. A
            // non-numeric port throws NumberFormatException out of this method. A port of exactly
            // "443" forces epmSsl on, whatever the SSL value was.
            if (epmIp != null || epmPort != null) {
                epmIp = (epmIp == null) ? Configuration.defaultEPMAddress.getHostString() : epmIp;
                epmPortInt = (epmPort == null) ? Configuration.defaultEPMAddress.getPort() : Integer.valueOf(epmPort);
                logger.info("overrideConfigParams: epmIp=[{}], epmPort=[{}]", epmIp, epmPortInt);
                ScriptReader.configureEpmAdress(epmIp, epmPortInt);
                if ("443".equalsIgnoreCase(epmPort)) {
                    Configuration.epmSsl = true;
                }
            }

            String communicationModeName = ScriptReader.extractValue(configParams, "communication.mode", Configuration.communicationMode.name());
            // The mode name, either the configured value or the current mode's own name, is mapped
            // back to an enum value.
            Configuration.communicationMode = AgentManager.CommunicationMode.getModeByName(communicationModeName);

            Configuration.dbConn = ScriptReader.extractValue(configParams, "db.conn", Configuration.dbConn);
            Configuration.dbUser = ScriptReader.extractValue(configParams, "db.user", Configuration.dbUser);
            Configuration.dbPwd = ScriptReader.extractValue(configParams, "db.pwd", Configuration.dbPwd);
            Configuration.updateTupleFilesRuntime = ScriptReader.extractValue(configParams, "update.tuples.on.run", Configuration.updateTupleFilesRuntime);
            Configuration.idsFromDbTableFile = ScriptReader.extractValue(configParams, "get.arc.markers.from.dbtable", Configuration.idsFromDbTableFile);
            Configuration.useIdFormatInput = ScriptReader.extractValue(configParams, "use.id.format.input", Configuration.useIdFormatInput);
            Configuration.noSessionsMode = ScriptReader.extractValue(configParams, "no.sessions", Configuration.noSessionsMode);

            String modeName = ScriptReader.extractValue(configParams, "arc.transform.method", Configuration.arcTransformTemplate.name());
            Configuration.arcTransformTemplate = Configuration.ArcTransformTemplate.getArcTransformTemplateByName(modeName);
            logger.info("Configuration.arcTransformTemplate={}", Configuration.arcTransformTemplate.name());

            if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.gson) {
                logger.info("Not using ftl files, Serialization via Gson !!!");
            }
            if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.jsonInput) {
                // Checked after use.id.format.input was read, so jsonInput turns ID-format input
                // on even if that key set it off.
                Configuration.useIdFormatInput = true;
                logger.info("Setting useIdFormatInput to true because ArcTransformTemplate = jsonInput");
            }
            ScriptReader.extractHostnameToMonitorNameForExclusion(configParams);
            Configuration.dbTablesFileName = ScriptReader.extractValue(configParams, "dbtable.file.name", Configuration.dbTablesFileName); // db tables file name
            Configuration.monitorNamesMapping = ScriptReader.extractValue(configParams, "monitor.names.mapping.file.name", Configuration.monitorNamesMapping);
            Configuration.valueReplacementMapPropFile = ScriptReader.extractValue(configParams, Simulator.ParamNames.propFile.name().toLowerCase(), Configuration.valueReplacementMapPropFile);
            ScriptReader.extractAccountKey(configParams);
            ScriptReader.extractAccountName(configParams);
            Configuration.logsDirName = ScriptReader.extractValue(configParams, "logs.dir.name", Configuration.logsDirName);
            Configuration.logsAtScenarioDir = ScriptReader.extractValue(configParams, "logs.at.scenario.dir", Configuration.logsAtScenarioDir);
            Configuration.sleepTimeoutMsForWaitForFullyConnect = ScriptReader.extractValue(configParams, "sleep.timeout.in.ms.for.wait.for.fully.connect", Configuration.sleepTimeoutMsForWaitForFullyConnect);
            Configuration.keepAlive = ScriptReader.extractValue(configParams, "keep.alive", Configuration.keepAlive);
            Configuration.cookies = ScriptReader.extractValue(configParams, "cookies", Configuration.cookies);
            Configuration.httpClientPerAgent = ScriptReader.extractValue(configParams, "http.client.per.agent", Configuration.httpClientPerAgent);
            Configuration.clockSync = ScriptReader.extractValue(configParams, "clock.sync", Configuration.clockSync);
            Configuration.reconnect = ScriptReader.extractValue(configParams, "reconnect", Configuration.reconnect);

            if (!configParams.isEmpty()) {
                logger.error("overrideConfigParams: Some configuration params were not overriden: " + configParams.toString());
            }
        }

    }

    /**
     * Processes the line the reader is holding as its pending next line. The pending slot is
     * cleared first so the line is handled only once. Null or empty lines are skipped.
     */
    private void feedLineBack() throws InterruptedException {
        String line = scriptReader.getNextLine();
        scriptReader.setNextLine(null);
        if (line != null && line.length() != 0) {
            logger.info("feedLineBack: processing the following line: " + line);
            processLine(line);
        }
    }

    /**
     * Handles the pending line, then reads until the input ends or stop clears loopCond. readLine
     * runs before loopCond is checked, so after stop one more line is read and dropped. Empty
     * lines are skipped. Any exception ends the loop. Unless reconnect is set, the finally block
     * always enqueues an exit message built with a delay of 300000.
     */
    private class Runner implements Runnable {
        @Override
        public void run() {
            logger.info("*** ThreadId=" + Thread.currentThread().getId() + " ***");
            logger.info("Run function has started");
            String line = null;
            try {
                feedLineBack();
                while (((line = scriptReader.readLine()) != null) && loopCond) {
                    if (line.length() == 0) {
                        continue;
                    }
                    processLine(line);
                }

            } catch (InterruptedException e) {
                logger.error("Run: InterruptedException has occurred. \n\nRunner exits! \n\n", e);
            }
            catch (Exception e) {
                logger.error("Run: Exception has occurred. \n\nRunner exits! \n\n", e);
            }
            finally {
                if (!Configuration.reconnect) {
                    int exitDelay = 300000;// give 5 minutes to simulator to end
                    logger.info("Run function has finished, enqueueing ScriptExitMessage with dely=" + exitDelay);
                    logger.info("line=" + line);
                    enqueueMessage(new ScriptExitMessage(exitDelay));
                }
            }
        }
    }

    /**
     * Compares against the file name recorded by the first tuple after all sessions connected.
     * name must not be null.
     */
    public static boolean isFirstTupleFileName(String name) {
        return name.equals(firstTupleFileName);
    }
}
