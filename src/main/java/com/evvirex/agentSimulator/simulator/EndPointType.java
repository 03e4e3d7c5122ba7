/*
 * Lists the endpoint categories, each with a fixed numeric id in the public field id, from
 * NOT_DEFINED at -1 up to HYPERVISOR at 5.
 */
package com.evvirex.agentSimulator.simulator;

public enum EndPointType {
    NOT_DEFINED (-1) {
    },
    WORKSTATION (0){
    },
    SERVER (1){
    },
    SESSION(2) {
    },
    PATH(3){
    },
    MOBILE(4){
    },
    HYPERVISOR(5) {
    };
    public final int id;

    EndPointType(int id) {
        this.id = id;
    }
}
