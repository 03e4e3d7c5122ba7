/*
 * Runnable that sends one HTTP keep-alive for an agent and reschedules itself on the shared
 * scheduled pool while AgentManager still reports the agent as connected. The first run happens on
 * whatever executor submits the worker, and once the agent is reported disconnected the chain of
 * sends ends. The static sendKeepAlive can also be called on its own to send a single keep-alive.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveWorker implements Runnable{
	private static final Logger logger = LoggerFactory.getLogger(KeepAliveWorker.class);
	ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
	AgentContextHttp agentContextHttp;
	HttpComm httpComm;
	/**
	 * Delay between sends in milliseconds: 60000 is 60 seconds.
	 */
	int reportDelayMillis=60000;

	public KeepAliveWorker(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, HttpComm httpComm, AgentContextHttp agentContextHttp) {
		this.scheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
		this.httpComm = httpComm;
		this.agentContextHttp = agentContextHttp;
	}

	@Override
	public void run() {
		sendKeepAlive();
	}

	private void sendKeepAlive() {
		sendKeepAlive(httpComm,agentContextHttp);

		// re-schedule this keep alive only if the agent is still connected
		if (AgentManager.instance().isAgentConnected(agentContextHttp.localId)) {
			scheduledThreadPoolExecutor.schedule(this, reportDelayMillis, TimeUnit.MILLISECONDS);
		}
	}
	
	public static byte[] sendKeepAlive(HttpComm httpComm, AgentContextHttp agentContextHttp) {
		byte[] response = null;
		// Send failures are logged and swallowed, so the caller still reaches its reschedule
		// check.
		try {
			HttpCommManager.sendMessage(agentContextHttp,HttpMessageType.KeepAlive,null,httpComm);
		} catch (Exception e) {
			logger.error("sendKeepAlive exception=" + e.getMessage());
		}
		return response;
	}
	
}
