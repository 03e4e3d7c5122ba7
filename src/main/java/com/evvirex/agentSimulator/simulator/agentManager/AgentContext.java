/*
 * Models one simulated agent: its static attributes, version, EPM address choice and the session
 * contexts it holds, while subclasses supply message processing and transport cleanup.
 * Construction puts the agent in the not-connected state and derives the current EPM id from the
 * configured address list. On reconnect, nextEPM steps around that list, blacklists the EPM just
 * left, and once a full cycle fails schedules a random back-off wake-up message. Sessions are kept
 * by virtual id, with a second map from mobile identifier to virtual id and a FIFO queue of
 * contexts awaiting a path id.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.AgentState;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.AwaitingEndOfBackOffPeriodState;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.NotConnectedState;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.AwaitingSessionIDState;
import com.evvirex.agentSimulator.simulator.commManager.CommManager;
import com.evvirex.agentSimulator.simulator.messages.BackOffWakeUpMessage;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class AgentContext {

	protected static final Logger logger = Logger.getLogger(AgentContext.class.getName());

	// Mandatory Agent State
	protected AgentState state;

	// Mandatory Agent attributes
	protected Integer localId;
	/**
	 * Attribute id to values; every reader here uses only the first value of a list.
	 */
	protected HashMap<Integer, List<String>> connectsStaticData;
	/**
	 * Holds text entries of the form <UnreachableEPM value="id"/>, one per EPM id left on
	 * reconnect.
	 */
	private Set<String> blackList;
	protected String version;
	protected Integer globalId;
	private InetSocketAddress epmAddress;

	private boolean isHypervisor = false;
	// set by a STOP command and cleared by START; kept per agent, as the states are shared
	private boolean agentIsStoped = false;

	// mapping of virtualSessionId to SessionContext
	private Hashtable<Integer, SessionContext> sessionMap = new Hashtable<Integer, SessionContext>();
	// save currentPathId from SessionPath message for accumulating data from following DeltaOperation
	public int currentSessionPathIdForAccumulation = -1;

	/**
	 * Text tag "(L:local/G:global)" used in log lines; setGlobalId rebuilds it.
	 */
	protected String idString;
	/**
	 * Key into Configuration.epmAddresses; nextEPM keeps it in the range 1..size.
	 */
	private int currentEpmId;
	/**
	 * Counts nextEPM calls since the last clearBlackList; reconect compares it with the list size
	 * to decide on back-off.
	 */
	private int reconectCounter;

	/**
	 * Filled only for MOBILE sessions by addSessionContext, so lookups by mobile identifier find
	 * only those.
	 */
	private Hashtable<String, Integer> mobileIdentifierToSessionVirtualIdMap = new Hashtable<String, Integer>();

	// Queue that holds the SessionContext that are waiting for a new sessionPathId (Session ID)
	private Queue<SessionContext> awaitingPathIdQ = new LinkedList<SessionContext>();

	private ScriptStaticMessage staticAtributeScriptMessage;

	/**
	 * Passes false, so the version is not read from the attributes, and localId and idString stay
	 * null.
	 */
	public AgentContext(HashMap<Integer, List<String>> connectsStaticData) {
		AgentContextInit(connectsStaticData, Configuration.defaultEPMAddress, false);
	}

	/**
	 * Sets only the ids; state, addresses, black list and counters are left unset.
	 */
	protected AgentContext(Integer id) {
		localId = id;
		idString = "(L:" + id + "/G:" + null + ")";
	}

	public AgentContext(Integer id, HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress) throws IOException {
		localId = id;
		idString = "(L:" + id + "/G:" + null + ")";
		AgentContextInit(connectsStaticData, epmAddress);

	}

	/**
	 * Takes the agent version from the AGENT_VERSION_KEY attribute when present.
	 */
	private void AgentContextInit(HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress) {
		AgentContextInit(connectsStaticData, epmAddress, true/*needToInitVersion*/);
	}

	/**
	 * Resets the counters to zero before updateEpmIdFromEpmAddressList, so an address missing from
	 * the list leaves currentEpmId at 0.
	 */
	private void AgentContextInit(HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress, boolean agentVersionFromStatics) {
		this.connectsStaticData = connectsStaticData;
		this.epmAddress = epmAddress;
		if(agentVersionFromStatics && connectsStaticData != null && connectsStaticData.get(Configuration.AGENT_VERSION_KEY) != null) {
			this.version = (connectsStaticData.get(Configuration.AGENT_VERSION_KEY)).get(0);
		}
		state = NotConnectedState.instance();
		currentEpmId = 0;
		reconectCounter = 0;
		int nSize = updateEpmIdFromEpmAddressList(); // will set currentEpmId in mode of epm address list
		blackList = new HashSet<String>();

		logger.info("Connecting to EPM: id(" + currentEpmId + ") out of (" + nSize + ") , account=" + Configuration.accountKey + ")");
	}

	public AgentContext(Integer id, HashMap<Integer, List<String>> connectsStaticData) throws IOException {
		this(id, connectsStaticData, Configuration.defaultEPMAddress);
	}

	public AgentContext(Integer id, HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress, ScriptStaticMessage staticAtributeMessage) throws IOException {
		this(id, connectsStaticData, epmAddress);
		this.staticAtributeScriptMessage = staticAtributeMessage;

	}

	/**
	 * The chained constructor has already run AgentContextInit, which resets both counters;
	 * assigning them afterwards keeps the caller's values.
	 */
	public AgentContext(Integer id, HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress, int curEpmId, ScriptStaticMessage staticAtributeMessage, int reconectCounter) throws IOException {

		this(id, connectsStaticData, epmAddress,staticAtributeMessage);
		this.reconectCounter = reconectCounter;
		this.currentEpmId = curEpmId;
	}

	/**
	 * Replaces the empty set made during init with the caller's set, carrying exclusions across to
	 * the new context.
	 */
	public AgentContext(Integer id, HashMap<Integer, List<String>> connectsStaticData, InetSocketAddress epmAddress, int curEpmId, ScriptStaticMessage staticAtributeMessage, int reconectCounter, Set blackList) throws IOException {
		this(id, connectsStaticData, epmAddress,curEpmId, staticAtributeMessage,reconectCounter);
		this.blackList = blackList;
	}



	/**
	 * Sets the device attribute to the single value "0", replacing any earlier list.
	 */
	public static void setDesktopDevice(HashMap<Integer, List<String>> attributeData)
	{
		List<String> tmp = new ArrayList<String>();
		tmp.add(Integer.toString(0));
		attributeData.put(LineParser.DEVICE, tmp);
	}

	/**
	 * Returns the first value stored for the id, or null when the id is absent.
	 */
	public String getAttribute(int attributeId) {
		if(connectsStaticData.containsKey(attributeId)){
			List<String> values = connectsStaticData.get(attributeId);
			return values.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Replaces any existing values for the key with a one-element list.
	 */
	public static void setStaticAttribute(Integer key, String value, HashMap<Integer, List<String>> connectsStaticData) {
		List<String> valueStrList = new ArrayList<String>();
		valueStrList.add(value);
		connectsStaticData.put(key, valueStrList);
	}

	/**
	 * True only when the device attribute's first value is "4", compared ignoring case.
	 */
	public boolean isMobile() {
		for(Map.Entry<Integer, List<String>> entry : connectsStaticData.entrySet()) {
			if(entry.getKey().equals(LineParser.DEVICE)) {
				String value = entry.getValue().get(0);
				if(value.equalsIgnoreCase("4")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Numeric parsing avoids lexical order, where "AG5.10" would sort before "AG5.6"; with it,
	 * AG5.10 gives [5,10] and true, and AG4.9 gives false. Only a version the pattern cannot read
	 * falls back to the string comparison.
	 */
	public boolean isWithAccurateTimestamp() {
		int[] parts = parseAgentVersion(version);
		if(parts != null)
			return parts[0] > 5 || (parts[0] == 5 && parts[1] >= 6);
		if(version.compareToIgnoreCase("AG5.6") >= 0)
			return true;
		
		return false;
	}

	/**
	 * Anchored at the start and matched with find, so trailing text is ignored: "AG5.6.2" reads as
	 * 5 and 6; at most nine digits each keeps parseInt within int range.
	 */
	private static final Pattern AGENT_VERSION = Pattern.compile("(?i)^AG(\\d{1,9})\\.(\\d{1,9})");

	private static int[] parseAgentVersion(String v) {
		Matcher m = AGENT_VERSION.matcher(v);
		if(!m.find())
			return null;
		return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
	}

	/**
	 * Returns the first value of the attribute whose id equals the configured mobile identifier
	 * id, or null.
	 */
	public String getMobileIdentifier() {
		for(Map.Entry<Integer, List<String>> entry : connectsStaticData.entrySet()) {
			if(entry.getKey().equals(Configuration.getMobileIdentifierAttrId())) {
				return entry.getValue().get(0);
			}
		}
		return null;
	}

	/**
	 * Returns the list size, or 1 when no list is configured, for the connect log line. The
	 * address is compared by reference, so currentEpmId changes only when the list holds this very
	 * object.
	 */
	public int updateEpmIdFromEpmAddressList() {
		int nSize = 1;
		if(Configuration.epmAddresses != null){
			// update current localId according to provided address
			// *** most generic epm update scheme ***
			nSize = Configuration.epmAddresses.size();
			Set<Map.Entry<Integer, InetSocketAddress>> set = Configuration.epmAddresses.entrySet();
			Iterator it = set.iterator();
			Map.Entry<Integer, InetSocketAddress> x;
			while(it.hasNext()) {
				x = (Map.Entry)it.next();
				if(x.getValue() == epmAddress) {
					currentEpmId = x.getKey();
					break;
				}
			}
		}
		return nSize;
	}

	public HashMap<Integer, List<String>> getConnectsStaticData() {
		return connectsStaticData;
	}

	public AgentState getState() {
		return state;
	}

	public void setState(AgentState state) {
		this.state = state;
	}

	public Integer getLocalId() {
		return localId;
	}

	public Integer getGlobalId() {
		return globalId;
	}

	public void setGlobalId(Integer globalId) {
		this.globalId = globalId;
		this.idString = "(L:" + localId + "/G:" + globalId + ")";
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public InetSocketAddress getEpmAddress() {
		return epmAddress;
	}

	public void setEpmAddress(InetSocketAddress epmAddress) {
		this.epmAddress = epmAddress;
	}

	/**
	 * Process the message according to agent current state
	 * @param message The message to process
	 */
	public abstract void processMessage(DelayedMessage message);

	/**
	 * Subclasses release their transport here; closeResources and reconect call it.
	 */
	public abstract void closeCommunicationResources();

	/**
	 * Unregisters the agent from AgentManager first, then releases transport.
	 */
	public void closeResources() {
		// Remove agent from known agent list
		AgentManager.instance().removeAgent(localId);

		// Close any communication resources needed for the agent
		closeCommunicationResources();
	}

	/**
	 * Encodes the message and hands the bytes to CommManager, keyed by localId; the trace text is
	 * built only when tracing is on.
	 */
	public void sendMessage(OutgoingMessage message) throws IOException {
		if(logger.isTraceEnabled()) {
			logger.trace(idString + " sending message, message details(" + message.toString() + ")");
		}
		CommManager.instance().enqueueMessage(localId, message.encode());
	}

	/**
	 * Translate a virtual localId into a real one when sending a message to epm
	 * @param virtualId The virtual localId to translate
	 */
	public Integer translateVirtualId(Integer virtualId) {
		return AgentManager.instance().translateId(virtualId);
	}

	/**
	 * Cycles ids 1..size: with three addresses, 3 becomes 1 and 0 becomes 1. The counter grows
	 * even with no list.
	 */
	protected void nextEPM() {
		if(Configuration.epmAddresses != null){
			// point to next epm IP/port
			currentEpmId = (currentEpmId % Configuration.epmAddresses.size()) + 1;
		}
		this.reconectCounter++;
	}

	/**
	 * Closes the transport but, unlike redirect, keeps the agent registered with AgentManager.
	 */
	public void reconect() {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getIdString() + " received a Reconnect message");
		}

		closeCommunicationResources();
		int nOldEpmId = currentEpmId;
		nextEPM();

		// exclusion of epm ids feature
		if(Configuration.epmAddresses != null){
			// add an entry to black list for the last EPM id before it was modified
			{
				// The id just left goes on the black list before the lookup of the new one.
				blackList.add("<UnreachableEPM value=\"" + nOldEpmId + "\"/>");
			}
			if(Configuration.epmAddresses != null){
				epmAddress = Configuration.epmAddresses.get(currentEpmId);
			}
			// the new EPM id is no longer excluded for agent
			blackList.remove("<UnreachableEPM value=\"" + currentEpmId + "\"/>");

			// With no address for the new id the agent stays disconnected, neither backing off nor
			// reconnecting.
			if(epmAddress == null) {
				logger.error(getIdString() + "- Fail to Reconnect - epm localId(" + currentEpmId + ") doesn't exist in simulator, agent aborts...");

				logger.error(getIdString() + "- Current EPM List is " +Configuration.epmAddresses );
				logger.error(getIdString() + "- Current Black List" +blackList );
				return;
			}

			// With three addresses, the fourth reconnect since the last clearBlackList makes the
			// counter 4 and triggers back-off instead of another attempt.
			if (reconectCounter > Configuration.epmAddresses.size()) {
				// agent cycled around list of epm addresses
				// execute back off now
				executeBackOff(); // sets state to AwaitingEndOfBackOffPeriodState
				return;
			}
		}
		else if (reconectCounter > 1) {
			// agent tried 2 times or more
			executeBackOff(); // sets state to AwaitingEndOfBackOffPeriodState
			return;
		}
		AgentManager.instance().onReconnect(this);
	}

	/**
	 * closeResources has already unregistered the agent, so an unknown id leaves it detached with
	 * a null address.
	 */
	public void redirect(int epmAddressId) {
		// stop listening on this current/old EPM
		closeResources();

		// CHANGE SELECTED EPM ADDRESS
		epmAddress = Configuration.epmAddresses.get(epmAddressId);
		if(epmAddress == null) {
			logger.error(getIdString() + " - Fail to redirect epm localId(" + epmAddressId + ") doesn't exist in simulator, agent aborts...");
			return;
		}
		// update currentEpmId
		currentEpmId = epmAddressId;

		// connect to new EPM address
		AgentManager.instance().onRedirect(this);
	}

	/**
	 * 1.5E06 ms is 1500 s; a draw of 0.5 gives 750000 ms, logged as 750 seconds. The state changes
	 * before the wake-up message is queued, so that message is handled by the back-off state.
	 */
	protected void executeBackOff() {
		// random back off of up to 25 minutes, in milliseconds
		long randValue = (long)(1.5E06 * Configuration.randValue.nextDouble());

		logger.error(getIdString() + " - trying to reconnect - Executing backoff for " + (randValue/1000L) + " Seconds ");
		state = AwaitingEndOfBackOffPeriodState.instance();
		BackOffWakeUpMessage backOffWakeUpMessage = new BackOffWakeUpMessage(randValue, getLocalId());
		AgentManager.instance().enqueueMessage(backOffWakeUpMessage);
	}

	public String getIdString() {
		return idString;
	}

	public SessionContext getSessionContext(int virtualSessionId) {
		SessionContext currSessionContext = null;

		currSessionContext = sessionMap.get(virtualSessionId);

		return currSessionContext;
	}

	/**
	 * Records the mobile mapping before storing the context; a repeated id or identifier
	 * overwrites the earlier entry.
	 */
	public void addSessionContext(int virtualSessionId, SessionContext sessionContext) {
		if(sessionContext.getMsgType() == SessionContext.SessionHandShakeMsgType.MOBILE) {
			mobileIdentifierToSessionVirtualIdMap.put( sessionContext.getMobileIdentifier(), virtualSessionId);
		}

		sessionMap.put(virtualSessionId, sessionContext);
	}

	public void removeSessionContext(int virtualSessionId) {
		sessionMap.remove(virtualSessionId);
	}

	public SessionContext getSessionContext(String mobileIdentifier) {
		Integer virtualSessionId = mobileIdentifierToSessionVirtualIdMap.get(mobileIdentifier);
		SessionContext currSessionContext = null;
		if (virtualSessionId == null) {
			return null;
		}

		currSessionContext = sessionMap.get(virtualSessionId);

		return currSessionContext;
	}

	/**
	 * A mismatch is only logged; both the mapping and the context are still removed.
	 */
	public void removeSessionContext(int virtualSessionId, String mobileIdentifier) {
		Integer mappedVirtualSessionId = mobileIdentifierToSessionVirtualIdMap.get(mobileIdentifier);
		// The Integer is unboxed against the int here, so values, not references, are compared.
		if (mappedVirtualSessionId == null || mappedVirtualSessionId != virtualSessionId){
			logger.error("Trying to remove mobile, but couldn't find a mapping between the mobileIdentifier and virtualSessionId. mobileIdentifier=" + mobileIdentifier + 
					", virtualSessionId=" + virtualSessionId);
		}

		mobileIdentifierToSessionVirtualIdMap.remove(mobileIdentifier);

		removeSessionContext(virtualSessionId);
	}

	/**
	 * Returns the first context in the awaiting-session-id state, in Hashtable iteration order,
	 * which is not insertion order; null if none.
	 */
	public SessionContext getFirstAwaitingSessionContext() {
		SessionContext sc = null;
		Collection<SessionContext> col = sessionMap.values();
		Iterator<SessionContext> it = col.iterator();

		while (it.hasNext()){
			SessionContext cur = it.next();
			if (cur.getSessionState() instanceof AwaitingSessionIDState) {
				sc = cur;
				break;
			}
		}

		return sc;
	}

	public void addSessionContextToAwaitingPathIdQ(SessionContext sessionContext) {
		this.awaitingPathIdQ.add(sessionContext);
	}

	/**
	 * Removes and returns the oldest queued context, or null when the queue is empty.
	 */
	public SessionContext getSessionContextFromAwaitingPathIdQ() {
		if (! this.awaitingPathIdQ.isEmpty()){
			return this.awaitingPathIdQ.remove();
		} else {
			return null;
		}
	}

	public void removeSessionContextFromAwaitingPathIdQ(SessionContext sessionContext) {
		// Queue is working in FIFO mode. meaning, the sc at index 0 is actually the one we are interested in 
		if (! this.awaitingPathIdQ.isEmpty()){
			this.awaitingPathIdQ.remove();
		}
	}

	public int getSessionAwaitingConnectionCount() {
		return this.awaitingPathIdQ.size();
	}

	public int getSessionCount() {
		return this.sessionMap.size();
	}

	public Integer translateToSessionLocalPathId(Integer pathId) {
		// With a factor of 1000, localId 3 and pathId 7 give 3007.
		return Configuration.sessionLocalPathIdsFactor*localId + pathId;
	}

	public void setStaticAtributeMessage(ScriptStaticMessage message) {
		// A null message fails instanceof, so it is logged and the stored message is kept.
		if(message instanceof ScriptStaticMessage) {
			this.staticAtributeScriptMessage = message;
		} else {
			logger.error("Incorrect message type - expected IncomingAttributeListMessage - Message:" + message);
		}
	}

	public ScriptStaticMessage getStaticAtributeMessage() {
		return this.staticAtributeScriptMessage;
	}

	public int getReconectCounter() {
		return reconectCounter;
	}

	public int getCurEpmId() {
		return currentEpmId;
	}

	/**
	 * Returns the live set, so a caller's changes affect this agent.
	 */
	public Set getBlackList() {
		return blackList;
	}

	/**
	 * Resets the reconnect counter as well, so the next reconnect round starts a full cycle again.
	 */
	public void clearBlackList() {
		blackList.clear();
		reconectCounter = 0;

	}

	public boolean isHypervisor() {
		return isHypervisor;
	}

	public void setHypervisor(boolean hypervisor) {
		isHypervisor = hypervisor;
	}

	public boolean isAgentStoped() {
		return agentIsStoped;
	}

	public void setAgentStoped(boolean agentIsStoped) {
		this.agentIsStoped = agentIsStoped;
	}
}
