/*
 * Opens Oracle thin-driver connections from a stored host:port:SID string and credentials, and
 * runs semicolon-separated SQL through them. runDbQuery asks getConnection for a fresh connection
 * on each call and runs the statements in order. It stops at the first failure and always releases
 * the connection through closeConnection. Failures come back as false with a log entry, not as
 * exceptions.
 */
package com.evvirex.agentSimulator.simulator.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DbUtil {
	private String dbConnStr;
	private String dbUser;
	private String dbPass;

	private static final Logger logger = Logger.getLogger(DbUtil.class.getName());

	public DbUtil(String dbConnStr, String dbUser, String dbPass) {
		this.dbConnStr = dbConnStr;
		this.dbUser = dbUser;
		this.dbPass = dbPass;
	}
	
	/**
	 * The caller owns the returned connection and must close it. The connection string is appended
	 * after the "jdbc:oracle:thin:@" prefix. Driver-loading and connect errors are logged and
	 * rethrown, each wrapped with its own message.
	 */
	public Connection getConnection() throws Exception {

		Connection connection = null;

		try {
			String driverName = "oracle.jdbc.driver.OracleDriver";
			Class.forName(driverName);
			String url = "jdbc:oracle:thin:@" + this.dbConnStr;
			logger.info("getConnection: dbConn=" + dbConnStr);
			connection = DriverManager.getConnection(url, this.dbUser, this.dbPass);
			
			return connection;
		} catch (ClassNotFoundException ex) {
			logger.error(ex);
			throw new Exception("Could not find DB driver", ex);
		} catch (SQLException sqlEx) {
			logger.error(sqlEx);
			throw new Exception("Could not connect to DB", sqlEx);
		} catch (Exception ex) {
			logger.error(ex);
			throw new Exception("getConnection: Could not connect to DB", ex);
		}
	}

	/**
	 * Null-tolerant, and it only logs close failures, so it is safe to call from finally blocks.
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				logger.error("closeConnection: failed", e);
			}
		}
	}
	
	public boolean runDbQuery(String query) throws Exception {
		logger.debug("=============================================================================================");
		logger.debug("Connecting to DB");

		Connection conn;
		// A connection failure is not rethrown: it is logged along with the expected property
		// format, and the method returns false.
		try {
			conn = getConnection();
			logger.info("Connected to db: " + dbConnStr);
		} catch (Exception e) {
			logger.error(
					"Got exception while trying to connect to db. conn=" + dbConnStr + ", user=" + dbUser +
					", pwd=****" + "\n" + e);
			logger.error("Please make sure you have supplied the required parameters in connection file. " +  
					"Here is an example for expected parameters and values:\n" +  
					"db.conn=203.0.113.10:1521:evvirex" + "\t\t\t" + "(connection string in format of hostname:port:SID)\n" +
					"db.user=evvirex" + "\n" + 
					"db.pwd=<password>");
			return false;
		}

		try {
		// Splits at every ';'. Pieces that trim to empty are skipped, so "select 1; ;select 2"
		// runs two statements. Statements before a failing one have already run.
		String[] queries = query.split(";");
		
		for(String smallQuery : queries) {
			if (smallQuery.trim().isEmpty()) {
				continue;
			}
			try {
				Statement statement = conn.createStatement();
				try {
					logger.info("runDbQuery: query=\n" + query);
					// Each piece gets its own Statement, which is closed in the finally block
					// whether or not the query succeeds.
					statement.executeQuery(smallQuery);
				} catch (SQLException e) {
					logger.error("Got exception while running query:\n" + smallQuery + "\n" + e);
					return false; 
				}finally {
					if (statement != null) {
						statement.close();
					}
				}
			} catch (Exception e) {
				logger.error("Got exception while trying create statement and run query:\n" + query + "\n" + e);
				return false;
			}
		}
		} finally {
			closeConnection(conn);
		}

		return true;
	}

	@Override
	public String toString() {
		return "DbUtil{" +
				"dbConnStr='" + dbConnStr + '\'' +
				", dbUser='" + dbUser + '\'' +
				", dbPass='" + dbPass + '\'' +
				'}';
	}
}
