/*
 * Exercises the simulator's string-replacement preprocessing. Replacement rules are loaded from
 * OrderedProperties into a PreProcessTupleService, either directly or through LineParser, before
 * any line is rewritten, and each line is printed before and after replacement. preprocessStatics
 * then sends the rewritten static attributes through the same connect-then-report HTTP flow as
 * TestHttp, rethrowing HTTP errors so that they fail the test.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.SslHelper;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.OrderedProperties;

import org.junit.Test;

public class TestPreprocessTupleService {
    /**
     * Builds a single rule whose key is old_val with the "ctx###" prefix; "sap001" mapped to
     * "allscripts001" becomes the property "ctx###sap001". The rewritten tuple is only printed,
     * because reassigning the parameter does not change the caller's string.
     */
    public void replaceContextualsIn(String old_val, String new_val, String tuple) throws Exception {

        PreProcessTupleService preProcessTupleService = new PreProcessTupleService();
        OrderedProperties properties = new OrderedProperties();
        properties.put("ctx###"+ old_val, new_val);
        // The rules must be registered before replaceStringsInTuple runs. The service instance is
        // new, so this one entry is the only rule added here.
        preProcessTupleService.populateReplacementMap(properties);

        System.out.println("before:"+ tuple);
        tuple = preProcessTupleService.replaceStringsInTuple(tuple);
        System.out.println("after:"+ tuple);
    }

    @Test
    public void replaceContestuals() throws Exception {
        String tuple = "161,1000,TUPLE,-1,10,1070,122,<10030=sap001.east,10047=server,10048=httpTest1,10050=Love,10051=and peace,10094=PHI,10032052=PHI,10032053=PHI><10016=PHI,10017=10,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=PHI,100106=PHI,100107=PHI,100108=PHI,100132=PHI>";
        tuple = "161,1000,TUPLE,-1,10,1070,122,<10030=sap:001.east,10047=server,10048=httpTest1,10050=Love,10051=and peace,10094=PHI,10032052=PHI,10032053=PHI><10016=PHI,10017=10,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=PHI,100106=PHI,100107=PHI,100108=PHI,100132=PHI>";
        // Holds two newline-separated lines, each with a measurements section and a CONTEXTUALS
        // section. "sap001" occurs in the Server ID of both lines, so both are candidates for the
        // rule.
        tuple = "22,1779,TUPLE,-1,ClientServer,iManage (WinUI),Search Document,measurements:Network Latency=2.44,CONTEXTUALS:Server ID=sap001.east1.acme.com,Application Version=SAP 4.6\n22,0,TUPLE,-1,ClientServer,iManage (WinUI),Search Document,measurements:Activity Response=11.73,Total Network Outgoing Traffic=62131,Total Network Incoming Traffic=41052,Total Network Response Time=8.75,Client Time=2.98,Total Server Time=7.94,CONTEXTUALS:Server ID=sap001.east1.acme.com,Application Version=SAP 4.6\n";
        // This line uses "##" instead of commas to separate its fields, and its JSON value
        // contains commas.
        String tuple2 = "-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0##CONTEXTUALS:JsonData={\"ActiveTime\":197094,\"WaitTime\":0,\"CursorWaitTime\":0,\"ForegroundTime\":197094,\"HungTime\":0}##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap";

        replaceContextualsIn("sap001", "allscripts001", tuple);
        replaceContextualsIn("&&sap", "&&amc", tuple2);
    }


    /**
     * The rules file is read from a fixed local path. If loading fails, only a message is printed
     * and the test goes on with whatever rules LineParser already holds. The report line is
     * rewritten and parsed, and then an extended attribute list is rewritten and sent to the
     * server.
     */
    @Test
    public void preprocessStatics() throws Exception {
        LineParser lineParser = new LineParser();
        Simulator.initLog();
        try {
            String propertiesFileName = "C:\\DemoUsaC\\Robots\\Scenarios\\federal.sim.prop";
            OrderedProperties properties = FileUtil.loadOrderedPropertiesFromFile(propertiesFileName);
            // This fills the preProcessTupleService field of lineParser, which the print and
            // replace calls below read.
            lineParser.populateReplacementMap(properties);
            lineParser.preProcessTupleService.printReplacementMap();
        } catch (Exception e) {
            System.err.println("Could not load properties from file");
        }


        String stats = "32083=Los Angeles Building,32085=United States/California/Los Angeles,32087=Los Angeles Office";

        // The report line is prefixed with "1,200,REPORT,", whereas the later call to
        // replaceStringsInReport receives the bare attribute list.
        String input = "1,200,REPORT,"+stats;
        System.out.println("before\n"+input);
        input = lineParser.preProcessTupleService.replaceStringsInReport(input);
        System.out.println("after\n"+input);
        // The parsed message is discarded, and no catch surrounds this call, so an exception from
        // parsing fails the test.
        LineParser.getReportMessage(1, 134L, input);

        // Adds three more location-style pairs and a user-name pair before the second replacement
        // pass.
        stats = stats +",32081=TRUE,32082=FALSE,32086=Marketing"+","+ Configuration.DEF_USER_NAME_ATTR_ID+"=sea2,13=74176";
        String staticAttributes = lineParser.preProcessTupleService.replaceStringsInReport(stats);


        String epmIp = "172.16.40.174";
        int port  = 80;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";

        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG8.1";
        String hostnameStr = "httpSim1";
        String deviceType = "Desktop";
        String accountKey=null;
        Configuration.accountName="Federal";
        System.out.println("\n\n"+"sending report for "+ hostnameStr +", "+ Configuration.accountName +", stats="+ staticAttributes +"\n\n");
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
            // Rethrowing makes a failed connect fail the test instead of only printing it.
            throw e;
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ epId);


        try {
            HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes);
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
            // A failed report is rethrown in the same way, so it also fails the test.
            throw e;
        }
    }
}
