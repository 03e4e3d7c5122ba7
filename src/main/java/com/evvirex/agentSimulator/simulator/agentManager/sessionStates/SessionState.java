package com.evvirex.agentSimulator.simulator.agentManager.sessionStates;

/**
 * Base class for all the implementations of the different session states
 */
public class SessionState {
}
