/*
 * Holds an account's name, key and id as public mutable fields, which AccountInDb.setAccountByName
 * fills in, and a helper that strips double quotes from a name.
 */
package com.evvirex.agentSimulator.simulator.tenant;

import org.slf4j.Logger;

public class Account {
	public String accountName;
	public String accountKey;
	public String accountId;
	
	public Account(){}
	
	public Account(String accountName){
		this.accountName = accountName;
	}
	
	public Account(String accountName, String accountKey, String accountId){
		this.accountName = accountName;
		this.accountKey = accountKey;
		this.accountId = accountId;
	}
	
	/**
	 * Precondition: accountName must be non-null, since contains is called on it. Every double
	 * quote is removed, so "\"Sales\"" becomes "Sales"; a name without quotes comes back unchanged
	 * and nothing is logged.
	 */
	public static String fixAccountName(String accountName, Logger logger){
		if (accountName.contains("\"")){
			logger.info("account name is [" + accountName + "]. Removing the double quotes");
			accountName = accountName.replaceAll("\"", "");
			logger.info("account name now is [" + accountName + "].");
		}
		
		return accountName;
	}

	@Override
	public String toString() {
		// All three fields are included, and AccountInDb embeds this text in the tuple timestamp
		// comment.
		return "Account{" +
				"accountName='" + accountName + '\'' +
				", accountKey='" + accountKey + '\'' +
				", accountId='" + accountId + '\'' +
				'}';
	}
}
