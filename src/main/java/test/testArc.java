/*
 * Runs manual integration tests of an agent simulator against a live server and its Oracle
 * database, sending connection, report and tuple messages over HTTP. Most tests follow one path:
 * set static fields on Configuration and HttpCommManager, register an agent to get an endpoint id,
 * load monitor metadata from the database, turn delimited tuple lines into a payload, then post
 * it. Payloads are built in three ways: Freemarker templates, Gson, or raw Mac tuple text.
 * Configuration is global static state, so values such as the delimiter, encryption flag and
 * template mode must be set before the builders that read them run. Results are printed rather
 * than asserted.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;
import com.evvirex.agentSimulator.simulator.messages.arc.ArcTupleBuilder;
import com.evvirex.agentSimulator.simulator.messages.arc.ArcTupleMarkersGenerator;
import com.evvirex.agentSimulator.simulator.messages.arc.FreemarkerUtil;
import com.evvirex.agentSimulator.simulator.messages.arc.TestResource;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.monitorsData.MonitorsData;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.DbUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.slf4j.Logger;

/**
 * Each test needs network access to the server and database named in it. The tests share static
 * state through Configuration and HttpCommManager, so settings from one test can carry into the
 * next within the same JVM.
 */
public class testArc {

    /**
     * Stays null unless sendLikeSimulator has run, which is why sendAccumulatedByGson checks it
     * for null before logging.
     */
    private static Logger logger = null;


    /**
     * Sends two connection messages in single-request mode and prints the two Integer results; the
     * second call differs by passing a non-null account key.
     */
    @Test
        public void testSimulatorOnSingleRequestMode() throws Exception {
            HttpCommManager.initLog();
            // Set before the sends so both connection messages use single-request mode.
            HttpCommManager.simulatorOnSingleRequestMode = true;
            Integer x = HttpCommManager.sendHttpConnMessage("172.16.40.174", 80, "AG9.0", "222", "Server", false, false, null);
            Integer y = HttpCommManager.sendHttpConnMessage("172.16.20.165", 80, "AG9.0", "2221d4", "Server", false, false, "<account-key-1>");
            System.out.println("x=" + x + " and y=" + y);
    }

    

    /**
     * Simulates five agents that each post one tuple per second with encryption turned on. The
     * loop has no exit, so this test runs until the process is stopped.
     */
    @Test
    public void sendLikeSimulator() throws Exception {
        String LOGGER_CONF = "TupleFilesAnalyzer.xml";
        logger = TupleFilesUpdater.prepareLog(null, LOGGER_CONF, testArc.class.getName(), logger, null);
        List<Integer> agentIdArray = new ArrayList<Integer>();
        agentIdArray.add(7074);
        agentIdArray.add(7075);
        agentIdArray.add(7076);
        agentIdArray.add(7077);
        agentIdArray.add(7078);
        String accountName = "Default account";
        // init processes
        new PreProcessTupleService();
        PreProcessTupleService.initializeForArc();
        // Set before any tuple is built, so every message in the loop is sent encrypted.
        Configuration.USE_TUPLES_ENCRYPTION = true;
        String epm = "172.16.8.13";
        // Closed at once; nothing below uses it, and a failed open only leaves it null without
        // stopping the test.
        Connection epmConn = getConnection(epm + ":1521:Evvirex", "dbuser", "<db-password>");
        if (epmConn != null) {
            epmConn.close();
        }
        // Built once and reused for every agent on every pass of the loop.
        HttpComm httpCommForTuple = HttpCommManager.prepareHttpCom(epm, 80, HttpMessageType.Tuple);
        DbUtil dbUtil = new DbUtil(epm + ":1521:Evvirex", "dbuser", "<db-password>");
        // Must match the separator in the input line below, which splits fields on two hash signs.
        Configuration.FILE_VALUES_DELIMITER = "##";

        // Loads the account's monitor data through the DbUtil connection before any tuple is
        // parsed against it.
        new MonitorsData(dbUtil.getConnection(), "AppDiscovery5");
        while (true) {
            for (Integer agentId : agentIdArray) {
                // Read per agent, so agents sent within the same pass can carry slightly different
                // timestamps.
                long timestamp = System.currentTimeMillis();
                String input = "GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0##CONTEXTUALS:JsonData={\"ActiveTime\":33000,\"WaitTime\":777,\"CursorWaitTime\":0,\"ForegroundTime\":321899,\"HungTime\":0}##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook";


                // The agent id is passed for both id arguments and then also set as the physical
                // id, so each tuple reports the same id in all three places.
                ScriptArcTupleMessage tuple = new ScriptArcTupleMessage(agentId, timestamp, agentId, input);
                tuple.physicalId = agentId;
                HttpCommManager.sendHttpTupleMessage(agentId, tuple, httpCommForTuple );
            }

            // Pauses one second between passes, so each agent sends roughly one tuple per second.
            Thread.sleep(1000);

        }
    }


    /**
     * Prints an encrypted tuple line and a decrypted one, each split on a double-hash delimiter.
     */
    @Test
    public void preProcessMacro() throws Exception {
        PreProcessTupleService encryptionAndDecryptionService = new PreProcessTupleService();
        // Static setup for ARC processing, run before the instance's encrypt and decrypt methods
        // are called.
        PreProcessTupleService.initializeForArc();


        String l = "859,4,TUPLE,-1,ProcessResources,PRC_desk_APP01,GENERAL,measurements:availability=0;1,Battery Percentage=0,Percent Idle Time=95593857,Bandwidth=52373960,CONTEXTUALS:Process Name=prc1.exe *32,Active=inactive,Process ID=5284";


        // The first fields, up to the marker after TUPLE, have the same shape as the fields passed
        // to decryptLine on the next line.
        System.out.println(encryptionAndDecryptionService.encryptLine("30##4##TUPLE##-1##ClientServer##Microsoft Outlook 2013##Preview Mail##measurements:Activity Response=100##Total Network Response Time=[VALUE]##CONTEXTUALS:Application Name=Microsoft Outlook##Application Version=15.0.4719.1001##Cached Mode=True##Outlook Version=Outlook 2013", "##"));
        System.out.println(encryptionAndDecryptionService.decryptLine("30##4##TUPLE##-1##[60|[VALUE],,,,100,,,,|Microsoft Outlook,15.0.4719.1001,True,Outlook 2013,,,,,]", "##"));

    }
        

    /**
     * Reads the monitor, measurement and contextual key maps for one account and prints each of
     * them. HashMap iteration order is not defined, so the printed order can change between runs.
     */
    @Test
    public void getAllArcHashMap() throws Exception {

        // A failed connection comes back as null and is handed to the generator calls as it is.
        Connection conn = getConnection("172.16.14.132:1521:Evvirex", "dbuser", "<db-password>");

        HashMap<String, HashMap<String, String>> monitorsData = ArcTupleMarkersGenerator.getAllMonitorsKeys("Default account", conn);
        HashMap<String, String> measurmentsData = ArcTupleMarkersGenerator.getAllMeasurmentKeys("Default account", conn, false);
        HashMap<String, String> contextualsData = ArcTupleMarkersGenerator.getAllContextualKeys("Default account", conn);

        // Starts at 1, so the first monitor prints as number 1.
        int count = 1;
        for (String key : monitorsData.keySet()) {
            System.out.println("Monitor num "+ count+ "==> "+ key + "========>" + monitorsData.get(key).toString());
            count++;
        }
        System.out.println("===============================>            contextualData          ===============================> ");
        for (String key : contextualsData.keySet()) {
            System.out.println(key + "========>" + contextualsData.get(key).toString());
        }
        System.out.println("===============================>      measurmentData          ===============================> ");
        for (String key : measurmentsData.keySet()) {
            System.out.println(key + "========>" + measurmentsData.get(key).toString());
        }
    }
        
        
    /**
     * Builds one tuple with two Freemarker templates: each input line is rendered through the
     * activity template, and the collected results are then rendered through the tuples template
     * and posted unencrypted.
     */
    @Test
    public void sendAccumulatedByFreemarker() throws Exception{
        List<String> tuples = new ArrayList<String>();
        // Chooses Freemarker as the transform mode before initializeForArc runs.
        Configuration.arcTransformTemplate = Configuration.ArcTransformTemplate.freemarker;
        String accountName = "Default account";
        // init processes
        PreProcessTupleService.initializeForArc();
        Configuration.USE_TUPLES_ENCRYPTION = false;
        String epm = "172.16.8.13";
        int port = 80;
        String agentVersionValue = "AG9.0";
        String hostnameStr = "testhost";
        String deviceType = "Desktop";
        String accountKey = null;
        Configuration.accountName = accountName;
        // This uses the thin-driver service form with a slash before the service; getConnection
        // below builds the colon-separated SID form instead.
        Configuration.dbConn = "//" + epm + ":1521/Evvirex";
        Configuration.dbPwd = "<db-password>";
        Configuration.dbUser = "dbuser";
        Integer globalEpId = null;
        HttpCommManager.initLog();
        //send http conn message & set globalEpId from received agent id
        try {
            // If this throws, the error is printed and globalEpId stays null, and the test goes
            // on.
            globalEpId = HttpCommManager.sendHttpConnMessage(epm, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage");
            e.printStackTrace();
        }
        Connection conn = getConnection(epm + ":1521:Evvirex", "dbuser", "<db-password>");

        String ftlTuples = new TestResource("arc/tuples_template.ftl").getAsString();
        String ftlActivity = new TestResource("arc/activity_template.ftl").getAsString();


        // init data
        HashMap <String, Object> markerValuesToSend = new HashMap <String, Object>();
        HashMap<String, Object> outputMarkers = new HashMap<String, Object>();
        // Monitor data must be loaded before ArcTupleBuilder parses lines against it.
        new MonitorsData(conn, accountName);
        List<String> tupleLines = new ArrayList<String>();
        // Set before the builder runs so the line below splits on two hash signs.
        Configuration.FILE_VALUES_DELIMITER = "##";
        tupleLines.add("GenericPlugin##UI Process##GENERAL##measurements:EventOccurred=[VALUE]##CONTEXTUALS:JsonData={\"CPU\":0.0047125878436163884,\"avgVirtualMemoryMB\":15.140625,\"avgPhysicalMemoryMB\":15.140625,\"PageFaults\":133292.0,\"IOWrite\":188354811.0,\"IORead\":1053971824.0,\"ActiveMinutes\":2.0,\"AverageWorkingProcesses\":1.0,\"Count\":1.0}##Application Name=Microsoft OneDrive for Business##Process Name=groove##Application Version=15.0.4763.1000");
        ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();


        for (String line : tupleLines) {

            // Each line is wrapped in a single-element list, so every loop pass renders one
            // activity.
            markerValuesToSend = arcTupleBuilder.constructAccumulatedHashValuesForArcLine(Arrays.asList(line));

            // If the connection message failed, String.valueOf turns the null id into the text
            // null, and that text goes into both placeholders.
            markerValuesToSend.put("PHYSICAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
            markerValuesToSend.put("VIRTUAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));

            // Every rendered activity is added to the shared list, so the tuples template later
            // sees all of them together.
            tuples.add(FreemarkerUtil.transformStringToString(ftlActivity,markerValuesToSend));

        }
        // Generate the tuple
        outputMarkers.put("tuples", tuples);
        String output = FreemarkerUtil.transformStringToString(ftlTuples, outputMarkers);

        System.out.println(output);

        // The endpoint id goes into the query string; for example, an id of 42 gives epId=42, with
        // fixed configId=12 and enabledMonitorsConfigId=0.
        String url = "http://" + epm + "/Httpagent/Tuple?epId=" + globalEpId + "&configId=12&enabledMonitorsConfigId=0";
        HttpComm httpComm = new HttpComm(url);
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The message is built from the tuple message id; encodeByContent then turns the rendered
        // text into the bytes that are posted with an empty parameter map.
        OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
        byte[] msgData = msg.encodeByContent(output);
        httpComm.sendRequest(params, msgData);

    }
        
     
    /**
     * Builds several tuple lines into one Gson-encoded tuple, with the monitors loaded by
     * AgentManager, and posts it unencrypted after sending a report of static attributes.
     */
    @Test
    public void sendAccumulatedByGson() throws Exception{

        // All three settings are applied before initializeForArc so that it sees Gson mode and ARC
        // communication.
        Configuration.idsFromDbTableFile = false;
        Configuration.arcTransformTemplate = Configuration.ArcTransformTemplate.gson;
        Configuration.communicationMode = AgentManager.CommunicationMode.ARC;
        // init processes
        PreProcessTupleService.initializeForArc();
        Configuration.USE_TUPLES_ENCRYPTION = false;
        Configuration.accountName = "test1";
        String epm = "epm-server.example";
        int port = 80;
        String agentVersionValue = "AG9.0";
        String hostnameStr = "testhost";
        String deviceType = "Desktop";
        String accountKey = null;
        System.out.println("*************\nhostname="+hostnameStr+", accountName="+Configuration.accountName +"\n*************\n");
        Configuration.dbConn = "//" + epm + ":1521/Evvirex";
        Configuration.dbPwd = "<db-password>";
        Configuration.dbUser = "dbuser";
        Integer globalEpId = null;
        Integer virtualEpId = null;
        HttpCommManager.initLog();
        //send http conn message & set globalEpId from received agent id
        try {
            globalEpId = HttpCommManager.sendHttpConnMessage(epm, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);           
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage");
            e.printStackTrace();
        }
        // The virtual id is taken from the physical id, so both ids in the Gson tuple are the
        // same.
        virtualEpId = globalEpId;
        try {
            // Comma-separated id=value pairs; the first id comes from Configuration and the second
            // pair is fixed.
            String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID + "=xman,13=74176";
            if(staticAttributes!=null){
                HttpCommManager.sendHttpReportMessage(epm, port, globalEpId, staticAttributes);
            }
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage");
            e.printStackTrace();
        }    	
        Connection conn = getConnection(epm + ":1521:Evvirex", "dbuser", "<db-password>");
        // The logger is null unless sendLikeSimulator ran earlier in the same JVM, so the message
        // falls back to standard error. The test carries on either way.
        if (conn == null){
            if (logger != null) {
                logger.error("could not connect to db");
            } else {
                System.err.println("could not connect to db");
            }
        }
         
        // Loads monitors through AgentManager instead of building MonitorsData from the connection
        // above.
        AgentManager.loadMonitors();

        List<String> tupleLines = new ArrayList<String>();
        tupleLines.add("MacDeviceMetrics,Crash,GENERAL,measurements:EventOccurred=33,CONTEXTUALS:Process Version=[VALUE],Process Name=[VALUE]");
        // The contextual name Dll; Dll Version holds a semicolon, which the comma delimiter does
        // not split.
        tupleLines.add("EventLog,Crash,GENERAL,measurements:EventOccurred=44,CONTEXTUALS:Dll; Dll Version=[VALUE],Exception=[VALUE],Process=[VALUE],Fault Offset=[VALUE],Process Version=[VALUE],Dll=[VALUE]");
        tupleLines.add("ClientServer,SAP (WinUI),Open Opportunity,measurements:Total Network Response Time=[VALUE],Total Server Time=[VALUE],Total Network Outgoing Traffic=[VALUE],Total Network Incoming Traffic=[VALUE],Activity Response=[VALUE],Client Time=[VALUE],Average Network Round Trip Time=[VALUE],Network Latency=[VALUE],CONTEXTUALS:Server HostName=[VALUE],Server IP=[VALUE],Info2=[VALUE],Application Name=Windows\u00AE installer,Info1=[VALUE],Server ID=[VALUE],Server Name=[VALUE],UserName=[VALUE],Application Version=[VALUE],Title=[VALUE]");
        tupleLines.add("DesktopUsage,Desktop - Usage,GENERAL,measurements:Foreground Time=64645,Usage Time=64645.00,Wait Time=51463,Cursor Wait Time=0.00,Hang Time=0,CONTEXTUALS:");
        // Only needs to be set before the builder runs, not before the lines are added, because
        // the lines are stored as plain strings until they are parsed.
        Configuration.FILE_VALUES_DELIMITER = ",";
        ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();

        String gsonTuple = "";
        // All four lines go in one call, producing a single accumulated tuple for the given
        // physical and virtual ids.
        gsonTuple = arcTupleBuilder.generateAccumulatedArcTupleByGson(tupleLines,globalEpId,virtualEpId);
        System.out.println(gsonTuple);

        String url = "http://" + epm + "/Httpagent/Tuple?epId=" + globalEpId + "&configId=12&enabledMonitorsConfigId=0";
        HttpComm httpComm = new HttpComm(url);

        OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
        byte[] msgData = msg.encodeByContent(gsonTuple);
        HashMap<String, Object> params = new HashMap<String, Object>();
        httpComm.sendRequest(params, msgData);
        
    }

    /**
     * Accumulates two lines that differ only in their Activity Response value (44 and 43) into one
     * marker map, renders a single activity from it and posts it. The endpoint id is a fixed
     * string, not one obtained from a connection message.
     */
    @Test
	    public void sendMultipleMeasurment() throws Exception{
		    List<String> tuples = new ArrayList<String>();
	    	String globalEpId = "7";
    		String accountName = "Default account";
    		String epm = "172.16.14.48";
    		Connection conn = getConnection(epm + ":1521:Evvirex", "dbuser", "<db-password>");

    		// Reads the templates by absolute path through commons-io, not with getAsString. The
    		// overload without a charset uses the platform default encoding.
    		String ftlTuples = FileUtils.readFileToString(new File(new TestResource("arc/tuples_template.ftl").getAbsolutePath()));
    		String ftlActivity = FileUtils.readFileToString(new File(new TestResource("arc/activity_template.ftl").getAbsolutePath()));
    		
    		
    		// init data
    		HashMap <String, Object> markerValuesToSend = new HashMap <String, Object>();
    		HashMap<String, Object> outputMarkers = new HashMap<String, Object>();
    		new MonitorsData(conn, accountName);
    		String line1 = "ClientServer@Microsoft PowerPoint 2007@Create@measurements:Activity Response=44@CONTEXTUALS:Application Name=app1@Application Version=ver1";
	    	String line2 = "ClientServer@Microsoft PowerPoint 2007@Create@measurements:Activity Response=43@CONTEXTUALS:Application Name=app1@Application Version=ver1";
			// Matches the at-sign separator used by both lines above.
			Configuration.FILE_VALUES_DELIMITER = "@";
		    ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();

		    // Both lines pass in one list, so their values are combined into one map and only one
		    // activity is rendered below.
		    markerValuesToSend = arcTupleBuilder.constructAccumulatedHashValuesForArcLine(Arrays.asList(line1,line2));

		    markerValuesToSend.put("PHYSICAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
		    markerValuesToSend.put("VIRTUAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));

		    tuples.add(FreemarkerUtil.transformStringToString(ftlActivity,markerValuesToSend));
    		// Generate the tuple
		    outputMarkers.put("tuples", tuples);
			String output = FreemarkerUtil.transformStringToString(ftlTuples, outputMarkers);
			
			System.out.println(output);

			String url = "http://" + epm + "/Httpagent/Tuple?epId=" + globalEpId + "&configId=12&enabledMonitorsConfigId=0";
			HttpComm httpComm = new HttpComm(url);
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
			byte[] msgData = msg.encodeByContent(output);
			httpComm.sendRequest(params, msgData);
			
    }
    
    
	/**
	 * Registers an agent, reports static attributes and then prints the marker-replaced tuple for
	 * each line. Nothing is posted here; the builder's result is treated as a file path and its
	 * contents are printed.
	 */
	@Test
	public void GenerateNewArcTupple() throws Exception {

		String accountName = "Default account";
		String epm = "172.16.8.13";
		Connection conn = getConnection(epm + ":1521:Evvirex", "dbuser", "<db-password>");
		int port = 80;
		String agentVersionValue = "AG9.0";
		String hostnameStr = "xxx";
		String deviceType = "Desktop";
		String accountKey = null;
		Configuration.dbConn = "//" + epm + ":1521/Evvirex";
		Configuration.dbPwd = "<db-password>";
		Configuration.dbUser = "dbuser";
		Integer globalEpId = null;
		Integer virtualEpId = null;
		HttpCommManager.initLog();
		// send http conn message & set globalEpId from received agent id
		try {
			globalEpId = HttpCommManager.sendHttpConnMessage(epm, port, agentVersionValue, hostnameStr, deviceType,
					false, false, accountKey);
		} catch (Exception e) {
			System.err.println("sendHttpConnMessage");
			e.printStackTrace();
		}

		try {
			String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID + "=sea,13=74176";
			if (staticAttributes != null) {
				HttpCommManager.sendHttpReportMessage(epm, port, globalEpId, staticAttributes);
			}
		} catch (Exception e) {
			System.err.println("sendHttpReportMessage");
			e.printStackTrace();
		}

		if (conn == null) {
			logger.error("could not connect to db");
		}
		// The extra true argument selects a different constructor from the two-argument form used
		// in the other tests.
		new MonitorsData(conn, accountName, true);


		List<String> tupleLines = new ArrayList<String>();
		tupleLines.add("HostResources,Host Resources,Top Processes,measurements:CPU Utilization=44,Physical Memory Utilization=40,Virtual Memory Utilization=34,IO Read=65,IO Write=43,CONTEXTUALS:User Name=Administrator,Process Name=TrustedInstaller,Process ID=1234");
		ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();

		for (String line : tupleLines) {

			// Builds the marker map for one line, unlike the accumulated methods, which take a
			// list.
			HashMap <String, Object> markerValuesToSend = arcTupleBuilder.testConstructHashValuesForArcLine(line);

			markerValuesToSend.put("PHYSICAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
			markerValuesToSend.put("VIRTUAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));

			// The returned string is used as a file path on the next line, and that file's
			// contents are printed.
			String tupleAfterMarkersReplace = ArcTupleBuilder.testGenerateArcTupleWithPredefinedMarkers(markerValuesToSend);
			System.out.println(FileUtils.readFileToString(new File(tupleAfterMarkersReplace)));
			System.out.println("===============================================================================");
		}

	}

	/**
	 * Exercises the Mac agent flow: switch to the Mac URLs, register with static attributes, send
	 * a report and a raw tuple, then post a Gson tuple to the Mac tuple endpoint.
	 */
	@Test
	public void sendMac() throws Exception{
		// Called before any message is sent so that later HttpCommManager calls use the Mac
		// endpoints.
		HttpCommManager.changeToMacURL();
		Configuration.accountName = null;
		String epmIp = "10.50.136.38";
		int port = 80;
		String agentVersionValue = "MAG2.1";
		String hostnameStr = "Automat-mac";
		String accountKey = "<account-key-2>";
		System.out.println("*************\nhostname="+hostnameStr+", accountName="+Configuration.accountName +"\n*************\n");
		Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
		Configuration.dbPwd = "<db-password>";
		Configuration.dbUser = "dbuser";
		Configuration.accountKey = "<account-key-2>";
		// Maps an attribute id to its list of values; two entries use ids taken from Configuration
		// and the other two use literal ids.
		HashMap<Integer,List<String>> staticAttr = new HashMap<Integer,List<String>>();
		staticAttr.put(14, Arrays.asList(hostnameStr));
		staticAttr.put(11, Arrays.asList("203.0.113.0/22"));
		staticAttr.put(Configuration.DEF_EP_TYPE_ATTR_ID, Arrays.asList("0"));
		staticAttr.put(Configuration.AGENT_VERSION_KEY, Arrays.asList(agentVersionValue));
		
		HttpCommManager.initLog();
		int zoneId = 1;
		// The id returned here is used for every later Mac message and inside the tuple text.
		Integer agentIdFromEpm = HttpCommManager.sendHttpMacConnMessage(zoneId, epmIp, port, agentVersionValue, hostnameStr, staticAttr, accountKey);
		try {
			String staticAttributes = "32019=Apple,13=74176";
			if(staticAttributes!=null){
				HttpCommManager.sendHttpReportMessage(epmIp, port, agentIdFromEpm , staticAttributes); 
			}
		} catch (Exception e) {
			System.err.println("sendHttpReportMessage");
			e.printStackTrace();
		}
		// A comma-joined record that starts with the agent id and is followed by fixed fields and
		// two angle-bracketed groups of id=value pairs.
		String tupleData = agentIdFromEpm +
				",24" +
				",1280" +				
				",0" +
				",<10030=sharepoint01.corp.example,10047=PHI,10048=PHI,10050=doc3,10051=flag3,10094=PHI,10032052=Internet Explorer,10032053=11.0.9600.5539,10032091=PHI,10032092=PHI,10032094=PHI>" +
				"<10016=PHI,10017=4.37,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=4905,100106=11028,100107=4.34,100108=0.03,100132=PHI,100143=0.06,100144=0.04>";
		HttpCommManager.sendHttpMacTupleMessage(epmIp, port, agentIdFromEpm , tupleData, accountKey);
		
		Connection conn = getConnection(epmIp + ":1521:Evvirex", "dbuser", "<db-password>");
		
		// Passes the null account name set above, together with the true flag.
		new MonitorsData(conn, Configuration.accountName, true);
		
		List<String> tupleLines = new ArrayList<String>();
		tupleLines.add("MacDeviceMetrics,Host Resources,Battery,measurements:Battery Level=99,CONTEXTUALS:Health=good,Is Charging=true");
		
		ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();

		String gsonTuple = "";
		gsonTuple = arcTupleBuilder.generateAccumulatedArcTupleByGson(tupleLines,agentIdFromEpm,agentIdFromEpm );
		System.out.println("gsonTuple=\n"+gsonTuple);

		String url = "http://" + epmIp + "/MacAgent/Tuple?epId=" + agentIdFromEpm + "&configId=12&enabledMonitorsConfigId=0";
		HttpComm httpComm = new HttpComm(url);
		
		// Unlike the other tests, which post OutgoingArcMessage-encoded bytes with an empty map,
		// this one builds request parameters from the agent id and posts the Gson text as raw
		// bytes in the platform default charset.
		Map<String, Object> params = HttpCommManager.createParams(agentIdFromEpm, -1, 0);
		httpComm.sendRequest(params, gsonTuple.getBytes());	
	}
	
        private static Connection getConnection(String DatabseURLConnection, String userDB, String passwordDB) throws Exception {

                Connection connection = null;
                try {
                    String driverName = "oracle.jdbc.driver.OracleDriver";
                    // Loads the driver class by name, so a missing driver jar ends up in the
                    // ClassNotFoundException branch.
                    Class.forName(driverName);
                    String url = "jdbc:oracle:thin:@" + DatabseURLConnection;
                    connection = DriverManager.getConnection(url, userDB, passwordDB);
                } catch (ClassNotFoundException e) {
                    System.out.println("getConnection:ClassNotFoundException" + e.getMessage());
                } catch (SQLException e) {
                    System.out.println("getConnection:SQLException" + e.getMessage());
                }
                return connection;
        }
}
