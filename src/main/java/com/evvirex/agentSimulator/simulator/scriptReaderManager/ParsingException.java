package com.evvirex.agentSimulator.simulator.scriptReaderManager;

/**
 * A scenario line or section that cannot be parsed.
 */
public class ParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}
}
