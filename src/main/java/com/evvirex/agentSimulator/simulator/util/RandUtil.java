package com.evvirex.agentSimulator.simulator.util;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.RandomStringUtils;

public class RandUtil {

	/**
	 * @return a random int from min to max, both included
	 */
	public static int randInt(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	/**
	 * @return a random string of letters and digits
	 */
	public static String randomString(int length) {
		return RandomStringUtils.randomAlphanumeric(length);
	}
}
