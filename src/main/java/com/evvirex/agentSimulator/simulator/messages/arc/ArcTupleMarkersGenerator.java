/*
 * Loads id lookup maps from a database over a JDBC connection supplied by the caller: monitor keys
 * with their type, activity and application ids, measurement type ids, contextual ids plus the
 * contextual names each monitor carries, and static ids. Most public getters run their query and
 * return one of the static maps, which all callers share and nothing clears, so entries from
 * earlier calls or other accounts remain and a duplicate key keeps the last row read. Every loader
 * creates one Statement and closes it in finally, which under JDBC also closes its result sets;
 * SQL errors are rethrown.
 */
package com.evvirex.agentSimulator.simulator.messages.arc;

import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the ids created by the db (monitors, contextuals, statics and measurements) from the database.
 *
 */

public class ArcTupleMarkersGenerator {

    /**
     * Filled only by getContextuals. It maps a key of the form "application,activity" to a list
     * such as "CPU=[VALUE],Mem=[VALUE]" of the contextual names found for that monitor.
     */
    public static HashMap<String,String> monitorsWithContextual = new HashMap<String,String>(){};
    public static HashMap<String,String>contextualValues= new HashMap<String,String>(){};
    public static HashMap<String,String>staticValues= new HashMap<String,String>(){};
    public static HashMap<String,String>measurmentValues= new HashMap<String,String>(){};
    public static String[] availability = new String[]{"GenericPlugin","ClientServer","Web Page Monitoring", "DNS"};

    private static final Logger logger = LoggerFactory.getLogger(ArcTupleMarkersGenerator.class);

    public static HashMap<String,HashMap<String,String>> getAllMonitorsKeys(String accountName, Connection conn) throws  Exception
    {
        HashMap<String,HashMap<String,String>> allMonitors = new HashMap<String,HashMap<String,String>>(){};

        String query = DBTableArcGenerator.getAllMonitorsQuery(accountName);
        logger.info("getAllMonitorsKeys query:\n"+query);
         String appType = "";
         String appTypeID = "";
         String application = "";
         String applicationID = "";
         String activity = "";
         String activityID = "";
         logger.info("getAllMonitorsKeys: going to createStatement");
        Statement statement =null;
        try {
            statement = conn.createStatement();
            logger.info("getAllMonitorsKeys: going to executeQuery");
            ResultSet result = statement.executeQuery(query);
            logger.info("getAllMonitorsKeys: about to go over result set");
            while (result.next())
            {


                appType = result.getString("MONITOR_TYPE");//MONITOR_TYPE
                appTypeID = result.getString("APP_TYPE_ID");//APP_TYPE_ID
                application =result.getString("APPLICATION");//APPLICATION
                applicationID =result.getString("APPLICATION_ID");//APPLICATION_ID
                activity = result.getString("ACTIVITY");//ACTIVITY
                activityID = result.getString("ACTIVITY_ID");//ACTIVITY_ID
                HashMap<String,String> values = new HashMap<String,String>(){};
                values.put("APP_TYPE_ID_PLACE_HOLDER",appTypeID);
                values.put("ACTIVITY_ID_PLACE_HOLDER",activityID);
                values.put("MONITOR_ID_PLACE_HOLDER",applicationID);
                // A missing type id is replaced from the monitor type through setAppTypeId, so the
                // placeholder map is corrected after its first put.
                if (appTypeID == null)
                {
                    appTypeID = setAppTypeId(appType);
                    values.put("APP_TYPE_ID_PLACE_HOLDER",appTypeID);
                    logger.info("Got null appTypeID from Query for Monitor : "+appType+","+application+","+activity+" =>"+
                                        appTypeID+","+applicationID+","+activityID);
                    logger.info("Now appTypeId="+appTypeID);

                }

                // Rows with no activity id or no application id are logged and dropped. Kept rows
                // are keyed "type,application,activity".
                if (activityID != null && applicationID != null)
                    allMonitors.put(appType+","+application+","+activity,values);
                else
                    logger.info("Got null value from Query !!!! Could not find value over Monitor : "+appType+","+application+","+activity+" =>"+
                            appTypeID+","+applicationID+","+activityID);
            }
            logger.info("getAllMonitorsKeys: went over result set");
            return allMonitors;
        } catch (SQLException e ) {
            throw e;
        } finally {
            if (statement != null) {
               statement.close();
            }
        }

    }


    /**
     * Gives a fallback type id, ignoring case: "ProcessResources" gives "9", "ClientServer" or
     * "clientserver" gives "10", and any other type gives "33". A null type throws
     * NullPointerException.
     */
    public static String setAppTypeId(String appType)
    {
        String appTypeID;
        if(appType.equalsIgnoreCase("ProcessResources"))
            appTypeID = "9";
        else if(appType.equalsIgnoreCase("ClientServer"))
            appTypeID = "10";
        else
            appTypeID = "33";
        return appTypeID;
    }


      /**
       * This overload also adds the type__application__activity__measurement keys.
       */
      public static HashMap<String,String> getAllMeasurmentKeys(String accountName, Connection conn, boolean useApplicationWithMeasurment) throws Exception
    {
        return getAllMeasurmentKeys(accountName, conn, useApplicationWithMeasurment, true);
    }
    public static HashMap<String,String> getAllMeasurmentKeys(String accountName, Connection conn, boolean useApplicationWithMeasurment, boolean useActivityWithMeasurment) throws Exception
    {

        // Fills the shared measurmentValues map in place; the returned map is that same static
        // map.
        getAllMeasurment(accountName, conn,useApplicationWithMeasurment, useActivityWithMeasurment);

        return measurmentValues;
    }

    public static HashMap<String, String> getAllContextualKeys(String accountName, Connection conn) throws  Exception
    {
        getContextuals(conn);
        return contextualValues;
    }
    
    public static HashMap<String, String> getAllStaticsKeys(String accountName, Connection conn) throws  Exception
    {
        getStatics(conn);
    	return staticValues;
    }

    private static void getStatics(Connection conn) throws  SQLException
    {
        Statement statement =null;
        try {
            statement = conn.createStatement();
            String query = DBTableArcGenerator.getStaticsQuery();
            logger.info("getStatics: query:\n"+query);
            ResultSet result = statement.executeQuery(query);
            while (result.next())
            {
            	// Static names map to ids; a repeated name keeps the id from the last row.
            	staticValues.put(result.getString("name"),result.getString("id"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (statement != null) {
               statement.close();
            }
        }
    }

    private static void getContextuals(Connection conn) throws  SQLException
    {
        Statement statement =null;
        try {
            statement = conn.createStatement();
            String query = DBTableArcGenerator.getQuery3();
            logger.info("getContextuals: getQuery3:\n"+query);
            ResultSet result = statement.executeQuery(query);
            while (result.next())
            {
                // The key is the contextual name, a dash, then the application name, so "CPU" in
                // "App1" gives "CPU-App1".
                contextualValues.put(result.getString("name")+"-"+result.getString("application_name"),result.getString("contextual_id"));            }

            query = DBTableArcGenerator.getQuery4();
            logger.info("getContextuals: getQuery4:\n"+query);
            // Running a second query on the same Statement closes the first result set, so the
            // first loop must finish before this line.
            ResultSet monitorResult = statement.executeQuery(query);
            while (monitorResult.next())
            {
            	String key = monitorResult.getString("application_name")+","+
                        monitorResult.getString("activity_name");
             	// The first name for a monitor starts its list and later names are appended after
             	// commas. Because the map is static, loading again appends the same names a second
             	// time.
             	if (monitorsWithContextual.get(key) == null)
             		monitorsWithContextual.put(key,monitorResult.getString("name")+"="+"[VALUE]");
             	else
        			monitorsWithContextual.put(key, monitorsWithContextual.get(key)+","+monitorResult.getString("name")+"="+"[VALUE]");

            }

        } catch (SQLException e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Builds a query for distinct rows over the measurement view. A null or empty account name
     * leaves out the account join and filter, so rows from every account come back.
     */
    public static String getQueryActivityAppMa(String accountName) {
        String joinAccount = "";

        // quotes are doubled so the account name stays a single SQL literal
        if(!StringUtils.isEmpty(accountName))
            joinAccount = " join account on account.account_ID=ma.account_id  where account.company_name='" + accountName.replace("'", "''") +"'";

        String query = "SELECT distinct ma.monitor_type, ma.monitor_name as application, ma.activity_name  as activity, ma.ma_name as measurment, ma.agent_name as contextual  , ma.ma_type as monitored_attr_type_id"  + "\n" +
                "FROM ma_vw ma join application app on app.id=ma.monitor_id " +  joinAccount;

        logger.info(query);
        return query;
    }

    private static void getAllMeasurment(String accountName, Connection conn,boolean useApplicationWithMeasurment, boolean useActivityWithMeasurment) throws Exception {
        Statement statement =null;
        try {
            String query = getQueryActivityAppMa(accountName);
            logger.info("QueryActivityAppMa=\n"+query);
            statement = conn.createStatement();
            ResultSet result = statement.executeQuery(query);
            // Each row stores exactly one short key: application-measurement when the application
            // flag is set, otherwise activity-measurement.
            while (result.next())
            {
                // for activity always should have measurment
                // for application may use application with measurment
                if(useApplicationWithMeasurment)
                {
                    // JDBC matches column labels without regard to case, so "MEASURMENT" reads the
                    // measurment alias. Take a row ClientServer, App1, Login, RT with both flags
                    // true: it stores "App1-RT" and "ClientServer__App1__Login__RT", both mapped
                    // to that row's type id.
                    measurmentValues.put(result.getString("application") + "-" + result.getString("MEASURMENT"),
                                                result.getString("MONITORED_ATTR_TYPE_ID"));
                }
                else
                {
                    measurmentValues.put(result.getString("activity") + "-" + result.getString("MEASURMENT"),
                            result.getString("MONITORED_ATTR_TYPE_ID"));

                }
                if(useActivityWithMeasurment){
                    measurmentValues.put(result.getString("monitor_type") + "__" + result.getString("application")+"__"+ result.getString("activity") +"__"+ result.getString("MEASURMENT"),
                            result.getString("MONITORED_ATTR_TYPE_ID"));

                }

            }
        }catch (SQLException e) {
            // Logs the stack trace before rethrowing; the other loaders rethrow without logging.
            logger.error("e:", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

}
