package com.evvirex.agentSimulator.simulator.util;

public class ThreadUtil {

    /**
     * A Thread can be started only once, so any state other than NEW returns a new Thread instead
     * of the argument, running the given task under the same name.
     */
    public static Thread newThreadIfNeeded(Thread execThread, Runnable task) {
        if (!execThread.getState().name().equalsIgnoreCase("NEW")) {
            //thread was already started and can't be restarted, so create a new one
            execThread = new Thread(task, execThread.getName());
        }
        return execThread;
    }
}
