/*
 * Plain mutable holder for an application's numeric id, name and appKey, with public fields and no
 * behavior.
 */
package com.evvirex.agentSimulator.simulator.messages.mobile;

public class JsonApplication {
    public int id;
    public String name;
    public String appKey;
}
