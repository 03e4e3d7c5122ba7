/*
 * Gives the agent an HTTP transport: the full constructor reads and checks its connection
 * attributes, can create a per-agent HttpClient, and then connects. The connect runs inline when
 * the executor's core size is 1 and is otherwise submitted to the executor. A successful connect
 * asks HttpCommManager for an agent id, stores it as the global id, switches to the fully
 * connected state and can register keep-alive. Later messages go to the current state object by
 * message type, and an unknown type or any exception closes the agent's resources.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.HttpFullyConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.messages.BackOffWakeUpMessage;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.ChangesReader;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

public class AgentContextHttp extends AgentContext {

	/**
	 * Passed to the MAC-mode connect request; set by the full constructor.
	 */
	String epmIp;
	int port;
	String hostname;

	public Cookie cookie = null;
	/**
	 * Null until updateExcludedMonitorIds finds a monitor id for this agent's hostname.
	 */
	public Set<Integer> excludeApplicationIds = null;

	public HttpComm httpComm;
	/**
	 * Created only when Configuration.httpClientPerAgent is set; otherwise it stays null.
	 */
	public HttpClient httplient;

	@Override
	public String toString() {
		return "AgentContextHttp{" +
						"epmIp='" + epmIp + '\'' +
						", port=" + port +
						", hostname='" + hostname + '\'' +
						", globalId=" + globalId + '\'' +
						", cookie=" + cookie +
						'}';
	}

	private static final Logger logger = Logger.getLogger(AgentContextHttp.class.getName());

	/**
	 * Runs the connect task; the connect also reads its queue and active counts for the periodic
	 * log.
	 */
	ThreadPoolExecutor service = null;

	/**
	 * Only the base setup runs here: no attribute check, no connect, and epmIp stays null.
	 */
	public AgentContextHttp(Integer localEpId, HashMap<Integer, List<String>> connectsStaticData) throws IOException {
		super(localEpId, connectsStaticData);

	}

	/**
	 * The fields must be set before connectHttpAgent, because the connect task reads epmIp, port
	 * and service.
	 */
	public AgentContextHttp(Integer id, HashMap<Integer, List<String>> connectsStaticData, String epmIp, int port, ThreadPoolExecutor service) throws IOException {
		super(id, connectsStaticData);

		this.epmIp = epmIp;
		this.port = port;
		this.service = service;
		if(Configuration.httpClientPerAgent) {
			this.httplient = HttpComm.initHttpClientNoThreadManager();
		}
		connectHttpAgent(service);
	}

	/**
	 * Reports that the hostname is empty; the connect goes on anyway.
	 */
	public static void informEmptyHostname(String hostname){
		HttpCommManager.logger.info("*************** hostname parameter is empty: hostname=[{}] but we go on with connect ************", hostname);
		System.out.println("*************** sendHttpConnMessage: hostname parameter is empty: hostname=[" + hostname + 
				"] but we go on with connect ************");
	}

	/**
	 * Because && binds tighter than ||, the check fails when the version is empty, the device is
	 * empty, or hostname and uuid are both empty. The inner test looks only at hostname and uuid,
	 * so with both empty it logs and continues even if the other two are empty. Any other failure
	 * ends the whole JVM through System.exit(-1).
	 */
	private void checkConnectionAttributes() {
		String version = getAttribute(Configuration.AGENT_VERSION_KEY);
		String deviceType = getAttribute(LineParser.DEVICE);
		final String uuid = getAttribute(Configuration.DEF_UUID_ATTR_ID);
		// The hostname must be set before updateExcludedMonitorIds, which looks it up.
		hostname = getAttribute(Configuration.DEF_HOSTNAME_ATTR_ID);
		updateExcludedMonitorIds();
		if(StringUtils.isEmpty(version) || StringUtils.isEmpty(deviceType) || StringUtils.isEmpty(hostname) && StringUtils.isEmpty(uuid)) {
			final String message = "sendHttpConnMessage: one of the following parameters is null or empty: agentVersion=" + version + ", hostname=" + hostname + ", deviceType=" + deviceType;
			if(StringUtils.isEmpty(hostname) && StringUtils.isEmpty(uuid)) {
				informEmptyHostname(hostname);
			} else {
				logger.error(message);
				System.err.println(message);
				System.exit(-1);
			}
		}
	}

	/**
	 * Looks up hostname, then monitor name, then monitor id; a miss at any step leaves the set
	 * untouched. This runs on each attribute check, and the set ignores a repeated id.
	 */
	private void updateExcludedMonitorIds() {
		if (Configuration.hostnameToExcludedMonitor != null && !Configuration.hostnameToExcludedMonitor.isEmpty()){
			if (Configuration.hostnameToExcludedMonitor.containsKey(hostname)) {
				String monitorName = Configuration.hostnameToExcludedMonitor.get(hostname);
				Integer monitorId = ChangesReader.monitorNameToMonitorId.get(monitorName);
				if (monitorId != null) {
					logger.info("updateExcludedMonitorIds: hostname=" + hostname + ", monitorName=" + monitorName + ", monitorId=" + monitorId);
					if (excludeApplicationIds == null) {
						excludeApplicationIds = new HashSet<>();
					}
					excludeApplicationIds.add(monitorId);
				}
			}
		}
	}


	/**
	 * The state objects are shared, so this agent is passed to each call.
	 */
	@Override
	public void processMessage(DelayedMessage delayedMessage) {

		if(logger.isTraceEnabled()) {
			logger.trace(idString + " processing new message, state is(" + state.getClass().getSimpleName() + "), message details(" + delayedMessage + ")");
		}
		try{
			if(delayedMessage instanceof IncomingMessage)
			{
				state.processIncomingMessage(this, (IncomingMessage)delayedMessage);
			}
			else if(delayedMessage instanceof ScriptDelayedMessage)
			{
				state.processOutgoingMessage(this, (ScriptDelayedMessage) delayedMessage);
			}
			else if(delayedMessage instanceof BackOffWakeUpMessage)
			{
				state.processBackOffMessage(this, delayedMessage, logger);
			}
			else
			{
				logger.error(idString + " processing an unrecognized message, message details(" + delayedMessage + ")");
				// An unrecognized type is treated as fatal for this agent, which is unregistered
				// and closed.
				closeResources();
			}
		}	catch(Exception e) {
			logger.error(idString + " un expected error occurred, agent aborts", e);
			logger.error("delayedMessage=" + delayedMessage);
			closeResources();
		}
	} 

	@Override
	public void closeCommunicationResources() {
	}

	/**
	 * The state becomes fully connected only on success; on failure it stays in the state set at
	 * construction.
	 */
	private void connectHttpAgent(ThreadPoolExecutor service) {
		checkConnectionAttributes();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				if(logger.isDebugEnabled()) {
					logger.debug("ThreadId=" + Thread.currentThread().getId() + ", Running Agent Simulator" + idString);
				}
				if (connectHttpAgent()) {
					setState(HttpFullyConnectedState.instance());
					logger.info("state set to HttpFullyConnectedState");
				} else {
					logger.error("could not connect, " + idString);
				}
			}
		};

		// a single-threaded pool connects on the calling thread
		if(service.getCorePoolSize() == 1) {
			task.run();
		} else {
			service.submit(task);
		}

	}


	/**
	 * Checks the attributes again on the thread that performs the connect.
	 */
	private boolean connectHttpAgent() {
		Integer agentIdFromEpm = null;
		checkConnectionAttributes();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("connectHttpAgent: Thread #" + Thread.currentThread().getId());
			}
			HttpComm httpCommForGetAttr = AgentManager.instance().getHttpCommForGetAttr();
			long counter = httpCommForGetAttr.getCounter();
			final int numOfConnectMsgsForInfoLog = 900;
			// With a period of 900, counts 900 and 1800 log pool statistics; a count of 0 is
			// skipped.
			if (counter != 0 && counter%numOfConnectMsgsForInfoLog == 0){
				final int queued = service.getQueue().size();
				final int activeCount = service.getActiveCount();
				int notCompleted = queued+activeCount;
				logger.info("Connecting agent. count=" + counter + ". ThreadPoolExecutor tasks: active=" + activeCount + ", queued=" + queued + ", notCompleted=" + notCompleted);
			}

			// MAC mode sends the raw id, address and version; other modes pass this agent and the
			// shared HttpComm objects for the get-attribute and register calls.
			if (Configuration.communicationMode == AgentManager.CommunicationMode.MAC) {
				agentIdFromEpm = HttpCommManager.sendHttpMacConnMessage(localId, epmIp, port, version, hostname, connectsStaticData, Configuration.accountKey);
			} else {
				agentIdFromEpm = HttpCommManager.sendHttpConnMessage(this, version, connectsStaticData, httpCommForGetAttr, AgentManager.instance().getHttpCommForRegisterAgent());
			}

			if (agentIdFromEpm == null) {
				logger.error("Didn't get epId from epm for hostname=" + hostname);
				return false;
			} else {
				// Also rebuilds idString, so later log lines show the global id.
				setGlobalId(agentIdFromEpm);
				logger.info("agentIdFromEpm=" + agentIdFromEpm);
				if (Configuration.keepAlive) {
					AgentManager.instance().keepAlive(this);
				}
				return true;
			}
		} catch (Exception e) {
			// Any failure during the connect is reported as false, not thrown.
			logger.error("error while trying to connect HTTP mode for hostname=" + hostname, e);
			return false;
		}

	}

	/**
	 * @return the epmIp
	 */
	public String getEpmIp() {
		return epmIp;
	}

	/**
	 * @param epmIp the epmIp to set
	 */
	public void setEpmIp(String epmIp) {
		this.epmIp = epmIp;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the service
	 */
	public ThreadPoolExecutor getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(ThreadPoolExecutor service) {
		// A queued connect task reads this field when it runs, so it logs the counts of the
		// executor set here.
		this.service = service;
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		// Null until checkConnectionAttributes has run, as it does in the full constructor.
		return hostname;
	}


}
