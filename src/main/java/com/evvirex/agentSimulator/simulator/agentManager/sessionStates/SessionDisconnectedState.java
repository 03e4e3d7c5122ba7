package com.evvirex.agentSimulator.simulator.agentManager.sessionStates;

/**
 * A state signifying the session is disconnected
 */
public class SessionDisconnectedState extends SessionState {
}
