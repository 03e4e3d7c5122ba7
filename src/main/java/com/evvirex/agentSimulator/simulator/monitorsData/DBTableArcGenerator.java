/*
 * Reads monitor, activity, measurement and contextual metadata for one account from the database
 * over JDBC and writes it as a CSV of APP-MA and APP-CTX rows. main parses key:value arguments
 * into the shared Configuration. buildDBTable then resolves the account and calls
 * getAllMonitorsMeasurmentAndContextuals, which fills the static lookup maps through
 * getContextuals and getAllMeasurment before walking the monitors query. Each measurement or
 * contextual whose type id is found becomes one row. The static maps persist and grow across
 * calls. The keys of cacheTupleData are split again on ",", "measurements:" and "CONTEXTUALS:", so
 * names containing those markers or "=" land in the wrong columns.
 */
package com.evvirex.agentSimulator.simulator.monitorsData;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.tenant.Account;
import com.evvirex.agentSimulator.simulator.tenant.AccountInDb;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.ArgumentsParser;
import com.evvirex.agentSimulator.simulator.util.DbUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for executing queries in DB and find measurments, contextuals, statics in DB per application (some are all monitors)
 */
public class DBTableArcGenerator {
    private static Logger logger = LoggerFactory.getLogger(DBTableArcGenerator.class);
    public static final String LOGGER_CONF = "DbTablesGenerator.xml";
    public static File logFile = null;
    /**
     * Keys have the form "type,app,activity,measurements:<list>,CONTEXTUALS:<list>" and map to the
     * ids of that monitor row. buildDBTable gets the names back by splitting the key rather than
     * from stored fields.
     */
    public static HashMap<String,HashMap<String,String>> cacheTupleData = new HashMap<String, HashMap<String, String>>(){};
    /**
     * Keyed by "monitorType,application,activity". The value is a comma-joined list such as
     * "cpu=[VALUE],mem=[VALUE]", appended by getAllMeasurment and never cleared in this class.
     */
    public static HashMap<String, String> monitorsWithmeasurments = new HashMap<String, String>(){};
    /**
     * Keyed by "application,activity" only, with no monitor type, in the same "name=[VALUE]" list
     * form; filled by getContextuals.
     */
    public static HashMap<String,String> monitorsWithContextual = new HashMap<String,String>() {};
    /**
     * Created in buildDBTable. getConnection uses it to reopen an invalid connection, so it must
     * be set before any query helper runs.
     */
    static DbUtil dbUtil;
    /**
     * Same select list and joins as getAllMonitorsQuery, but with no account filter and no
     * ordering.
     */
    final static String MONITORS_QUERY= "SELECT distinct ma.monitor_type, mon.application_type_id as app_type_id, ma.monitor_name as APPLICATION, " +
            "ma.monitor_id as APPLICATION_ID, ma.activity_name as ACTIVITY, " +
            " ma.activity_id, " +
            "  ma.ma_name, ma.ma_type\n" +
            "FROM ma_vw ma\n" +
            "join monitor mon on mon.id=ma.monitor_id\n";
    public DBTableArcGenerator() {
        // Repeats the logger setup from main; a null result ends the JVM with status 1.
        logger = TupleFilesUpdater.prepareLog(null, LOGGER_CONF, DBTableArcGenerator.class.getName(), logger, logFile);
        if(logger == null)
        {
            System.err.println("Couldn't init logger, exiting");
            System.exit(1);
        }
    }
    /**
     * Argument keys for ArgumentsParser.parseKeyValue. The constant names are the exact key text,
     * so renaming one changes the command-line syntax.
     */
    public enum ParamNames
    {
        dbConn,
        dbUser,
        dbPass,
        account_name,
        outputDirPath;

        /**
         * Lists the names in declaration order with a trailing comma, e.g.
         * "ParamNames:\n[dbConn,dbUser,dbPass,account_name,outputDirPath,]".
         */
        public static String print()
        {
            String out = "ParamNames:\n[";
            for(final ParamNames s : values())
                out+=s+",";
            return out+"]";
        }
    }
    /**
     * Writes the CSV into folder using the database and account settings already in Configuration.
     * An account lookup failure is only logged, so the header then shows whatever accountKey
     * Configuration held before. The APP-CTX section and the file write use only in-memory data,
     * so they run after the connection is closed.
     */
    public static void buildDBTable(String folder) throws Exception {
        dbUtil = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);
        String COMMA_SEPERATOR = ",";

        /*
         * 1. get account id
         * 2. get all monitors
         * in 1 and 2 use the methods and data structs of tuple file generator
         **/

        Connection conn = dbUtil.getConnection();
        Account account = new Account(Configuration.accountName);
        boolean success = AccountInDb.setAccountByName(conn, account);

        if (!success) {
            logger.error("setAccount: Failed. accountName=" + Configuration.accountName);
        }
        else{
            Configuration.accountKey = account.accountKey;
            Configuration.accountId = account.accountId;
        }
        // The local name shadows the static field but refers to the same map, which the helper
        // returns. That call also closes the connection in its own finally block.
        final HashMap<String, HashMap<String,String>>cacheTupleData = DBTableArcGenerator.getAllMonitorsMeasurmentAndContextuals(conn);
        StringBuilder dbTableFile=new StringBuilder();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        dbTableFile.append("# created on "+dateFormat.format(date)+", db="+Configuration.dbConn+", Account Name="+Configuration.accountName+", key="+Configuration.accountKey +"\n");
        // APP_TYPE_NAME is filled from the monitor type (key part 0); the id columns come from the
        // placeholder entries of the value map.
        dbTableFile.append("# APP-MA,APP_ID,APP_NAME,APP_TYPE_ID,APP_TYPE_NAME,ACT_ID,ACT_NAME,MA_ID,MA_NAME,MA_TYPE_ID\n");
        try {
            for (String key : cacheTupleData.keySet()) {
                // Key parts 0, 1 and 2 are monitor type, application and activity, so monitorName
                // holds the application name.
                String monitorName = key.split(",")[1];
                // With MONITOR_ID 7, APP_TYPE_ID 3 and ACTIVITY_ID 12, the key
                // "JVM,shop,login,..." gives the prefix "APP-MA,7,shop,3,JVM,12,login,".
                String monitorValues = "APP-MA,"
                        + (cacheTupleData.get(key).get("MONITOR_ID_PLACE_HOLDER")) + ","
                        + (key.split(",")[1])
                        + "," + (cacheTupleData.get(key).get("APP_TYPE_ID_PLACE_HOLDER"))
                        + "," + (key.split(",")[0])
                        + "," + (cacheTupleData.get(key).get("ACTIVITY_ID_PLACE_HOLDER")) + "," + (key.split(",")[2])+",";

                Integer count = 1;
                String[] split;
                try {

                    // Takes the text between the two markers and splits it on commas. String.split
                    // drops the trailing empty piece left before "CONTEXTUALS:", so
                    // "cpu=[VALUE],mem=[VALUE]," yields two entries. When no measurement list was
                    // stored, the text is "null" and is looked up as a measurement of that name.
                    split = key.split("measurements:")[1].split("CONTEXTUALS:")[0].split(",");

                    for (String measurment : split) {
                        measurment = measurment.split("=")[0];
                        // The lookup key is "application-measurement", e.g. "shop-cpu". Only pairs
                        // present in MonitorsData.measurementsData produce a row; the rest are
                        // logged and skipped.
                        String monitorMaKey = generateOldMaKey(monitorName, measurment);
                        String maTypeId = MonitorsData.measurementsData.get(monitorMaKey);
                        if (StringUtils.isEmpty(maTypeId)) {
                            logger.error("buildDBTable: got empty/null maTypeId for key=" + key + "\nmonitorMaKey=" + monitorMaKey);
                        } else {
                            // the MA_ID column is left empty
                            dbTableFile.append(monitorValues + "," + measurment + "," + maTypeId + "\n");
                            count++;
                        }
                    }
                } catch (Exception e) {
                    // A failure on one key is logged and the loop moves on, so one malformed key
                    // does not stop the file.
                    logger.error("buildDBTable: key=" + key + "\n", e);
                }
            }
        }catch (Exception e){
            logger.error("buildDBTable failed", e);
            throw e;
        }finally {
            // Runs even when the rethrow above ends the method; nothing after this point needs the
            // database.
            DbUtil.closeConnection(conn);
        }

        dbTableFile.append("# APP-CTX,APP_ID,APP_NAME,APP_TYPE_ID,APP_TYPE_NAME,ACT_ID,ACT_NAME,CTX_NAME,CTX_ID\n");
        for (String key : cacheTupleData.keySet()) {
            // CONTEXTUAL_1 exists only when the monitor had at least one contextual. Without this
            // check, a key ending in "CONTEXTUALS:" would make split(...)[1] throw, because the
            // trailing empty piece is dropped.
            if(cacheTupleData.get(key).keySet().contains("CONTEXTUAL_1")) {
                String monitorName = key.split(",")[1];
                String monitorValues = "APP-CTX,"
                        + (cacheTupleData.get(key).get("MONITOR_ID_PLACE_HOLDER")) + ","
                        + (key.split(",")[1])
                        + "," + (cacheTupleData.get(key).get("APP_TYPE_ID_PLACE_HOLDER"))
                        + "," + (key.split(",")[0])
                        + "," + (cacheTupleData.get(key).get("ACTIVITY_ID_PLACE_HOLDER")) + "," + (key.split(",")[2]) + ",";
                Integer count = 1;
                for (String contextual : key.split("CONTEXTUALS:")[1].split(",")) {
                    contextual = contextual.split("=")[0];
                    // The order is reversed from measurement keys: "contextual-application", e.g.
                    // "region-shop".
                    String ctxKey = generateCtxKey(monitorName, contextual);
                    String ctxTypeId = MonitorsData.contextualsData.get(ctxKey);
                    if (StringUtils.isEmpty(ctxTypeId)) {
                        logger.error("buildDBTable: got empty/null ctxTypeId for key=" + key + "\nctxTypeId=" + ctxTypeId);
                    } else {
                        // Unlike APP-MA rows, no empty column is added, so a row reads e.g.
                        // "APP-CTX,7,shop,3,JVM,12,login,region,44".
                        dbTableFile.append(monitorValues + contextual + "," + ctxTypeId + "\n");
                        count++;
                    }
                }
            }
        }


        // Takes the text before the first colon and removes slashes, so both "//dbhost:1521/SVC"
        // and "dbhost:1521:SVC" give "dbhost".
        String dbIp = Configuration.dbConn.split(":")[0].replaceAll("\\/","");
        File dbTableAsFile = new File(folder+File.separator+"_db_tables-"+dbIp+"-"+Configuration.accountName+".csv");

        // Replaces any existing file of that name; this FileUtils.write overload uses the platform
        // default charset.
        FileUtils.write(dbTableAsFile, dbTableFile);


        System.out.println(dbTableFile.toString());
    }
    public static String generateMaKey(String monitorType, String application, String activity, String maName) {
        // Joins with double underscores, e.g. ("JVM","shop","login","cpu") gives
        // "JVM__shop__login__cpu".
        return monitorType + "__" + application + "__" + activity + "__" + maName;

    }
    public static String generateOldMaKey(String monitorType, String maName) {
        // Despite the parameter name, buildDBTable passes the application name here, giving e.g.
        // "shop-cpu".
        return monitorType + "-" + maName;

    }
    public static String generateCtxKey(String monitorName, String ctxName) {
        // Puts the contextual name first: ("shop","region") gives "region-shop".
        return ctxName + "-" + monitorName;

    }
    /**
     * Fills MonitorsData.contextualsData from query 3 (name to contextual_id; later duplicates
     * overwrite earlier ones), then appends to monitorsWithContextual from query 4. It must run
     * before the monitors loop reads those maps. Failures are logged and rethrown, and the
     * statement is closed in every case.
     */
    private static void getContextuals(Connection conn) throws Exception {
        String query;
        Statement statement=null;
        try {
            conn = getConnection(conn);
            statement = conn.createStatement();
            query = getQuery3();
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                MonitorsData.contextualsData.put(result.getString("name"), result.getString("contextual_id"));
            }
            query = getQuery4();
            try {
                // If clearBatch throws, a new statement is used. Running the next query on the
                // same statement closes the previous ResultSet under JDBC rules.
                statement.clearBatch();
            }
            catch (Exception e){
                System.out.println("after getQuery4");
                e.printStackTrace();
                System.out.println("after getQuery4 creating statement again");
                statement = conn.createStatement();
            }
            result = statement.executeQuery(query);
            while (result.next()) {
                // Lists are grouped by application and activity names only, so monitors of
                // different types sharing both names share one list.
                String key = result.getString("application_name") + "," + result.getString("activity_name");
                if (monitorsWithContextual.get(key) == null) {
                    monitorsWithContextual.put(key, result.getString("name") + "=[VALUE]");
                } else {
                    monitorsWithContextual.put(key, monitorsWithContextual.get(key) + "," + result.getString("name") + "=[VALUE]");
                }
            }
        } catch (Exception e) {
            logger.error("e", e);
            throw e;
        }finally {
            if(statement != null)
                statement.close();
        }
    }
    /**
     * Builds the per-activity measurement lists from query 2, which is scoped to the account and
     * skips null measurements. It then maps every monitored attribute name to its type id from
     * query 5. Exceptions are logged and rethrown.
     */
    private static void getAllMeasurment(Connection conn) throws Exception {
        String appType = "";
        String application = "";
        String activity = "";
        String measurment = "";

        String query = getQuery2();
        Statement statement= null;
        try {
            conn = getConnection(conn);
            statement = conn.createStatement();
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                appType = result.getString("MONITOR_TYPE");
                application = result.getString("APPLICATION");
                activity = result.getString("ACTIVITY");
                measurment = result.getString("MEASURMENT");
                // Uses the same "type,app,activity" form that the monitors loop passes to
                // monitorsWithmeasurments.get.
                String key = appType + "," + application + "," + activity;

                if (measurment != null) {
                    if (monitorsWithmeasurments.get(key) == null) {
                        monitorsWithmeasurments.put(key, measurment + "=[VALUE]");
                    } else {
                        monitorsWithmeasurments.put(key, monitorsWithmeasurments.get(key) + "," + measurment + "=[VALUE]");
                    }
                }
            }
            query = getQuery5();
            try{statement.clearBatch();}
            catch (Exception e){
                System.out.println("after getQuery5");
                e.printStackTrace();
                System.out.println("after getQuery5, recreating statement");
                statement = conn.createStatement();
            }
            result = statement.executeQuery(query);
            while (result.next()) {
                MonitorsData.measurementsData.put(result.getString("NAME"), result.getString("MONITORED_ATTR_TYPE_ID"));
            }
        } catch (Exception e) {
            logger.error("e", e);
            throw e;
        }finally {
            if(statement != null)
                statement.close();
        }
    }

    private static Connection getConnection(Connection conn) throws Exception
    {
        // Uses a five-second validity timeout. A replacement connection reaches only the caller
        // that uses the returned value.
        if (!conn.isValid(5)) {
            logger.info("db connection is not valid, calling getConnection");
            conn = dbUtil.getConnection();
        }
        return conn;
    }
    private static String getContextualsPerApplication(String app, String activity) throws SQLException {


        // Returns "" when nothing is stored, so the caller's contains("=") test and key
        // concatenation see an empty list rather than null.
        return monitorsWithContextual.get(app + "," + activity) != null ? monitorsWithContextual.get(app + "," + activity) : "";
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String getAllMonitorsQuery() {
        // Filters by the account in Configuration and orders by monitor type, application and
        // activity.
        String query = "SELECT distinct ma.monitor_type, mon.application_type_id as app_type_id, ma.monitor_name as APPLICATION, ma.monitor_id as APPLICATION_ID, ma.activity_name as ACTIVITY,  ma.activity_id,   ma.ma_name, ma.ma_type\n" +
                "FROM ma_vw ma\n" +
                "join monitor mon on mon.id=ma.monitor_id\n" +
                "join account on account.account_ID=ma.account_id\n"+" where account.company_name='"
                + escapeSql(Configuration.accountName) + "' \n" +
                " order by 1 ,3 ,5\n";
        logger.info(query);
        return query;
    }
    public static String getAllMonitorsQuery(String accountName) {
        String joinAccount = " join account on account.account_ID=ma.account_id where account.company_name='"+escapeSql(accountName)+"'";
        // When StringUtils.isEmpty reports the name empty, the account join is dropped and
        // monitors of every account are returned.
        if(StringUtils.isEmpty(accountName))
            joinAccount = "";
        String query = "SELECT distinct ma.monitor_type, mon.application_type_id as app_type_id, ma.monitor_name as APPLICATION, ma.monitor_id as APPLICATION_ID, ma.activity_name as ACTIVITY,  ma.activity_id,   ma.ma_name, ma.ma_type\n" +
                "FROM ma_vw ma\n" +
                "join monitor mon on mon.id=ma.monitor_id\n"+joinAccount+
                " order by 1 ,3 ,5\n";
        logger.info(query);
        return query;
    }

    public static String getQuery2() {

        // Joins application, so only monitors with an application row appear. Names containing
        // "deleted" are skipped, and rows are ordered by the measurement column.
        return "SELECT distinct ma.monitor_type, ma.monitor_name as application, ma.activity_name  as activity, ma.ma_name as measurment, ma.agent_name as contextual \n"+
                "FROM ma_vw ma\n"+
                "join account on account.account_ID=ma.account_id\n" +
                "join application app on app.id=ma.monitor_id\n" +
                "where account.company_name='"+ escapeSql(Configuration.accountName)+"'" +" and  ma_name not like '%deleted%' order by 4\n";
    }

    public static String getQuery3() {
        // Not filtered by account: every contextual linked to an activity through
        // transaction_contextual, with its id.
        return "select distinct name, contextual_id , ma.monitor_name as application_name, ma.activity_name\n" +
                "FROM ma_vw ma\n" +
                "join transaction_contextual \n" +
                "on ma.ACTIVITY_ID=transaction_contextual.transaction_id \n" +
                "order by 3,4";
    }
    public static String getStaticsQuery() {
        // Non-contextual static attributes, excluding names containing "deleted", ordered by name.
        return " select  id, name  from static_attr  where contextual = 0  and name not like '%deleted%' order by 2";
    }

    public static String getQuery4() {
        // Ordered by application and activity, so each group's names are appended together in
        // getContextuals.
        return "select distinct ma.monitor_name as application_name , ma.activity_name,  name\n" +
                "FROM ma_vw ma\n" +
                "join transaction_contextual \n" +
                "on ma.ACTIVITY_ID=transaction_contextual.transaction_id \n" +
                "order by 1,2\n";
    }
    private static String getQuery5() {

        return "select distinct name, monitored_attr_type_id from monitored_attr order by 1";
    }
    /**
     * Loads all lookup data first. It then turns each monitors-query row into a cacheTupleData
     * entry holding the ids under placeholder keys and one CONTEXTUAL_n type id per contextual.
     * The MonitorsData instance is built only for its constructor's effects and is not kept. The
     * statement and connection are closed before the shared static map is returned.
     */
    public static HashMap<String,HashMap<String,String>> getAllMonitorsMeasurmentAndContextuals(Connection conn) throws Exception {
        String measurments = null;
        String contextual = null;
        String query = "";
        Statement statement=null;
        try {
            new MonitorsData(conn, Configuration.accountName, true);
            getContextuals(conn);
            getAllMeasurment(conn);

            HashMap<String,String> values = new HashMap<String, String>(){};
            String appType = "";
            String appTypeID = "";
            String application = "";
            String applicationID = "";
            String activity = "";
            String activityID = "";

            query = getAllMonitorsQuery();

            conn = getConnection(conn);
            statement = conn.createStatement();
            ResultSet result = statement.executeQuery(query);
            String key = null;
            String keyID = null;
            while (result.next()) {

                appType = result.getString("MONITOR_TYPE");
                appTypeID = result.getString("APP_TYPE_ID");
                application = result.getString("APPLICATION");
                applicationID = result.getString("APPLICATION_ID");
                activity = result.getString("ACTIVITY");
                activityID = result.getString("ACTIVITY_ID");
                key = appType + "," + application + "," + activity;
                keyID = appTypeID + "," + applicationID + "," + activityID;
                // Key parts 1 and 2 are application and activity, matching the keys of
                // monitorsWithContextual.
                contextual = getContextualsPerApplication(key.split(",")[1], key.split(",")[2]);
                measurments = monitorsWithmeasurments.get(key);

                values = new HashMap<String, String>(){};
                values.put("APP_TYPE_ID_PLACE_HOLDER", appTypeID);
                values.put("ACTIVITY_ID_PLACE_HOLDER", activityID);
                values.put("MONITOR_ID_PLACE_HOLDER", applicationID);
                // Each list entry has the form "name=[VALUE]", so "=" appears only in a non-empty
                // list.
                if(contextual.contains("=")) {
                    int count = 1;
                    for(String contex : contextual.split(",")){
                        String ctxName = contex.split("=")[0];
                        String ctxKey = generateCtxKey(application, ctxName);
                        String ctxTypeId = MonitorsData.contextualsData.get(ctxKey);
                        if(StringUtils.isEmpty(ctxTypeId))
                        {
                            logger.error("getAllMonitorsMeasurmentAndContextuals: couldn't find ctx type id for ctxKey="+ctxKey+", key="+key);
                        }
                        // The id is stored even when it is null, so CONTEXTUAL_1 still exists and
                        // buildDBTable enters its contextual branch. Two contextuals give
                        // CONTEXTUAL_1 and CONTEXTUAL_2.
                        values.put("CONTEXTUAL_"+count, ctxTypeId);
                        values.put("CONTEXTUAL_"+count+"_VALUE", "xxx");
                        count ++;
                    }
                }
                // The query returns one row per measurement attribute, so an activity repeats.
                // Only the first row's ids are kept for an identical key, and other monitors with
                // the same names and lists collapse into that entry.
                if(!cacheTupleData.containsKey(key + ",measurements:" + measurments + ",CONTEXTUALS:" + contextual)) {
                    cacheTupleData.put(key + ",measurements:" + measurments + ",CONTEXTUALS:" + contextual, values);
                }
            }
        } catch (Exception e) {
            logger.error("getAllMonitorsMeasurmentAndContextuals failed", e);
            throw e;
        }finally {
            if(statement != null)
                statement.close();
            DbUtil.closeConnection(conn);
        }
        return cacheTupleData;

    }

    /**
     * Expects paramName:paramVal arguments matching ParamNames. It exits with -1 when a required
     * value is missing, and it only logs a failure of buildDBTable.
     */
    public static void main(String[] args)
    {
        // logger is set according to LoggerConfFile
        logger = TupleFilesUpdater.prepareLog(null, LOGGER_CONF, DBTableArcGenerator.class.getName(), logger, logFile);
        if(logger==null)
        {
            System.err.println("Couldn't init logger, exiting");
            System.exit(1);
        }
        if(args != null){
            logger.info("Executing program with following parameters: ");
            for(String arg : args)
                logger.info(arg);
        }else{
            logger.error("No parameters given! aborting...");
            System.err.println("No parameters given! aborting...");
            System.exit(-1);
        }

        String outputDirPath = null;
        Map<ParamNames, String> paramToValue = ArgumentsParser.parseKeyValue(args, logger, ParamNames.class);
        // When nothing parses, Configuration keeps its prior values, and the null checks below
        // decide whether to go on.
        if (paramToValue.size() > 0) {
            Configuration.dbConn = paramToValue.get(ParamNames.dbConn);
            Configuration.dbUser = paramToValue.get(ParamNames.dbUser);
            Configuration.dbPwd = paramToValue.get(ParamNames.dbPass);
            outputDirPath = paramToValue.get(ParamNames.outputDirPath);
            Configuration.accountName = paramToValue.get(ParamNames.account_name);
        }
        // Only the account name has a default; the connection settings and output folder must be
        // supplied.
        if(Configuration.accountName==null)
        {
            logger.info("account name param not given, setting it to default account");
            Configuration.accountName = MonitorsData.DEFAULT_ACCOUNT_NAME;
        }

        // The non-short-circuit | evaluates all four tests, and any null ends the run with -1
        // after logging the usage list.
        if (Configuration.dbConn == null | Configuration.dbUser == null | Configuration.dbPwd == null | outputDirPath == null) {
            logger.error("Not all parameters were specified. Please specify values for the following params. Syntax: paramName:paramVal\n" +
                    ParamNames.print() + "\nwhere dbConn is in for example 172.16.0.0:1521:Evvirex");
            System.exit(-1);
        }
        // Built only to run the constructor's logger setup again; the instance is not used.
        DBTableArcGenerator dbTablesGenerator =new DBTableArcGenerator();
        try {
            buildDBTable(outputDirPath);
        } catch (Exception e) {
            logger.error("Db table file creation failed", e);
        }
    }
    @Test
    public void buildDBTableTest() throws Exception {
        String outputPath = "C:\\temp\\";
        String dbIp = "172.16.21.28";
        Configuration.dbConn =   "//"+dbIp+":1521/Evvirex" ;
        Configuration.dbUser = "db_user" ;
        Configuration.dbPwd = "<DB_PASSWORD>";
        Configuration.accountName = MonitorsData.DEFAULT_ACCOUNT_NAME;
        buildDBTable("C:\\temp\\");

    }
}
