/*
 * Runs the simulator process. main stores the arguments, configures log4j through initLog, and
 * then creates the singleton, whose initialize and start drive the script reader, the agent
 * manager and, in TCP mode, the communication manager. The static fields args, logger, lock and
 * restartingNow are shared, so stop can either end the JVM or, when Configuration.reconnect is
 * set, tear the components down and rerun main. initLog must run before instance(), because the
 * private constructor logs through logger, which is null until then.
 */
package com.evvirex.agentSimulator.simulator;

import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.commManager.CommManager;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.Feeder;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.MissingConfigurationData;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.MissingFileException;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;
import com.evvirex.agentSimulator.simulator.statistics.StatisticsManager;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Simulator class is used as the main class of this simulator.
 * It controls and enumerates the other components in the simulator.
 *
 */
public class Simulator
{
	/**
	 * Stays null until initLog configures log4j, so any logging call made before then throws a
	 * NullPointerException.
	 */
	private static Logger logger = null;
	public static final String LOGGER_CONF = "SimulatorLog.xml";
	public static File logFile = null;
	/**
	 * Kept so that reconnect can replay main with the same scenario files.
	 */
	static String[] args;
	/**
	 * Guards the lazy creation of instance and serializes stop calls; Java monitors are reentrant,
	 * so the instance() call inside a reconnect does not block on it.
	 */
	private static Object lock = new Object();
	private static Simulator instance = null;
	/**
	 * True while a reconnect is in progress; initLog reads it to skip reconfiguring logging when
	 * main is rerun.
	 */
	public static AtomicBoolean restartingNow = new AtomicBoolean(false); 

	/**
	 * Lazily creates the singleton under lock; the first call must come after initLog, because the
	 * constructor logs.
	 */
	public static Simulator instance(){
		synchronized (lock) {
			if (null == instance)
				instance = new Simulator();
		}
		return instance;
	}

	public enum ParamNames{firstTupleFileSerialNum, propFile, configFile}
	/**
	 * Fixed once, when the class is initialized, so a reconnect keeps the original start time.
	 */
	public static final String startTime = StringUtils.getTimestampStringWithSeconds();
	public static String endTime=null;
	private Simulator(){
		logger.info("Simulator started working");	
	}
	
	/**
	 * The main function of the simulator.
	 * @param args names of input scenario files
	 */
	public static void main(String [] args){
		Simulator.args = args;
		// Exits before logging exists, so the message goes only to stderr.
		if (null == args || 0 == args.length)
		{
			System.err.println("Missing script files,aborting...");
			return;
		}
		
		initLog();
		
		boolean initializeSucceed = instance().initialize(args);
		if (false == initializeSucceed)
		{
			logger.info("initialized with errors, simulator aborts...");
			return;
		}
		
		logger.info("initialized successfully");
		instance().start();
	}

	public static void initLog() {
		// During a reconnect log4j is already configured, so the paths are left as they are.
		if (restartingNow.get()){
			return;
		}
		
		final String SCENARIO_PATH_PROPERTY = "scenario.path";
		final String LOGS_DIR_PROPERTY = "logs.dir";
		// Reset to empty so the property adds no prefix unless an existing scenario directory is
		// found below.
		System.setProperty(SCENARIO_PATH_PROPERTY, "");
		Configuration.logsPath = "Logs";
		
		// An empty or missing scenarioPath keeps logsPath as "Logs". For example, scenarioPath
		// "run1" with logsDirName "a" gives "run1" + separator + "Logs" + separator + "a".
		if (Configuration.logsAtScenarioDir){
			if (StringUtils.isEmpty(Configuration.scenarioPath)){
				System.err.println("Problem in logs init. logs.at.scenario.dir=true, but scenarioPath empty. Logs will be written to simulator dir");
			}
			else if (!Files.exists(Paths.get(Configuration.scenarioPath))){
				System.err.println("Problem in logs init. logs.at.scenario.dir=true, but scenarioPath does not exist, Logs will be written to simulator dir. Configuration.scenarioPath=" + Configuration.scenarioPath);
			}
			else{
				System.out.println("logs go to " + Configuration.scenarioPath);
				System.setProperty(SCENARIO_PATH_PROPERTY, Configuration.scenarioPath+File.separator);
				Configuration.logsPath = System.getProperty(SCENARIO_PATH_PROPERTY)+"Logs";
				if (!StringUtils.isEmpty(Configuration.logsDirName)){
					System.out.println("logs go to dir " + Configuration.logsDirName);
					System.setProperty(LOGS_DIR_PROPERTY, Configuration.logsDirName);
					Configuration.logsPath = System.getProperty(SCENARIO_PATH_PROPERTY)+"Logs"+File.separator+System.getProperty(LOGS_DIR_PROPERTY);
				}
			}
		}
				
		String loggerPath;
		// Prefers the configuration file under the nested simulation directory (joined with
		// literal backslashes) when it exists; otherwise the file is taken from the working
		// directory.
		if (new File(new StringBuilder().append(System.getProperty("user.dir")).append("\\simulation\\simulation\\AgentSimulator\\").append(LOGGER_CONF).toString()).exists()) {
		    loggerPath = new StringBuilder().append(System.getProperty("user.dir")).append("\\simulation\\simulation\\AgentSimulator\\").append(LOGGER_CONF).toString();
		} else {
			loggerPath = System.getProperty("user.dir") + System.getProperty("file.separator") + LOGGER_CONF;
		}
		
		System.out.println(SCENARIO_PATH_PROPERTY+"="+System.getProperty(SCENARIO_PATH_PROPERTY));
		System.out.println("Configuration.scenarioPath="+Configuration.scenarioPath);
		
		try {
			logFile = new File(loggerPath);
			// configureAndWatch also re-reads the file when it changes, so logging settings can be
			// altered while the simulator runs.
			DOMConfigurator.configureAndWatch(loggerPath);
			logger=Logger.getLogger(Simulator.class.getName());
		} catch (Exception e) {
			System.err.println("Exception while initializing logger. simulator terminates.");
			System.err.print(e);
			// Logging failures exit with code 1 straight away, since nothing could be logged
			// afterwards.
			System.exit(1); // error
		}
	}

	public static void stop(){
		synchronized (lock) {
			try {
				logger.info("'stop' (or reconnect) called");
				stopComponents();
				// The reconnect flag decides between rebuilding the components in this process and
				// ending it with code 0.
				if (Configuration.reconnect){
					reconnect();
				}
				else{
					exit(0, "'stop' ended");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.error("stop (or reconnect): e", e);
				// Failures end with code 1 for an Exception and code 2 for any other Throwable.
				sleepAndExit(1);
			}
			catch (Throwable t) {
				t.printStackTrace();
				logger.error("stop (or reconnect): t", t);
				sleepAndExit(2);
			}
		}
	}

	/**
	 * Waits 60 s, drops the reader, agent and communication singletons and the Feeder state,
	 * restarts the script clock, then re-runs main.
	 * Any exception starts the whole sequence again recursively, with no retry limit.
	 */
	private static void reconnect() throws InterruptedException {
		try{
			logger.info("\n\n****** reconnect ******\n\n");
			// Set before main is rerun so that initLog skips reconfiguring log4j.
			restartingNow.set(true);
			long sleepBeforeReconnect = 60000l;
			logger.info("reconnect: sleeping for sleepBeforeReconnect="+sleepBeforeReconnect);
			Thread.sleep(sleepBeforeReconnect );
			ScriptReaderManager.instanceNullify();
			AgentManager.instanceNullify();
			CommManager.instanceNullify();
			Feeder.reset();
			DelayedMessage.resetExecutionStartTime();
			main(args);
			logger.info("\n\n****** reconnectED ******\n\n");
			restartingNow.set(false);
		}
		catch (Exception e) {
			logger.error("reconnect: e", e);
			reconnect();
		}
	}

	public static void sleepAndExit(int exitCode) {
		// Waits 10 seconds before exiting.
		int i = 10;
		logger.info("going to sleep for "+i+" seconds");
		try {
			Thread.sleep(i*1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			logger.error("failed sleeping", e1);
			// An interrupted sleep raises the code by one and retries, so code 1 becomes 2.
			exitCode++;
			sleepAndExit(exitCode);
		}
		catch (Exception e) {
			logger.error("failed sleeping, got exception", e);
		}
		catch (Throwable t) {
			logger.error("failed sleeping, got throwable", t);
		}
		exit(exitCode, "Going to exit with exitCode="+exitCode);
	}

	public static void exit(int exitCode, String message) {
		logger.info(message);
		try{
			// System.exit normally does not return; the catches handle a refusal, such as a
			// SecurityException, by raising the code and retrying through sleepAndExit.
			System.exit( exitCode );
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("exit failed with throwable, going to sleepAndExit", e);
			exitCode++;
			sleepAndExit(exitCode);
		}
		catch (Throwable t) {
			logger.error("exit failed with exception, going to sleepAndExit", t);
			exitCode++;
			sleepAndExit(exitCode);
		}
	}

	/**
	 * Stops the reader, then the agents, then the communication manager only in TCP mode, and the
	 * statistics manager only when a database configuration exists.
	 */
	private static void stopComponents() {
		ScriptReaderManager.instance().stop();
		AgentManager.instance().stop();

		if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP){
			CommManager.instance().stop();	
		}

		if ( Configuration.dbConfiguration != null ){
			StatisticsManager.instance().stop();
		}
	}
	
	/**
	 * Enumerates the start() function in the simulator's components. 
	 */
	public synchronized void start(){
		logger.info("'start' called");
		
		try {
			// AgentManager first: it builds the tuple-file updater that the reader's parsing uses.
			AgentManager.instance().start();
			ScriptReaderManager.instance().start();
			
			// The TCP check matches the ones in initialize and stopComponents, so the
			// communication manager is only ever started when it was initialized.
			if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP){
				CommManager.instance().start();	
			}
		} catch (Exception e) {
			logger.error("start: ",e);
			// A failed start is routed to stop, which then exits or reconnects according to
			// Configuration.reconnect.
			stop();
		}

		logger.info("'start' ended");
	}
	
	/**
	 * Enumerates the initialize() function in the simulator's components. 
	 * @param files - names of input scenario files
	 * @return true if load has been made successfully, otherwise false. 
	 */
	public synchronized boolean initialize (String[] files){
		logger.info("'initialize' called");
		// Becomes true only after every step succeeds; any exception leaves it false and is logged
		// as fatal, with a message chosen by the exception type.
		boolean allOKay = false;
		
		try {
			// Only the reader receives the scenario files; the other managers initialize without
			// arguments.
			ScriptReaderManager.instance().initialize (files);
			AgentManager.instance().initialize();
			
			if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP){
				CommManager.instance().initialize();
			}
			allOKay = true;
		}
		catch (FileNotFoundException e) {
			logger.fatal("File not found\n", e);
		} 
		catch (IOException e) {
			logger.fatal("Fail to read data from file\n", e);
		} 
		catch (ParsingException e) {
			logger.fatal("fail to parse line\n"+ e.getMessage(), e);
		} 
		catch (MissingConfigurationData e) {
			logger.fatal("no configuration data was found\n", e);
		} 
		catch (MissingFileException e) {
			logger.fatal("one of the files is missing (File given path is: "+e.getMessage()+")\n", e);
		} 
		catch (Exception e) {
			logger.fatal("initialize: Exception", e);
		}
		
		return allOKay;
	}


	/**
	 * Returns null until initLog has run.
	 */
	public static Logger getLogger() {
		return logger;
	}
}
