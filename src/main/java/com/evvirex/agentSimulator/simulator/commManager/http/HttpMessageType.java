/*
 * Names twelve HTTP message kinds, from agent registration through keep-alive and reports to
 * session disconnect.
 */
package com.evvirex.agentSimulator.simulator.commManager.http;

public enum HttpMessageType {
	RegisterAgent,
	GetHandshakeAttributes,
	
	GetConfiguration,
	
	ConfigurationStatus,
	KeepAlive,
	StopAgent,
	DisableAgent,
	EventLog,
	Report,
	
	Tuple,
	
	RegisterSession,
	SessionDisconnect;

}
