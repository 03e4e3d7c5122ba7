/*
 * Writes a one-line snapshot of the JVM heap figures to the debug log.
 */
package com.evvirex.agentSimulator.simulator.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUsage {
	private static final Logger logger = LoggerFactory.getLogger(MemoryUsage.class);
	private static final long MB = 1024 * 1024;

	/**
	 * Logs the heap in use, free, total and maximum, in MB.
	 */
	public static void printMemUsage() {
		Runtime runtime = Runtime.getRuntime();
		// Used is total minus free. Integer division truncates each figure to whole MB, so 1.9 MB
		// shows as 1.
		logger.debug("Memory usage (MB): used=" + (runtime.totalMemory() - runtime.freeMemory()) / MB
				+ ", free=" + runtime.freeMemory() / MB + ", total=" + runtime.totalMemory() / MB
				+ ", max=" + runtime.maxMemory() / MB);
	}
}
