/*
 * Provides one shared session-state instance, with no fields of its own, through a static
 * accessor.
 */
package com.evvirex.agentSimulator.simulator.agentManager.sessionStates;

public class AwaitingSessionIDState extends SessionState {
	private static AwaitingSessionIDState instance = new AwaitingSessionIDState();
	
	public static AwaitingSessionIDState instance() {
		return instance;
	}
}
