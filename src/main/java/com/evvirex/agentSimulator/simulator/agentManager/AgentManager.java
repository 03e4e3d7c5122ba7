/*
 * Runs the simulated agents. A single manager keeps a map from local agent id to agent context, a
 * delay queue of messages, and one execution thread (Runner) that takes each message when its
 * delay expires and sends it on. initialize() empties the maps and queue, reads the communication
 * mode and works out the EPM host and port. start() then builds the thread pool and the HTTP or
 * mobile communication objects, loads monitor data in ARC and MAC modes, and starts the thread.
 * Outgoing script messages either create an agent context (connect, register, existing app) or go
 * to an existing context; other messages go straight to the agent's context. Runner can also
 * switch the tuple data folder, either by time frame or on request, by clearing the queue and
 * reading the scripts again.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.commManager.CommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileCommManager;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptConnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptExitMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptExistingAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptRegisterMessage;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.monitorsData.MonitorsData;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.Feeder;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.services.TimeBehaviourService;
import com.evvirex.agentSimulator.simulator.statistics.StatisticsManager;
import com.evvirex.agentSimulator.simulator.util.DbUtil;
import com.evvirex.agentSimulator.simulator.util.ReportUtil;
import com.evvirex.agentSimulator.simulator.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance comes from instance(). Callers must run initialize() before start(), because
 * start() relies on the epmIp, port and execution thread that initialize() sets up.
 */
public class AgentManager {

	/**
	 * Static lock. It guards creation and clearing of the singleton, and the agentsMap put in
	 * setAgentContext.
	 */
	private static Object lock = new Object();
	private static AgentManager instance;
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AgentManager.class);
	private static final Logger AGENT_MANAGER_LOGGER = Logger.getLogger("AgentManagerLogger");
	/**
	 * Fixed-size pool with Configuration.numOfThreads threads. start() creates a new one on each
	 * call, and every HTTP, ARC or MAC agent context receives it. It is null until start() runs.
	 */
	ThreadPoolExecutor service;
	/**
	 * Created in start() only in HTTP, ARC or MAC mode and only when Configuration.keepAlive is
	 * set. keepAlive() uses it without a null check, so callers of that method need this setup.
	 */
	private AgentKeepAlive agentKeepAlive = null;
	/**
	 * initialize() creates it for MOBILE and MOBILESAAS. handleOutgoingMessage uses it only in
	 * MOBILE mode.
	 */
	MobileCommManager mobileCommManager;
	
	//HTTP
	public static String baseUrl;
	/**
	 * One HttpComm per HTTP message type, all built in start() for HTTP, ARC and MAC. They stay
	 * null in other modes, and the counter getters then return 0.
	 */
	private HttpComm httpCommForGetAttr;
	private HttpComm httpCommForRegisterAgent;
	private HttpComm httpCommForReport;
	private HttpComm httpCommForTuple;
	
	/**
	 * Register and login exist only in MOBILESAAS. The DC gateway comm is built in both mobile
	 * modes.
	 */
	private HttpComm mobileCommForRegister;
	private HttpComm mobileCommForLogin;
	private HttpComm mobileCommDCGateway;
	
	/**
	 * These three URLs are set only in MOBILESAAS mode. When a management address is configured
	 * they are built from it, otherwise from the EPM address.
	 */
	public static String registerUrl;
	public static String loginUrl;
	public static String applicationUrl;
	
	/**
	 * A pending folder-switch request. setNewTupleDirByMessage sets it, and Runner consumes it
	 * after the next message it takes; a second request made before then replaces the first.
	 */
	private static boolean changeTupleDirByMessage = false;
	private static String changeTupleDirByMessageFile = null;
	/**
	 * Set only by the time-frame switch. It makes entering and leaving the alternative folder each
	 * happen once per time-frame change.
	 */
	private static boolean isOnAlternativeTupleDir = false;
	
	/**
	 * Counts GC task runs from 0. Memory goes to the info log only on the run that sees the value
	 * 100 (the 101st run); every run logs it at debug level.
	 */
	static int gcCounter = 0;
	final static int PRINT_GC_AT_COUNT = 100; 
	
	/**
	 * The DelayQueue releases a message only after its delay has expired, earliest trigger first.
	 * reset() and switchTupleDir throw away everything waiting in it.
	 */
	private DelayQueue<DelayedMessage> messagesQueue = new DelayQueue<DelayedMessage>();
	/**
	 * Starts as an unstarted placeholder thread. initialize() replaces it with a thread named
	 * "AgentManager", and start() passes it through ThreadUtil.newThreadIfNeeded before starting
	 * it.
	 */
	private Thread execThread = new Thread();
	/**
	 * Key is the local agent id. A key being present is what isAgentConnected and
	 * handleOutgoingMessage treat as a connected agent.
	 */
	private Hashtable<Integer, AgentContext > agentsMap = new Hashtable<Integer, AgentContext>();
	/**
	 * Only keepAlive() fills this map, mapping each global id to its local id.
	 */
	private Hashtable<Integer, Integer> agentGlobalIdToLocalId = new Hashtable<Integer, Integer>();
	/**
	 * Local ids that received a non-connect message while they had no context. It makes the
	 * warnings for each such agent print only once.
	 */
	private Set<Integer> disconnectedAgents = new HashSet<Integer>();
	
	/**
	 * stop() sets this to false, but Runner reads it only after take() returns. A thread blocked
	 * in take() therefore leaves the loop only when the next message becomes due.
	 */
	private boolean loopCond = true;
	/**
	 * Set on the Runner thread and cancelled by stop() on another thread, hence volatile.
	 */
	private volatile Timer gcTimer;
	/**
	 * Stays TCP until initialize() copies Configuration.communicationMode into it.
	 */
	private CommunicationMode communicationMode = CommunicationMode.TCP;

	/**
	 * Both are set by configureEpmAndPortForHttp and used for every HTTP comm and HTTP agent
	 * context.
	 */
	public String epmIp;
	private int port;
	
	/**
	 * mobileEnterprise is accepted as a name, but getModeByName maps it to MOBILE.
	 */
	public static enum CommunicationMode {
		TCP, HTTP, MAC, MOBILE, mobileEnterprise, MOBILESAAS, ARC;
		
		/**
		 * Compares without regard to case. For example, "Http" gives HTTP, "MOBILEENTERPRISE"
		 * gives MOBILE, and an unknown name such as "udp" is logged as an error and gives ARC. A
		 * null name throws NullPointerException at the first comparison.
		 */
		public static CommunicationMode getModeByName(String modeName){
			if (modeName.equalsIgnoreCase(TCP.name())){
				return TCP;
			} else if (modeName.equalsIgnoreCase(HTTP.name())){
				return HTTP;
			} else if (modeName.equalsIgnoreCase(MAC.name())){
				return MAC;
			} else if (modeName.equalsIgnoreCase(ARC.name())){
				return ARC;
			} else if (modeName.equalsIgnoreCase(MOBILE.name()) ||
					   modeName.equalsIgnoreCase(mobileEnterprise.name())){
				return MOBILE;
			}else if(modeName.equalsIgnoreCase(MOBILESAAS.name())){
				return MOBILESAAS;
			} 
			
			else {
				logger.error("The following value of communication mode is not supported: " + modeName + ", setting to default value: " + ARC.name());
				return ARC;
			}
		}
	};
	
	/**
	 * Creates the instance lazily under the lock, so concurrent first calls get the same object.
	 */
	public static AgentManager instance(){
		synchronized (lock) {
			if (instance == null) {
				instance = new AgentManager();
			}
		}
		return instance;
	}

	/**
	 * The next instance() call builds a new manager with empty maps. The old instance's threads
	 * and timer are not stopped here.
	 */
	public static void instanceNullify(){
		synchronized (lock){
			instance = null;
		}
	}

	/************************************************** external APIs ********************************************/
	public void reset(){
		// Replaces each structure with a new empty one rather than clearing it, and drops every
		// agent context and every queued message.
		agentsMap = new Hashtable<Integer, AgentContext > ();
		agentGlobalIdToLocalId = new Hashtable<Integer, Integer>();
		messagesQueue = new DelayQueue<DelayedMessage>();
		logger.info("reset: messagesQueue size={}", messagesQueue.size());
		disconnectedAgents = new HashSet<Integer>();
	}
	
	/**
	 * Only records the request. Runner checks that the folder exists and switches to it after it
	 * takes its next message.
	 */
	public static void setNewTupleDirByMessage(String tupleDir){
		logger.info("setNewTupleDirByMessage: ["+tupleDir+"]");
		changeTupleDirByMessage = true;
		changeTupleDirByMessageFile = tupleDir;
	}

	/** 
	 * Creates the 'execution' thread
	 */
	public void initialize()
	{
		AgentManager.logger.info("initialize was called");
		// Reset runs first, so a manager initialized again starts with no agents and an empty
		// queue.
		reset();
		this.communicationMode = Configuration.communicationMode;
		// HTTP/ARC and MAC take the same steps here. The mobile modes skip HttpCommManager.initLog
		// but create the mobile comm manager.
		if (this.communicationMode == CommunicationMode.HTTP || this.communicationMode == CommunicationMode.ARC){
			instance().configureEpmAndPortForHttp();
			HttpCommManager.initLog();
		}
		else if (this.communicationMode == CommunicationMode.MAC) {
			instance().configureEpmAndPortForHttp();
			HttpCommManager.initLog();
		} else if (this.communicationMode == CommunicationMode.MOBILE ||
				   this.communicationMode == CommunicationMode.MOBILESAAS	) {
			mobileCommManager = new MobileCommManager();
			instance().configureEpmAndPortForHttp();
		}
		// The thread is created but not started; start() starts it.
		Runner runner = new Runner();
		execThread = new Thread(runner);
		execThread.setName("AgentManager");
		AgentManager.logger.info("initialize ended");
	}
	
	/**
	 * Stores the context under its local id and replaces any context already stored for that id.
	 */
	public void setAgentContext(AgentContextHttp agentContextHttp){
		
		synchronized (AgentManager.lock) {	
			agentsMap.put( agentContextHttp.getLocalId(), agentContextHttp );

		}
	}

    /**
     * Prepares the communication objects for the configured mode and starts the 'execution' thread
     */
	public void start()
	{
		AgentManager.logger.info("start was called");
		service = (ThreadPoolExecutor) Executors.newFixedThreadPool(Configuration.numOfThreads);
		if (Configuration.communicationMode==CommunicationMode.HTTP || Configuration.communicationMode==CommunicationMode.ARC
				|| Configuration.communicationMode==CommunicationMode.MAC){
			
			// During a restart, baseUrl and the script reader's EPM address keep the values from
			// the earlier start.
			if(!Simulator.restartingNow.get()){
				baseUrl = HttpCommManager.prepareBaseUrl(epmIp, port);
				ScriptReader.configureEpmAdress(epmIp, port);
			}
			HttpComm.init();

			// The MAC changes run before the four prepareHttpCom calls below.
			if (Configuration.communicationMode==CommunicationMode.MAC){
				Configuration.generalActiviyIdAsZero = false;
				HttpCommManager.changeToMacURL();
			}

			httpCommForGetAttr = HttpCommManager.prepareHttpCom(epmIp, port, HttpMessageType.GetHandshakeAttributes);
			
			httpCommForRegisterAgent = HttpCommManager.prepareHttpCom(epmIp, port, HttpMessageType.RegisterAgent);
			httpCommForReport = HttpCommManager.prepareHttpCom(epmIp, port, HttpMessageType.Report);
			httpCommForTuple = HttpCommManager.prepareHttpCom(epmIp, port, HttpMessageType.Tuple);
			AgentManager.logger.info("Using httpEpmUrl="+HttpCommManager.httpEpmUrl );
			if (Configuration.keepAlive){
				agentKeepAlive = new AgentKeepAlive(epmIp,port);
			}
			
            // Only one branch applies. Runtime tuple file updates start the updater; id-format
            // input loads nothing here; otherwise monitor data comes from the database or from a
            // file through loadMonitors().
            if(Configuration.updateTupleFilesRuntime){
            	PreProcessTupleService.initializeForTupleFilesUpdater();
            } else if(Configuration.useIdFormatInput){
            	logger.info("Using id format input, use.id.format.input=true");
            }           
            else{            	
            	loadMonitors();
            }	
		}
		else if (Configuration.communicationMode==CommunicationMode.MOBILE
				|| Configuration.communicationMode == CommunicationMode.MOBILESAAS){
			HttpComm.init();
			String basis = MobileCommManager.prepareBaseUrl(epmIp,port);
			// The mobile base URL is the EPM base plus the DC gateway path, and this one comm
			// object is shared for gateway traffic.
			baseUrl = basis + MobileCommManager.DCGATEWAY_URL;
			logger.info("baseUrl=" + baseUrl);
			mobileCommDCGateway = new HttpComm(baseUrl);
			mobileCommDCGateway.setExtractCfgVer(true);
			if (Configuration.communicationMode == CommunicationMode.MOBILESAAS){			
				// When a management address is configured, register, login and application URLs
				// use its host and port instead of the EPM address.
				if (Configuration.ManagementAddress != null){
					basis = MobileCommManager.prepareBaseUrl(Configuration.ManagementAddress.getHostName(), Configuration.ManagementAddress.getPort());
				}
				registerUrl = basis + MobileCommManager.REGISTER_URL;
				loginUrl = basis + MobileCommManager.LOGIN_URL;
				applicationUrl = basis + MobileCommManager.APPLICATION_URL;
				mobileCommForRegister =  new HttpComm(registerUrl);
				mobileCommForLogin = new HttpComm(loginUrl);
			}
		}
		// Setting this back to true lets a start() after stop() run the loop again.
		loopCond = true;
		this.execThread = ThreadUtil.newThreadIfNeeded(execThread, new Runner());
		this.execThread.start();
		AgentManager.logger.info("start ended");
		
	}
	
	/**
	 * Does something only in ARC and MAC modes; in other modes it has no effect. The two branches
	 * differ only in where MonitorsData gets its data (a database connection or the no-argument
	 * constructor). Both then set up tuple encryption if configured and add the alias markers.
	 */
	public static void loadMonitors(){
		// ARC or MAC && idsFromDbTableFile=false
		if((Configuration.communicationMode == CommunicationMode.ARC && !Configuration.idsFromDbTableFile)
		   ||
		   (Configuration.communicationMode==CommunicationMode.MAC && !Configuration.idsFromDbTableFile))
		{		
			// read DB
			logger.info("loadMonitors: idsFromDbTableFile=false");
	        // The database is used when idsFromDbTableFile is false. If loading fails,
	        // Simulator.stop() is called but this method still goes on to load the alias markers.
	        DbUtil db_util = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);
	        try {
				new MonitorsData(db_util.getConnection(),Configuration.accountName);
				if (Configuration.USE_TUPLES_ENCRYPTION) {
					PreProcessTupleService.initializeForArc();
				}
			} catch (Exception e) {
				logger.error("Failed getting monitors data from db. dbConn={}, dbUser={}",
						Configuration.dbConn, Configuration.dbUser, e);
				logger.error("Exiting simulation");
				Simulator.stop();
			}	
	        AgentManager.loadAdditionalMarkersFromUpdateDBNamesFile();	 
		}
		// ARC or MAC && idsFromDbTableFile=true
		else if((Configuration.communicationMode == CommunicationMode.ARC && Configuration.idsFromDbTableFile)
				||
			    (Configuration.communicationMode == CommunicationMode.MAC && Configuration.idsFromDbTableFile))
		{
			logger.info("loadMonitors: idsFromDbTableFile=true");
			new MonitorsData(); 
			if (Configuration.USE_TUPLES_ENCRYPTION) {
				PreProcessTupleService.initializeForArc();
			}
			AgentManager.loadAdditionalMarkersFromUpdateDBNamesFile();			
		}
	}
	
	/**
	 * Reads update_db_names.csv and adds monitor and contextual markers so that both the old and the new
	 * names listed there can be found in MonitorsData.
	 */
	private static void loadAdditionalMarkersFromUpdateDBNamesFile(){
		// The file is looked up relative to the working directory.
		if(new File("update_db_names.csv").exists()){
			logger.info("Found additional markers from update_db_names.csv file ..");
			try{
				Map<String, HashMap<String, String>> monitorsFromUpdateDBNames = new HashMap<String, HashMap<String, String>>() {};
				List<String> keysAndValues = FileUtils.readLines(new File("update_db_names.csv"));
				for(String aliasFileLine : keysAndValues){
					// In an APP-MA row, fields 1 and 2 form the old pair and fields 5 and 6 the
					// new pair, each written as ",x,y". Such a row needs at least seven fields.
					// Any exception in any row jumps to the catch below, skipping the remaining
					// rows and every collected marker.
					if(aliasFileLine.startsWith("APP-MA")){
						String oldMonitor = "," + aliasFileLine.split(",")[1] + "," + aliasFileLine.split(",")[2];
						String newMonitor = "," + aliasFileLine.split(",")[5] + "," + aliasFileLine.split(",")[6];
						// A row whose old and new pairs are equal apart from case adds nothing.
						if(oldMonitor.equalsIgnoreCase(newMonitor)){
							continue;
						}
						for(String key : MonitorsData.monitorsData.keySet()){
							// Keys are taken as a prefix up to the first comma followed by the
							// pair. For key "7,a,b" this gives keyLeft "7,a,b" and keyRight
							// "7,c,d". Only the first key that lacks one side gets a copy, because
							// of the break.
							String keyLeft = key.split(",")[0] + oldMonitor;
							String keyRight = key.split(",")[0] + newMonitor;
							// Only keys that mention either pair are checked. Copies go into a
							// separate map and are added after all rows are read, so monitorsData
							// does not change while its key set is being iterated.
							if(key.contains(oldMonitor) || key.contains(newMonitor)){
								if(MonitorsData.monitorsData.containsKey(keyLeft) && !MonitorsData.monitorsData.containsKey(keyRight)){
									monitorsFromUpdateDBNames.put(keyRight, MonitorsData.monitorsData.get(keyLeft));
									break;
								}else if(MonitorsData.monitorsData.containsKey(keyRight) && !MonitorsData.monitorsData.containsKey(keyLeft)){
									monitorsFromUpdateDBNames.put(keyLeft, MonitorsData.monitorsData.get(keyRight));
									// A 9-field row also names the measurement: the old names' key gets the new names' entry.
									String[] alias = aliasFileLine.split(",");
									String type = key.split(",")[0];
									// The measurement is copied only in the branch where the new
									// key exists and the old one is missing. If no measurement is
									// stored under the new key, newMaTypeId is null and nothing is
									// added.
									String newMaTypeId = alias.length == 9 ? MonitorsData.measurementsData.get(DBTableArcGenerator.generateMaKey(type, alias[5], alias[6], alias[7])) : null;
									if (newMaTypeId != null) {
										MonitorsData.measurementsData.put(DBTableArcGenerator.generateMaKey(type, alias[1], alias[2], alias[3]), newMaTypeId);
									}
									break;
								}
							}
						}
					}
					if(aliasFileLine.startsWith("APP-CTX")){
						String oldMonitorName = aliasFileLine.split(",")[1];
						String newMonitorName = aliasFileLine.split(",")[5];
						for(String key : MonitorsData.contextualsData.keySet()){
							if(key.contains(oldMonitorName) || key.contains(newMonitorName)){
								// Keys are "<contextual>-<monitor>": the contextual is the part before the first
								// '-', and the row's fields 1 and 5 are the old and new monitor names. An
								// APP-CTX row needs at least six fields.
								String contextual = key.split("-")[0];
								String oldCtxKey = DBTableArcGenerator.generateCtxKey(oldMonitorName, contextual);
								String newCtxKey = DBTableArcGenerator.generateCtxKey(newMonitorName, contextual);
								// The break right after each put ends the loop over
								// contextualsData's key set once that map has changed, so the set
								// is not iterated any further.
								if(MonitorsData.contextualsData.containsKey(oldCtxKey) && !MonitorsData.contextualsData.containsKey(newCtxKey)){
									MonitorsData.contextualsData.put(newCtxKey, MonitorsData.contextualsData.get(oldCtxKey));
									break;
								}else if(MonitorsData.contextualsData.containsKey(newCtxKey) && !MonitorsData.contextualsData.containsKey(oldCtxKey)){
									MonitorsData.contextualsData.put(oldCtxKey, MonitorsData.contextualsData.get(newCtxKey));
									break;
								}
							}
						}
					}
				}
				// Collected keys go into monitorsData only here. If two rows produced the same
				// key, the later row's entry wins.
				for(String newKey : monitorsFromUpdateDBNames.keySet()){
					MonitorsData.monitorsData.put(newKey, monitorsFromUpdateDBNames.get(newKey));
					MonitorsData.contextualsData.put("", "");
					logger.info("Add new monitor marker =>" + newKey);
				}
				logger.info("Finish loading additional markers from update_db_names.csv file OK");
				
			} catch(Exception e){
				logger.error("loadAdditionalMarkersFromUpdateDBNamesFile", e);
			} 
		} else{
			AgentManager.logger.info("loadAdditionalMarkersFromUpdateDBNamesFile: not loading since [update_db_names.csv] does not exist");
		}
	}

	/**
	 * Stops the keep alive and the execution thread
	 */
	public void stop(){
		// Cleared first so Runner ends at its next check, even if one of the steps below throws.
		loopCond = false;
		AgentManager.logger.info("stop was called");
		if (agentKeepAlive!=null){
			agentKeepAlive.stop();
		}
		// A local copy, so the null check and cancel() work on the same Timer even if Runner
		// replaces the field at the same moment.
		Timer timerToCancel = gcTimer;
		if (timerToCancel != null){
			timerToCancel.cancel();
			gcTimer = null;
		}
		if (execThread!=null){
			loopCond = false; //should be carefull to be sure we can leave the loop in run (consult messagesQueue.take())
			// Skips the join when stop() runs on the execution thread itself, because joining
			// would then wait on the current thread.
			if (false==this.execThread.equals(Thread.currentThread())){
				try {
					// Waits at most 1.5 s for the thread to end and then 0.5 s more. A thread
					// still blocked in take() is only reported below.
					this.execThread.join(1500);
					// 'execThread' is deliberately not set to null, so calls on the instance after stop() do not fail
					Thread.sleep(500);
				} catch (InterruptedException e) {
					AgentManager.logger.info("stop: InterruptedException ",e);
				}
				if (this.execThread.getState() != Thread.State.TERMINATED) {
					AgentManager.logger.info("working thread wasn't stopped properly thread didn't achieve terminated state yet ...");
				}
			}
		}
		AgentManager.logger.info("stop ended");
	}

	/**
	 * Adds a message to the execution queue
	 */
	public void enqueueMessage(DelayedMessage message) {
		// A null message is dropped with a warning and never reaches the queue.
		if (message == null){
			logger.warn("enqueueMessage: got null message");
			return;
		}
		synchronized (messagesQueue)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Enqueue to Agent Manager Queue:" + message);
			}
			// DelayQueue is unbounded, so put() never blocks here.
			messagesQueue.put(message);
		}
	}
	
	
	/**
	 * Returns the current AgentId according to its local ID
	 * @param id - the local ID of the Agent
	 */	
	public String getAgentId(Integer id){
		// For an unknown id it returns a marker string instead of null. For example, id 5 gives
		// "(L:5/G:)[agent context is null]".
		AgentContext context = agentsMap.get(id);
		String ret;
		if (null == context){
			ret = "(L:"+id+"/G:)[agent context is null]";
		}else{
			ret = context.getIdString();
		}
		return ret;
	}
	
	
	/**
	 * Removes the agent from the data structures
	 * @param id - the local ID of the Agent to remove.
	 */
	void removeAgent(Integer id){
		// Logged before the removal so the id string still comes from the context.
		AgentManager.logger.info("{} is removed from AgentManager Data structures",getAgentId(id));
		agentsMap.remove(id);

	}
	
	
	/**
	 * Returns the global ID of the agent according to its local ID
	 * @param virtualId - the local ID of the Agent
	 */	
	Integer translateId(Integer virtualId){
		// Returns null when no context is stored for the local id.
		AgentContext context = agentsMap.get(virtualId);
		if(context==null)
			return null;
		return context.getGlobalId();
	}
	
	
	/**
	 * reconnects an agent for TCP mode
	 */	
    public void onReconnect(AgentContext oldContext){
    	// Builds a fresh context of the same type from the old one's data. A TCP context also
    	// keeps its EPM address, current EPM id, static attribute message, reconnect counter and
    	// black list, and then connects to the default EPM address. An HTTP context gets no new
    	// session. Any other type is logged and the map is left unchanged. On IOException the
    	// agent is removed and the old context's resources are closed.
    	try {
   			logger.info("onReconnect: id="+oldContext.getIdString());
   			AgentContext newContext = null;
			if (oldContext instanceof AgentContextTcp){
		        newContext = 
		            		new AgentContextTcp(
		            				oldContext.getLocalId(),
		            				oldContext.getConnectsStaticData(),
		            				oldContext.getEpmAddress(),
		            				oldContext.getCurEpmId(),
		            				oldContext.getStaticAtributeMessage(),
		            				oldContext.getReconectCounter(),
		            				oldContext.getBlackList()
		            				);
			}
			else if (oldContext instanceof AgentContextHttp){
				newContext = 
	        		new AgentContextHttp(
	        				oldContext.getLocalId(),
	        				oldContext.getConnectsStaticData(),
	        				((AgentContextHttp)oldContext).getEpmIp(),
	        				((AgentContextHttp)oldContext).getPort(),
	        				((AgentContextHttp)oldContext).getService()
	        				);
			}
			else{
				logger.warn("onReconnect: agent type is not supported for reconnect. type="+ oldContext.getClass());
				return;
			}
			if (oldContext instanceof AgentContextTcp){
				CommManager.instance().connect(newContext.getLocalId(), Configuration.defaultEPMAddress);				
			}
			else if (oldContext instanceof AgentContextHttp){
            		// TODO - need to prepare http session for agent
			        logger.warn("onReconnect: HTTP agent is not yet supported for reconnect.");
			}
			agentsMap.put(newContext.getLocalId(), newContext);
		} catch (IOException e) {
	    	logger.error("Fail to reconnect",e);
	    	agentsMap.remove(oldContext.getLocalId());
	    	oldContext.closeCommunicationResources();
		}
    }
    
	
	/**
	 * redirects an agent for TCP mode
	 */	
    void onRedirect(AgentContext oldContext){
    	// Like onReconnect but with no connect step. Only TCP and HTTP contexts are handled, and
    	// the new context replaces the old one under the same local id.
    	try {
   			AgentContext newContext = null;
			if (oldContext instanceof AgentContextTcp){
		        newContext = 
		            		new AgentContextTcp(
		            				oldContext.getLocalId(),
		            				oldContext.getConnectsStaticData(),
		            				oldContext.getEpmAddress(),
		            				oldContext.getCurEpmId(),
		            				oldContext.getStaticAtributeMessage(),
		            				oldContext.getReconectCounter(),
		            				oldContext.getBlackList()
		            				);
			}
			else if (oldContext instanceof AgentContextHttp){
				newContext = 
	        		new AgentContextHttp(
	        				oldContext.getLocalId(),
	        				oldContext.getConnectsStaticData(),
	        				((AgentContextHttp)oldContext).getEpmIp(),
	        				((AgentContextHttp)oldContext).getPort(),
	        				((AgentContextHttp)oldContext).getService()
	        				);
			}
			agentsMap.put(newContext.getLocalId(), newContext);
	    } catch (IOException e) {
	    	logger.error("Fail to redirect",e);
	    	agentsMap.remove(oldContext.getLocalId());
	    	oldContext.closeCommunicationResources();
	    }
    }
	

	/****************************** Communication methods ********************************************/
	public void handleIncomingOrDelayedMessage(DelayedMessage message, Integer agentId) {
		// Messages for an agent with no context are logged and dropped.
		AgentContext currAgent = agentsMap.get(agentId);
		if (null == currAgent) {
			logger.warn("A message arrived to a non existent Agent:" + getAgentId(agentId) + ", message :" + message.getClass().getSimpleName());
			return;
		}
		currAgent.processMessage(message);
	}	
	
	public void handleOutgoingMessage(ScriptDelayedMessage message,Integer agentId) {
		
		ReportUtil.debug("handleOutgoingMessage");
		// The script reader's command count is decreased for every outgoing message, before any
		// check, including messages that are then dropped.
		ScriptReaderManager.instance().DecreaseCommandCnt();
		
		// In MOBILE mode, mobile script messages go to the mobile comm manager without any agent
		// lookup.
		if (communicationMode == CommunicationMode.MOBILE && message instanceof ScriptMobileMessage){
			mobileCommManager.handleMobileEnterpriseMessage((ScriptMobileMessage)message);
		}	
		else if (!agentsMap.containsKey(agentId)){
			// Only connect, register and existing-app messages may create an agent. Any other
			// message for an unknown id counts as a message for a disconnected agent.
			if (!(message instanceof ScriptConnectMessage
				|| message instanceof ScriptRegisterMessage
				|| message instanceof ScriptExistingAppMessage)){
				// Handle a case that a connect message didn't find.
				// If there are too many of them, exit the simulator, else print a warning.
				
				int epsNumMinLimit = getEpsNumMinLimit();
				// The two warnings print only the first time each unknown id is seen.
				if(!disconnectedAgents.contains(agentId)){
					logger.error("adding agent {} to disconnectedAgents.\nScriptReaderManager.connectMessagesNum={}\nepsNumMinLimit={}",
							agentId,
							ScriptReaderManager.connectMessagesNum,
							epsNumMinLimit);
					disconnectedAgents.add(agentId);
					AGENT_MANAGER_LOGGER.warn("Undefined Agent:" + getAgentId(agentId) + ", message " + message.getClass().getSimpleName() + ".\n"
							+ "This agent might have got disconnect from epm (or 'unknowEpId' from server and then simulator deletes agent from AgentManager.agentsMap)\n"
							+ "Num of disconnected agents="+disconnectedAgents.size() +"\n"
							+ "Num of connected agents="+agentsMap.size());
					logger.error("Undefined Agent:" + getAgentId(agentId) + ", message " + message.getClass().getSimpleName() + ".\n"
							+ "This agent might have got disconnect from epm (or 'unknowEpId' from server and then simulator deletes agent from AgentManager.agentsMap)\n"
							+ "Num of disconnected agents="+disconnectedAgents.size() +"\n"
							+ "Num of connected agents="+agentsMap.size());
				}
				// Checked on every such message, not only the first. For example, with 200 connect
				// messages the limit is 180, so the simulation stops once 180 or fewer agents
				// remain connected.
				if(agentsMap.size() <= epsNumMinLimit){
					String msg = "Tried to send a message on undefined agent (see SimulatorWarnings log).\n"
							+ "AgentManager.agentsMap.size()<" + epsNumMinLimit + ", therefore exiting simulation.\n"
							+ "Initial num of physical agents was "+ScriptReaderManager.connectMessagesNum + "\n"
							+ "Now connected num is "+ agentsMap.size();
					logger.error(msg);
					System.err.println(msg);
					Simulator.stop();
				}
			}
			else {
				handleOutgoingConnectMessage(agentId, message);
			}
		}		
		else {
			AgentContext currAgent = agentsMap.get(agentId);
			currAgent.processMessage(message);
		}
	}

	/**
	 * Minimum number of connected agents (90% of the connect messages); when a message for an undefined agent
	 * arrives and the connected agents are at or below this number, the simulation is stopped.
	 * @return
	 */
	public static int getEpsNumMinLimit(){
		// The int cast truncates. For example, 15 connect messages give 13.5, which becomes 13.
		return (int) (ScriptReaderManager.connectMessagesNum * 0.9);
	}

	/**
	 * Limit of disconnected agents: 10% of the connect messages.
	 * @return
	 */
	public static int getDisconnectedEpsNumLimit(){
		// Truncated the same way: 15 connect messages give 1.
		return (int) (ScriptReaderManager.connectMessagesNum * 0.1);
	}
	
	/**
	 * The mode decides the context type. TCP, HTTP, ARC and MAC read static data from a
	 * ScriptConnectMessage, while MOBILESAAS accepts a register or existing-app message.
	 */
	private void handleOutgoingConnectMessage(Integer agentId, ScriptDelayedMessage message) {
		AgentContext currAgent = null;
		try {
			switch (communicationMode) {
			case TCP:
				 currAgent = new AgentContextTcp(agentId, ((ScriptConnectMessage) message).getStaticData());
				 break;
			
			case HTTP:
			case ARC:
			case MAC:
				 currAgent = new AgentContextHttp(
						 agentId,
						 ((ScriptConnectMessage) message).getStaticData(),
						 epmIp,
						 port,
						 service);
				 break;
			case MOBILESAAS:
				if (message instanceof ScriptRegisterMessage){
					 currAgent = new AgentContextMobileSaas(
							 agentId,
							 ((ScriptRegisterMessage) message).getStaticData());
				}
				else if (message instanceof ScriptExistingAppMessage){
					currAgent = new AgentContextMobileSaas(
							agentId,
							((ScriptExistingAppMessage) message).appName,
							((ScriptExistingAppMessage) message).appKey);
				}
				else {
					logger.error("handleOutgoingConnectMessage: mobile saas unsupported message="+message);
					System.err.println("handleOutgoingConnectMessage: mobile saas unsupported message="+message);
					System.exit(-1);
				}
				break;
			// Reached for MOBILE and mobileEnterprise, so a connect message in those modes also
			// ends the JVM.
			default:
				 logger.error("Following communication mode is not supported: " + communicationMode.name());
				 System.err.println("Following communication mode is not supported: " + communicationMode.name());
				 System.exit(-1);
				 return;
			}
			// The hypervisor connection is prepared before the context is stored.
			HypervisorAgent.prepareHypervisorConnection(currAgent);
		
			
			if(!agentsMap.contains(agentId)){
				agentsMap.put(agentId, currAgent);
			}
			else{
				logger.warn(getAgentId(agentId)+" received a connect command, it was already connected before");
				currAgent = agentsMap.get(agentId);
				currAgent.processMessage(message);
			}
		} catch (IOException ex) {
			// On IOException the agent is not stored, so its later messages are treated as
			// messages for an undefined agent.
			logger.error(getAgentId(agentId)+", fail to connect",ex);
		}	
	}
	
	
		
	/**
	 * @return true if agent <agentId> is in the agentsMap
	 */
	public boolean isAgentConnected(int agentId) {
		// True for any stored context, whatever state its connection is in.
		return agentsMap.containsKey(agentId);
	}
		
	/**
	 * Reads Configuration.defaultEPMAddress, which must not be null. An unresolved address
	 * (getAddress() is null) gives its host name as written; a resolved one gives
	 * InetAddress.getHostName(), which may do a reverse lookup.
	 */
	public void configureEpmAndPortForHttp()
	{
		logger.info("configureEpmAndPortForHttp: defaultEPMAddress=["+Configuration.defaultEPMAddress+"]");
		logger.info("configureEpmAndPortForHttp: defaultEPMAddress.getPort()=["+Configuration.defaultEPMAddress.getPort()+"]");

		if (Configuration.defaultEPMAddress.getAddress() == null) {
			logger.warn("configureEpmAndPortForHttp: null Configuration.defaultEPMAddress.getAddress()");
			logger.info("configureEpmAndPortForHttp: defaultEPMAddress.getHostName()=["+Configuration.defaultEPMAddress.getHostName()+"]");
			this.epmIp = Configuration.defaultEPMAddress.getHostName();
		} else {
			logger.info("configureEpmAndPortForHttp: defaultEPMAddress.getAddress()=["+Configuration.defaultEPMAddress.getAddress()+"]");
			logger.info("configureEpmAndPortForHttp: defaultEPMAddress.getAddress().getHostName()=["+Configuration.defaultEPMAddress.getAddress().getHostName()+"]");

				this.epmIp = Configuration.defaultEPMAddress.getAddress().getHostName();
		}
		
		this.port = Configuration.defaultEPMAddress.getPort();
		
		// 8686 from the connection file is the TCP port; HTTP communication uses port 80 instead
		if(port == 8686){
			if (logger.isDebugEnabled()) {
				logger.debug("port from connection file is TCP port 8686, changing to HTTP port 80"); 
			}
			port=80;
		}
	}
	
    // pathId, Event path and PromptId distinguish between client-side id (ClientPathId) and rest-of-system-id (EPMPathId)
	public Integer translateClientPathIdToEPMPathId(Integer agentId, Integer sessionId) {
		AgentContext currAgent = agentsMap.get(agentId);
		if (currAgent!=null){
			SessionContext currSessionContext = currAgent.getSessionContext(sessionId);
			if (currSessionContext!=null){
				return currSessionContext.getEPMPathId();
			}
		}
		return null;
	}

	/**
	 * A new Runner is built on each initialize() and start(). It runs on execThread and is the
	 * only consumer of messagesQueue.
	 */
	private class Runner implements Runnable 
	{
		@Override
		public void run()
		{
			AgentManager.logger.info("*** ThreadId="+Thread.currentThread().getId()+" ***");
			AgentManager.logger.info("Run function has started");

			// In ARC mode invoke GC every 30 minutes, starting 30 minutes from now.
			CommunicationMode communicationMode = Configuration.communicationMode;
			CommunicationMode configuredMode = Configuration.communicationMode;
			if (communicationMode.equals(CommunicationMode.ARC)) {
				runGC task = new runGC();
				  // Create a Timer
				Timer timer = new Timer("GCTask");
				// Stored so that stop() can cancel it. A Timer built this way runs on a non-daemon
				// thread until it is cancelled.
				gcTimer = timer;
 
				// Time interval after which this TimerTask will run again (30 minutes)
				long interval = 30*60*1000;
				 
				// First run 30 minutes from now
				Date executionDate = new Date(); // no params = now
				executionDate = DateUtils.addMinutes(executionDate, 30);
 
				// Schedule the task to run every interval, starting at executionDate
				timer.scheduleAtFixedRate(task, executionDate, interval);
			}
			
			try {
				while (loopCond) {
						//throws InterruptedException when interrupt() is called 
						//or if if shuts down execution queue when it is waiting
						DelayedMessage message = messagesQueue.take();
						if(message!=null){
							logger.trace("took message id={}",message.getId());
						}

						// The time-frame switch is considered only when an alternative folder
						// exists and every session is connected. It enters the alternative folder
						// when on the regular folder inside the frame, and returns when off the
						// regular folder outside it.
						if (Feeder.alternativeTupleDataDir != null && 
								ScriptReaderManager.areAllSessionsConnected){
							
							if (!isOnAlternativeTupleDir 
									&& Feeder.dataDir.dir.getPath().equals(Feeder.regualrTupleDataDir.dir.getPath())
									&& TimeBehaviourService.isTimeBahvaiourOccur(TimeBehaviourService.TimeFrame.valueOf(Configuration.TIMEFRAME_TUPLE_BEHAVIOUR))){
								switchTupleDir(Feeder.alternativeTupleDataDir.dir, "Setting Tuple Data dir (By Timeframe Behaviour) to Alternative Tuple Dir: " + Feeder.alternativeTupleDataDir.dir.getPath(), message);
								isOnAlternativeTupleDir = true;
							}
							if (isOnAlternativeTupleDir
									&& !Feeder.dataDir.dir.getPath().equals(Feeder.regualrTupleDataDir.dir.getPath())
									&& !TimeBehaviourService.isTimeBahvaiourOccur(TimeBehaviourService.TimeFrame.valueOf(Configuration.TIMEFRAME_TUPLE_BEHAVIOUR))){
								switchTupleDir(Feeder.regualrTupleDataDir.dir, "Setting Tuple Data dir (By Timeframe Behaviour) Back to Regular Tuple Dir: " + Feeder.regualrTupleDataDir.dir.getPath(), message);
								isOnAlternativeTupleDir = false;
							}
						}
						
						// A request for a missing folder is dropped with a log line. This switch
						// does not change isOnAlternativeTupleDir.
						if (changeTupleDirByMessage){
							if (!(new File (changeTupleDirByMessageFile)).exists()){
								logger.info("Folder "+changeTupleDirByMessageFile+" doesn't exists !!! Change Tuple Dir fail. Do nothing.");
								changeTupleDirByMessage = false;
							}	
							else{
								changeTupleDirByMessage = false;
								switchTupleDir(new File (changeTupleDirByMessageFile), "Setting Tuple Data dir (By JMS ActiveMQ message) to:"+changeTupleDirByMessageFile, message);
							}
						}
						// Statistics see every message before it is handled, including the exit
						// message.
						if (StatisticsManager.isActive())  {
							ReportUtil.debug("StatisticsManager.instance().submitMessage(message) START",this.getClass().getSimpleName());
							StatisticsManager.instance().submitMessage(message);
						}
						if (logger.isTraceEnabled())
						{
							logger.trace("taking message [{}] from queue",message.getClass().getSimpleName());
						}
						// handleMessage returns false only for an exit message; the loop then ends
						// and the simulator is stopped.
						if (!handleMessage(message)) {
							break;
						}
					}
				logger.info("Run: stop"); 
				Simulator.instance().stop();
			} catch (InterruptedException e) {
				AgentManager.logger.info("InterruptedException has occurred.", e);
			} catch (Throwable e) {
				AgentManager.logger.error("Unexpected error in AgentManager",e);
				Simulator.instance().stop();
			} finally{
				logger.info("Run function has finished");
			}
		}

		/**
		 * The three tuple folder switches. The reading thread reads the feeder under the same lock,
		 * so the reader is not reopened while it reads; the script clock restarts before the
		 * re-read, so the new folder's lines are timed from now.
		 */
		private void switchTupleDir(File dir, String logMessage, DelayedMessage message) throws InterruptedException {
			synchronized (Feeder.class) {
				Feeder.setDataDir(dir);
				messagesQueue.clear(); // empty queue - won't use elements recorded here earlier !
				logger.info(logMessage);
				message.updateTriggerWithCurrentTime();
				ScriptReaderManager.instance().readOver();
			}
			// The message returned here is not used. The message taken before the switch is still
			// handled after it, with its trigger reset to now.
			messagesQueue.take(); // this to include msg which was taken here earlier
		}

		/**
		 * An exit message stops the loop; in TCP mode it first sets maxNumOfSequentialSleep to
		 * 6000. Script messages are treated as outgoing and all other messages as incoming, and
		 * both are routed by the message's id.
		 */
		private boolean handleMessage(DelayedMessage message) {
			if (logger.isTraceEnabled()) {
				logger.trace("handleMessage: "+message);
			}
			if (message instanceof ScriptExitMessage) {
				logger.info("handleMessage: Exit Message arrived. Simulator is preparing for termination");
				if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP){
					CommManager.instance().maxNumOfSequentialSleep = 6000; //reading all connects
				}
					return false;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Out of queue: " + message.toString());
			}

			printEnteringAnotherLoop(message);
			Integer messageAgentId = message.getId();
            if (message instanceof ScriptDelayedMessage){
            	handleOutgoingMessage((ScriptDelayedMessage)message, messageAgentId);
            }
            else{
            	handleIncomingOrDelayedMessage(message, messageAgentId);
            }
			return true;
		}
	}

	/**
	 * Logs used heap in whole megabytes using integer division. For example, 3,500,000 bytes used
	 * shows as 3 MByte.
	 */
	private class runGC extends TimerTask
	{
		@Override
		public void run()
		{
            // Get current size of heap in bytes
            Runtime runtime = Runtime.getRuntime ();
            int mb = 1024*1024;
            // Copied once so that both info checks in this run test the same value.
            int copycounter = gcCounter;
            
            if (copycounter == PRINT_GC_AT_COUNT)
            	logger.info("Used Memory before running GC: "+(runtime.totalMemory() - runtime.freeMemory()) / mb+" MByte");
            logger.debug("Used Memory before running GC: "+(runtime.totalMemory() - runtime.freeMemory()) / mb+" MByte");

            // Run the garbage collector
            runtime.gc();
            logger.debug("Used Memory after running GC: "+ (runtime.totalMemory() - runtime.freeMemory()) / mb+" MByte");
            if (copycounter == PRINT_GC_AT_COUNT)
            	logger.info("Used Memory after running GC: "+ (runtime.totalMemory() - runtime.freeMemory()) / mb+" MByte");
            
            gcCounter++;
		}
	}
	
	/**
	 * Records the global-to-local id mapping, then registers the agent for keep-alive; this needs
	 * agentKeepAlive to have been created in start().
	 */
	public void keepAlive(AgentContextHttp agentContextHttp){
		agentGlobalIdToLocalId.put(agentContextHttp.getGlobalId(), agentContextHttp.getLocalId());
		agentKeepAlive.addKeepAliveForEp(agentContextHttp);
	}
	

/**
 * Only tuple messages whose file name equals this fixed name are logged, as the start of another
 * pass over the tuples folder.
 */
private void printEnteringAnotherLoop(DelayedMessage message) {
	 String fileName = null;
	if (message instanceof ScriptTupleMessage){
		 fileName = ((ScriptTupleMessage)message).tupleFileName;
	 }
	 else if (message instanceof ScriptArcTupleMessage){
		 fileName = ((ScriptArcTupleMessage)message).tupleFileName;
	 }
	 if (fileName!=null&&fileName.equals("00.00.00___00.01.00")){
		 logger.info("Entering another loop on tuples dir");
	 }
}

	/**
	 * Counters for precise test supporting
	 **/
	public long getMobileLoginCounter() {
		// These counters return 0 when the matching comm was never built for the current mode.
		return getCounter(mobileCommForLogin);
	}

	public long getMobileRegisterCounter() {
		return getCounter(mobileCommForRegister);
	}

	public long getMobileDcGatewayCounter() {
		return getCounter(mobileCommDCGateway);
	}
	
	public long getGetAttributesCounter() {
		return getCounter(httpCommForGetAttr);
	}
	/**
	 * A null comm counts as 0, so tests can read every counter in any mode.
	 */
	private long getCounter(HttpComm httpComm) {
		long ret = 0;
		if (null != httpComm){
			ret = httpComm.getCounter();
		}
		return ret;
	}
	
	
	public long getRegisterAgentCounter() {
		return getCounter(httpCommForRegisterAgent);
	}
	
	public long getReportCounter() {
		return getCounter(httpCommForReport);
	}
	
	public long getTupleCounter() {
		return getCounter(httpCommForTuple);
	}
	
	/**
	 * @return the communicationMode
	 */
	public CommunicationMode getCommunicationMode() {
		// initialize() overwrites this value with Configuration.communicationMode.
		return communicationMode;
	}

	/**
	 * @param communicationMode the communicationMode to set
	 */
	public void setCommunicationMode(CommunicationMode communicationMode) {
		this.communicationMode = communicationMode;
	}

	public HttpComm getHttpCommForTuple() {
		return httpCommForTuple;
	}

	public HttpComm getHttpCommForGetAttr() {
		return httpCommForGetAttr;
	}

	public HttpComm getHttpCommForRegisterAgent() {
		return httpCommForRegisterAgent;
	}

	public HttpComm getHttpCommForReport() {
		return httpCommForReport;
	}

	public HttpComm getMobileCommForRegister() {
		return mobileCommForRegister;
	}

	public HttpComm getMobileCommForLogin() {
		return mobileCommForLogin;
	}

	public HttpComm getMobileCommDCGateway() {
		return mobileCommDCGateway;
	}

	/**
	 * Null until start() has run.
	 */
	public ThreadPoolExecutor getService(){
		return service;
	}
	
 }
