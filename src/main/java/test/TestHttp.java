/*
 * Drives simulated agents against a management server over HTTP. Each test sets static
 * Configuration fields (database connection, SSL flag, account name or key), trusts self-signed
 * certificates when epmSsl is true, and calls HttpCommManager.initLog. It then sends a connect
 * message to obtain an endpoint id and uses that id for report, tuple or session-connect messages.
 * Configuration fields are static, so a value one test assigns, such as useIdFormatInput or
 * accountKey, stays set for tests that run later in the same JVM. Except in
 * sendTupleByDesktopDontConnect, HTTP failures are printed and swallowed, so a test fails only if
 * code outside those try blocks throws.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.DeviceType;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.HttpFullyConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.SslHelper;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingPathIdMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionUpdateHttpMessage;

import org.junit.Assert;
import org.junit.Test;

public class TestHttp {


    /**
     * Builds the database connection string from the server host, so host "h" gives
     * "//h:1521/Evvirex". It trusts self-signed certificates only if epmSsl was already set true
     * by the caller, since this method never assigns it. The incoming epId argument is never read;
     * it is replaced by the result of sendHttpConnMessage.
     */
    public static Integer connectDesktop(String epmIp, int port, String agentVersionValue, String hostnameStr, String deviceType, String accountKey, Integer epId) {
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
            epId = null;
        }
        // A null id returned by the server and a thrown exception both end up here and give the
        // same null result.
        if (epId == null ) {
            System.err.println("Got null agent id");
            return null;
        }
        System.out.println("hostname="+ hostnameStr);
        System.out.println("epId="+ epId);
        return epId;
    }

    /**
     * Sends a comma-separated list of id=value pairs, such as "13=74176", as a static-attribute
     * report for an endpoint that has already connected. Errors are printed but not returned, so
     * the caller cannot tell whether the report was delivered.
     */
    public static void reportOnDesktop(String epmIp, int port, String accountKey, Integer epId, String staticAttributes) {
        try {
            HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
        }
    }

    /**
     * Opens a session for the given client user and host on endpoint epId and returns the
     * IncomingPathIdMessage from the server. It returns null when the call throws, because the
     * local variable is never reassigned in that case.
     */
    public static IncomingPathIdMessage connectSession(String epmIp, int port, String clientUser, String clientHostname, Integer epId) {
        IncomingPathIdMessage pathIdAgentless = null;
        try {
            // SessionType.ICA.name() sends the enum constant's name, "ICA", as plain text rather
            // than the enum value itself.
            pathIdAgentless = HttpCommManager.sendHttpSessionConnMessage(epmIp, port, epId, clientUser, clientHostname, "211.11", OutgoingSessionUpdateHttpMessage.SessionType.ICA.name());
            System.out.println("clientHostName="+ clientHostname);
            System.out.println("pathIdAgentless="+ pathIdAgentless);
        } catch (Exception e) {
            System.err.println("sendHttpSessionConnMessage"); e.printStackTrace();
        }
        return pathIdAgentless;
    }

    /**
     * Runs the full connect-then-report flow over plain HTTP on port 80. epmSsl is set false
     * first, so the trust step below is skipped. The account key is null and
     * Configuration.accountName is set instead.
     */
    @Test
    public void sendReportByDesktop() throws Exception {
        String epmIp = "10.50.136.38";
        int port = 80;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG9.2";
        String hostnameStr = "Sample_User_WKS";
        String deviceType = "Desktop";
        String accountKey=null;
        Configuration.accountName="Demo";
        Integer epId=null;

        // Every test here calls initLog before its first HttpCommManager send.
        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        // Returning early rather than failing means this test passes even when the connect step
        // produces no id.
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ epId);

        // The three literals are joined into one list in which commas separate the pairs. None of
        // the values contains a comma, although some contain spaces, slashes or dots.
        String staticAttributes = "13=172.1.0.1,11=172.1.0.0/16,5=9.0.5.220,2=Microsoft Windows 10 Enterprise,4=Microsoft Windows 10 Enterprise SP 0.0,8=2096128,25=30,7=4000,59=1,23=30,32024=LAN,"+
                "32083=Munich Building,32085=Germany/Bavaria/Munich,32084=Munich Building,32086=Sales,32087=Munich Office,32081=TRUE,32082=FALSE," +
                "32093=TIMESTAMP_PLACE_HOLDER,32107=8.0,50100=Dell Latitude D620,50099=Dell";

        TestHttp.reportOnDesktop(epmIp, port, accountKey, epId, staticAttributes);
    }

    /**
     * Skips the connect step and reports over SSL on port 443. trustSelfSignedSSL runs because
     * epmSsl is set true just before the check. Unlike the previous test, an account key is passed
     * to the report.
     */
    @Test
    public void sendReportByDesktopNoDb() throws Exception {
        String epmIp = "10.35.50.20";
        int port = 443;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = true;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG9.0";
        String hostnameStr = "Sample_User_WKS";
        String deviceType = "Desktop";
        String accountKey="ACCOUNT_KEY_PLACEHOLDER";
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            // The endpoint id is fixed at 21, so no connect message is sent and the report goes
            // straight to that id.
            epId = 21;
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ epId);

        String staticAttributes = "5=9.0.5.221";
        TestHttp.reportOnDesktop(epmIp, port, accountKey, epId, staticAttributes);
    }


    /**
     * Connects, reports two static attributes, then sends one tuple for the same endpoint id. The
     * user-name pair takes its id from Configuration.DEF_USER_NAME_ATTR_ID rather than a literal.
     */
    @Test
    public void sendTupleByDesktop() throws Exception {
        String epmIp = "172.16.40.174";
        int port = 80;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG8.1";
        String hostnameStr = "disco_01_user_WKS_1";
        String deviceType = "Desktop";
        String accountKey=null;
        Configuration.accountName="Orion";
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ epId);

        String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID+"=sea,13=74176";
        TestHttp.reportOnDesktop(epmIp, port, accountKey, epId, staticAttributes);

        // This is set after the report and before the tuple is sent. Because the field is static,
        // it stays true for any test that runs afterwards.
        Configuration.useIdFormatInput = true;

        // The tuple has leading comma-separated fields followed by two angle-bracket groups of
        // id=value pairs. One value is a quoted JSON text whose inner quotes are doubled, and
        // another contains the Unicode replacement character U+FFFD.
        String tuple ="9,1122,0,<10031=PHI,10035=ApplicationHang,10036=PHI,10037=CUI4,10042=PHI,10043=PHI,10052=\"{\"\"TimeElapsed\"\":\"\"[VALUE]\"\"}\",10094=PHI,10032052=Windows\uFFFD installer,10032053=ver_4a,10032096=PHI,10032097=PHI,10032098=PHI,10032099=PHI,10032100=PHI,10032101=PHI,10032102=PHI,10032103=PHI,10032104=PHI,10032105=PHI><10016=PHI,10021=0,10022=PHI,10023=PHI,10024=PHI,10025=PHI,10026=PHI,10027=PHI,10028=PHI,100122=PHI,100130=PHI,100131=PHI,100145=PHI,100146=PHI,100147=PHI,100148=PHI>";
        try {
            // The response bytes are discarded here, whereas sendTupleByDesktopDontConnect
            // inspects them.
            HttpCommManager.sendHttpTupleMessage(epmIp, port, epId, tuple, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpTupleMessage"); e.printStackTrace();
        }
    }
    /**
     * Sends a tuple for the fixed id 1191 without connecting first, with the database host
     * differing from the server host. It is the only test in this class that asserts anything: the
     * parsed response must name IncomingUnknownEpIdMessage, which means the server must answer
     * this id with that message.
     */
    @Test
    public void sendTupleByDesktopDontConnect() throws Exception {
        String epmIp = "172.16.21.154";
        int port = 80;
        Configuration.dbConn = "//172.16.21.72:1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String accountKey=null;
        Configuration.accountName="SimDemWinLarge";
        Integer epId=1191;

        HttpCommManager.initLog();

        Configuration.useIdFormatInput = true;

        String tuple ="9,1122,0,<10031=PHI,10035=ApplicationHang,10036=PHI,10037=CUI4,10042=PHI,10043=PHI,10052=\"{\"\"TimeElapsed\"\":\"\"[VALUE]\"\"}\",10094=PHI,10032052=Windows\uFFFD installer,10032053=ver_4a,10032096=PHI,10032097=PHI,10032098=PHI,10032099=PHI,10032100=PHI,10032101=PHI,10032102=PHI,10032103=PHI,10032104=PHI,10032105=PHI><10016=PHI,10021=0,10022=PHI,10023=PHI,10024=PHI,10025=PHI,10026=PHI,10027=PHI,10028=PHI,100122=PHI,100130=PHI,100131=PHI,100145=PHI,100146=PHI,100147=PHI,100148=PHI>";
        try {
            // The catch takes Exception only. A failing assertTrue throws AssertionError, which is
            // an Error, so it still fails the test. A null response would throw
            // NullPointerException, which the catch prints and rethrows.
            byte[] bytes = HttpCommManager.sendHttpTupleMessage(epmIp, port, epId, tuple, accountKey);

            // Hands the endpoint id and the raw response bytes to HttpFullyConnectedState, and the
            // assertion then searches the returned text for the message class name.
            String response = HttpFullyConnectedState.checkResponseForUnknowEpIdMsg(epId, bytes);
            Assert.assertTrue(response.contains("IncomingUnknownEpIdMessage"));
        } catch (Exception e) {
            System.err.println("sendHttpTupleMessage"); e.printStackTrace();
            // Rethrowing, unlike the other tests in this class, makes a failed send fail the test
            // instead of only printing it.
            throw e;
        }
    }



    /**
     * Connects a desktop agent, reports a user-name attribute and then opens an agentless-style
     * session with fixed client user and host names, all through connectSessionAndReport.
     */
    @Test
    public void connectSession() throws Exception {
        String epmIp = "172.16.40.174";
        int port = 80;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String accountKey=null;
        Configuration.accountName="Test";
        String agentVersionValue="AG8.1";
        String hostnameStr = "httpSim5";
        String deviceType = "Desktop";
        String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID+"=sea,13=74176";

        String staticAttributesForSession = "32083=Munich Building,32085=Germany/Bavaria/Munich,32084=Munich Building,32086=Sales,32087=Munich Office,32081=TRUE,32082=FALSE";
        connectSessionAndReport(epmIp, port, agentVersionValue, hostnameStr, deviceType,
                staticAttributes,staticAttributesForSession,"clientUserAgentless","clientHostAgentless");

    }
    /**
     * Uses SSL on port 443 with self-signed trust and device type "Server". It passes null static
     * attributes, so connectSessionAndReport skips its report step and goes straight from connect
     * to session.
     */
    @Test
    public void connectSessionUtest() throws Exception {
        String epmIp = "qa-server.example";
        int port = 443;
        Configuration.epmSsl = true;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        // The account key is assigned to the static Configuration field instead of being passed as
        // an argument. The connect overload used later takes no key parameter.
        Configuration.accountKey="ACCOUNT_KEY_PLACEHOLDER";

        String agentVersionValue="AG8.1";
        String hostnameStr = "xenapp-srv1-Beijing";
        String deviceType = "Server";
        String clientHostname="Demo_Client_WKS";
        String clientUsername ="Demo_Client";

        String staticAttributesForSession = "32083=Munich Building,32085=Germany/Bavaria/Munich,32084=Munich Building,32086=Sales,32087=Munich Office,32081=TRUE,32082=FALSE";
        connectSessionAndReport(epmIp, port, agentVersionValue, hostnameStr, deviceType,
                null,staticAttributesForSession, clientUsername,clientHostname);

    }
    /**
     * Runs connect, an optional report and then the session connect, in that order, all against
     * the same epId. A null id stops the method before the session step, but a failed report does
     * not.
     */
    private void connectSessionAndReport(String epmIp, int port, String agentVersionValue, String hostnameStr, String deviceType,
                                         String staticAttributes, String staticAttributesForSession, String clientUser, String clientHostname) {
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            // This overload takes no account-key argument, unlike the one used in connectDesktop.
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ epId);

        try {
            // Only null skips the report; an empty string would still be sent as a report.
            if (staticAttributes != null) {
                HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes);
            }
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
        }

        // The returned path-id message is discarded; connectSession prints it.
        TestHttp.connectSession(epmIp, port, clientUser, clientHostname, epId);
    }

    /**
     * Connects with the key-less overloads and then reports three pairs. The database fields are
     * not assigned here, so they keep whatever an earlier test set.
     */
    @Test
    public void sendReportWithTimestampByDesktop() throws Exception {
        String epmIp = "172.16.40.141";
        int port = 80;
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG8.1";
        String hostnameStr = "timestampSim";
        String deviceType = "Desktop";
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("epId="+ epId);

        // String concatenation turns the int 32093 into text. If DEF_USER_NAME_ATTR_ID were 7, the
        // result would be "7=sea,13=74177,32093=TIMESTAMP_PLACE_HOLDER".
        String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID+"=sea,13=74177,"+32093+"="+ "TIMESTAMP_PLACE_HOLDER";
        try {
            HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes);
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
        }
    }

    /**
     * Performs only the connect step, with the device type taken from
     * DeviceType.WindowsTablet.getName().
     */
    @Test
    public void connectWindowsTablet() throws Exception {
        String epmIp = "172.16.40.141";
        int port = 80;
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG8.1";
        String hostnameStr = "winTabSim";
        String deviceType = DeviceType.WindowsTablet.getName();
        // Despite its name, this variable holds the endpoint id returned by the connect call.
        Integer hostname = null;

        HttpCommManager.initLog();

        try {
            hostname = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (hostname == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("hostname="+ hostname);
    }

    /**
     * Connects as a Windows tablet with a null key and a set account name, then reports the device
     * attribute using the id in Configuration.DEF_DEVICE_ATTR_ID. The report uses the overload
     * without a key.
     */
    @Test
    public void sendReportByWindowsTablet() throws Exception {
        String epmIp = "172.16.8.13";
        int port = 80;
        Configuration.dbConn = "//" + epmIp + ":1521/Evvirex";
        Configuration.dbPwd = "DB_PASSWORD_PLACEHOLDER";
        Configuration.dbUser = "evvirex";
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG8.1";
        String hostnameStr = "Tablet_User_WKS";
        String deviceType = DeviceType.WindowsTablet.getName();
        String accountKey=null;
        Configuration.accountName="Default account";
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("epId="+ epId);

        String staticAttributes = Configuration.DEF_DEVICE_ATTR_ID+"=Windows Tablet";
        try {
            HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes);
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
        }
    }

    @Test
    public void sendReportForInstalledApps() throws Exception {
        String epmIp = "172.16.21.51";
        int port = 80;
        Configuration.epmSsl = false;
        if (Configuration.epmSsl) {
            SslHelper.trustSelfSignedSSL();
        }
        String agentVersionValue="AG9.0";
        String hostnameStr = "Apps_User_WKS";
        String deviceType = DeviceType.Desktop.getName();
        String accountKey="ACCOUNT_KEY_PLACEHOLDER";
        Integer epId=null;

        HttpCommManager.initLog();

        try {
            epId = HttpCommManager.sendHttpConnMessage(epmIp, port, agentVersionValue, hostnameStr, deviceType, false, false, accountKey);
        } catch (Exception e) {
            System.err.println("sendHttpConnMessage"); e.printStackTrace();
        }
        if (epId == null ) {
            System.err.println("Got null agent id");
            return;
        }
        System.out.println("epId="+ epId);

        Integer INSTALLED_APPS_SA_ID = 6;
        // The value for id 6 holds two comma-separated entries, and the second has no "=" of its
        // own. After the next line the string reads "6=first,second,50100=..."; how a segment
        // without "=" is read is decided by whatever parses the report.
        String staticAttributes = INSTALLED_APPS_SA_ID +"=Microsoft Office Enterprise 2007,Microsoft Office Access MUI English 2007";

        staticAttributes += ",50100=Lenovo x220";
        try {
            HttpCommManager.sendHttpReportMessage(epmIp, port, epId, staticAttributes);
        } catch (Exception e) {
            System.err.println("sendHttpReportMessage"); e.printStackTrace();
        }
    }
}
