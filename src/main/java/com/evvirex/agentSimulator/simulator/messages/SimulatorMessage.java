package com.evvirex.agentSimulator.simulator.messages;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface SimulatorMessage {
// just a marker 
// SimulatorMessage - super class for all messages that may be send to the simulator

}
