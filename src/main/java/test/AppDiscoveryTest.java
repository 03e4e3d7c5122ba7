/*
 * Generates simulator tuple files from recorded Application Discovery data and writes statistics
 * on that data, each job run as a JUnit test with hard-wired folders, dates and users. Most tests
 * walk a day one minute at a time and build an HH:MM:SS start and end time for each window. They
 * write one file per window, named after the two times with colons turned into dots, or they bound
 * SQL queries on the historical tables with those times. Tuple lines are fields joined by ##
 * (commas in one test), starting with a user number or name and a send delay that spreads the
 * window's tuples over its 60000 milliseconds. Other tests rewrite existing tuple files line by
 * line into a second folder. The statistics test folds the minute queries into per-hour CSV
 * tables, and the monitor name fields are the keys that pick a line format or a counter
 * throughout.
 */
package test;

import com.evvirex.agentSimulator.simulator.dbTupleExcavator.DBTupleExcavator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Keeps no state between tests apart from the constant monitor names; every test opens its own
 * files and, where it needs the database, its own connection.
 */
public class AppDiscoveryTest {

    /**
     * Monitor names as they appear in the MONITOR column. appDiscovery compares them ignoring
     * case, while appDiscoveryStatistics uses them as exact map keys, so a monitor spelled in
     * another case is matched by the first test but reported as unknown by the second.
     */
    final String MONITOR_UI_PROCESS = "UI Process";
    final String MONITOR_APPLICATION_USAGE_DESKTOP = "Application Usage - Desktop";
    final String MONITOR_APPLICATION_USAGE_WEB = "Application Usage - Web";
    final String MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS = "Application Discovery Application Events";
    /**
     * Rows of this monitor are fetched by a query of their own in appDiscovery, and its main loop
     * leaves them out.
     */
    final String MONITOR_INSTALLED_APPLICATIONS = "Installed Applications";

    /**
     * Loads the thin JDBC driver by class name and opens a connection. The argument follows the @
     * in the URL, so it must be host:port:SID, as the callers' epm + ":1521:SIMDB" is. A missing
     * driver class or an SQLException such as a refused login only prints a message, and the
     * method then returns null. Any other exception propagates through the throws clause.
     */
    private static Connection getConnection(String DatabseURLConnection, String userDB, String passwordDB) throws Exception {
        Connection connection = null;
        try {
            String driverName = "oracle.jdbc.driver.OracleDriver";
            // Loading the class makes the driver available to DriverManager for the jdbc:oracle
            // URL built next.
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


    /**
     * Calls DBTupleExcavator's static main in-process with one argument, a local file path, so
     * whatever that entry point does runs inside the test JVM.
     */
    @Test
    public void x() throws Exception {
        DBTupleExcavator.main(new String[]{"C:\\temp\\excavator-con.txt"});
    }


    /**
     * Writes one file for every minute of a day into a fixed folder, 1440 in all. Each file holds
     * 20 comma-separated tuples numbered 1 to 20, each with 3000 in the second field. Server
     * HostName and Application Name carry start-excel-end text, so every line shows which window
     * its file covers.
     */
    @Test
    public void createTupleFiles() throws Exception {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");


        String dirToWriteTupleFiles = "C:\\temp\\Demo-Windows-Medium-AG8-1\\SpOutput\\outlook\\";
        // Hour 0 to 23 and minute 0 to 59 inclusive give 24 × 60 windows.
        for (int hour = 0; hour <= 23; hour++) {
            for (int minute = 0; minute <= 59; minute++) {


                // Pads single digits with a leading zero so times read HH:MM:SS; hour 7 and minute
                // 4 give 07:04:00.
                String hour_Prefix = hour > 9 ? "" : "0";
                String minute_Prefix = minute > 9 ? "" : "0";

                String start_time = hour_Prefix + hour + ":" + minute_Prefix + minute + ":00";
                // The end time is one minute later. While minute + 1 is at most 9 it still takes
                // the zero pad, and from then on it is written bare. Minute 8 gives 07:09:00, and
                // minute 9 gives 07:10:00 through the second branch.
                String end_time = minute + 1 <= 9 ? hour_Prefix + hour + ":" + minute_Prefix + String.valueOf(minute + 1) + ":00"
                        : hour_Prefix + hour + ":" + (String.valueOf(minute + 1)) + ":00";

                StringBuilder tupleLines = new StringBuilder();
                // The loop counter becomes the first field of each line, so a file's tuples are
                // numbered 1 to 20.
                for (int i = 1; i <= 20; i++) {
                    String value = start_time + "-excel-" + end_time;
                    String lineExel = i + ",3000,TUPLE,-1,ClientServer,Microsoft Excel 2007,Open,measurements:Activity Response=[VALUE],Network Latency=[VALUE],Total Network Response Time=" +
                            "[VALUE],Client Time=[VALUE],Total Network Incoming Traffic=[VALUE],Total Server Time=[VALUE],Average Network Round Trip Time=[VALUE],Total Network Outgoing Traffic=" +
                            "[VALUE],CONTEXTUALS:Server HostName=" + value + ",Server IP=[VALUE],Application Name=" + value + ",Server ID=[VALUE],Server Name=[VALUE],Application Version=[VALUE]";

                    String lineOutllok = i + ",3000,TUPLE,-1,ClientServer,Microsoft Outlook 2010,Open Mail,measurements:Activity Response=[VALUE],Total Network Response Time=[VALUE],Network Latency=[VALUE],Total Network Incoming Traffic=[VALUE],Client Time=[VALUE],Total Server Time=[VALUE],Total Network Outgoing Traffic=[VALUE],Average Network Round Trip Time=[VALUE],CONTEXTUALS:" +
                            "Server HostName=" + value + ",Server IP=[VALUE],Application Name=" + value + ",Cached Mode=[VALUE],Server ID=[VALUE],Server Name=[VALUE],Outlook Version=[VALUE],Application Version=[VALUE]";
                    // One line plus a newline per pass, so a file ends with a newline after its
                    // twentieth tuple.
                    tupleLines.append(lineOutllok + "\n");
                }
                // Colons are not allowed in Windows file names, so they become dots; the window
                // starting 07:04:00 lands in 07.04.00___07.05.00.
                File tupleFile = new File(dirToWriteTupleFiles + (start_time.replaceAll(":", ".")) + "___" + (end_time.replaceAll(":", ".")) + "");
                // createNewFile runs only when the file is absent. writeStringToFile then replaces
                // any old content, so a rerun overwrites instead of appending.
                if (!tupleFile.exists()) {
                    tupleFile.createNewFile();
                }
                FileUtils.writeStringToFile(tupleFile, tupleLines.toString(), UTF8_CHARSET);
                System.out.println(start_time + "   " + end_time);

            }
        }


    }

    /**
     * Replays recorded Application Discovery data as simulator input. For every window from 15:00
     * to the one starting 18:58, it queries the rows of 19 listed users and writes a file of
     * ##-separated tuples. A file holds, in this order: the Installed Applications tuples, one
     * tuple per other row with a delay that spreads the window's rows evenly, and a Host CPU
     * filler for each user who had no such row.
     */
    @Test
    public void appDiscovery() throws Exception {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        // epm is the database host. accountID is spliced into the SQL without quotes, so it has to
        // be numeric text.
        String epm = "db-host.example";
        String accountID = "2";
        String dirToWriteTupleFiles = "c:\\temp\\9\\";

        // getConnection returns null when the driver or the login fails, and the createStatement
        // call right after needs a live connection.
        Connection conn = getConnection(epm + ":1521:SIMDB", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
        // One Statement runs all three queries of every minute. Under JDBC, executing a new query
        // on a Statement closes its previous ResultSet, so each result is read to its end before
        // the next query starts.
        Statement statement = conn.createStatement();
        // Covers hours 15 to 18 inclusive; the minute loop stops at 58.
        for (int hour = 15; hour <= 18; hour++) {
            for (int minute = 0; minute < 59; minute++) {

                String hour_Prefix = hour > 9 ? "" : "0";
                String minute_Prefix = minute > 9 ? "" : "0";

                String start_time = hour_Prefix + hour + ":" + minute_Prefix + minute + ":00";
                String end_time = minute + 1 <= 9 ? hour_Prefix + hour + ":" + minute_Prefix + String.valueOf(minute + 1) + ":00"
                        : hour_Prefix + hour + ":" + (String.valueOf(minute + 1)) + ":00";
                // Both maps are rebuilt for each minute. usernameMap gives each recorded username
                // the number written as the first field of its tuples. usernameMapForCount later
                // starts as a copy and loses each user who gets a tuple, leaving only the users
                // who need a filler line.
                HashMap<String, Integer> usernameMap = new HashMap<>();
                HashMap<String, Integer> usernameMapForCount = new HashMap<>();

                usernameMap.put("user101", 101);
                usernameMap.put("user102", 102);
                usernameMap.put("user103", 103);
                usernameMap.put("user104", 104);
                usernameMap.put("user105", 105);
                usernameMap.put("user106", 106);
                usernameMap.put("user107", 107);
                usernameMap.put("user108", 108);
                usernameMap.put("user109", 109);
                usernameMap.put("user110", 110);
                usernameMap.put("user111", 111);
                usernameMap.put("user112", 112);
                usernameMap.put("user113", 113);
                usernameMap.put("user114", 114);
                usernameMap.put("user115", 115);
                usernameMap.put("user117", 117);
                usernameMap.put("user118", 118);
                usernameMap.put("user119", 119);
                usernameMap.put("user120", 120);

                // Builds the SQL IN list, for example 'user101','user102', by adding a quoted name
                // and a comma per key and then cutting the last comma. With an empty map,
                // substring(0, -1) would throw.
                String QueryNames = "";
                for (String name : usernameMap.keySet()) {
                    QueryNames += "'" + name + "',";
                }
                QueryNames = QueryNames.substring(0, QueryNames.length() - 1);
                StringBuilder tupleLines = new StringBuilder();
                // Dates are dd-mm-rr text. Only startDate shapes the bounds. The literal handed to
                // substr is 'HH_' + startDate + ' ' + time + '_' + endDate + ..., and
                // substr(…,4,17) keeps the 17 characters after 'HH_', such as 16-11-15 15:04:00.
                // to_date reads that with the dd-mm-rr hh24:mi:ss mask.
                String startDate = "16-11-15";
                String endDate = "17-11-15";
                // Main query: every Application Discovery row of the listed users and account
                // whose TIMEFRAME lies in [start_time, end_time) of the start date. The context
                // columns are aliased to the names read back below: process, version, application
                // name, event, username, host, path and JSON data.
                String query = "select \n" +
                        "  hd.timeframe, c.pretty_name app, m.pretty_name monitor,\n" +
                        "   act_ctx.val_37 process_name,\n" +
                        "   act_ctx.val_32053 application_version,\n" +
                        "   act_ctx.val_32052 application_name,\n" +
                        "   act_ctx.val_35 event,\n" +
                        "   ep_ctx.val_1_f username,\n" +
                        "   HD.DIVERSE_VALUE_3 host,\n" +
                        "   HD.DIVERSE_VALUE_2 path,\n" +
                        "   HD.DIVERSE_VALUE_1 JsonData\n" +
                        "from HISTORICAL_DATA_RAW_PERSIST hd\n" +
                        "  join activity_monitored_attr ama on hd.ma_id = ama.id\n" +
                        "  join activity a on a.id = ama.activity_id\n" +
                        "  join monitor m on m.id = a.monitor_id \n" +
                        "  join container c on m.container_id = c.id\n" +
                        "  join historical_ctx_combo_flat act_ctx on HD.CTX_COMBO_ID = act_ctx.ctx_combo_id\n" +
                        "  join historical_ep_combo_flat ep_ctx on HD.EP_COMBO_ID = ep_ctx.ep_combo_id\n" +
                        "where c.pretty_name = 'Application Discovery' and ep_ctx.val_1_f IN (" + QueryNames + ") and hd.account_id=" + accountID + " and HD.TIMEFRAME >= to_date(substr('HH_" + startDate + " " + start_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') " +
                        "and HD.TIMEFRAME  < to_date(substr('HH_" + startDate + " " + end_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') ";

                // Same joins and filter as the main query, reduced to a row count. It also counts
                // Installed Applications rows, so the delay below divides the minute by all rows
                // of the window.
                String queryNumTuples = " select count(*)\n" +
                        "from HISTORICAL_DATA_RAW_PERSIST hd\n" +
                        "  join activity_monitored_attr ama on hd.ma_id = ama.id\n" +
                        "  join activity a on a.id = ama.activity_id\n" +
                        "  join monitor m on m.id = a.monitor_id \n" +
                        "  join container c on m.container_id = c.id\n" +
                        "  join historical_ctx_combo_flat act_ctx on HD.CTX_COMBO_ID = act_ctx.ctx_combo_id\n" +
                        "  join historical_ep_combo_flat ep_ctx on HD.EP_COMBO_ID = ep_ctx.ep_combo_id\n" +
                        "where c.pretty_name = 'Application Discovery' and ep_ctx.val_1_f IN (" + QueryNames + ")  and hd.account_id=" + accountID + " and HD.TIMEFRAME >= to_date(substr('HH_" + startDate + " " + start_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') " +
                        "and HD.TIMEFRAME  < to_date(substr('HH_" + startDate + " " + end_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') ";

                // Same window and users, narrowed to the Installed Applications monitor, selecting
                // display name, version, install date, parent, publisher and event name.
                String queryInstalledApps = "select \n" +
                        "  hd.timeframe, c.pretty_name app, m.pretty_name monitor,\n" +
                        "   act_ctx.val_35 event_name,\n" +
                        "   act_ctx.val_36 display_name,\n" +
                        "   act_ctx.val_37 display_version,\n" +
                        "   act_ctx.val_42 install_date,\n" +
                        "   act_ctx.val_43 parent_display_name,\n" +
                        "   ep_ctx.val_1_f username,\n" +
                        "    act_ctx.val_52 publisher\n" +
                        "from HISTORICAL_DATA_RAW_PERSIST hd\n" +
                        "  join activity_monitored_attr ama on hd.ma_id = ama.id\n" +
                        "  join activity a on a.id = ama.activity_id\n" +
                        "  join monitor m on m.id = a.monitor_id \n" +
                        "  join container c on m.container_id = c.id\n" +
                        "  join historical_ctx_combo_flat act_ctx on HD.CTX_COMBO_ID = act_ctx.ctx_combo_id\n" +
                        "  join historical_ep_combo_flat ep_ctx on HD.EP_COMBO_ID = ep_ctx.ep_combo_id\n" +
                        "where c.pretty_name = 'Application Discovery' and  m.pretty_name = 'Installed Applications' and ep_ctx.val_1_f IN (" + QueryNames + ")  and hd.account_id=" + accountID + " and HD.TIMEFRAME >= to_date(substr('HH_" + startDate + " " + start_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') " +
                        "and HD.TIMEFRAME  < to_date(substr('HH_" + startDate + " " + end_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') ";

                // create installed Apps lines
                ResultSet resultInstalledApps = statement.executeQuery(queryInstalledApps);
                // Each installed-app row becomes a tuple with 1 in the delay field. The IN list
                // admits only keys of usernameMap, so every username read here has a number.
                while (resultInstalledApps.next()) {
                    String username = resultInstalledApps.getString("USERNAME");
                    String line = usernameMap.get(username) + "##1##TUPLE##-1##GenericPlugin##Installed Applications##GENERAL##measurements:EventOccurred=[VALUE]##" +
                            "CONTEXTUALS:Display Name=" + resultInstalledApps.getString("display_name") +
                            "##Parent Display Name=" + resultInstalledApps.getString("parent_display_name") +
                            "##Event Name=" + resultInstalledApps.getString("event_name") +
                            "##Installation Date=" + resultInstalledApps.getString("install_date") +
                            "##Publisher=" + resultInstalledApps.getString("publisher") +
                            "##Display Version=" + resultInstalledApps.getString("display_version");


                    // Strips CR and LF that column values may carry, so each tuple stays on a
                    // single line of the file.
                    line = line.replaceAll("\\r|\\n", "");
                    System.out.println(line);
                    tupleLines.append(line + "\n");
                }

                // count the tuples of this minute to spread them over it
                ResultSet resultCount = statement.executeQuery(queryNumTuples);
                // Starts at 1 and turns a zero count into 1, so the division below never divides
                // by zero. For example, 240 rows give 60000 / 240 = 250, and an empty window gives
                // 60000.
                int tupleNumInMin = 1;
                while (resultCount.next()) {
                    // The count column has no alias, and the driver reports its label as COUNT(*),
                    // which is the name read here.
                    tupleNumInMin = resultCount.getInt("COUNT(*)");
                    tupleNumInMin = tupleNumInMin == 0 ? 1 : tupleNumInMin;
                }
                int tupleSendDelay = 60000 / tupleNumInMin;

                ResultSet result = statement.executeQuery(query);
                int count = 1;
                // Refilled every minute, so the filler pass only covers users without a row in
                // this window.
                usernameMapForCount.putAll(usernameMap);
                // Same dotted name scheme as createTupleFiles; the file is created here before the
                // rows are read, and written only at the end of the minute.
                File tupleFile = new File(dirToWriteTupleFiles + (start_time.replaceAll(":", ".")) + "___" + (end_time.replaceAll(":", ".")) + "");
                if (!tupleFile.exists()) {
                    tupleFile.createNewFile();
                }

                while (result.next()) {
                    String jsonData = result.getString("JSONDATA");
                    String monitor = result.getString("MONITOR");
                    String app = result.getString("APPLICATION_NAME");
                    String username = result.getString("USERNAME");
                    String version = result.getString("APPLICATION_VERSION");
                    String event = result.getString("EVENT");
                    String host = result.getString("HOST");
                    String path = result.getString("PATH");
                    String process = result.getString("PROCESS_NAME");

                    // Unboxing cannot meet null here, because the IN list only lets through
                    // usernames that are keys of usernameMap.
                    int userNumber = usernameMap.get(username);
                    String line = "";
                    // UI Process tuples: the optional Event Name field is dropped when the event
                    // is null or UNKNOWN; otherwise it closes the line after Application Version.
                    if (monitor.equalsIgnoreCase(MONITOR_UI_PROCESS)) {
                        event = (event == null || event.equalsIgnoreCase("UNKNOWN")) ? "" : "##Event Name=" + event;
                        // The delay field is the tupleSendDelay of this window, so all its
                        // non-installed tuples share one spacing.
                        line = userNumber + "##" + tupleSendDelay + "##TUPLE##-1##GenericPlugin##" + MONITOR_UI_PROCESS + "##GENERAL##measurements:EventOccurred=[VALUE]##CONTEXTUALS:JsonData=" + jsonData + "##Application Name=" + app +
                                "##Process Name=" + process + "##Application Version=" + version + event;
                        line = line.replaceAll("\\r|\\n", "");

                        // add SAP for every Outlook of users from 110 on
                        if ("Microsoft Outlook".equalsIgnoreCase(app) && userNumber >= 110) {
                            //add SAP event
                            line += "\n" + userNumber + "##1##TUPLE##-1##GenericPlugin##UI Process##GENERAL##measurements:EventOccurred=[VALUE]" +
                                    "##CONTEXTUALS:JsonData=" + jsonData + "##Application Name=SAP##Process Name=sap##Application Version=ECC 6.0";
                        }
                    }

                    // Desktop usage tuples carry a fixed Dummy=0 measurement and end with Process
                    // Name. As in the UI Process case, the companion line for user numbers 110 and
                    // up has delay 1 and reuses the row's JsonData.
                    if (monitor.equalsIgnoreCase(MONITOR_APPLICATION_USAGE_DESKTOP)) {
                        line = userNumber + "##" + tupleSendDelay + "##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0##CONTEXTUALS:JsonData=" + jsonData + "##" +
                                "Application Name=" + app + "##Application Version=" + version + "##Process Name=" + process;
                        line = line.replaceAll("\\r|\\n", "");

                        // add SAP for every Outlook of users from 110 on
                        if ("Microsoft Outlook".equalsIgnoreCase(app) && userNumber >= 110) {
                            //add SAP event
                            line += "\n" + userNumber + "##1##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                                    "##CONTEXTUALS:JsonData=" + jsonData + "##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap";
                        }


                    }


                    // Web usage tuples put the row's JsonData column into the Host Name field, and
                    // they never get a companion line.
                    if (monitor.equalsIgnoreCase(MONITOR_APPLICATION_USAGE_WEB)) {
                        line = userNumber + "##" + tupleSendDelay + "##TUPLE##-1##GenericPlugin##Application Usage - Web##GENERAL##measurements:Dummy=[VALUE]##" +
                                "CONTEXTUALS:Host Name=" + jsonData + "##Application Version=" + version + "##Application Name=" + app + "##Process Name=" + process;
                        line = line.replaceAll("\\r|\\n", "");
                    }


                    // Application Events tuples carry two measurements and up to three optional
                    // fields. Event, Host and Path are each left out when null or UNKNOWN. A row
                    // with event UNKNOWN, host h1 and path null ends in ##Application
                    // Version=v##Process Name=p##Host=h1.
                    if (monitor.equalsIgnoreCase(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS)) {
                        event = (event == null || event.equalsIgnoreCase("UNKNOWN")) ? "" : "##Event=" + event;
                        host = (host == null || host.equalsIgnoreCase("UNKNOWN")) ? "" : "##Host=" + host;
                        path = (path == null || path.equalsIgnoreCase("UNKNOWN")) ? "" : "##Path=" + path;
                        line = userNumber + "##" + tupleSendDelay + "##TUPLE##-1##GenericPlugin##Application Discovery Application Events##GENERAL##measurements:Time Elapsed=[VALUE]##Dummy=[VALUE]##"
                                + "CONTEXTUALS:JsonData=" + jsonData + "##Application Name=" + app + "##Application Version=" + version + event + "##Process Name=" + process + host +
                                path;
                        line = line.replaceAll("\\r|\\n", "");
                    }

                    // Installed Applications rows were already written from their own query, so
                    // they are skipped here and do not mark their user as active. Every other row
                    // removes its user from the filler map.
                    if (!monitor.equalsIgnoreCase(MONITOR_INSTALLED_APPLICATIONS)) {
                        usernameMapForCount.remove(username);
                        System.out.println(line);
                        tupleLines.append(line + "\n");
                    }
                }

                // When nothing at all was written for the minute, the fillers spread over it at
                // 60000 / 19 = 3157 each. Once any tuple exists, they use a delay of 1.
                int delay = tupleLines.length() == 0 ? 60000 / usernameMap.size() : 1;


                // Each user still in the map had no tuple from the main query this minute and gets
                // one Host CPU tuple. Together with the rows above, this puts every listed user in
                // the file at least once.
                if (usernameMapForCount.size() > 0) {
                    for (String name : usernameMapForCount.keySet()) {
                        tupleLines.append(usernameMapForCount.get(name) + "##" + delay + "##TUPLE##-1##HostResources##Host Resources##Host CPU##measurements:CPU Core Utilization=[VALUE]##Current CPU Clock Speed=[VALUE]##CPU Utilization=[VALUE]" +
                                        "##CONTEXTUALS:CPU ID=[VALUE]\n"
                        );
                    }
                }


                // Overwrites the minute's file with everything gathered, installed-app tuples
                // first.
                FileUtils.writeStringToFile(tupleFile, tupleLines.toString(), UTF8_CHARSET);
                System.out.println(start_time + "   " + end_time);


            }
        }


    }


    /**
     * Copies each file of the tuples folder into the tuples-json folder under the same name,
     * sending every line through a quote replacement. The write appends, so running the test twice
     * leaves two copies of each file's text. Reading and writing both use the platform default
     * charset.
     */
    @Test
    public void removeInstalledApps() throws Exception {
        File folder = new File("C:\\temp\\Demo-Windows-Large-AG8-1-AppUsage\\SpOutput\\tuples");
        String newfolder = "C:\\temp\\Demo-Windows-Large-AG8-1-AppUsage\\SpOutput\\tuples-json\\";

        int counter = 1;
        // listFiles returns null when the source folder does not exist, so the folder must be
        // present before the test runs.
        for (final File fileEntry : folder.listFiles()) {
            String newFile = "";
            System.out.println("Processing " + fileEntry.getAbsolutePath());
            for (String line : FileUtils.readLines(fileEntry)) {
                if (line.contains("\"")) {
                    line = line.replaceAll("\\\"", "\"");
                }
                // Gathers the whole file, with a newline after every line including the last,
                // before a single write.
                newFile += line + "\n";
            }
            File x = new File(newfolder + fileEntry.getName());
            x.createNewFile();
            FileUtils.writeStringToFile(x, newFile, true);
        }

    }

    /**
     * Rewrites each tuple file of one folder into another. It adds a Process Name field to lines
     * of three named applications that lack one, and adds a companion line with fixed application
     * fields after the first application's desktop usage and UI Process lines. Lines that match no
     * rule are copied unchanged.
     */
    @Test
    public void appDiscoveryAddProcessName() throws Exception {
        File folder = new File("C:\\temp\\Demo-Window-ApplicationDiscovery\\SpOutput\\1\\");
        String newfolder = "C:\\temp\\Demo-Window-ApplicationDiscovery\\SpOutput\\new\\";

        for (final File fileEntry : folder.listFiles()) {

            System.out.println("Processing " + fileEntry.getAbsolutePath());
            // Creates the empty target first. Every line is then appended to it, so a rerun adds
            // to what an earlier run wrote.
            new File(newfolder + fileEntry.getName()).createNewFile();
            for (String line : FileUtils.readLines(fileEntry)) {
                // Holds the replacement text for this one line; it stays empty when no rule fires,
                // and the line is then copied as it is.
                String newFile = "";
                // Desktop usage line of the first application without a process name: it gains
                // ##Process Name=outlook and a newline, followed by a companion line built from
                // everything before the first Application Name.
                if (line.contains("Application Usage - Desktop")
                        && line.contains("Application Name=Microsoft Outlook") && !line.contains("Process Name")) {
                    line = line + "##Process Name=outlook" + "\n";
                    // The split keeps the user, delay, monitor, measurement and JsonData fields.
                    // From u##5##…##JsonData={…}##Application Name=… the result is
                    // u##5##…##JsonData={…}##Application Name=SAP##Application Version=ECC
                    // 6.0##Process Name=sap.
                    String sapLine = line.split("Application Name")[0] + "Application Name=SAP##Application Version=ECC 6.0##Process Name=sap";
                    newFile += (line + sapLine);
                }

                // Once a rule has run, line contains Process Name, so this rule and every later
                // one is false for it. The checks therefore act as a chain in which the first
                // matching rule wins.
                if (line.contains("UI Process")
                        && line.contains("Application Name=Microsoft Outlook")&& !line.contains("Process Name")) {
                    line = line + "##Process Name=outlook" + "\n";
                    String sapLine = line.split("Application Name")[0] + "Application Name=SAP##Application Version=ECC 6.0##Process Name=sap";
                    newFile += (line + sapLine);
                }

                // Lines of that application under any other monitor get the process name but no
                // companion line.
                if (!line.contains("UI Process")
                        && !line.contains("Application Usage - Desktop")
                        && line.contains("Application Name=Microsoft Outlook")&& !line.contains("Process Name")) {
                    line = line + "##Process Name=outlook";

                    newFile += (line);
                }

                // Desktop usage lines of the second application get ##Process Name=explorer, with
                // no newline and no companion.
                if (line.contains("Application Usage - Desktop")
                        && line.contains("Application Name=Windows Explorer")&& !line.contains("Process Name")) {
                    line = line + "##Process Name=explorer";
                    newFile += (line);
                }

                // Desktop usage lines of the third application get ##Process Name=chrome.
                if (line.contains("Application Usage - Desktop")
                        && line.contains("Application Name=Google Chrome")&& !line.contains("Process Name")) {
                    line = line + "##Process Name=chrome";
                    newFile += (line);
                }
                if (line.contains("Application Usage - Desktop")
                        && line.contains("Application Name=Google Chrome")&& !line.contains("Process Name")) {
                    line = line + "##Process Name=chrome";
                    newFile += (line);
                }


                // Appends either the untouched line or the rewritten text, each followed by a
                // newline. A rewritten desktop or UI Process line therefore ends up as two lines
                // in the target.
                if (newFile.length() == 0) {
                    FileUtils.writeStringToFile(new File(newfolder + fileEntry.getName()), line + "\n", true);
                } else
                    FileUtils.writeStringToFile(new File(newfolder + fileEntry.getName()), newFile + "\n", true);
            }


        }

    }


    /**
     * Builds a day of per-window tuple files for the users listed in _Connection.txt. Every tenth
     * minute from 07:00 through 21:50 gets canned desktop usage tuples picked by user index. Every
     * other window gets one Host CPU tuple per user. Files are overwritten on each run.
     */
    @Test
    public void addappUsageUsers() throws Exception {
        String newfolder = "C:\\temp\\10\\";
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        HashMap<String, String> usernameMap = new HashMap<>();
        int userCounter = 1;
        // Each line containing ,CONNECT, adds one entry. The key is the line's 1-based position
        // among such lines, as text, and the value is its first comma field; the third such line
        // maps "3" to its first field. The index loops below look users up by these keys.
        for (String line : FileUtils.readLines(new File(newfolder + "_Connection.txt"))) {
            if (line.contains(",CONNECT,")) {
                usernameMap.put(String.valueOf(userCounter), line.split(",")[0]);
                userCounter++;
            }
        }
        // The file must yield at least one user, because both delay formulas below divide by this
        // count.
        int users = usernameMap.size();
        int userIndexStart = 1;
        // Template for the tuples: -- marks where the username goes and 12345 where the delay
        // goes, both filled with replaceAll per user. \\\" in the literal yields a backslash and a
        // quote in the output, so JsonData quotes are written escaped. This one holds two lines:
        // the Chrome-like entry first, then the mail client entry.
        String AppUsage01 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":81500,\\\"WaitTime\\\":1320,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":33000,\\\"WaitTime\\\":777,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n";

        // A single desktop usage line for the mail client.
        String AppUsage02 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":33000,\\\"WaitTime\\\":777,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n";


        // Eight desktop usage lines. Some of them, such as the browser, runtime and editor
        // entries, carry no Process Name field.
        String AppUsage1 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":85000,\\\"WaitTime\\\":2230,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":53027,\\\"WaitTime\\\":500,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":11678,\\\"WaitTime\\\":500,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":5919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":50919,\\\"WaitTime\\\":13567,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}##" +
                "Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":11276,\\\"WaitTime\\\":666,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":14001,\\\"HungTime\\\":0}##" +
                "Application Name=Notepad++ : a free (GNU) source code editor##Application Version=6.73" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":13675,\\\"WaitTime\\\":90,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120595,\\\"HungTime\\\":0}##" +
                "Application Name=Microsoft Excel##Application Version=14.0.7157.50000##Process Name=excel.exe" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":15276,\\\"WaitTime\\\":659,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":31076,\\\"HungTime\\\":0}##" +
                "Application Name=skype##Application Version=7.12.0.1010##Process Name=skype" +
                "\n";
        // The same lines as AppUsage1 without its last entry, seven in all.
        String AppUsage1a = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":85000,\\\"WaitTime\\\":2230,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":53027,\\\"WaitTime\\\":500,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":11678,\\\"WaitTime\\\":500,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":5919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":50919,\\\"WaitTime\\\":13567,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}##" +
                "Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":11276,\\\"WaitTime\\\":666,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":14001,\\\"HungTime\\\":0}##" +
                "Application Name=Notepad++ : a free (GNU) source code editor##Application Version=6.73" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":13675,\\\"WaitTime\\\":90,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120595,\\\"HungTime\\\":0}##" +
                "Application Name=Microsoft Excel##Application Version=14.0.7157.50000##Process Name=excel.exe" +
                "\n";


        // Five lines, with higher ActiveTime values than AppUsage1.
        String AppUsage2 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":91842,\\\"WaitTime\\\":1395,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":93027,\\\"WaitTime\\\":550,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":54919,\\\"WaitTime\\\":13567,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}##" +
                "Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":23678,\\\"WaitTime\\\":555,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":34919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n";


        // Five lines: browser, mail client, a second browser, runtime and the ECC 6.0 entry.
        String AppUsage3 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":100842,\\\"WaitTime\\\":1195,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":63027,\\\"WaitTime\\\":770,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":17678,\\\"WaitTime\\\":888,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":5919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":44919,\\\"WaitTime\\\":11641,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}" +
                "##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n";

        // AppUsage3 without its first line, four lines in all.
        String AppUsage3a = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":63027,\\\"WaitTime\\\":770,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":17678,\\\"WaitTime\\\":888,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":5919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":44919,\\\"WaitTime\\\":11641,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}" +
                "##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n";

        // Four lines: browser, mail client, runtime and the ECC 6.0 entry.
        String AppUsage4 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":100842,\\\"WaitTime\\\":1195,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":63027,\\\"WaitTime\\\":770,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +

                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":5919,\\\"WaitTime\\\":0,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":37114,\\\"HungTime\\\":0}##" +
                "Application Name=Java(TM) Platform SE binary" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":44919,\\\"WaitTime\\\":11641,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}" +
                "##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n";


        // Five lines, including the spreadsheet entry.
        String AppUsage5 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":100842,\\\"WaitTime\\\":1195,\\\"CursorWaitTime\\\":3995,\\\"ForegroundTime\\\":125072,\\\"HungTime\\\":0}##" +
                "Application Name=Google Chrome##Application Version=45.0.2454.101##Process Name=chrome" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":63027,\\\"WaitTime\\\":770,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":321899,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft Outlook##Application Version=15.0.4701.1000##Process Name=outlook" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":17678,\\\"WaitTime\\\":888,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120381,\\\"HungTime\\\":0}##" +
                "Application Name=firefox##Application Version=41.0.2" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":13675,\\\"WaitTime\\\":90,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":120595,\\\"HungTime\\\":0}##" +
                "Application Name=Microsoft Excel##Application Version=14.0.7157.50000##Process Name=excel.exe" +
                "\n" +
                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":44919,\\\"WaitTime\\\":11641,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":1999,\\\"HungTime\\\":0}" +
                "##Application Name=SAP##Application Version=ECC 6.0##Process Name=sap" +
                "\n";


        // Two lines for the desktop browser and presentation entries.
        String AppUsage6 = "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":101880,\\\"WaitTime\\\":777,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":301880,\\\"HungTime\\\":0}" +
                "##Application Name=Internet Explorer##Application Version=11.00.9600.16384 (winblue_rtm.130821-1623)##Process Name=iexplore.exe" +
                "\n" +

                "--##12345##TUPLE##-1##GenericPlugin##Application Usage - Desktop##GENERAL##measurements:Dummy=0" +
                "##CONTEXTUALS:JsonData={\\\"ActiveTime\\\":151880,\\\"WaitTime\\\":333,\\\"CursorWaitTime\\\":0,\\\"ForegroundTime\\\":302396,\\\"HungTime\\\":0}" +
                "##Application Name=Microsoft PowerPoint##Application Version=15.0.4745.1000##Process Name=powerpnt.exe" +
                "\n";


        // Hours 0 to 23; the minute loop stops at 58.
        for (int hour = 0; hour <= 23; hour++) {
            for (int minute = 0; minute < 59; minute++) {


                String hour_Prefix = hour > 9 ? "" : "0";
                String minute_Prefix = minute > 9 ? "" : "0";

                String start_time = hour_Prefix + hour + ":" + minute_Prefix + minute + ":00";
                String end_time = minute + 1 <= 9 ? hour_Prefix + hour + ":" + minute_Prefix + String.valueOf(minute + 1) + ":00"
                        : hour_Prefix + hour + ":" + (String.valueOf(minute + 1)) + ":00";

                // One file per window, named with the same dotted scheme as the other tests.
                File tupleFile = new File(newfolder + (start_time.replaceAll(":", ".")) + "___" + (end_time.replaceAll(":", ".")) + "");
                if (!tupleFile.exists()) {
                    tupleFile.createNewFile();
                }

                // start_time contains "0:00" only when its minute ends in 0, as in 07:00:00 or
                // 07:10:00 but not 07:15:00. With hours 7 to 21 this picks 15 × 6 = 90 usage
                // windows.
                if (start_time.contains("0:00") && hour > 6 && hour < 22) {

                    // Integer division twice: 200 users give 60000 / 200 = 300, then 300 / 8 = 37,
                    // used for every tuple of the window.
                    int delay = 60000 / users / 8;
                    String line = "";
                    for (int i = userIndexStart; i < userIndexStart + users; i++) {

                        // Picks templates by user index. Above 190: AppUsage02 and then
                        // AppUsage01, since the first if stands apart from the chain. 181–190:
                        // AppUsage01. 150–180: AppUsage1. 144–149: AppUsage1a. 124–143: AppUsage4.
                        // 101–123: AppUsage5. 71–100: AppUsage2. 41–70: AppUsage6 plus AppUsage01.
                        // 4–40: AppUsage3. 1–3: AppUsage3a.
                        if (i > 190) {
                            line += (AppUsage02.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));
                        }
                        if (i > 180) {
                            line += (AppUsage01.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));
                        } else if (i > 149) {
                            line += (AppUsage1.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));

                        } else if (i > 143) {
                            line += (AppUsage1a.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));

                        } else if (i > 123) {
                            line += (AppUsage4.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));

                        } else if (i > 100) {
                            line += (AppUsage5.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));

                        } else if (i > 70) {
                            line += (AppUsage2.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));

                        } else if (i > 40) {
                            line += (AppUsage6.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));


                            line += (AppUsage01.replaceAll("--", usernameMap.get(String.valueOf(i))).replaceAll("12345", String.valueOf(delay)));
                        } else if (i > 3) {
                            line += ((AppUsage3.replaceAll("--", usernameMap.get(String.valueOf(i)))).replaceAll("12345", String.valueOf(delay)));
                        } else {
                            line += ((AppUsage3a.replaceAll("--", usernameMap.get(String.valueOf(i)))).replaceAll("12345", String.valueOf(delay)));
                        }


                    }
                    // Writes all users' lines for the window, replacing what the file held.
                    FileUtils.writeStringToFile(tupleFile, line, UTF8_CHARSET);
                } else {

                    // All other windows get one Host CPU tuple per user, spaced 60000 / users
                    // apart; for example, 200 users give 300.
                    int delay = 60000 / users;
                    String line = "";

                    for (int i = userIndexStart; i < userIndexStart + users; i++) {

                        line +=
                                usernameMap.get(String.valueOf(i)) + "##" + delay + "##TUPLE##-1##HostResources##Host Resources##Host CPU##" +
                                        "measurements:CPU Core Utilization=[VALUE]##Current CPU Clock Speed=[VALUE]##CPU Utilization=[VALUE]" +
                                        "##CONTEXTUALS:CPU ID=[VALUE]\n";
                    }
                    FileUtils.writeStringToFile(tupleFile, line, UTF8_CHARSET);
                }


                System.out.println(start_time + "   " + end_time);


            }
        }


    }

    /**
     * Returns an int drawn uniformly from [min, max]. randInt(3, 5) calls nextInt(3), which gives
     * 0 to 2, and adding 3 gives 3 to 5. max must not be below min, because nextInt throws
     * IllegalArgumentException for a bound of zero or less.
     */
    private int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }


    /**
     * Reads a day of Application Discovery rows one minute at a time and writes per-hour CSV
     * tables. For each of the application events, desktop usage and web usage monitors, it writes
     * a table of tuple counts and a table of distinct application names, with one row per hour and
     * one column per user. With outputMinute set, it also writes per-minute counts per user for
     * all five monitors.
     */
    @Test
    public void appDiscoveryStatistics() throws Exception {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        String epm = "db-host.example";
        String accountID = "2";
        Connection conn = getConnection(epm + ":1521:SIMDB", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
        Statement statement = conn.createStatement();

        // *** Configurable parameters ***
        String startDate = "09-12-15";
        String endDate = "09-12-15";
        boolean useHistoryRowTable = true;   // true queries HISTORICAL_DATA_RAW_PERSIST, false queries DISCOVERY_APP_USAGE_MI
        boolean outputMinute = false;
        String outputPath = "C:\\appDiscoveryStats\\";
        String statsPerHourFileName = "appDiscoveryPerHour_" + startDate + "_" + endDate + ".csv";
        String statsPerMinFileName = "appDiscoveryPerMin_" + startDate + "_" + endDate + ".csv";
        String appEventsFileName = "appEventsPerHour_" + startDate + "_" + endDate + ".csv";
        String desktopUsageFileName = "desktopUsagePerHour_" + startDate + "_" + endDate + ".csv";
        String wpmUsageFileName = "wpmUsagePerHour_" + startDate + "_" + endDate + ".csv";
        String appEventsAppNamesPerHourFileName = "appEventsAppNamesPerHour_" + startDate + "_" + endDate + ".csv";
        String desktopUsageAppNamesPerHourFileName = "desktopUsageAppNamesPerHour_" + startDate + "_" + endDate + ".csv";
        String wpmUsageAppNamesPerHourFileName = "wpmUsageAppNamesPerHour_" + startDate + "_" + endDate + ".csv";
        // ***


        HashMap<String, Integer> usernameMap = new HashMap<>();
        if (useHistoryRowTable) {
            usernameMap.put("user101", 101);
            usernameMap.put("user102", 102);
            usernameMap.put("user104", 104);
            usernameMap.put("user105", 105);
            usernameMap.put("user106", 106);
            usernameMap.put("user107", 107);
            usernameMap.put("user108", 108);
            usernameMap.put("user109", 109);
            usernameMap.put("user110", 110);
            usernameMap.put("user111", 111);
            usernameMap.put("user112", 112);
            usernameMap.put("user113", 113);
            usernameMap.put("user114", 114);
            usernameMap.put("user118", 118);
            usernameMap.put("user119", 119);
            usernameMap.put("user120", 120);
        }

        // Header list of users with a trailing comma, in the sorted order of the data rows' TreeMaps.
        // Each data row also ends with a comma, so the two have the same number of columns.
        String usernames = "";
        for (String name : new TreeMap<>(usernameMap).keySet()) {
            usernames += name + ",";
        }
        // getFile creates any missing file. The header writes below pass append=false, so each run
        // starts its tables afresh, and the hourly rows are appended after them.
        File statsPerMinFile = getFile(outputPath, statsPerMinFileName);
        File statsPerHourFile = getFile(outputPath, statsPerHourFileName);
        File appEventsFile = getFile(outputPath, appEventsFileName);
        File desktopUsageFile = getFile(outputPath, desktopUsageFileName);
        File wpmUsageFile = getFile(outputPath, wpmUsageFileName);
        File appEventsAppCountFile = getFile(outputPath, appEventsAppNamesPerHourFileName);
        File desktopUsageAppCountFile = getFile(outputPath, desktopUsageAppNamesPerHourFileName);
        File wpmUsageAppCountFile = getFile(outputPath, wpmUsageAppNamesPerHourFileName);

        if (outputMinute) {
            FileUtils.writeStringToFile(statsPerMinFile, new String("userId,monitor_name,hour,minute,count\n"), UTF8_CHARSET, false);
        }
        FileUtils.writeStringToFile(statsPerHourFile, new String("userId,monitor_name,hour,count\n"), UTF8_CHARSET, false);
        // The leading comma leaves the first column for the hour. With user101 and user102, the
        // header is ,user101,user102, and an hour row looks like 0,3,0, with the same trailing
        // comma.
        String header = "," + usernames + "\n";
        FileUtils.writeStringToFile(appEventsFile, new String(header), UTF8_CHARSET, false);
        FileUtils.writeStringToFile(desktopUsageFile, new String(header), UTF8_CHARSET, false);
        FileUtils.writeStringToFile(wpmUsageFile, new String(header), UTF8_CHARSET, false);
        FileUtils.writeStringToFile(appEventsAppCountFile, new String(header), UTF8_CHARSET, false);
        FileUtils.writeStringToFile(desktopUsageAppCountFile, new String(header), UTF8_CHARSET, false);
        FileUtils.writeStringToFile(wpmUsageAppCountFile, new String(header), UTF8_CHARSET, false);


        for (int hour = 0; hour <= 23; hour++) {

            // Reset every hour. The TreeMap keeps users in sorted order, the same order as the
            // header, and each user starts at 0 so every row has a value in every column.
            Map<String, Map<String, Integer>> monitorToUserToCountPerHour = new HashMap<>();
            monitorToUserToCountPerHour.put(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS, new TreeMap<String, Integer>());
            monitorToUserToCountPerHour.put(MONITOR_APPLICATION_USAGE_DESKTOP, new TreeMap<String, Integer>());
            monitorToUserToCountPerHour.put(MONITOR_APPLICATION_USAGE_WEB, new TreeMap<String, Integer>());
            for (String name : usernameMap.keySet()) {
                for (String monitor : monitorToUserToCountPerHour.keySet()) {
                    monitorToUserToCountPerHour.get(monitor).put(name, 0);
                }
            }

            // Distinct application names per monitor and user for the hour. The set's size is what
            // goes into the table, so repeated names count once.
            Map<String, Map<String, Set<String>>> monitorToUserToAppNamesPerHour = new HashMap<>();
            monitorToUserToAppNamesPerHour.put(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS, new TreeMap<String, Set<String>>());
            monitorToUserToAppNamesPerHour.put(MONITOR_APPLICATION_USAGE_DESKTOP, new TreeMap<String, Set<String>>());
            monitorToUserToAppNamesPerHour.put(MONITOR_APPLICATION_USAGE_WEB, new TreeMap<String, Set<String>>());
            for (String name : usernameMap.keySet()) {
                for (String monitor : monitorToUserToAppNamesPerHour.keySet()) {
                    monitorToUserToAppNamesPerHour.get(monitor).put(name, new HashSet<String>());
                }
            }

            StringBuilder appEventsPerHourLines = new StringBuilder();
            StringBuilder wpmUsagePerHourLines = new StringBuilder();
            StringBuilder desktopUsagePerHourLines = new StringBuilder();
            StringBuilder appEventsAppNamesPerHourLines = new StringBuilder();
            StringBuilder wpmUsageAppNamesPerHourLines = new StringBuilder();
            StringBuilder desktopUsageAppNamesPerHourLines = new StringBuilder();

            for (int minute = 0; minute < 59; minute++) {

                String hour_Prefix = hour > 9 ? "" : "0";
                String minute_Prefix = minute > 9 ? "" : "0";

                String start_time = hour_Prefix + hour + ":" + minute_Prefix + minute + ":00";
                String end_time = minute + 1 <= 9 ? hour_Prefix + hour + ":" + minute_Prefix + String.valueOf(minute + 1) + ":00"
                        : hour_Prefix + hour + ":" + (String.valueOf(minute + 1)) + ":00";
                HashMap<String, Integer> usernameMapForCount = new HashMap<>();

                // These counters cover five monitors, so UI Process and Installed Applications
                // rows are counted per minute even though the hourly tables leave them out.
                Map<String, Map<String, Integer>> userToMonitorToCountPerMinute = new HashMap<>();
                for (String name : usernameMap.keySet()) {
                    HashMap<String, Integer> monitorToCount = new HashMap<>();
                    monitorToCount.put(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS, 0);
                    monitorToCount.put(MONITOR_APPLICATION_USAGE_DESKTOP, 0);
                    monitorToCount.put(MONITOR_APPLICATION_USAGE_WEB, 0);
                    monitorToCount.put(MONITOR_UI_PROCESS, 0);
                    monitorToCount.put(MONITOR_INSTALLED_APPLICATIONS, 0);

                    userToMonitorToCountPerMinute.put(name, monitorToCount);
                }

                // Same IN-list construction as in appDiscovery, rebuilt every minute from the same
                // keys.
                String QueryNames = "";
                for (String name : usernameMap.keySet()) {
                    QueryNames += "'" + name + "',";
                }
                QueryNames = QueryNames.substring(0, QueryNames.length() - 1);


                String query;
                StringBuilder statsPerMinLines = new StringBuilder();


                // Same row query and window bounds as appDiscovery's main query.
                if (useHistoryRowTable) {
                    query = "select \n" +
                            "  hd.timeframe, c.pretty_name app, m.pretty_name monitor,\n" +
                            "   act_ctx.val_37 process_name,\n" +
                            "   act_ctx.val_32053 application_version,\n" +
                            "   act_ctx.val_32052 application_name,\n" +
                            "   act_ctx.val_35 event,\n" +
                            "   ep_ctx.val_1_f username,\n" +
                            "   HD.DIVERSE_VALUE_3 host,\n" +
                            "   HD.DIVERSE_VALUE_2 path,\n" +
                            "   HD.DIVERSE_VALUE_1 JsonData\n" +
                            "from HISTORICAL_DATA_RAW_PERSIST hd\n" +
                            "  join activity_monitored_attr ama on hd.ma_id = ama.id\n" +
                            "  join activity a on a.id = ama.activity_id\n" +
                            "  join monitor m on m.id = a.monitor_id \n" +
                            "  join container c on m.container_id = c.id\n" +
                            "  join historical_ctx_combo_flat act_ctx on HD.CTX_COMBO_ID = act_ctx.ctx_combo_id\n" +
                            "  join historical_ep_combo_flat ep_ctx on HD.EP_COMBO_ID = ep_ctx.ep_combo_id\n" +
                            "where c.pretty_name = 'Application Discovery' and ep_ctx.val_1_f IN (" + QueryNames + ") and hd.account_id=" + accountID + " and HD.TIMEFRAME >= to_date(substr('HH_" + startDate + " " + start_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') " +
                            "and HD.TIMEFRAME  < to_date(substr('HH_" + startDate + " " + end_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') ";

                } else {
                    query = "select * from DISCOVERY_APP_USAGE_MI" + "where  account_id=" + accountID + " and HD.TIMEFRAME >= to_date(substr('HH_" + startDate + " " + start_time + "_" +
                            endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') " +
                            "and HD.TIMEFRAME  < to_date(substr('HH_" + startDate + " " + end_time + "_" + endDate + " 00:00:00_Yesterday',4,17),'dd-mm-rr hh24:mi:ss') ";
                }


                ResultSet result = statement.executeQuery(query);
                int count = 1;
                usernameMapForCount.putAll(usernameMap);

                while (result.next()) {
                    String monitor;
                    String app;
                    // The two sources name the monitor and application columns differently; the
                    // username label is the same in both.
                    if (useHistoryRowTable) {
                        monitor = result.getString("MONITOR");
                        app = result.getString("APPLICATION_NAME");
                    } else {
                        monitor = result.getString("MONITOR_NAME");
                        app = result.getString("APPLICATION");
                    }
                    String username = result.getString("USERNAME");


                    // With the history query, the IN list admits only keys of usernameMap, so this
                    // lookup finds the user's counter map.
                    Map<String, Integer> monitorCountPerMin = userToMonitorToCountPerMinute.get(username);
                    Integer monCountPerMin = monitorCountPerMin.get(monitor);
                    // A monitor outside the five known names is reported on stderr and is not
                    // counted for the minute.
                    if (monCountPerMin != null) {
                        monitorCountPerMin.put(monitor, ++monCountPerMin);
                    } else {
                        System.err.println("Unknown monitor: " + monitor);
                    }


                    // Only the three hourly monitors have a map here; any other monitor yields
                    // null and is skipped.
                    Map<String, Integer> userToCount = monitorToUserToCountPerHour.get(monitor);
                    if (userToCount != null) {
                        Integer countOfTuples = userToCount.get(username);
                        Integer integer = countOfTuples;
                        // Pre-increment stores the old count plus one, so 4 becomes 5; each user
                        // already holds a value because all start at 0.
                        userToCount.put(username, ++countOfTuples);
                    }

                    // Adds the row's application name to the user's set for the hour; a null name
                    // is kept as one entry as well.
                    Map<String, Set<String>> monitorToAppNames = monitorToUserToAppNamesPerHour.get(monitor);
                    if (monitorToAppNames != null) {
                        monitorToAppNames.get(username).add(app);
                    }

                }
                // Each minute's lines are appended after the header written before the hour loop.
                // The per-minute maps are HashMaps, so row order within a minute is not sorted.
                if (outputMinute) {
                    for (String usernameKey : userToMonitorToCountPerMinute.keySet()) {
                        Map<String, Integer> monitorsToCount = userToMonitorToCountPerMinute.get(usernameKey);
                        for (String monitorName : monitorsToCount.keySet()) {
                            statsPerMinLines.append(usernameKey + "," + monitorName + "," + hour + "," + minute + "," + monitorsToCount.get(monitorName) + "\n");
                        }
                    }

                    FileUtils.writeStringToFile(statsPerMinFile, statsPerMinLines.toString(), UTF8_CHARSET, true);
                }
            }

            // The monitor map is a HashMap, but each monitor feeds its own builder, so its
            // iteration order has no effect. Within a monitor, the TreeMap yields users in header
            // order.
            for (String monitor : monitorToUserToCountPerHour.keySet()) {
                for (String username : monitorToUserToCountPerHour.get(monitor).keySet()) {
                    if (monitor.equals(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS)) {
                        appEventsPerHourLines.append(monitorToUserToCountPerHour.get(monitor).get(username) + ",");
                    } else if (monitor.equals(MONITOR_APPLICATION_USAGE_DESKTOP)) {
                        desktopUsagePerHourLines.append(monitorToUserToCountPerHour.get(monitor).get(username) + ",");
                    } if (monitor.equals(MONITOR_APPLICATION_USAGE_WEB)) {
                        wpmUsagePerHourLines.append(monitorToUserToCountPerHour.get(monitor).get(username) + ",");
                    }
                }
            }

            // Same layout as the count tables, with each cell holding the size of the user's name
            // set.
            for (String monitor : monitorToUserToAppNamesPerHour.keySet()) {
                for (String username : monitorToUserToAppNamesPerHour.get(monitor).keySet()) {
                    if (monitor.equals(MONITOR_APPLICATION_DISCOVERY_APPLICATION_EVENTS)) {
                        appEventsAppNamesPerHourLines.append(monitorToUserToAppNamesPerHour.get(monitor).get(username).size() + ",");
                    } else if (monitor.equals(MONITOR_APPLICATION_USAGE_DESKTOP)) {
                        desktopUsageAppNamesPerHourLines.append(monitorToUserToAppNamesPerHour.get(monitor).get(username).size() + ",");
                    } if (monitor.equals(MONITOR_APPLICATION_USAGE_WEB)) {
                        wpmUsageAppNamesPerHourLines.append(monitorToUserToAppNamesPerHour.get(monitor).get(username).size() + ",");
                    }
                }
            }

            // Appends one row per table for the hour: the hour number, then one value and a comma
            // per user.
            FileUtils.writeStringToFile(appEventsFile, new String(hour + "," + appEventsPerHourLines + "\n"), UTF8_CHARSET, true);
            FileUtils.writeStringToFile(desktopUsageFile, new String(hour + "," + desktopUsagePerHourLines + "\n"), UTF8_CHARSET, true);
            FileUtils.writeStringToFile(wpmUsageFile, new String(hour + "," + wpmUsagePerHourLines + "\n"), UTF8_CHARSET, true);
            FileUtils.writeStringToFile(appEventsAppCountFile, new String(hour + "," + appEventsAppNamesPerHourLines + "\n"), UTF8_CHARSET, true);
            FileUtils.writeStringToFile(desktopUsageAppCountFile, new String(hour + "," + desktopUsageAppNamesPerHourLines + "\n"), UTF8_CHARSET, true);
            FileUtils.writeStringToFile(wpmUsageAppCountFile, new String(hour + "," + wpmUsageAppNamesPerHourLines + "\n"), UTF8_CHARSET, true);
            System.out.println("hour=" + hour);
        }
    }

    /**
     * Returns the File for outputPath plus the given name, creating an empty file when none exists
     * and leaving an existing one as it is. The folder must already exist, because createNewFile
     * throws IOException otherwise.
     */
    private File getFile(String outputPath, String statsPerMinFileName) throws IOException {
        File statsPerMinFile = new File(outputPath + statsPerMinFileName);
        if (!statsPerMinFile.exists()) {
            statsPerMinFile.createNewFile();
        }
        return statsPerMinFile;
    }


}
