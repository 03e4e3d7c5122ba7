/*
 * Looks up an account row by company name over a JDBC connection and copies its id and key into
 * the Account the caller passes in. It also publishes the key to Configuration and a timestamp
 * comment to TupleFilesUpdater. A true result means either no lookup was needed or a row was found
 * with both values; false means the query failed or found nothing usable.
 */
package com.evvirex.agentSimulator.simulator.tenant;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountInDb {
	private static final Logger logger = LoggerFactory.getLogger(AccountInDb.class);
	
	/**
	 * A null name or the literal "Default account" returns true without touching the database, and
	 * accountId and accountKey keep their previous values.
	 */
	public static boolean setAccountByName(Connection conn, Account account) throws Exception{
		PreparedStatement statement = null;
		try{
			if ((account.accountName == null) || (account.accountName.equals("Default account"))){
				logger.info("No account name specified, or default account name was given, working without account");
				return true;
			}
			
			// Quotes are stripped before querying, so the cleaned name is both bound to the query
			// and kept in the Account.
			account.accountName = Account.fixAccountName(account.accountName, logger);

			String account_id = "account_id";
			String account_key = "account_key";
			
			String QUERY_FOR_ACCOUNT = "select * from account where COMPANY_NAME=?";
			ResultSet resultSet = null;
			
			try{
				logger.info("Querying for account name, query=[" + QUERY_FOR_ACCOUNT + "], accountName=[" + account.accountName + "]");
				statement = conn.prepareStatement(QUERY_FOR_ACCOUNT);
				statement.setString(1, account.accountName);
				resultSet = statement.executeQuery();
			}catch(SQLException e){
				logger.error("setAccountId failed");
				logger.error(e.toString());
				logger.error("***\n***\n***\n***Please make sure you have account table in db, and that you have created accounts. Account name given as parameter {" + account.accountName + "}\n***\n***\n***\n");
				return false;
			}	
			
			// Only the first matching row is used; other rows with the same COMPANY_NAME are
			// ignored.
			if(resultSet.next()){
				// getInt yields 0 for SQL NULL, so accountId is never null once a row is found,
				// and the check below then catches only a missing row or a null account_key.
				int accountIdInt = resultSet.getInt(account_id);
				account.accountId = String.valueOf(accountIdInt);
				// The key also goes into the shared static Configuration.accountKey, and this
				// happens before the null check below.
				account.accountKey = Configuration.accountKey = resultSet.getString(account_key);
			}
			if((account.accountId == null) || (account.accountKey == null)){
				String message = "***\n***\n***\n***could not find account id accountName=" + account.accountName + "***\n" +
								 "***\n" +
								 "***\n" +
								 "***";
				logger.error(message);
				return false;
			}
			logger.info("accountName={" + account.accountName + "}, accountId={" + account.accountId + "}, accountKey={" + account.accountKey + "}");
			
			// Runs only after the account is resolved, because the comment embeds the account's
			// toString together with Configuration.dbConn.
			TupleFilesUpdater.timestampComment = "# updated on " + StringUtils.getTimestampString() + ", db=" + Configuration.dbConn + ", account=" + account + System.getProperty("line.separator");
		}catch(SQLException e){
			throw e;
		}finally{
			if(statement != null){
				statement.close();
			}
		}
		return true;
	}
	
}
