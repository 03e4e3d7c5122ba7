/*
 * Holds the simulator's process-wide settings as public static fields and constants that other
 * classes read and assign directly. The mutable fields start at the defaults shown until startup
 * code overwrites them. It also keeps session bookkeeping for reconnects. saveSessionTupleMessage
 * stores messages, updateSessionStatusWithAgentServerUp marks the agent or server side as up, and
 * getReconectReadySessions drains what is ready for a key. The attribute-id getters look a label
 * up in SessionConfig and fall back to a DEF_ constant when it is absent.
 */
package com.evvirex.agentSimulator.simulator;

import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;
import com.evvirex.agentSimulator.simulator.services.TimeBehaviourService;
import com.evvirex.agentSimulator.simulator.statistics.DbConfiguration;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration  {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Configuration.class);

    public static boolean generalActiviyIdAsZero = true;
    public static String simName = null;
    public static final String DEFAULT_SIM_NAME = "MySim";
    public static final String SIM_INSTANCE_PLACE_HOLDER = "SIM_INSTANCE_PLACE_HOLDER";
    public static Boolean keepAlive = false;
    public static Boolean cookies = false;
    public static String configurationOverrideFile = "";
    public static Hashtable<String, String> overrideConfigParams;


    public static final String UPDATE_DB_NAMES_FILE = "update_db_names.csv";

    // Max back off time if all the epms are busy, in milliseconds
    public static final long DEFAULT_BACK_OFF = 1500000;
    public static final long TRIGGER_TIME_OUT_FOR_STATIC_CONTEXT = 60000;

    //Load Test constants
    public static final Random randValue = new Random(12345);

    //Messages constants
    public static final long FACTOR = 1000000;
    public static final String TIMESTAMP_PLACE_HOLDER = "TIMESTAMP_PLACE_HOLDER";
    public static final String SESSIONS_START_TIME_PLACE_HOLDER = "SESSIONS_START_TIME_PLACE_HOLDER";
    public static final String DATE_PLACE_HOLDER = "DATE_PLACE_HOLDER";
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");

    //Endpoint config constants
    public static final int DEVICE_TYPE_HYPERVISOR = 5;
    public static final int DEVICE_TYPE_DESKTOP = 0;
    public static final int DEVICE_TYPE_SERVER = 1;
    public static final int VDI_ATTR_ID = -10;
    public static final int INSTALLED_APPLICATIONS_ATTR_ID = 6;
    public static final String SESSION_ID_ATTR_ID = "32054";
    public static final int PRIVACY_ATTR_ID = 92;
    public static final String PRIVACY_ATTR_TRUE_VALUE = "True";
    public static final String BREADCRUMB_HASH_TIMESTAMP_PLACE_HOLDER = "-TIMESTAMP_PLACE_HOLDER";


    //////////////////////////////////////////////////////
    //Simulator parameters
    /////////////////////////////////////////////////////
    /**
     * interval multiplier for simulator - changes simulator pace
     * Bigger means faster pace.
     */
    public static double timeFactor;
    /**
     * These numeric settings have no initializer, so they read 0 until something assigns them.
     */
    public static double cachingPoolSize;
    public static long cachingPoolSleepMillis;
    public static double agentMsgQueueMaxSize;
    public static double agentMsgQueueSmallSize;
    public static long agentMsgQueueSleepMillis;

    public static long timestampDeltaMillis=0;

    public static String dbConn; //the DB host used by DBScriptReader
    public static String dbUser; //the DB user used by DBScriptReader
    public static String dbPwd; //the DB password used by DBScriptReader


    public static DbConfiguration dbConfiguration = null;
    public static ScriptReader.EpmContext epmContext = ScriptReader.EpmContext.Management;

    /**
     * The endpoint communication mode
     */
    public static AgentManager.CommunicationMode communicationMode = AgentManager.CommunicationMode.ARC;

    /**
     * Boolean - if true, accumulate endpoint tuples in memory before sending to EPM
     */
    public static Boolean accumulateTuples = false;

    /**
     * Number of tuples to accumulate before sending to EPM
     */
    public static int tuplesAccumulationLimit = Integer.MAX_VALUE;

    /**
     * number of threads used for running, each thread uses its own EPM connection pool.
     */
    public static  int numOfThreads = 1;

    /**
     * Number of minutes of the tuple files.
     */
    public static int numMinutesInTupleFile = 1;



    public static boolean waitForEpsToFullyConnect = false;
    public static long sleepTimeMsForWaitForFullyConnect = 9000;
    public static long sleepTimeoutMsForWaitForFullyConnect = 1800000;//30 minutes
    /**
     * Endpoint reconnect
     */
    public static Boolean reconnect = false;


    public static Boolean httpClientPerAgent = false;

    /**
     *  Use SSL between agents and EPMs. False by default
     */
    public static Boolean epmSsl = false;
    public static Boolean managementSsl = false;
    public static String sslKeyStore = "";
    public static String sslKeyStorePwd = "";

    public static String commaPlaceHolder = "&&&";
    public static String valuePlaceHolder = "[VALUE]";
    public static Boolean debugModeUrl = false; //set to true and the URL returned upon any error will be sent

    /**
     * Stored as the constant's name string ("WEEKEND_US"), not as the enum value itself.
     */
    public static String TIMEFRAME_TUPLE_BEHAVIOUR = TimeBehaviourService.TimeFrame.WEEKEND_US.name();
    public static Boolean logsAtScenarioDir = false; //set to true and the logs will be created at the scenario folder
    public static String logsDirName = "";
    public static String scenarioPath = null; //scenario path, extracted from scenario director
    public static String logsPath = "";
    public static boolean noSessionsMode = false;
    public static long httpClientIdleTimeoutMillis;
    public static int httpClientNumOfInvokesForCleanConnections = 1000;


    public static String accountKey = null;
    public static final String ACCOUNT_KEY_FOR_NULL = "-1";
    public static String accountName = "";
    public static String accountId = null;
    public static String valueReplacementMapPropFile = "";
    public static boolean mobileDeviceIdConcatWithAccountKey = false;
    public static String externalIp = null;
    public static String remediationOnHandshake = null;
    public static String deviceModelStringOnHandshake = null;
    public static Integer lowPercentageOfTuplesForRead=100;
    public static int highPercentageOfTuplesForRead=100;
    public static Map<String, String> hostnameToExcludedMonitor = null;
    public static int httpClientExceptionsBeforeExit = 5;
    public static long httpClientSleepMillis = 1000;
    public static boolean clockSync = false;

    public static final long STOP_SLEEP_TIME = 1500L;

    public static Hashtable<Integer,ScriptReader.AttributeDataType>attributesDataTypeMap=new Hashtable<>();
    public static Set<Integer> attrNotInMetadata = new HashSet<>();

    public static Hashtable<Integer, InetSocketAddress> epmAddresses = null;
    public static InetSocketAddress defaultEPMAddress;
    public static InetSocketAddress ManagementAddress;

    public static boolean ignoreOnTupleNoSession = true;
    public static boolean ignoreOnTupleSessionConnection = true;
    public static long tupleSessionPutBackDelay = 0;
    public static final Integer SESSION_LOCAL_PATH_ID_FACTOR = 10000;
    /**
     * Starts at SESSION_LOCAL_PATH_ID_FACTOR (10000) but can be reassigned at runtime, while the
     * constant stays fixed.
     */
    public static Integer sessionLocalPathIdsFactor = Configuration.SESSION_LOCAL_PATH_ID_FACTOR;
    /**
     * Maps the session label constants below, such as USER_NAME, to attribute ids. The getters
     * fall back to the matching DEF_ id for any label missing here.
     */
    public static Hashtable<String, Integer> SessionConfig = new Hashtable<>();

    public static final String USER_NAME = "Username";
    public static final String CLIENT_IP = "Client IP";
    public static final String MY_PATH_ID = "My Path ID";
    public static final String SESSION_TYPE = "Session Type";
    public static final String CLIENT_PATH_ID = "Client Path ID";
    public static final String MOBILE_IDENTIFIER_ID = "IMEI";

    public static final Integer DEF_USER_NAME_ATTR_ID = 1;
    public static final Integer DEF_CLIENT_IP_ATTR_ID = 13;
    public static final Integer DEF_HOSTNAME_ATTR_ID = 14;
    public static final Integer DEF_DEVICE_MODEL_STRING_ATTR_ID = -13;
    public static final Integer DEF_UUID_ATTR_ID = 15;
    public static final String DEF_AVAILABILITY_ATTR_ID_STR = "16";
    public static final Integer DEF_CLIENT_HOSTNAME_ATTR_ID = 87;
    public static final Integer DEF_SESSION_TYPE_ATTR_ID = -3;
    public static final Integer DEF_MY_PATH_ATTR_ID = -2;
    public static final Integer DEF_CLIENT_PATH_ID_ATTR_ID = -4;
    public static final Integer DEF_MOBILE_IDENTIFIER_ATTR_ID = 2016;
    public static final Integer DEF_EP_TYPE_ATTR_ID = -1;
    public static final Integer DEF_SUBNET_ATTR_ID = 11;
    public static final Integer DEF_DEVICE_ATTR_ID = 93;
    public static final String MOBILE_AGENT_TYPE_ID_STR = "4";
    public static final String AGENT_VERSION_FOR_TUPLE_ACCURATE_TIMESTAMP_STR = "AG5.6";

    public static final int TCP_DEFAULT_PORT = 8686;
    public static final int HTTP_DEFAULT_PORT = 80;
    public static final int HTTPS_DEFAULT_PORT = 443;

    public static long registerDelay = 2 * 1000L;

    public static String COMMA_DELIMITER = ",";
    /**
     * The value is copied from COMMA_DELIMITER at class initialization, so reassigning
     * COMMA_DELIMITER later does not change it.
     */
    public static String FILE_VALUES_DELIMITER = COMMA_DELIMITER;

    // The JMS remote control's broker (connection-file key jms.broker.url).
    public static String SIMULATOR_ACTIVEMQ_BROKER_URL = "failover://tcp://broker.example:61616";

    public static boolean idsFromDbTableFile=false;

    /**
     * getArcTransformTemplateByName matches names case-insensitively, so "FreeMarker" gives
     * freemarker. Any unknown name, such as "xml", is logged as an error and returns jsonInput. A
     * null name throws a NullPointerException from equalsIgnoreCase.
     */
    public static enum ArcTransformTemplate {
        gson ,freemarker, jsonInput;

        public static  ArcTransformTemplate getArcTransformTemplateByName(String modeName){

            if (modeName.equalsIgnoreCase(gson.name())){
                return gson;
            }
            else if (modeName.equalsIgnoreCase(freemarker.name())){
                return freemarker;
            }else if (modeName.equalsIgnoreCase(jsonInput.name())){
                return jsonInput;
            }
            logger.error("The following value of ArcTransformTemplate is not supported: "+modeName+", setting to default value: {}",jsonInput);
            return jsonInput;
        }

    }

    /**
     * The field defaults to gson, while a failed name lookup falls back to jsonInput, so the two
     * defaults differ.
     */
    public static ArcTransformTemplate arcTransformTemplate = ArcTransformTemplate.gson;

    public static boolean useIdFormatInput = false;


    public static boolean USE_TUPLES_ENCRYPTION = false;
    public static String ADDITIONAL_PRE_PROCESS_MARKERS_FILE = "";
    public static boolean updateTupleFilesRuntime = false;
    public static boolean OVERIDE_CONFIGURATION_PARAMS = false;



    /**
     * Keyed by server key, and one key can hold several messages. As a HashMultimap it stores an
     * equal key and message pair only once.
     */
    public static Multimap<Integer, ScriptTupleMessage> agentlessServerSessions = HashMultimap.create();
    /**
     * One SessionInfo object is stored under both its agent key and its server key, so a flag set
     * through either key is seen through the other.
     */
    public static Hashtable<Integer, SessionInfo> agentFullSessions = new Hashtable<>();


    /**
     * A null agentKey marks a session with no agent, filed only under serverKey. Otherwise one
     * shared SessionInfo goes under both keys. Saving again under an existing key replaces that
     * key's earlier SessionInfo. If both keys are equal, a single map entry results.
     */
    public static void saveSessionTupleMessage(Integer serverKey, Integer agentKey
                    , ScriptTupleMessage scriptTupleMessage) {
        if(agentKey == null)
        {
            agentlessServerSessions.put(serverKey, scriptTupleMessage);
        }
        else
        {
            SessionInfo sessioninfo = new SessionInfo(scriptTupleMessage, agentKey, serverKey);
            agentFullSessions.put(agentKey, sessioninfo);
            agentFullSessions.put(serverKey, sessioninfo);
        }
    }
    /**
     * Drains every agentless message for the key and then appends that key's agent-full message,
     * if any. The copy into a LinkedList is needed because Multimap.get returns a live view, which
     * removeAll would empty. The agent-full entry is removed only under this key and only once
     * both sides are up; otherwise later calls return it again. For example, after save(10, 20,
     * m), update(10) and update(20), get(10) returns [m] and drops key 10, but key 20 still maps
     * to the same SessionInfo.
     */
    public static Collection<ScriptTupleMessage> getReconectReadySessions(Integer key)
    {
        Collection<ScriptTupleMessage> sessionList = new LinkedList<>(agentlessServerSessions.get(key));
        agentlessServerSessions.removeAll(key);
        SessionInfo agentFullsession = agentFullSessions.get(key);
        if(agentFullsession != null)
        {
           if(agentFullsession.agentUp && agentFullsession.serverUp)
               agentFullSessions.remove(key);
           sessionList.add(agentFullsession.message);
        }
        return sessionList;
    }
    /**
     * Sets serverUp when the key equals the stored serverKey and agentUp when it equals agentKey,
     * and sets both when the two keys are equal. An unknown key changes nothing, and agentless
     * sessions have no status to update.
     */
    public static void updateSessionStatusWithAgentServerUp(Integer key)
    {

        SessionInfo  agentFullsession = agentFullSessions.get(key);
        if(agentFullsession != null)
        {
            if(key.equals(agentFullsession.serverKey))agentFullsession.serverUp = true;
            if(key.equals(agentFullsession.agentKey))agentFullsession.agentUp = true;
        }

    }

    /**
     * Starts with one channel byte, added in the static block below.
     */
    public static List<Byte> msgNotToCompressChannelList = new LinkedList();
    static{
        msgNotToCompressChannelList.add((byte) 73);
    }
    //  Default compression level is 6
    public static final int OP_CODE_POSITION = 4;
    public static int compressionLevel = 6;
    public static boolean compressionIsOn = true;

    /**
     * Returns the id mapped under USER_NAME, or 1 when the label is absent. The sibling getters
     * below use the same lookup with their own label and default.
     */
    public static Integer getUserNameAttrId(){

        if(SessionConfig.containsKey(USER_NAME)){
            return SessionConfig.get(USER_NAME);
        }else{
            return DEF_USER_NAME_ATTR_ID;
        }

    }

    public static Integer getMobileIdentifierAttrId(){

        if(SessionConfig.containsKey(MOBILE_IDENTIFIER_ID)){
            return SessionConfig.get(MOBILE_IDENTIFIER_ID);
        }else{
            return DEF_MOBILE_IDENTIFIER_ATTR_ID;
        }

    }

    public static Integer getClientIpAttrId(){


        if(SessionConfig.containsKey(CLIENT_IP)){
            return SessionConfig.get(CLIENT_IP);
        }else{
            return DEF_CLIENT_IP_ATTR_ID;
        }

    }

    public static Integer getSessionTypeAttrId(){


        if(SessionConfig.containsKey(SESSION_TYPE)){
            return SessionConfig.get(SESSION_TYPE);
        }else{
            return DEF_SESSION_TYPE_ATTR_ID;
        }

    }

    public static Integer getClientPathPhysicalAttrId(){
        if(SessionConfig.containsKey(CLIENT_PATH_ID)){
            return SessionConfig.get(CLIENT_PATH_ID);
        }else{
            return DEF_CLIENT_PATH_ID_ATTR_ID;
        }
    }

    /**
     * Unlike its siblings, this ignores SessionConfig and always returns 87.
     */
    public static Integer getClientHostnameAttrId(){
        return DEF_CLIENT_HOSTNAME_ATTR_ID;
    }
    public static Integer getMyPathAttrID(){
        if(SessionConfig.containsKey(MY_PATH_ID)){
            return SessionConfig.get(MY_PATH_ID);
        }else{
            return DEF_MY_PATH_ATTR_ID;
        }
    }

    public static void setAccountKey(String accountKey) {
        Configuration.accountKey = accountKey;
    }

    public static final Integer AGENT_VERSION_KEY = -2;

    public static final String DB_TABLES = "_db_tables";
    /**
     * The value resolves to "_db_tables.csv", and dbTablesFileName starts with it.
     */
    public static final String DEFAULT_DB_TABLES_FILE = DB_TABLES+".csv";
    public static String dbTablesFileName = DEFAULT_DB_TABLES_FILE;
    public static String monitorNamesMapping = "";

}
