/*
 * Reads the database connection settings from a fixed properties file name through FileUtil. load
 * must run before getProperties, which returns null until then.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import com.evvirex.agentSimulator.simulator.util.FileUtil;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConfiguration {

	public static final String DB_CONFIGURATION_FILE_NAME = "simulator.db.properties";
	protected static final Logger logger = LoggerFactory.getLogger(DbConfiguration.class);
	Properties properties;

	public void load() throws Exception {

		properties = FileUtil.loadPropertiesFromFile(DB_CONFIGURATION_FILE_NAME);
	}

	public Properties getProperties() {

		return properties;
	}
}
