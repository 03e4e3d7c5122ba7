package com.evvirex.agentSimulator.simulator.model;

/**
 * Three remediation states with no fields or behavior attached.
 */
public enum RemediationAttributeValues
{
    Unrestricted,
    Blocked,
    Trusted


}
