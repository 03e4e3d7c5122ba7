/*
 * Static HTTP client helpers let the agent simulator act as an agent toward a server, or as a Mac
 * agent when the URL suffix is switched. Connection setup is a two-step handshake. Step one sends
 * the agent version and turns the server's attribute list into an attribute value message, and
 * step two posts that message and waits for an agent id. Later sends of sessions, reports, tuples,
 * event logs, configuration requests and control messages all go through prepareHttpCom, which
 * rebuilds the shared static base URL on every call, and createParams, which builds the request
 * parameters. The SSL flag, account key, external IP, remediation and device model values are
 * stored in static Configuration fields by the overloads before the requests are built, and
 * initLog must run first because every path writes to the static logger directly.
 */
package com.evvirex.agentSimulator.simulator.commManager.http;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.DeviceType;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.WorkstationDeviceType;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextHttp;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.AwaitingStaticAttributesState;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingAgentIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingConfigurationMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMacIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingNewConfigurationExistMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingPathIdMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingAttributeValueListMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingConfigurationRequestMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingDisableAgentMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingKeepAliveMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMacRegisterMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingReportMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionUpdateHttpMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingStaticReportMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingStopAgentMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptEventLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.model.Tuple;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class HttpCommManager {
	/**
	 * Shared by every method and null until initLog or initLog(String) assigns it, so any send
	 * before that fails on the first logger call.
	 */
	public static Logger logger = null;
	public static final String LOGGER_FILE_NAME = "HttpSimulator.xml";
	/**
	 * Handed to TupleFilesUpdater.prepareLog together with the current logger whenever initLog
	 * runs; nothing in this class assigns it.
	 */
	public static File logFile = null;
	
	/**
	 * When true, sendRequestAndWaitForNonEmptyBody retries only once and then returns the empty or
	 * null body instead of throwing, so callers see a null result rather than an exception.
	 */
	public static boolean simulatorOnSingleRequestMode = false;
	
	/**
	 * Together with SLEEP_TIME this limits the wait for a non-empty body to 80 sleeps of 1000 ms,
	 * so the first request plus 80 retries is at most 81 requests over about 80 seconds.
	 */
	static final int NUM_OF_SLEEP_ITERATIONS = 80;
	static final int SLEEP_TIME = 1000;
	/**
	 * Sentinel of -1, used both as the configId request parameter and as the "no path yet" value
	 * that tuple helpers replace with the agent id.
	 */
	public static final int NO_PATH = -1;
	/**
	 * Only appears in the initial value of httpEpmUrl and is replaced as soon as prepareBaseUrl
	 * runs for the first time.
	 */
	static final String EPM_IP_AND_PORT_PLACE_HOLDER = "EPM_IP_AND_PORT_PLACE_HOLDER";
	static String httpEpmUrlSuffix = "/Httpagent/";
	/**
	 * Rewritten by every prepareBaseUrl call, so it always holds the host, port, scheme and suffix
	 * of the most recent prepareHttpCom call.
	 */
	public static String httpEpmUrl = "http://" + EPM_IP_AND_PORT_PLACE_HOLDER + httpEpmUrlSuffix;

	public static Integer sendHttpConnMessage(String epmIp, Integer port, String agentVersionValue, String hostname, String deviceType, boolean isVdi, boolean isPrivacy) throws Exception {
		return sendHttpConnMessage(epmIp, port, agentVersionValue, hostname, deviceType, isVdi, isPrivacy, null);
	}

	/**
	 * Validates the inputs, points ScriptReader at the server, builds the handshake attribute map
	 * and continues with local id 0. It returns null when the version or device type is empty, and
	 * null or the server's id otherwise. The account key is stored before validation, so it stays
	 * set even when the method returns null.
	 */
	public static Integer sendHttpConnMessage(String epmIp, Integer port, String agentVersionValue, String hostname, String deviceType, boolean isVdi, boolean isPrivacy, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		if (logger.isDebugEnabled()) logger.debug("sendHttpConnMessage: epmIp=" + epmIp + ", port=" + port + ", agentVersion=" + agentVersionValue + ", hostname=" + hostname + ", deviceType=" + deviceType + ", " + (accountKey == null ? null : "***"));

		// Version and device type are required because the handshake parameter and the device
		// attribute are built from them, so an empty value stops the handshake here.
		if (StringUtils.isEmpty(agentVersionValue) || StringUtils.isEmpty(deviceType)) {
			logger.error("sendHttpConnMessage: Can not send http connection message, one of the following parameters is null or empty: agentVersion=" + agentVersionValue + ", deviceType=" + deviceType);
			return null;
		}

		// An empty hostname is only reported through AgentContextHttp; the handshake still goes
		// ahead with the empty value placed in the hostname attribute.
		if (StringUtils.isEmpty(hostname)) {
			AgentContextHttp.informEmptyHostname(hostname);
		}

		ScriptReader.configureEpmAdress(epmIp, port);

		// This map becomes the agent's static attributes. Remediation and device model are read
		// from Configuration at this point, so the setters in the wider overloads must run before
		// the call reaches here.
		HashMap<Integer, List<String>> attributeData = createAttributesMapForAgent(hostname, deviceType, isVdi, isPrivacy);
		return sendHttpConnMessage(epmIp, port, agentVersionValue, attributeData);
	}

	/**
	 * The SSL flag and remediation are written to static Configuration before delegating. Because
	 * they stay in place, a later call through a narrower overload reuses the last values that
	 * were set.
	 */
	public static Integer sendHttpConnMessage(boolean ssl, String epmIp, Integer port, String agentVersionValue, String hostname, String deviceType, boolean isVdi, boolean isPrivacy, String accountKey, String externalIp, String remediation) throws Exception {
		setSSL(ssl);
		setRemediation(remediation);
		return sendHttpConnMessage(epmIp, port, agentVersionValue, hostname, deviceType, isVdi, isPrivacy, accountKey, externalIp);
	}

	/**
	 * Same as the previous overload, but it also stores the device model string that
	 * createAttributesMapForAgent adds to the attribute map when it is not empty.
	 */
	public static Integer sendHttpConnMessage(boolean ssl, String epmIp, Integer port, String agentVersionValue, String hostname, String deviceType, boolean isVdi, boolean isPrivacy, String accountKey, String externalIp, String remediation, String deviceModelString) throws Exception {
		setSSL(ssl);
		setRemediation(remediation);
		setDeviceModelString(deviceModelString);
		return sendHttpConnMessage(epmIp, port, agentVersionValue, hostname, deviceType, isVdi, isPrivacy, accountKey, externalIp);
	}

	/**
	 * Stores the external IP globally and then falls through to the account-key overload. A null
	 * externalIp clears any earlier value.
	 */
	public static Integer sendHttpConnMessage(String epmIp, Integer port, String agentVersionValue, String hostname, String deviceType, boolean isVdi, boolean isPrivacy, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		return sendHttpConnMessage(epmIp, port, agentVersionValue, hostname, deviceType, isVdi, isPrivacy, accountKey);
	}
	
	/**
	 * Entry point for callers that already have an attribute map; the local id is fixed at 0.
	 */
	public static Integer sendHttpConnMessage(String epmIp, Integer port, String agentVersionValue, HashMap<Integer, List<String>> attributeData) throws Exception {
		int agentLocalId = 0;
		return sendHttpConnMessage(agentLocalId, epmIp, port, agentVersionValue, attributeData);
	}

	/**
	 * Two HttpComm objects are built because the handshake attribute request and the agent
	 * registration go to different URLs derived from the message type. The default server address
	 * is recorded globally before any request is sent.
	 */
	public static Integer sendHttpConnMessage(int agentId, String epmIp, Integer port, String agentVersionValue, HashMap<Integer, List<String>> attributeData) throws Exception {
		HttpComm httpCommGetHandshakeAttrs = prepareHttpCom(epmIp, port, HttpMessageType.GetHandshakeAttributes);
		HttpComm httpCommRegisterAgent = prepareHttpCom(epmIp, port, HttpMessageType.RegisterAgent);

		// The context wraps the caller's attribute map, which sendGetHandshakeAttributes then
		// changes by adding the agent version.
		AgentContextHttp agentContextHttp = new AgentContextHttp(agentId, attributeData);
		Configuration.defaultEPMAddress = new InetSocketAddress(epmIp, port);
		return sendHttpConnMessage(agentContextHttp, agentVersionValue, attributeData, httpCommGetHandshakeAttrs, httpCommRegisterAgent);
	}

	/**
	 * Runs both handshake steps with ready-made HttpComm objects. A null attribute value list is
	 * turned into an exception, while a failed or unexpected registration reply comes back as
	 * null.
	 */
	public static Integer sendHttpConnMessage(AgentContextHttp agentContextHttp, String agentVersionValue, HashMap<Integer, List<String>> attributeData, HttpComm httpCommGetHandshakeAttrs, HttpComm httpCommForRegisterAgent) throws Exception {
		OutgoingAttributeValueListMessage retMsg = sendGetHandshakeAttributes(agentContextHttp, agentVersionValue, attributeData, httpCommGetHandshakeAttrs);
		if (retMsg == null) {
			throw new Exception("sendHttpConnMessage: did not get handshake attributes list from server for agentLocalId=" + agentContextHttp.getLocalId() + ", version=" + agentVersionValue);
		}

		// send the message bytes (attributes list), wait for a response
		// handshake 2 - the attribute list was sent (previous step), request agent id now
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The agent version is sent as a request parameter on the registration step as well as on
		// step one.
		params.put("agentVersion", agentVersionValue);
		
        byte[] res = null;
        // Up to 4 registration posts are made because the server may answer with a
        // new-configuration notice before it sends the agent id. Each post first waits for a
        // non-empty body, which can take up to about 80 seconds.
        int max = 4;
        for (int i = 0; i < max; i++) {
            // The same encoded attribute list is resent on every attempt. A null result, which is
            // only possible in single-request mode, ends the handshake with null.
            res = sendRequestAndWaitForNonEmptyBody(agentContextHttp, httpCommForRegisterAgent, params, retMsg.encode(), NUM_OF_SLEEP_ITERATIONS, SLEEP_TIME);
            if (res == null) {
                return null;
            }
            // Parsing starts after the first four bytes of the body. A body shorter than four
            // bytes makes Arrays.copyOfRange throw IllegalArgumentException.
            byte[] resForParse = Arrays.copyOfRange(res, 4, res.length);
            IncomingMessage incomingMessage = IncomingMessage.construct(agentContextHttp.getLocalId(), resForParse);
    		// For example, replies of new-configuration, new-configuration, agent-id break out on
    		// the third attempt. If all four replies are new-configuration notices, res keeps the
    		// fourth one and extractAgentIdFromResponse returns null for it.
    		if (incomingMessage instanceof IncomingNewConfigurationExistMessage) {
    			if (logger.isDebugEnabled()) logger.debug("waiting for agent id, got " + "IncomingNewConfigurationExistMessage");
    			continue;
    		}
    		
    		if (incomingMessage instanceof IncomingAgentIdMessage) {
    			if (logger.isDebugEnabled()) logger.debug("got agent id message");
    			break;
    		}
    		
    		// else - continue
    		if (logger.isDebugEnabled()) logger.debug("waiting for agent id, got incoming message " + incomingMessage.getClass());
        }
        
		// get the response into 'res'
		try {
			// The kept body is parsed again from scratch. A reply of any type other than agent id
			// gives null here, and the method passes that null on.
			Integer agentIdFromEpm = extractAgentIdFromResponse(res);
			if (agentIdFromEpm == null) {
				return null;
			}
			// Only a positive id counts as a registration. Zero or a negative value means the
			// server refused it, and that value is returned after logging, not null.
			if (agentIdFromEpm > 0) {
				return agentIdFromEpm;
				
			} else {
				logger.error("Got Negative/zero path id for session. pathId=" + agentIdFromEpm + "\n" +
						"***\n" +
						"***\n" +
						"***\n" +
						"*** Please check 'License Provisioning' on your server settings ***\n" +
						"*** Also make sure you are reporting to a legitimate account ***\n" +
						"***\n" +
						"***\n" +
						"***");
				// The simulator is stopped only when its logger exists, so a direct handshake made
				// from tools or main is not stopped here.
				if ((Simulator.getLogger() != null)) Simulator.stop();	// simulator mode
				return agentIdFromEpm;				
			}
			
		} catch (Exception e) {
			String message = "sendHttpConnMessage: Couldn't parse agent id from server response";
			logger.error(message + e.getMessage());
			throw e;
		}
	}
	

	/**
	 * Mac variant of the handshake. Step one is a plain text request whose content is only checked
	 * for being non-empty, and registration posts a JSON body built from the static attributes.
	 * The id is then read with IncomingMacIdMessage.getEpId.
	 */
	public static Integer sendHttpMacConnMessage(int agentId, String epmIp, Integer port, String agentVersionValue, String clientHostname, 

			HashMap<Integer, List<String>> staticAttributes, String accountKey) throws Exception {

		
		HashMap<String, Object> params = new HashMap<String, Object>();
		HttpComm httpCommGetHandshakeAttrs = prepareHttpCom(epmIp, port, HttpMessageType.GetHandshakeAttributes);
		
		// Step one is sent with an empty parameter map. The agent version is added to the same map
		// only afterwards, so only the registration requests carry it.
		String retMsg = httpCommGetHandshakeAttrs.sendRequestByText(params);
		if (retMsg == null || retMsg.length() < 1) {

			throw new Exception("sendHttpMacConnMessage: did not get handshake attributes list from server for agentLocalId=" + agentId + ", version=" + agentVersionValue);
		}
		
		// send the message bytes (attributes list), wait for a response
		// handshake 2 - the attribute list was sent (previous step), request agent id now
		params.put("agentVersion", agentVersionValue);

		
		// The JSON body is built once and reused, as raw bytes in the platform default charset, on
		// every registration attempt.
		String jsonMessageBody = new OutgoingMacRegisterMessage(staticAttributes).getMessage();
        byte[] RegisterResponse = new byte[0];
        int max = 4;
        // Up to 4 attempts with a 1 second pause after each null reply. A new HttpComm is prepared
        // on every pass.
        for (int i = 0; i < max; i++) {
            RegisterResponse = prepareHttpCom(epmIp, port, HttpMessageType.RegisterAgent).sendRequest(params, jsonMessageBody.getBytes());
            if (RegisterResponse == null) {
            	Thread.sleep(1000);
            }
            else {
            	// Setting the counter past max ends the loop as soon as one non-null reply
            	// arrives.
            	i = 100;
            }
        }
    
		// get the response into 'res'
		IncomingMacIdMessage incomingMessage = new IncomingMacIdMessage();

		try {
			// Zero or a negative id logs an error and always stops the simulator, unlike the
			// non-Mac handshake, which checks for the simulator logger first.
			Integer agentIdFromEpm = incomingMessage.getEpId(RegisterResponse);
			if (agentIdFromEpm > 0) {
				return agentIdFromEpm;
				
			} else {
				logger.error("Got Error on connecting Mac agent " + clientHostname);
				Simulator.stop();  // simulator mode
				return agentIdFromEpm;				
			}
			
		} catch (Exception e) {

			logger.error(incomingMessage + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Handshake step one for callers that only have a numeric id. A fresh AgentContextHttp is
	 * built around the attribute map, but the request itself is sent without that context.
	 */
	public static OutgoingAttributeValueListMessage sendGetHandshakeAttributes(int agentId, String agentVersionValue, HashMap<Integer, List<String>> attributeData, HttpComm httpComm) throws Exception {
		// handshake 1 - send agentLocalId and agentVersion
		HashMap<String, Object> params = new HashMap<String, Object>();
		logger.debug("sendGetHandshakeAttributes: agentId={}, agentVersionValue={}, attributeData={}", agentId, agentVersionValue, attributeData);
		params.put("agentVersion", agentVersionValue);
		// Writes the version into the caller's map under AGENT_VERSION_KEY, so the map is changed
		// in place. An empty version is not added.
		if (!StringUtils.isEmpty(agentVersionValue)) AgentContext.setStaticAttribute(Configuration.AGENT_VERSION_KEY, agentVersionValue, attributeData);
		AgentContext agentContext = new AgentContextHttp(agentId, attributeData);

		// send the message (handshake 1) to getHandshakeAttributes, wait for response
		// (expect epm reply with active attribute list)
		byte[] response = httpComm.sendRequest(params);

		// construct the static report message from the relevant attributes according to the server response
		if (response == null) {
			logger.error("sendGetHandshakeAttributes: got null response. agentLocalId=" + agentId);
			return null;
		}

		String messageString = IncomingMessage.getMessageString(response);
		// The server reply names the attributes it wants. generateXmlString picks values for those
		// attributes from the context's attribute data to build the list posted in step two.
		OutgoingAttributeValueListMessage retMsg = AwaitingStaticAttributesState.generateXmlString(agentContext, messageString);
		return retMsg;
	}
	
	/**
	 * Same as the previous overload, but it reuses the caller's context and sends through the
	 * context-aware sendRequest. sendHttpConnMessage uses this version.
	 */
	public static OutgoingAttributeValueListMessage sendGetHandshakeAttributes(AgentContextHttp agentContext, String agentVersionValue, HashMap<Integer, List<String>> attributeData, HttpComm httpComm) throws Exception {
		// handshake 1 - send agentLocalId and agentVersion
		HashMap<String, Object> params = new HashMap<String, Object>();
		logger.debug("sendGetHandshakeAttributes: agentId={}, agentVersionValue={}, attributeData={}", agentContext.getLocalId(), agentVersionValue, attributeData);
		params.put("agentVersion", agentVersionValue);
		if (!StringUtils.isEmpty(agentVersionValue)) AgentContext.setStaticAttribute(Configuration.AGENT_VERSION_KEY, agentVersionValue, attributeData);

		// send the message (handshake 1) to getHandshakeAttributes, wait for response
		// (expect epm reply with active attribute list)
		byte[] response = httpComm.sendRequest(agentContext, params);

		// construct the static report message from the relevant attributes according to the server response
		if (response == null) {
			logger.error("sendGetHandshakeAttributes: got null response. agentLocalId=" + agentContext.getLocalId());
			return null;
		}

		// The reply bytes are turned into a string before the attribute selection. A null reply
		// has already returned null above, which callers turn into an exception.
		String messageString = IncomingMessage.getMessageString(response);
		OutgoingAttributeValueListMessage retMsg = AwaitingStaticAttributesState.generateXmlString(agentContext, messageString);
		return retMsg;
	}

	public static IncomingPathIdMessage sendHttpSessionConnMessage(String epmIp, Integer port, int agentId, String userName, String clientHostname, String ip, String sessionType) throws Exception {
		return sendHttpSessionConnMessage(epmIp, port, agentId, userName, clientHostname, ip, sessionType, null);
	}

	/**
	 * Registers a user session for an already registered agent, identified by its global id. It
	 * returns the server's path id message, or null when no usable reply came back.
	 */
	public static IncomingPathIdMessage sendHttpSessionConnMessage(String epmIp, Integer port, int globalEpId, String userName, String clientHostname, String ip, String sessionType, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		if (logger.isDebugEnabled()) logger.debug("sendHttpSessionConnMessage: epmIp=" + epmIp + ", port=" + port + ", globalEpId=" + globalEpId + ", client hostname=" + clientHostname + ", accountKey=" + (accountKey == null ? null : "***"));
		OutgoingSessionUpdateHttpMessage sessionUpdateHttpMessage = new OutgoingSessionUpdateHttpMessage(userName, clientHostname, ip, sessionType);

		// The global id serves as both the local id and the global id, and there is no attribute
		// map because only the session message body is sent.
		AgentContextHttp agentContextHttp = new AgentContextHttp(globalEpId, null);
		agentContextHttp.setGlobalId(globalEpId);

		ScriptReader.configureEpmAdress(epmIp, port);

		// The session fields are encoded into the request body here, and the ready-made bytes are
		// posted as is.
		return sendHttpConnMessageReadyAttrList(epmIp, port, agentContextHttp, sessionUpdateHttpMessage.encode());
	}
	
	public static IncomingPathIdMessage sendHttpSessionConnMessage(String epmIp, Integer port, int globalEpId, String userName, String clientHostname, String ip, String sessionType, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		return sendHttpSessionConnMessage(epmIp, port, globalEpId, userName, clientHostname, ip, sessionType, accountKey);
	}
	
	public static IncomingPathIdMessage sendHttpSessionConnMessage(Boolean ssl, String epmIp, Integer port, int agentId, String userName, String clientHostname, String ip, String sessionType, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		return sendHttpSessionConnMessage(epmIp, port, agentId, userName, clientHostname, ip, sessionType, accountKey, externalIp);
	}

	/**
	 * Posts a pre-encoded session body with configId NO_PATH and monitors config 0 and interprets
	 * the reply. It returns null if the HttpComm could not be built, if no body came back, or if
	 * the reply is not a path id message.
	 */
	public static IncomingPathIdMessage sendHttpConnMessageReadyAttrList(String epmIp, Integer port, AgentContextHttp agentContextHttp, byte[] registerSessionMsg) throws Exception {
		IncomingPathIdMessage incomingPathIdMessage = null;
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.RegisterSession);
		if (httpComm == null) {
			return null;
		}

		// send the message (inc. static attr values), wait for response
		// (expect epm reply with session path id)
		int configId = NO_PATH;
		int enabledMonitorsConfigId = 0;

		// The parameters carry the global id as epId, for example {epId=12, configId=-1,
		// enabledMonitorsConfigId=0}.
		Map<String, Object> params = createParams(agentContextHttp.getGlobalId(), configId, enabledMonitorsConfigId);

		ScriptReader.configureEpmAdress(epmIp, port);
        byte[] res = null;
        // With max at 1 the loop runs once, so continue and break both simply leave it, and res
        // holds that single reply.
        int max = 1;
        for (int i = 0; i < max; i++) {
            res = sendRequestAndWaitForNonEmptyBody(agentContextHttp, httpComm, params, registerSessionMsg, NUM_OF_SLEEP_ITERATIONS, SLEEP_TIME);
            if (res == null) {
                return null;
            }
            // The first four bytes are skipped as in registration, and a shorter body makes
            // copyOfRange throw.
            byte[] resForParse = Arrays.copyOfRange(res, 4, res.length);
            IncomingMessage incomingMessage = IncomingMessage.construct(agentContextHttp.getGlobalId(), resForParse);
    		if (incomingMessage instanceof IncomingNewConfigurationExistMessage) {
    			resForParse = null;
    			if (logger.isDebugEnabled()) logger.debug("waiting for session path id, got IncomingNewConfigurationExistMessage, global agentId=" + agentContextHttp.getGlobalId());
    			continue;
    		}
    		
    		if (incomingMessage instanceof IncomingPathIdMessage) {
    			if (logger.isDebugEnabled()) logger.debug("got session path id message, global agentId=" + agentContextHttp.getGlobalId());
    			break;
    		}
    		
    		// else - continue
    		if (logger.isDebugEnabled()) logger.debug("waiting for session path id, got incoming message " + incomingMessage.getClass() + ", global agentId=" + agentContextHttp.getGlobalId());
    		resForParse = null;
        }
        
		// get the response into 'res'
		try {
			// The reply is parsed again. Any type other than a path id, such as a
			// new-configuration notice, gives null here.
			incomingPathIdMessage = extractSessionIdFromResponse(res);
			if (incomingPathIdMessage == null) {
				return null;
			}
			Integer sessionPathIdFromEpm = incomingPathIdMessage.pathId;
			// A message with a null path id is still returned, and callers have to check pathId
			// themselves.
			if (sessionPathIdFromEpm == null) {
				logger.info("global agentId=" + agentContextHttp.getGlobalId() + " got null sessionPathIdFromEpm=" + sessionPathIdFromEpm);
				return incomingPathIdMessage;
				
			} else if (sessionPathIdFromEpm > 0) {
				return incomingPathIdMessage;
				
			} else {
				// A zero or negative path id is logged but not rejected, because execution falls
				// through to the final return of the same message.
				logger.error("global agentId=" + agentContextHttp.getGlobalId() + " got negative/zero sessionPathIdFromEpm=" + sessionPathIdFromEpm + "\n" +
						"***\n" +
						"***\n" +
						"***\n" +
						"*** You should probably update 'License Provisioning' on your server settings, to fit this simulation ***\n" +
						"***\n" +
						"***\n" +
						"***");
			}
		} catch (Exception e) {
			String message = "Couldn't parse session id from server response. global agentId=[" + agentContextHttp.getGlobalId() + "]";
			logger.error(message, e);
			throw e;
		}
		return incomingPathIdMessage;
	}
    
	/**
	 * Parses a registration reply after skipping its first four bytes and returns the physical id
	 * only when the reply is an agent id message. It returns null for a null reply or any other
	 * message type.
	 */
	public static Integer extractAgentIdFromResponse(byte[] responseBytes) throws Exception {
		if (responseBytes == null) {   
			logger.error("extractAgentIdFromResponse: did not get agentId msg from server");
			return null;
		}

		byte[] responseArr = Arrays.copyOfRange(responseBytes, 4, responseBytes.length);
		// The id passed to construct is fixed at 1 no matter which agent sent the request.
		IncomingMessage incomingMessage = IncomingMessage.construct(1, responseArr);
		
		if (incomingMessage == null) {   // should never happen
			throw new Exception("Could not parse response of server for register agent");
		}
		
		// Unexpected message types are logged and mapped to null rather than thrown, so handshake
		// callers decide how to treat them.
		if (!(incomingMessage instanceof IncomingAgentIdMessage)) {
			logger.error("extractAgentIdFromResponse: expected message of type " + IncomingAgentIdMessage.class.getSimpleName() + ", got " + incomingMessage.getClass().getSimpleName());
			return null;
		}
		
		// extract agent id from the response message
		Integer agentIdFromEpm = ((IncomingAgentIdMessage)incomingMessage).physicalId;
		if (logger.isDebugEnabled()) logger.debug("agentIdFromEpm=" + agentIdFromEpm);
		return agentIdFromEpm;
	}

	/**
	 * Counterpart of extractAgentIdFromResponse for session replies. A null reply or a non-path-id
	 * message gives null, and a failed parse throws.
	 */
	private static IncomingPathIdMessage extractSessionIdFromResponse(byte[] res) throws Exception {
		if (res == null) {
			logger.error("extractSessionIdFromResponse: did not get session pathId msg from server");
			return null;
		}

		byte[] resForParse = Arrays.copyOfRange(res, 4, res.length);
		IncomingMessage incomingMessage = IncomingMessage.construct(1,resForParse);

		if (incomingMessage == null) {   // should never happen
			throw new Exception("Could not parse response of server for register agent");
		}
		
		// Logged only at info level because a non-path-id reply, such as a configuration notice,
		// is an expected wait state.
		if (!(incomingMessage instanceof IncomingPathIdMessage)) {
			logger.info("extractSessionIdFromResponse: waiting for message of type " + IncomingPathIdMessage.class.getSimpleName() + ", got " + incomingMessage.getClass().getSimpleName());
			return null;
		}
		
		return (IncomingPathIdMessage)incomingMessage;
	}

	/**
	 * Builds the static attribute map for step one, mapping each attribute id to a one-element
	 * mutable list.
	 */
	private static HashMap<Integer, List<String>> createAttributesMapForAgent(String hostname, String deviceType, boolean isVdi, boolean isPrivacy) {
		HashMap<Integer, List<String>> attributeData = new HashMap<Integer, List<String>>();
		// A fresh ArrayList is used so that later code such as setStaticAttribute can add to the
		// list; Arrays.asList alone returns a fixed-size list.
		attributeData.put(Configuration.DEF_HOSTNAME_ATTR_ID, new ArrayList<String>(Arrays.asList(hostname)));
		DeviceType deviceTypeByValue = DeviceType.getDeviceTypeByName(deviceType);
		// The device attribute holds the numeric endpoint type id of the named device type,
		// written as a decimal string.
		String deviceTypeId = Integer.toString(deviceTypeByValue.getEndpointType().id);
		attributeData.put(LineParser.DEVICE, new ArrayList<String>(Arrays.asList(deviceTypeId)));
		// The workstation subtype is added only for Laptop, WindowsTablet and Desktop. Other
		// device types send just the endpoint type.
		if (deviceTypeByValue.equals(DeviceType.Laptop) || deviceTypeByValue.equals(DeviceType.WindowsTablet) || deviceTypeByValue.equals(DeviceType.Desktop)) {
			attributeData.put(LineParser.DESKTOP_DEVICE_TYPE, new ArrayList<String>(Arrays.asList(String.valueOf(WorkstationDeviceType.getWorkstationTypeByName(deviceType)))));
		}

		// The two boolean options add the string "True" under fixed attribute keys only when set.
		// When false, the key is left out rather than sent as false.
		if (isVdi) attributeData.put(-10, new ArrayList<String>(Arrays.asList("True")));
		if (isPrivacy) attributeData.put(92, new ArrayList<String>(Arrays.asList("True")));
		// Taken from the static Configuration field set by setRemediation, so the value comes from
		// the last overload that set it.
		if (Configuration.remediationOnHandshake != null) {
			attributeData.put(-12, new ArrayList<String>(Arrays.asList(Configuration.remediationOnHandshake)));
		}
		// An empty device model string is treated like null and left out.
		if ((Configuration.deviceModelStringOnHandshake != null) && (Configuration.deviceModelStringOnHandshake.length() > 0)) {
			attributeData.put(Configuration.DEF_DEVICE_MODEL_STRING_ATTR_ID, new ArrayList<String>(Arrays.asList(Configuration.deviceModelStringOnHandshake)));
		}

		return attributeData;
	}

	/**
	 * Posts the body and keeps resending it after each sleep while the reply is null or empty. The
	 * loop condition is the only retry rule, and any non-empty body, whatever its type, ends it.
	 */
	private static byte[] sendRequestAndWaitForNonEmptyBody(AgentContextHttp agentContextHttp, HttpComm httpComm, Map<String, Object> params, byte[] bytes, int numOfSleepIterations, int sleepTimeMillis) throws Exception {
		byte[] res;
		res = httpComm.sendRequest(agentContextHttp, params, bytes);

		int i = 0;
		
		// The parameter is overwritten locally, so single-request mode allows one retry after one
		// sleep whatever the caller passed.
		if (simulatorOnSingleRequestMode)
			numOfSleepIterations = 1;
		
		// Counting trace with 80 iterations: i goes 0 to 79 through the sleep branch, making 80
		// retries, and at i = 80 the else branch reports the failure.
		while ((res == null) || (res.length == 0)) {
			if (i++ < numOfSleepIterations) {
				if (logger.isDebugEnabled()) logger.debug("sleeping");
				Thread.sleep(sleepTimeMillis);
				res = httpComm.sendRequest(agentContextHttp, params, bytes);
			} else {
				// The reported wait is iterations times sleep, for example 80 × 1000 gives 80000
				// millis.
				String message = "Did not get response with non empty body by server, waited for " + numOfSleepIterations * sleepTimeMillis + 
						" millis\nurl=" + httpComm.getUrl() + "\nparams=" + params;
				logger.error(message);

				// In normal mode the caller gets an exception. In single-request mode the loop
				// stops and the null or empty body is returned.
				if (!simulatorOnSingleRequestMode)
					throw new Exception(message);
				else
					break;
			}
		}

		return res;
	}

	public static void sendHttpReportMessage(String epmIp, int port, int agentId, String staticAttributes) throws Exception {
		sendHttpReportMessage(epmIp, port, agentId, staticAttributes, null);
	}

	/**
	 * Parses attribute text into a static report and posts it to the Report URL. The account key
	 * is stored only when none is set yet, unlike the other senders, which overwrite it every
	 * time.
	 */
	public static void sendHttpReportMessage(String epmIp, int port, int agentId, String staticAttributes, String accountKey) throws Exception {
		if (Configuration.accountKey == null) {
			Configuration.setAccountKey(accountKey);
		}
		if (logger.isDebugEnabled()) logger.debug("sendHttpReportMessage: epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId + ", accountKey=" + (accountKey == null ? null : "***"));
		// A parse failure becomes a plain Exception with the raw text in the message.
		OutgoingStaticReportMessage outgoingStaticReportMessage = getOutgoingStaticReportMessage(staticAttributes);
		sendHttpReportMessage(epmIp, port, agentId, outgoingStaticReportMessage);
	}

	/**
	 * Posts a static session report built as an OutgoingArcMessage with the reportStaticSession
	 * id. The global id is passed with an empty parameter map instead of through createParams.
	 */
	public static void sendHttpReportSessionMessage(AgentContextHttp agentContextHttp, String staticAttributes,
			HttpComm httpComm) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug("sendHttpReportMessage: agentContextHttp=" + agentContextHttp);

		OutgoingArcMessage msg = new OutgoingArcMessage(
				OutgoingArcMessage.HttpMessages.reportStaticSession.getMessageId(), true, staticAttributes);
		// The body comes from encodeByContent on the same attribute text that was given to the
		// constructor.
		byte[] msgData = msg.encodeByContent(staticAttributes);
		HashMap<String, Object> params = new HashMap<>();
		httpComm.sendRequest(agentContextHttp, params, msgData, agentContextHttp.getGlobalId());
	}
	
	public static void sendHttpReportMessage(String epmIp, int port, int agentId, String staticAttributes, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		sendHttpReportMessage(epmIp, port, agentId, staticAttributes, accountKey);
	}
	
	public static void sendHttpReportMessage(Boolean ssl, String epmIp, int port, int agentId, String staticAttributes, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		sendHttpReportMessage(epmIp, port, agentId, staticAttributes, accountKey, externalIp);
	}

	/**
	 * Writes the value into global Configuration without checking it, so null clears it for every
	 * later request.
	 */
	private static void setExternalIp(String externalIp) {
		Configuration.externalIp = externalIp;
		if (logger.isDebugEnabled()) logger.debug("setExternalIp: externalIp=" + externalIp);
	}
	
	/**
	 * Only a non-null remediation is logged. null still overwrites, so createAttributesMapForAgent
	 * then leaves that attribute out.
	 */
	private static void setRemediation(String remediation) {
		Configuration.remediationOnHandshake = remediation;
		if (remediation != null) logger.info("remediation=" + remediation);
	}
	
	/**
	 * null or an empty string both end up leaving the device model attribute out of the handshake
	 * map.
	 */
	private static void setDeviceModelString(String deviceModelString) {
		Configuration.deviceModelStringOnHandshake = deviceModelString;
	}
	
	/**
	 * Besides storing the flag, it installs trust for self-signed certificates when SSL is on.
	 * prepareBaseUrl reads the flag and switches the scheme to https.
	 */
	private static void setSSL(boolean ssl) {
		Configuration.epmSsl = ssl;
		if (ssl) {
			SslHelper.trustSelfSignedSSL();
		}
		if (logger.isDebugEnabled()) logger.debug("setSSL: epmSsl=" + ssl);
	}

	/**
	 * Script-driven report path. The script message must hold an OutgoingReportMessage, or the
	 * cast throws ClassCastException.
	 */
	public static void sendHttpReportMessage(AgentContextHttp agentContextHttp, ScriptStaticMessage scriptStaticMessage, HttpComm httpComm) throws Exception {
		OutgoingReportMessage outgoingReportMessage = (OutgoingReportMessage) scriptStaticMessage.getOutgoingMessage();
		sendHttpReportMessage(agentContextHttp, outgoingReportMessage, httpComm);
	}

	public static void sendHttpReportMessage(String epmIp, int port, int agentId, ScriptStaticMessage scriptStaticMessage, HttpComm httpComm) throws Exception {
		OutgoingReportMessage outgoingReportMessage = (OutgoingReportMessage) scriptStaticMessage.getOutgoingMessage();
		sendHttpReportMessage(epmIp, port, agentId, outgoingReportMessage, httpComm);
	}

	/**
	 * Builds a Report HttpComm for this single send.
	 */
	private static void sendHttpReportMessage(String epmIp, int port, int agentId, OutgoingReportMessage outgoingReportMessage) throws Exception {
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.Report);
		sendHttpReportMessage(epmIp, port, agentId, outgoingReportMessage, httpComm);
	}

	/**
	 * Uses the context's global id as epId and the context-aware sendRequest overload.
	 */
	private static void sendHttpReportMessage(AgentContextHttp agentContextHttp, OutgoingReportMessage outgoingReportMessage, HttpComm httpComm) throws Exception {
		Map<String, Object> params = createParams(agentContextHttp.getGlobalId(), NO_PATH, 0);

		if (logger.isDebugEnabled()) logger.debug("sendHttpReportMessage: sending request. agentContextHttp={}" + agentContextHttp);
		httpComm.sendRequest(agentContextHttp, params, outgoingReportMessage.encode());
	}

	/**
	 * Uses the numeric agent id as epId and sends without an agent context.
	 */
	private static void sendHttpReportMessage(String epmIp, int port, int agentId, OutgoingReportMessage outgoingReportMessage, HttpComm httpComm) throws Exception {
		Map<String, Object> params = createParams(agentId, NO_PATH, 0);

		if (logger.isDebugEnabled()) logger.debug("sendHttpReportMessage: sending request. epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId);
		httpComm.sendRequest(params, outgoingReportMessage.encode());
	}

	/**
	 * Turns comma-separated id=value text into an attribute map and wraps it as a static report.
	 * ParsingException is rethrown as a plain Exception after logging.
	 */
	public static OutgoingStaticReportMessage getOutgoingStaticReportMessage(String staticAttributes) throws Exception {
		HashMap<Integer, List<String>> staticData = null;
		try {
			staticData = LineParser.parseAttributeData(staticAttributes, false);
		} catch (ParsingException e) {
			String message = "Exception while parsing staticAttributes=" + staticAttributes;
			logger.error(message, e);
			throw new Exception (message);
		}

		return new OutgoingStaticReportMessage(staticData);
	}

	/**
	 * Parses one tuple line, encodes it, and posts it to the Tuple URL. The encoded reply body is
	 * returned, and an unparsable line throws.
	 */
	public static byte[] sendHttpTupleMessage(String epmIp, int port, int agentId, int pathId, String tupleData) throws Exception {
		return sendHttpTupleMessage(epmIp, port, agentId, pathId, tupleData, null);
	}

	public static byte[] sendHttpTupleMessage(String epmIp, int port, int agentId, int pathId, String tupleData, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		if (logger.isDebugEnabled()) logger.debug("sendHttpTupleMessage: epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId + ", pathId=" + pathId + ", accountKey=" + (accountKey == null ? null : "***"));
		// The path id is put in front of the line, for example pathId 7 with "10,53,96,<...>"
		// becomes "7,10,53,96,<...>". The NO_PATH overloads put -1 in front in the same way.
		tupleData = Integer.toString(pathId) + "," + tupleData;

		// prepareTupleMessageBody gives null both for parse failures and for IOException during
		// encoding, and both cases throw just below.
		byte[] bytes = prepareTupleMessageBody(agentId, tupleData);

		if ((bytes == null) || (bytes.length == 0)) {
			String message = "Could not parse/encode tupleData=" + tupleData + "\nNot sending tuple. agentId=" + agentId;
			logger.error(message);
			throw new Exception(message);
		} else {
			return sendHttpTupleMessage(epmIp, port, agentId, bytes);
		}
	}
	
	public static void sendHttpTupleMessage(String epmIp, int port, int agentId, int pathId, String tupleData, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		sendHttpTupleMessage(epmIp, port, agentId, pathId, tupleData, accountKey);
	}
	
	public static void sendHttpTupleMessage(Boolean ssl, String epmIp, int port, int agentId, int pathId, String tupleData, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		sendHttpTupleMessage(epmIp, port, agentId, pathId, tupleData, accountKey, externalIp);
	}

	/**
	 * Script-driven send. getTupleBytes can give null on an encoding error, and the final overload
	 * then returns null without sending.
	 */
	public static void sendHttpTupleMessage(String epmIp, int port, int agentId, ScriptTupleMessage tupleMessage) throws Exception {
		sendHttpTupleMessage(epmIp, port, agentId, getTupleBytes(tupleMessage));
	}
	
	/**
	 * Uses the caller's HttpComm and the context's global id.
	 */
	public static byte[] sendHttpTupleMessage(AgentContextHttp agentContextHttp, ScriptTupleMessage tupleMessage, HttpComm httpComm) throws Exception {
		return sendHttpTupleMessage(agentContextHttp, getTupleBytes(tupleMessage), httpComm);
	}

	public static byte[] sendHttpTupleMessage(int agentId, ScriptTupleMessage tupleMessage, HttpComm httpComm) throws Exception {
		return sendHttpTupleMessage(agentId, getTupleBytes(tupleMessage), httpComm);
	}

	/**
	 * Arc tuples take their bytes straight from the script message instead of from an
	 * OutgoingMessage encode.
	 */
	public static byte[] sendHttpTupleMessage(int agentId, ScriptArcTupleMessage tupleMessage, HttpComm httpComm) throws Exception {
		return sendHttpTupleMessage(agentId, getArcTupleBytes(tupleMessage), httpComm);
	}

	
	public static byte[] sendHttpTupleMessage(String epmIp, int port, int agentId, byte[] bytes) throws Exception {
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.Tuple);
		return sendHttpTupleMessage(agentId, bytes, httpComm);
	}
	
	/**
	 * Uses the shared Tuple HttpComm held by AgentManager instead of building a new one.
	 */
	public static byte[] sendHttpTupleMessage(AgentContextHttp agentContextHttp, byte[] bytes) throws Exception {
		HttpComm httpComm = AgentManager.instance().getHttpCommForTuple();
		return sendHttpTupleMessage(agentContextHttp, bytes, httpComm);
	}

	public static byte[] sendHttpTupleMessage(int agentId, byte[] bytes) throws Exception {
		HttpComm httpComm = AgentManager.instance().getHttpCommForTuple();
		return sendHttpTupleMessage(agentId, bytes, httpComm);
	}
	/**
	 * Sending MacTuple 
	 * @param params request parameters
	 * @param bytes bytes to send
	 */
	public static void sendMacTupleMessage(Map<String, Object> params, byte[] bytes) throws Exception {
		// Sends the caller's parameters and bytes unchanged through the AgentManager Tuple
		// HttpComm and ignores the reply.
		HttpComm httpComm = AgentManager.instance().getHttpCommForTuple();
		httpComm.sendRequest(params, bytes);
	}


	/**
	 * A null body is the failure signal from getTupleBytes. Nothing is sent and null is returned.
	 */
	public static byte[] sendHttpTupleMessage(AgentContextHttp agentContextHttp, byte[] bytes, HttpComm httpComm) throws Exception {
		if (bytes == null) {
			return null;
		}

		Map<String, Object> params = createParams(agentContextHttp.getGlobalId(), NO_PATH, 0);
		return httpComm.sendRequest(agentContextHttp, params, bytes);
	}

	/**
	 * Numeric-id version of the previous method, sent without an agent context.
	 */
	public static byte[] sendHttpTupleMessage(int agentId, byte[] bytes, HttpComm httpComm) throws Exception {
		if (bytes == null) {
			return null;
		}

		Map<String, Object> params = createParams(agentId, NO_PATH, 0);
		return httpComm.sendRequest(params, bytes);
	}
	
	public static void sendHttpTupleMessage(String epmIp, int port, int agentId, String tupleData) throws Exception {
		sendHttpTupleMessage(epmIp, port, agentId, tupleData, null);
	}

	/**
	 * Stores the account key and sends with path NO_PATH. The unset path is then replaced with the
	 * agent id during body preparation.
	 */
	public static byte[] sendHttpTupleMessage(String epmIp, int port, int agentId, String tupleData, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		return sendHttpTupleMessage(epmIp, port, agentId, NO_PATH, tupleData);
	}
	
	/**
	 * Mac tuple path. The line is parsed, the tuple is serialised to JSON with Gson, and the JSON
	 * is posted to the Tuple URL. A null parse result returns quietly rather than throwing.
	 */
	public static void sendHttpMacTupleMessage(String epmIp, int port, int agentId, String tupleData, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		ScriptTupleMessage tuple =(ScriptTupleMessage)LineParser.getTupleMessage(agentId, NO_PATH, tupleData); 

		if(tuple == null) { 
			logger.error("sendHttpMacTupleMessage: null tuple");
			return; 
		} 
		
		// Both the path id and the physical id are set to the agent id before serialising.
		tuple.setPathId(agentId);
		tuple.physicalId = agentId; 
		
		String jsonArc = Tuple.generateArcTupleByGson(tuple);
		
		// The JSON is also printed to standard output on every call.
		System.out.println(jsonArc);
		
		Map<String, Object> params = createParams(agentId, NO_PATH, 0);
		HttpComm hCom = prepareHttpCom(epmIp,port,HttpMessageType.Tuple);
		// The reply is ignored, and the JSON string is turned into bytes in the platform default
		// charset.
		hCom.sendRequest(params, jsonArc.getBytes());
	}
	
	public static void sendHttpTupleMessage(String epmIp, int port, int agentId, String tupleData, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		Configuration.setAccountKey(accountKey);
		sendHttpTupleMessage(epmIp, port, agentId, NO_PATH, tupleData);
	}
	
	public static void sendHttpTupleMessage(Boolean ssl, String epmIp, int port, int agentId, String tupleData, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		sendHttpTupleMessage(epmIp, port, agentId, NO_PATH, tupleData, accountKey, externalIp);
	}

	public static void sendHttpEventLogMessage(String epmIp, int port, int agentId, String eventLogData) throws Exception {
		sendHttpEventLogMessage(epmIp, port, agentId, eventLogData, null);
	}

	/**
	 * Parses and encodes one event log line and posts it to the EventLog URL. An empty or null
	 * body throws instead of being sent.
	 */
	public static void sendHttpEventLogMessage(String epmIp, int port, int agentId, String eventLogData, String accountKey) throws Exception {
		Configuration.setAccountKey(accountKey);
		if (logger.isDebugEnabled()) logger.debug("sendHttpEventLogMessage: epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId + ", accountKey=" + (accountKey == null ? null : "***"));
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.EventLog);

		Map<String, Object> params = createParams(agentId, NO_PATH, 0);
		// The body is prepared after the HttpComm and parameters, so a parse failure is reported
		// only once those objects exist.
		byte[] bytes = prepareEventLogMessageBody(agentId, eventLogData);

		if ((bytes == null) || (bytes.length == 0)) {
			String message = "Could not parse/encode eventLogData=" + eventLogData + "\nNot sending. agentId=" + agentId;
			logger.error(message);
			throw new Exception(message);

		} else {
			httpComm.sendRequest(params, bytes);
		}
	}
	
	public static void sendHttpEventLogMessage(String epmIp, int port, int agentId, String eventLogData, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		sendHttpEventLogMessage(epmIp, port, agentId, eventLogData, accountKey);
	}
	
	public static void sendHttpEventLogMessage(Boolean ssl, String epmIp, int port, int agentId, String eventLogData, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		sendHttpEventLogMessage(epmIp, port, agentId, eventLogData, accountKey, externalIp);
	}
	
	public static String sendGetConfigurationMessage(String epmIp, int port, int globalEpId) throws Exception {
		return sendGetConfigurationMessage(epmIp, port, globalEpId, 0);
	}

	/**
	 * Asks the server for the agent's configuration, waits up to the usual 80 seconds for a
	 * non-empty body, and returns the configuration text taken from it. The request message is
	 * built with the default constructor.
	 */
	public static String sendGetConfigurationMessage(String epmIp, int port, int globalEpId, int configurationId) throws Exception {
		if (logger.isDebugEnabled()) logger.debug("sendGetConfigurationMessage: epmIp=" + epmIp + ", port=" + port + ", globalEpId=" + globalEpId);
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.GetConfiguration);

		Map<String, Object> params = createParams(globalEpId, NO_PATH, 0);
		OutgoingConfigurationRequestMessage outgoingConfigurationRequestMessage = new OutgoingConfigurationRequestMessage();

		// A temporary context with the same value as both local and global id is enough for the
		// context-aware send.
		AgentContextHttp agentContextHttp = new AgentContextHttp(globalEpId, null);
		agentContextHttp.setGlobalId(globalEpId);

		ScriptReader.configureEpmAdress(epmIp, port);

		byte[] bytes = sendRequestAndWaitForNonEmptyBody(agentContextHttp, httpComm, params, outgoingConfigurationRequestMessage.encode(), NUM_OF_SLEEP_ITERATIONS, SLEEP_TIME);
		// In single-request mode the body passed here may be null or empty, and
		// extractConfigurationFromResponse then receives it as is.
		String configurationFromResponse = IncomingConfigurationMessage.extractConfigurationFromResponse(bytes);
		return configurationFromResponse;
	}

	public static byte[] getConfigurationMessageResponse(String epmIp, int port, int agentId) throws Exception {
		return getConfigurationMessageResponse(epmIp, port, agentId, Integer.valueOf(0));
	}

	/**
	 * Same request, but the configuration parameter goes into the request message and the raw
	 * reply bytes are returned without parsing.
	 */
	public static byte[] getConfigurationMessageResponse(String epmIp, int port, int agentId, Integer configurationParameter) throws Exception {
		if (logger.isDebugEnabled()) logger.debug("sendGetConfigurationMessage: epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId);
		HttpComm httpComm = prepareHttpCom(epmIp, port, HttpMessageType.GetConfiguration);

		Map<String, Object> params = createParams(agentId, NO_PATH, 0);
		OutgoingConfigurationRequestMessage outgoingConfigurationRequestMessage = new OutgoingConfigurationRequestMessage(configurationParameter);

		AgentContextHttp agentContextHttp = new AgentContextHttp(agentId, null);
		agentContextHttp.setGlobalId(agentId);

		ScriptReader.configureEpmAdress(epmIp, port);

		byte[] bytes = sendRequestAndWaitForNonEmptyBody(agentContextHttp, httpComm, params, outgoingConfigurationRequestMessage.encode(), NUM_OF_SLEEP_ITERATIONS, SLEEP_TIME);
		return bytes;
	}

	/**
	 * Sets SSL and runs the request, but drops the returned configuration.
	 */
	public static void sendGetConfigurationMessage(Boolean ssl, String epmIp, int port, int agentId) throws Exception {
		setSSL(ssl);
		sendGetConfigurationMessage(epmIp, port, agentId);
	}

	/**
	 * Parses one tuple line for the given agent and encodes it. Parse exceptions and a null parse
	 * result both give null.
	 */
	private static byte[] prepareTupleMessageBody(int agentId, String tupleData) {
		ScriptTupleMessage tupleMessage;

		try {
			tupleMessage = (ScriptTupleMessage)LineParser.getTupleMessage(agentId, NO_PATH, tupleData);
		} catch (Exception e) {
			logger.error("Exception while parsing tuple={}", tupleData, e);
			return null;
		}

		if(tupleMessage == null) {
			logger.error("prepareTupleMessageBody: null tuple");
			return null;
		}

		// The physical id is always the agent id. A path still at NO_PATH after parsing also
		// becomes the agent id, for example agent 42 with path -1 gives path 42.
		tupleMessage.physicalId = agentId;
		if (tupleMessage.pathId == NO_PATH) {
			tupleMessage.pathId = agentId;
		}

		return getTupleBytes(tupleMessage);
	}

	/**
	 * Encodes a script tuple with a fresh timestamp. An IOException is logged and gives null, and
	 * the tuple-sending overloads then skip the send.
	 */
	private static byte[] getTupleBytes(ScriptTupleMessage tupleMessage) {
		byte[] bytes = null;

		try {
			// This changes the caller's tuple object: an unset path is replaced with the physical
			// id.
			if (tupleMessage.pathId == NO_PATH) {
				tupleMessage.pathId = tupleMessage.physicalId;
			}
			OutgoingMessage outgoingTupleMessage = tupleMessage.getOutgoingMessageWithAccurateTimestamp();
			bytes = outgoingTupleMessage.encode();
		} catch (IOException e) {
			logger.error("Exception while encoding tuple. tuple=" + tupleMessage + "\ne=" + e.getMessage());
		}

		return bytes;
	}
	
	/**
	 * Arc version of getTupleBytes, with the same path substitution and null on IOException.
	 */
	private static byte[] getArcTupleBytes(ScriptArcTupleMessage tupleMessage) {
		byte[] bytes = null;

		try {
			if (tupleMessage.pathId == NO_PATH) {
				tupleMessage.pathId = tupleMessage.physicalId;
			}
			bytes = tupleMessage.getOutgoingMessage();
		} catch (IOException e) {
			logger.error("Exception while encoding tuple. tuple=" + tupleMessage + "\ne=" + e.getMessage());
		}

		return bytes;
	}

	/**
	 * Parses an event log line for the agent and encodes it. Parse failures and IOException during
	 * encoding both give null.
	 */
	private static byte[] prepareEventLogMessageBody(int agentId, String eventLogData) {
		ScriptEventLogMessage eventLogMessage;

		try {
			eventLogMessage = (ScriptEventLogMessage)LineParser.getEventLogMessage(agentId, NO_PATH, eventLogData);
		} catch (Exception e) {
			logger.error("Exception while parsing eventlog=" + eventLogData + "\ne=" + e.getMessage());
			return null;
		}

		// The physical id is set after parsing whatever the line contained, so the body always
		// carries the requesting agent's id.
		eventLogMessage.physicalId = agentId;
		byte[] bytes = null;
		try {
			OutgoingMessage outgoingTupleMessage = eventLogMessage.getOutgoingMessage();
			bytes = outgoingTupleMessage.encode();
		} catch (IOException e) {
			logger.error("Exception while encoding eventlog=" + eventLogData + "\ne=" + e.getMessage());
		}
		return bytes;
	}

	public static void sendMessage(String epmIp, int port, int agentId, HttpMessageType httpMessageType) throws Exception {
		sendMessage(epmIp, port, agentId, httpMessageType, null);
	}
	
	/**
	 * The debug log line is built only when debug logging is on. It is kept so that an
	 * unsupported-type exception can reuse it.
	 */
	public static void sendMessage(String epmIp, int port, int agentId, HttpMessageType httpMessageType, String accountKey) throws Exception {
		String message = null;
		Configuration.setAccountKey(accountKey);
		if (logger.isDebugEnabled()) {
			message = "sendMessage: epmIp=" + epmIp + ", port=" + port + ", agentId=" + agentId + ", messageType=" + httpMessageType + ", accountKey=" + (accountKey == null ? null : "***");
			logger.debug(message);
		}
		HttpComm httpComm = prepareHttpCom(epmIp, port, httpMessageType);
		sendMessage(agentId, httpMessageType, message, httpComm);
	}

	/**
	 * Encodes one of the three body-only control messages and posts it with the context's global
	 * id. Any other message type throws before anything is sent.
	 */
	public static void sendMessage(AgentContextHttp agentContextHttp, HttpMessageType httpMessageType, String messageForLog, HttpComm httpComm) throws Exception {
		Map<String, Object> params = createParams(agentContextHttp.getGlobalId(), NO_PATH, 0);
		byte[] bytes;
		
		switch (httpMessageType) {
		case KeepAlive:
			bytes = new OutgoingKeepAliveMessage().encode();
			break;
			
		case DisableAgent:
			bytes = new OutgoingDisableAgentMessage().encode();
			break;

		case StopAgent:
			bytes = new OutgoingStopAgentMessage().encode();
			break;
			
		// The parameters are already built at this point, but the request is never sent for
		// unsupported types. A fallback description is made when the caller gave none.
		default:				
			if (messageForLog == null)
				messageForLog = "sendMessage: httpComm=" + httpComm + ", agentId=" + agentContextHttp.getGlobalId() + ", messageType=" + httpMessageType;
			throw new Exception("Attempt to send unsupported message type=" + httpMessageType + "\n" + messageForLog);
		}
		
		httpComm.sendRequest(agentContextHttp, params, bytes);
	}

	/**
	 * Numeric-id version of the control message send, posted without an agent context.
	 */
	public static void sendMessage(int agentId, HttpMessageType httpMessageType, String messageForLog, HttpComm httpComm) throws Exception {
		Map<String, Object> params = createParams(agentId, NO_PATH, 0);
		byte[] bytes;
		
		switch (httpMessageType) {
		case KeepAlive:
			bytes = new OutgoingKeepAliveMessage().encode();
			break;
			
		case DisableAgent:
			bytes = new OutgoingDisableAgentMessage().encode();
			break;

		case StopAgent:
			bytes = new OutgoingStopAgentMessage().encode();
			break;
			
		default:				
			if (messageForLog == null)
				messageForLog = "sendMessage: httpComm=" + httpComm + ", agentId=" + agentId + ", messageType=" + httpMessageType;
			throw new Exception("Attempt to send unsupported message type=" + httpMessageType + "\n" + messageForLog);
		}
		
		httpComm.sendRequest(params, bytes);
	}
	
	public static void sendMessage(String epmIp, int port, int agentId, HttpMessageType httpMessageType, String accountKey, String externalIp) throws Exception {
		setExternalIp(externalIp);
		sendMessage(epmIp, port, agentId, httpMessageType, accountKey);
	}
	
	public static void sendMessage(Boolean ssl, String epmIp, int port, int agentId, HttpMessageType httpMessageType, String accountKey, String externalIp) throws Exception {
		setSSL(ssl);
		sendMessage(epmIp, port, agentId, httpMessageType, accountKey, externalIp);
	}
	
	public static HttpComm prepareHttpCom(String epmIp, int port, HttpMessageType httpMessageType) {
		HttpComm httpComm = null;

		try {
			prepareBaseUrl(epmIp, port);
			httpComm = new HttpComm(httpEpmUrl + httpMessageType);

		} catch (Throwable e) {
			logger.error("prepareHttpCom: got exception", e);
		}
		
		return httpComm;
	}
	
	/**
	 * Changes the suffix used by later prepareBaseUrl calls. httpEpmUrl keeps its old suffix until
	 * the next prepareHttpCom call.
	 */
	public static void changeToMacURL() {
		httpEpmUrlSuffix = "/MacAgent/";
		
	}
	
	/**
	 * Switches later URLs back to the default agent suffix, with the same timing as
	 * changeToMacURL.
	 */
	public static void changeToHttpAgentURL() {
		httpEpmUrlSuffix = "/Httpagent/";
	}

	public static String prepareBaseUrl(String epmIp, int port) {
		String epmAndPort = epmIp + ":" + Integer.toString(port); 
		httpEpmUrl = "http://" + epmAndPort + httpEpmUrlSuffix;
		if (Configuration.epmSsl) httpEpmUrl = httpEpmUrl.replace("http://", "https://");
		
		logger.debug("Using httpEpmUrl=" + httpEpmUrl);
		return httpEpmUrl;
	}

	/**
	 * Manual run: it registers one agent, sends a static report and a tuple, and prints the
	 * results. Each step catches and prints its own exception, and the run ends early if no agent
	 * id comes back.
	 */
	public static void main(String[] args) {
		initLog();	// simulator mode

		// The first argument gives the server host and the second the port, with port 80 as the
		// default. A non-numeric port throws NumberFormatException before any request is made.
		String epmIp = args.length > 0 ? args[0] : "172.16.14.101";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		
		// SSL is fixed off here, so the trust setup on the next line never runs in this method.
		Configuration.epmSsl = false;
    	if (Configuration.epmSsl) SslHelper.trustSelfSignedSSL();
		
		// send client handshake message
		String agentVersionValue = "AG8.1";
		String hostname18 = "httpEp1";
		String host2JasminFull = "host2JasminFull";
		String hostname3 = "host3";
		String deviceType = "Windows Tablet";
		String deviceTypeServer = "1"; //DesktopOS
		Integer agentIdhostname18 = null;
		Integer agentId2jasminAgentfull = null;
		Integer serverId1 = null;
		Integer pathIdAgentless = NO_PATH;
		Integer pathIdAgentfull = NO_PATH;

		try {
			// The full handshake runs here, so this call can block for up to about 80 seconds for
			// each registration attempt.
			agentIdhostname18 = sendHttpConnMessage(epmIp, port, agentVersionValue, hostname18, deviceType, false, false);
		} catch (Exception e) {
			System.err.println("sendHttpConnMessage");
			e.printStackTrace();
		}
		if (agentIdhostname18 == null) {
			System.err.println("Got null agent id");
			return;
		}
		System.out.println("agentIdhostname18=" + agentIdhostname18);

		// send agentless static report
		String staticAttributes = Configuration.DEF_USER_NAME_ATTR_ID+"=seagull,13=74176";
		// The user name attribute id comes from Configuration, and the remaining entries use
		// literal attribute ids in id=value form.
		String staticAttributes2 = Configuration.DEF_USER_NAME_ATTR_ID+"=JasminFull,13=74176,2=Windows 2005,4=2,5=A4,6=Exchange,Citrix,Reports,wss,7=1.6 Ghz to 2.4 Ghz,8=768 Mb to 2048 Mb,12=DNS-1,50=HQ,19=qa,23=25,25=1280,26=First-Domain.com,31=2006,11=172.16.0.2/13,18=Aviv";
		String staticAttributesServer = Configuration.DEF_USER_NAME_ATTR_ID+"=MrServer,13=741,2=Windows 2005,4=2,5=A4,6=Exchange,Citrix,Reports,wss,7=1.6 Ghz to 2.4 Ghz,8=768 Mb to 2048 Mb,12=DNS-1,50=HQ,19=qa,23=25,25=1280,26=First-Domain.com,31=2006,11=172.16.0.2/13,18=Aviv";
		try {
			sendHttpReportMessage(epmIp, port, agentIdhostname18, staticAttributes);
		} catch (Exception e) {
			System.err.println("sendHttpReportMessage");
			e.printStackTrace();
		}

		// send session messages
		try {
			// No session registration is made, so both printed path ids stay at NO_PATH.
			System.out.println("pathIdAgentless=" + pathIdAgentless);
		} catch (Exception e) {
			System.err.println("sendHttpSessionConnMessage");
			e.printStackTrace();
		}
		try {
			System.out.println("pathIdAgentfull=" + pathIdAgentfull);
		} catch (Exception e) {
			System.err.println("sendHttpSessionConnMessage");
			e.printStackTrace();
		}

		// send tuples
		
		String tupleData = "10,87,252,<10030=sapsrv001SQL_CHARACTERS_PLACE_HOLDER.acme.com,10047=PHI,10048=PHI,10050=PHI,10051=PHI><10016=PHI,10017=0.65,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=PHI,100106=PHI,100107=PHI,100108=PHI,100132=PHI>";
		String tupleData2 = "10,53,96,<10030=PHI,10047=agentless,10048=user3,10050=PHI,10051=PHI><10016=PHI,10017=3,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=PHI,100106=PHI,100107=PHI,100108=PHI,100132=PHI>";
		String tupleData3 = "10,53,96,<10030=PHI,10047=agentfull,10048=user4,10050=PHI,10051=PHI><10016=PHI,10017=4,10029=PHI,100100=PHI,100102=PHI,100103=PHI,100104=PHI,100105=PHI,100106=PHI,100107=PHI,100108=PHI,100132=PHI>";
		try {
			// The tuple goes through the NO_PATH overload, so its path becomes this agent's id
			// during body preparation.
			sendHttpTupleMessage(epmIp, port, agentIdhostname18, tupleData);
		} catch (Exception e) {
			System.err.println("sendHttpTupleMessage");
			e.printStackTrace();
		}
		
		try {
			String x = "20";
		} catch (Exception e) {
			System.err.println("EventLog");
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the class logger with a null path. The result tells whether a logger was produced,
	 * and sends should wait until it returns true.
	 */
	public static boolean initLog() {
		System.out.println("initLog: LOGGER_FILE_NAME=" + LOGGER_FILE_NAME);
		logger = TupleFilesUpdater.prepareLog(null, LOGGER_FILE_NAME, HttpCommManager.class.getName(), logger, logFile);
		return (logger != null);
	}

	/**
	 * Same as initLog(), but the logger location is taken from the given path.
	 */
	public static boolean initLog(String loggerPath) {
		logger = TupleFilesUpdater.prepareLog(loggerPath, LOGGER_FILE_NAME, HttpCommManager.class.getName(), logger, logFile);
		return (logger != null);
	}

	/**
	 * Builds the standard request parameters, with every value stored as a string. For example,
	 * epId 7, configId -1 and monitors 0 give {epId=7, configId=-1, enabledMonitorsConfigId=0}.
	 */
	public static Map<String, Object> createParams(int epId, int configId, int enabledMonitorConfigId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("epId", String.valueOf(epId));
		return createParams(configId, enabledMonitorConfigId, params);
	}

	/**
	 * Same parameters without epId, for requests that do not name an agent.
	 */
	public static Map<String, Object> createParams(int configId, int enabledMonitorConfigId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		return createParams(configId, enabledMonitorConfigId, params);
	}

	/**
	 * Adds the two configuration ids to the given map and returns that same map, not a copy.
	 */
	private static Map<String, Object> createParams(int configId, int enabledMonitorConfigId, HashMap<String, Object> params) {
		params.put("configId", String.valueOf(configId));
		params.put("enabledMonitorsConfigId", String.valueOf(enabledMonitorConfigId));
		return params;
	}
}
