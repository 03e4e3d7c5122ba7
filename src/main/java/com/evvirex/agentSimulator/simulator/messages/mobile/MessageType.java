/*
 * Enumerates five mobile message kinds, and their declaration order fixes each constant's
 * ordinal() value.
 */
package com.evvirex.agentSimulator.simulator.messages.mobile;

public enum MessageType {
    AppEvents,
    KeepAlive,
    HandshakeAttributes,
    CrashDump,
    Breadcrumb
}
