/*
 * Checked exception that carries only the caller's message, passed straight to Exception.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

public class MissingConfigurationData extends Exception {
	private static final long serialVersionUID = 1L;

	public MissingConfigurationData(String s) {
        super(s);
    }
}
