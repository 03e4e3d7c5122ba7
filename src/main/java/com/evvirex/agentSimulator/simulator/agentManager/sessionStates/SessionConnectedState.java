package com.evvirex.agentSimulator.simulator.agentManager.sessionStates;

/**
 * A state signifying the session is connected
 */
public class SessionConnectedState extends SessionState {
	private static SessionConnectedState instance = new SessionConnectedState();
	private static Integer counter = Integer.valueOf(0);
	// Fixed lock object; counter itself is reassigned on every update
	private static final Object counterLock = new Object();

	public static SessionConnectedState instance() {
		incrementCounter();
		return instance;
	}
	
	protected static void incrementCounter() {
		synchronized (counterLock) {
			counter++;
		}
	}

	/**
	 * The count is lowered before it is returned, so each call both reads and consumes one. After
	 * two instance() calls, the first call returns 1 and the next returns 0.
	 */
	public int getCounter() {
		synchronized (counterLock) {
			return --counter;
		}
		
	}
}
