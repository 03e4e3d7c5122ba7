/*
 * Checked exception whose message puts a fixed sentence before the given path; its constructor is
 * package-private.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

public class MissingFileException extends Exception{

    private static final long serialVersionUID = 1L;

    MissingFileException(String filePath) {
        super("The missing file path is " + filePath);
    }
}
