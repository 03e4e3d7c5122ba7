/*
 * Drives an agent once it is fully connected, routing script messages to senders and server
 * replies to connection, configuration, redirect and session-handshake handling. Own-agent tuples
 * (path id -1) go out at once as binary, MAC JSON or ARC JSON according to Configuration, or are
 * batched per endpoint until the endpoint changes, a count limit is passed or summed timestamps
 * reach one minute. Session tuples start a handshake when no session context exists, wait while
 * the context awaits its id, and are sent under the server path id once a path id or mobile id
 * reply connects it. The batching agent and batch count are static, so batching state is shared by
 * all agents.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextHttp;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager.CommunicationMode;
import com.evvirex.agentSimulator.simulator.agentManager.SessionContext;
import com.evvirex.agentSimulator.simulator.agentManager.SessionContext.SessionHandShakeMsgType;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.AwaitingSessionIDState;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.SessionConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingCommandMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingConfigurationMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMobileIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingNewConfigurationExistMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingPathIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingRedirectMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingUnknownEpIdMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingConfigurationErrorsMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingKeepAliveMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMegaTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMegaTupleWithAccurateTimestampMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionDisconnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionUpdateMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage.AttributeData;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectSessionMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptEventLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptKeepAliveMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMobileMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleJsonMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.model.StaticSession;
import com.evvirex.agentSimulator.simulator.model.Tuple;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;
import com.evvirex.agentSimulator.simulator.statistics.StatisticsManager;
import com.evvirex.agentSimulator.simulator.util.RandUtil;
import com.evvirex.agentSimulator.simulator.util.ReportUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The handlers call sendMessage, onDisconnectMessage, onCommandMessage, onConnectionLostMessage
 * and onUnexpectedMessage, which are not defined in this class and are inherited.
 */
public class FullyConnectedState extends AbstractState implements AgentState {

    /**
     * Created eagerly when the class loads, so instance() never has to check for null or
     * synchronize to build it.
     */
    private static FullyConnectedState instance = new FullyConnectedState();
    
    private static Logger logger = Logger.getLogger(FullyConnectedState.class.getName());
    /**
     * Counts instance() calls. It is a boxed Integer, so ++ and -- replace the reference, and both
     * run while holding the class lock rather than a lock on the value.
     */
    private static Integer counter = new Integer(0);

    /**
     * Local session path ids whose handshake could not start for lack of data, so the error is
     * logged only the first time an id is met. For example, two tuples for path 12 with no user
     * name and no IP give one error and one onUnexpectedMessage call, and neither tuple goes any
     * further.
     */
    Set<Integer> pathIdsToIgnore = new HashSet<Integer>();
    //contains data that is accumulated for sending. key of map - virtual EP id (tuple path ID).
    //value - map of app type to a map of contextual data string to lists of monitored attributes
    private Map<Integer, Map<Integer, Map<String, List<List<AttributeData>>>>> virtualEpIdToData = new HashMap<Integer, Map<Integer,Map<String,List<List<AttributeData>>>>>();
    
    /**
     * First ARC tuple of the current batch. Later tuples contribute only their first line, which
     * is appended into this same object, and the object is then sent as the whole batch.
     */
    private ScriptArcTupleMessage accumulatedTupleStructure;
    /**
     * Agent whose tuples are being batched. A flush sends through this context, not the caller's,
     * so the batch goes out under the agent that produced it even when another agent's tuple
     * triggered the flush.
     */
    private static AgentContext currentAgentContext;
    /**
     * Tuples in the current batch. The test is counter <= tuplesAccumulationLimit before
     * incrementing, and a new batch starts at 1, so with a limit of 3 the starting tuple plus
     * three more are batched and the fifth tuple starts a new batch.
     */
    private static int tupleAccumulationCounter = 0;
    /**
     * Sum of the getTimestamp() values of the batched tuples, compared as milliseconds with
     * ONE_MINUTE_IN_MILLIS and reset to zero by the flush methods.
     */
    private long timeAccumulation = 0;
    /**
     * 60 seconds times 1000 milliseconds; reaching it forces the current batch to be sent.
     */
    private final long ONE_MINUTE_IN_MILLIS = 60000; 
    
    /**
     * Each call counts itself before returning the single shared object; callers never get a fresh
     * state object.
     */
    public static FullyConnectedState instance() {
        incrementCounter();
        return instance;
    }
    
    /**
     * Takes the class lock so concurrent instance() calls are each counted once.
     */
    protected static void incrementCounter() {
        synchronized (FullyConnectedState.class) {
            FullyConnectedState.counter++;
        }
    }
    
    /**
     * Decrements and returns the new value in one locked step. After three instance() calls the
     * first getCounter() returns 2 and the next returns 1.
     */
    public int getCounter() {
        int retVal;
        synchronized (FullyConnectedState.class) {
            retVal = --counter;
        }
        return retVal;
    }
    

    /**
     * Dispatches by runtime type in a fixed order, so a message matching an earlier test never
     * reaches a later branch. Types that match none go to onUnexpectedMessage.
     * ScriptStaticMobileMessage can arrive here only through the ScriptStaticMessage test.
     */
    @Override
    public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) throws IOException{

        if(message instanceof ScriptDisconnectMessage){
            onDisconnectMessage(context,logger);
        }
        else if(message instanceof ScriptTupleMessage){
            onTupleMessageArrival(message, context);
        }
        else if(message instanceof ScriptArcTupleMessage){
            onArcTupleMessage(message, context);
        }
        else if(message instanceof ScriptStaticMessage){
            onStaticMessageArrival(context, message);
        }
        else if(message instanceof ScriptLogMessage){
            // Log lines are dropped silently once the agent is stopped.
            if(context.isAgentStoped()){
                return;
            }
            sendMessage(context, ((ScriptLogMessage)message).getOutgoingMessage());
        } else if (message instanceof ScriptDisconnectSessionMessage) {
            sessionDisconnectMessageHandle(context, (ScriptDisconnectSessionMessage) message);
        } else if (message instanceof ScriptKeepAliveMessage) {
            keepAliveMessageHandle(context, (ScriptKeepAliveMessage) message);
        } else if (message instanceof ScriptEventLogMessage) {
            onEventLogMessageArrival(message, context);
        } else{
            onUnexpectedMessage(context,logger,message);
        }
    }

	/**
	 * Sends static attribute values as a JSON report over HTTP for MAC mode. A StaticSession keyed
	 * by the agent's global id carries the values, and the request goes to the agent's EPM address
	 * and port with params built from the global id and -1, -1. The context must be an
	 * AgentContextHttp: the cast sits before the try, so any other type escapes as a
	 * ClassCastException, while failures inside the try are only logged.
	 */
	public void sendStaticMacMessage(AgentContext context, ScriptStaticMessage message) {
		AgentContextHttp agentContextHttp = (AgentContextHttp) context;
		try {
			StaticSession staticSession = new StaticSession(context.getGlobalId());
			staticSession.setSingleAttrValues(message.getAttributesData());
			HttpComm httpComm = HttpCommManager.prepareHttpCom(agentContextHttp.getEpmIp(), agentContextHttp.getPort(),
					HttpMessageType.Report);
			Map<String, Object> params = HttpCommManager.createParams(context.getGlobalId(), -1, -1);
			httpComm.sendRequest(params, staticSession.getAsJson().getBytes());
		} catch (Exception e) {
			String err = "Exception while sending static MAC message. epmIp=" + agentContextHttp.getEpmIp() + ", port="
					+ agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() + ", staticMessage="
					+ message + "\ne=" + e;
			logger.error(err, e);
		}
	}
    
	/**
	 * Picks one route per message. Session mobile reports go through the session lookup, mobile
	 * agents send the mobile form stamped with their global id, MAC mode posts JSON over HTTP, and
	 * every other case sends the binary message. For a stopped agent nothing happens, not even the
	 * recording at the end.
	 */
	private void onStaticMessageArrival(AgentContext context, ScriptDelayedMessage message) throws IOException {
        if (context.isAgentStoped()) {
        	logger.info("agent is stopped");
            return;
        }
        if (message instanceof ScriptStaticMobileMessage) {
            sessionContextOutgoingStaticMobileMessageHandle(context, (ScriptStaticMobileMessage) message);
        } else {
            if (context.isMobile()) {
                sendMessage(context, ((ScriptStaticMessage) message).getMobileOutgoingMessage(context.getGlobalId()));
            } else {	
            	if (Configuration.communicationMode == CommunicationMode.MAC) {
            		sendStaticMacMessage(context, (ScriptStaticMessage) message);
            	} else {
            		sendStaticMessage(context, (ScriptStaticMessage) message);
            	}
            }
        }
        // The message is remembered on the context whichever route ran, even when the MAC post
        // failed and was only logged. The cast also requires session mobile reports to be
        // ScriptStaticMessage instances.
        context.setStaticAtributeMessage((ScriptStaticMessage) message);
    }

	/**
	 * Protected so a subclass can change how static messages leave; here the binary form is sent.
	 */
	protected void sendStaticMessage(AgentContext context, ScriptStaticMessage message) throws IOException {
		sendMessage(context, message.getOutgoingMessage());
	}

    /**
     * The physical id is set before getOutgoingMessage builds the outgoing message, so that
     * message carries this agent's global id.
     */
    private void onEventLogMessageArrival(ScriptDelayedMessage message, AgentContext context) throws IOException {
        if (context.isAgentStoped()) {
            return;
        }
        ScriptEventLogMessage eventLogMessage = (ScriptEventLogMessage) message;
        eventLogMessage.physicalId = context.getGlobalId();
        sendMessage(context, eventLogMessage.getOutgoingMessage());
    }

    /**
     * Resolves the ARC tuple's path id before sending. -1 means the agent's own data and becomes
     * its global id; any other value is a local session id and is replaced by that session's EPM
     * path id. For example, a tuple with path id 7 whose session holds EPM path id 1234 is sent or
     * batched as 1234. Send errors are logged and not rethrown.
     */
    private void onArcTupleMessage(ScriptDelayedMessage message, AgentContext context) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("onArcTupleMessage: agentIdString=" + context.getIdString() + ", message: " + message);
        }
        if (context.isAgentStoped()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Agent is stopped, not processing tuple, agentIdString=" + context.getIdString());
            }
            return;
        }
        ScriptArcTupleMessage tuple = (ScriptArcTupleMessage) message;
        tuple.physicalId = context.getGlobalId();
        if (tuple.pathId == -1) {
            tuple.pathId = context.getGlobalId();
        } else {
           SessionContext currSessionContext = context.getSessionContext(tuple.pathId);
           if (currSessionContext == null) {
        	   logger.error("Could not find session context for tuple pathid=" + tuple.pathId + ", seems your connection files do not fit your tuple files");
        	   // A tuple naming an unknown session stops the whole simulator, and the return keeps
        	   // this tuple from being sent.
        	   Simulator.stop();
        	   return;
           }
            tuple.pathId = currSessionContext.getEPMPathId();
        }
        try {
            sendTupleOrAccumulate(context, tuple);
        } catch (Exception e) {
            logger.error("Exception while trying to send tuple." + context.getIdString() + "\nmessage=\n" + message + "\n", e);
        }
 
    }
    

    /**
     * Own-agent tuples (path id -1) take the agent's global id and go straight to sending or
     * batching. Session tuples keep their local path id here, because the session handler needs it
     * to find the session context and rewrites it only once the session is connected. In
     * no-sessions mode session tuples are discarded instead.
     */
    private void onTupleMessageArrival(ScriptDelayedMessage message, AgentContext context) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("onTupleMessageArrival: agentIdString=" + context.getIdString() + ", message: " + message);
        }
        if (context.isAgentStoped()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Agent is stopped, not processing tuple, agentIdString=" + context.getIdString());
            }
            return;
        }
        
        ScriptTupleMessage tuple = (ScriptTupleMessage) message;
        tuple.physicalId = context.getGlobalId();
        if (tuple.pathId == -1) {
            tuple.pathId = context.getGlobalId();
            try {
                sendTupleOrAccumulate(context, tuple);
            } catch (Exception e) {
                logger.error("Exception while trying to send tuple." + context.getIdString() + "\nmessage=\n" + message + "\n", e);
            }
        } else {
            if (Configuration.noSessionsMode) {
                logger.debug("No sessions mode. Discarding session tuple");
            } else {
                logger.debug("AgentId:" + context.getLocalId() + " Handling Tuple Message for another EP (agent/agentless)");
                sessionContextOutgoingMessageHandle(context, tuple);
            }
        }
    }
    
    /**
     * Builds ARC JSON for one tuple and posts it as an HTTP tuple message, after first skipping
     * tuples whose monitor id is excluded for this host. A ScriptArcTupleJsonMessage already holds
     * JSON and only needs the physical id filled in; any other tuple is converted by
     * Tuple.generateArcTupleByGson. The context must be an AgentContextHttp.
     */
    private void sendTupleByGson(AgentContext context, ScriptTupleMessage tuple) throws Exception {
    	AgentContextHttp agentContextHttp = (AgentContextHttp) context;
    	if (isExlucdeApplication(agentContextHttp, tuple)) {
    		return;
    	}
    	String json;
    	if (tuple instanceof ScriptArcTupleJsonMessage) {
    		json = ((ScriptArcTupleJsonMessage)tuple).getJsonWithPhysicalIdSet(agentContextHttp.getGlobalId());
    	} else {
    		json = Tuple.generateArcTupleByGson(tuple);
    	}
    	logger.trace("json=" + json);
    	OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
    	byte[] msgData = msg.encodeByContent(json);
    	HttpCommManager.sendHttpTupleMessage(agentContextHttp, msgData);
    }
    
    /**
     * MAC counterpart of the ARC sender: converts the tuple to ARC JSON and posts it with params
     * built from the global id and -1, 0. The post is made by HttpCommManager rather than through
     * the context.
     */
    private void sendMacTupleByGson(AgentContext context, ScriptTupleMessage tuple) throws Exception {
    	String jsonArc = Tuple.generateArcTupleByGson(tuple);
    	logger.trace("sendMacTupleByGson:" + jsonArc);
    	Map<String, Object> params = HttpCommManager.createParams(context.getGlobalId(), -1, 0);
    	HttpCommManager.sendMacTupleMessage(params, jsonArc.getBytes());

    }
    
    /**
     * In debug-URL mode the current tuple file name is tracked. A tuple from the first tuple file
     * whose name differs from the tracked one sets the HTTP loop-counter reset, marking that the
     * script has started over. The tuple is then batched, or sent as MAC JSON, ARC JSON or binary.
     * The JSON forms are used only when useIdFormatInput is set, so with that flag off every mode
     * sends binary.
     */
    private void sendTupleOrAccumulate(AgentContext context, ScriptTupleMessage tuple) throws Exception {
        if (Configuration.debugModeUrl) {
            if (ScriptReaderManager.isFirstTupleFileName(tuple.tupleFileName) && !tuple.tupleFileName.equals(HttpComm.getCurrFileName())) {
                HttpComm.setResetLoopCounter(true);
            }
            HttpComm.setCurrFileName(tuple.tupleFileName);
        }   
        
        if (Configuration.accumulateTuples) {
            aggregateTuplesPerEp(context, tuple);
        } else {
        	if (Configuration.useIdFormatInput && Configuration.communicationMode.equals(CommunicationMode.MAC)) {
        		sendMacTupleByGson(context, tuple);
        	}
        	else if (Configuration.useIdFormatInput && Configuration.communicationMode.equals(CommunicationMode.ARC)) {
        		sendTupleByGson(context, tuple);
        	} else {
        		sendMessageHelper(context, tuple);
        	}
        }
    }
    
    /**
     * ARC tuples skip the debug-URL tracking and the encoding choice. They are batched, or handed
     * to the ARC sendMessageHelper overload, which is picked at compile time from the parameter
     * type.
     */
    private void sendTupleOrAccumulate(AgentContext context, ScriptArcTupleMessage tuple) throws Exception {
        if (Configuration.accumulateTuples) {
            aggregateArcTuplesPerEp(context, tuple);
        } else {
            sendMessageHelper(context, tuple);
        }
    }

    /**
     * Batches ARC tuples for one agent and one path id into a single ARC tuple. A tuple joins the
     * batch when its physical id matches the batching agent, its path id matches the recorded path
     * and the count limit allows; once the summed time reaches one minute the batch is sent and
     * emptied. Any other tuple first flushes the old batch through the old agent and then becomes
     * the start of a new batch.
     */
    private void aggregateArcTuplesPerEp(AgentContext context, ScriptArcTupleMessage tuple) throws Exception {
        // The time is added before the test, so it counts even when this tuple starts a new batch,
        // but the flush then resets the sum to zero. For example, a sum of 50000 plus a 20000
        // tuple from another endpoint gives 70000, the flush sets it to 0, and the new batch
        // starts from 0.
        timeAccumulation += tuple.getTimestamp();
        // On the first call ever, the batching agent and path are seeded so that the first tuple
        // passes the test below.
        if (currentAgentContext == null) {
            currentAgentContext = context;
            currentAgentContext.currentSessionPathIdForAccumulation = tuple.pathId;
        }

        if (currentAgentContext != null && tuple.physicalId == currentAgentContext.getGlobalId() &&
                tuple.pathId == currentAgentContext.currentSessionPathIdForAccumulation &&
                tupleAccumulationCounter <= Configuration.tuplesAccumulationLimit) {
            if (accumulatedTupleStructure == null) {     
                accumulatedTupleStructure = tuple;
            } else {
                // Only the first line of the incoming tuple is copied into the batch.
                accumulatedTupleStructure.addTupleLine(tuple.getFirstTupleLine());
            }
            tupleAccumulationCounter++;
            // Time is checked after adding, so the tuple that crosses one minute is sent inside
            // the batch it completes. The next tuple then starts from a null structure and a count
            // of 0.
            if (timeAccumulation >= ONE_MINUTE_IN_MILLIS) {
                if (logger.isTraceEnabled()) {
                    logger.trace("aggregateTuplesPerEp: sending measurements triggered by time (time accumulation > 1 min)");                
                }
                sendArcAccumulationOfMeasurements(accumulatedTupleStructure); 
                accumulatedTupleStructure = null;
                tupleAccumulationCounter = 0;
            }

        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("num of accumulated tuples =" + (tupleAccumulationCounter) + ", " + currentAgentContext.getIdString() + ", currentPathId="
                        + currentAgentContext.currentSessionPathIdForAccumulation);
            }
            // Counts the tuple that starts the new batch.
            tupleAccumulationCounter = 1;

            // Flushes through currentAgentContext before that field is switched. A null structure,
            // left behind by a time flush, sends nothing but still resets the time sum.
            sendArcAccumulationOfMeasurements(accumulatedTupleStructure);    
            currentAgentContext = context;
            currentAgentContext.currentSessionPathIdForAccumulation = tuple.pathId;
            accumulatedTupleStructure = tuple;
        }
        
    }

    
    
    /**
     * Batches regular tuples from one agent into a nested map keyed by path id, then app type,
     * then contextual-data string, holding monitored-attribute rows; the map is later sent as one
     * mega tuple. A tuple joins when it comes from the batching agent, the count limit allows and
     * the summed time is still under one minute; otherwise the batch is flushed and the tuple
     * starts a new map. Tuples with excluded monitor ids return before their time is added.
     */
    private void aggregateTuplesPerEp(AgentContext context, ScriptTupleMessage tuple) throws Exception {
        if (isExlucdeApplication(context, tuple)) {
        	return;
        }
        timeAccumulation += tuple.getTimestamp();
        // Unlike the ARC batcher, the time test is part of the join test, so the tuple that pushes
        // the sum to one minute starts the next batch. For example, 55000 plus 10000 gives 65000,
        // the old batch is sent and this tuple opens the new one.
        if (currentAgentContext != null && tuple.physicalId == currentAgentContext.getGlobalId() && 
                tupleAccumulationCounter <= Configuration.tuplesAccumulationLimit && timeAccumulation < ONE_MINUTE_IN_MILLIS)  { // same ep in "queue"       	
            tupleAccumulationCounter++;
           
            
            // Missing levels are created on demand, so tuples for several path ids, app types or
            // contextual strings share one batch.
            Map<Integer, Map<String, List<List<AttributeData>>>> tupleTypeToContextualsAndMAs = virtualEpIdToData.get(tuple.pathId);
            if (tupleTypeToContextualsAndMAs == null) {
            	tupleTypeToContextualsAndMAs = new HashMap<Integer, Map<String,List<List<AttributeData>>>>();
            	virtualEpIdToData.put(tuple.pathId, tupleTypeToContextualsAndMAs);
            }
            Map<String, List<List<AttributeData>>> contextualsToMonitoredAttributes = tupleTypeToContextualsAndMAs.get(tuple.appType); 
            if (contextualsToMonitoredAttributes == null) {
            	contextualsToMonitoredAttributes = new HashMap<String, List<List<AttributeData>>>();
            	tupleTypeToContextualsAndMAs.put(tuple.appType, contextualsToMonitoredAttributes);
            }
            // The first tuple's own monitoredData list is stored, and rows from later tuples with
            // the same keys are appended to that list. For example, two tuples for path 5, app
            // type 2 and contextual "x", each with one row, leave {5:{2:{"x":[row1,row2]}}}.
            List<List<AttributeData>> maDataLists = contextualsToMonitoredAttributes.get(tuple.contextualDataStr);
            if (maDataLists == null) {            	
            	contextualsToMonitoredAttributes.put(tuple.contextualDataStr, tuple.monitoredData);
            } else {
            	maDataLists.addAll(tuple.monitoredData);
            }

        } else {
        	// Both messages are trace only. The second also covers the first tuple ever, when no
        	// batching agent exists yet.
        	if(timeAccumulation >= ONE_MINUTE_IN_MILLIS) {
        		logger.trace("aggregateTuplesPerEp: sending measurements triggered by time (time accumulation > 1 min)");
        	}
        	else {
        		logger.trace("aggregateTuplesPerEp: sending measurements triggered by ep change or accumulation limit");
        	}
        	
        	if(logger.isTraceEnabled() && currentAgentContext != null) {
            	logger.trace("num of accumulated tuples =" + tupleAccumulationCounter + ", " + currentAgentContext.getIdString());
            }
        	tupleAccumulationCounter = 1;      

            // Sends the old batch through the old agent before currentAgentContext is switched.
            sendCurrentAccumulationOfMeasurements();

            // Every normal return from the flush leaves an empty map, so this log is a consistency
            // check and changes nothing.
            if (virtualEpIdToData.size() != 0) {
                logger.error("\n**************** virtualEpIdToData expected to be empty but size=" + virtualEpIdToData.size() + " ****************"); 
            }
            
            currentAgentContext = context;
            // The new batch holds just this tuple, under its path id, app type and contextual
            // string.
            Map<String, List<List<AttributeData>>> contextualsAndMAsList = new HashMap<String, List<List<AttributeData>>>( );
            contextualsAndMAsList.put(tuple.contextualDataStr, tuple.monitoredData);
            Map<Integer, Map<String, List<List<AttributeData>>>> tupleTypeToData = new HashMap<Integer, Map<String,List<List<AttributeData>>>>();
            tupleTypeToData.put(tuple.appType, contextualsAndMAsList);
            virtualEpIdToData.put(tuple.pathId, tupleTypeToData);
            
        }
    }
    

    
    
    /**
     * Sends through the batching agent, not the caller. The time sum is reset even when there was
     * nothing to send.
     */
    private void sendArcAccumulationOfMeasurements(ScriptArcTupleMessage tuple) throws Exception {
        if (tuple != null) {
            sendMessageHelper(currentAgentContext, tuple);
        }
        timeAccumulation = 0;
    }

    /**
     * Sends the whole map as one mega tuple through the batching agent. An empty map sends nothing
     * and also leaves the time sum unchanged.
     */
    private void sendCurrentAccumulationOfMeasurements() throws Exception {
        if (virtualEpIdToData != null && virtualEpIdToData.size() != 0) {      	
            
            sendMessageHelper(currentAgentContext, virtualEpIdToData);

            // A new map is assigned rather than clearing the sent one, so the map handed to the
            // outgoing message is not changed afterwards.
            virtualEpIdToData = new HashMap<Integer, Map<Integer,Map<String,List<List<AttributeData>>>>>();

            timeAccumulation = 0;
        }
    }
    
    /**
     * Routes server messages by runtime type; a null message is logged and ignored before any type
     * test.
     */
    @Override
    public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException{
        if(message == null){
            logger.error(context.getIdString() + " Unexpected incoming message in FullyConnected state , message:"  + message);
            return;
        }
        
        if(message instanceof IncomingLostConnectionMessage){
            onConnectionLostMessage(context,logger);
        }
        else if(message instanceof IncomingCommandMessage){
            onCommandMessage(message,context,logger);
        }
        else if(message instanceof IncomingConfigurationMessage){
            logger.info(context.getIdString() + " received new Configuration ");
            // A configuration push is answered with a configuration-errors message.
            sendMessage(context,new OutgoingConfigurationErrorsMessage());
        }
        else if(message instanceof IncomingNewConfigurationExistMessage){
            logger.debug(context.getIdString() + " received IncomingNewConfigurationExistMessage");
        }
        else if(message instanceof IncomingUnknownEpIdMessage){
            logger.error(context.getIdString() + " received IncomingUnknownEpIdMessage");
            // An unknown endpoint id makes the context release its resources.
            context.closeResources();
        }
        else if (message instanceof IncomingPathIdMessage) {
            sessionContextIncomingMessageHandle(context,message);
        } else if (message instanceof IncomingMobileIdMessage) {
            logger.info(context.getIdString() + " received path id for mobile device (session mode)");
            // Mobile id replies finish a mobile session handshake through the same handler as path
            // id replies.
            sessionContextIncomingMessageHandle(context,message);
        } else if (message instanceof IncomingRedirectMessage) {
            int newEpmId = ((IncomingRedirectMessage)message).epmId;
            logger.info(context.getIdString() + " received a redirect message To EPM ID(" + newEpmId + ")");
            // A redirect hands the new EPM id to the context.
            context.redirect(newEpmId);
        } else{
            logger.error(context.getIdString() + " Unexpected incoming message in FullyConnected state , message:"  + message);
        }
    }


    /**
     * Session mobile reports follow the session state. While the session awaits its id they are
     * handled like waiting tuples; once it is connected they are sent stamped with the session's
     * EPM path id. With no session context they are dropped without a log.
     */
    private void sessionContextOutgoingStaticMobileMessageHandle(AgentContext context, ScriptStaticMobileMessage mobileReportMsg) throws IOException {
        int localPathId = mobileReportMsg.getMobileSessionLocalId();
        SessionContext currSessionContext = context.getSessionContext(localPathId);
        if (currSessionContext != null) {
            if (currSessionContext.getSessionState() instanceof AwaitingSessionIDState) {
                sessionContextOutgoingMessageHandleInAwaitingSessionIdState(context,mobileReportMsg,localPathId);
            } else if (currSessionContext.getSessionState() instanceof SessionConnectedState) {
                sendMessage(context, mobileReportMsg.getMobileOutgoingMessage(currSessionContext.getEPMPathId()));
            }
        }
    }
    
    /**
     * Handles tuples addressed to a session by local path id. With no session context the tuple
     * starts a handshake, and while the context awaits its id the tuple waits or triggers a
     * resend. Once the session is connected the tuple is sent under the EPM path id, unless it
     * carries a my-path-id attribute, which starts a re-handshake instead.
     */
    private void sessionContextOutgoingMessageHandle(AgentContext context, ScriptTupleMessage tuple) throws IOException {
        Integer localPathId = tuple.pathId;
        SessionContext currSessionContext = context.getSessionContext(localPathId);
        if (currSessionContext != null) {
            if (currSessionContext.getSessionState() instanceof AwaitingSessionIDState) {
                sessionContextOutgoingMessageHandleInAwaitingSessionIdState(context,tuple,localPathId);

            } else if(currSessionContext.getSessionState() instanceof SessionConnectedState) {
                Integer myPathId = null;
                Integer clientPathId = null;
                //check data of tuple for re-handshake trigger with My PathId 
                Integer myPathAttrID = Configuration.getMyPathAttrID();
                //check data of tuple for re-handshake trigger with client PathId 
                Integer clientPathPhysicalAttrId = Configuration.getClientPathPhysicalAttrId();
                
                // The substring test is only a cheap pre-filter that avoids parsing. The exact
                // attribute-id match happens in the loop below, so a false hit, such as one id's
                // text inside a longer number, only costs a parse.
                if (tuple.contextualData == null && (tuple.contextualDataStr.contains(myPathAttrID.toString()) || tuple.contextualDataStr.contains(clientPathPhysicalAttrId.toString())) ) {
                    try {
                        tuple.contextualData = LineParser.parseContextuals(true, tuple.contextualDataStr);
                    } catch (ParsingException e) {
                        String message = "sessionContextOutgoingMessageHandle: Exception while parsing contextuals=" + tuple.contextualDataStr + ", discarding";
                        logger.error(message, e);
                        return;
                    }
                }
                if (tuple.contextualData != null) {               
                    Iterator<?> it = tuple.contextualData.iterator();  
                    while(it.hasNext()){
                        AttributeData ad = (AttributeData) it.next();
                        if (ad.attId.equals(myPathAttrID)) {
                            try {
                                // The first value is taken as the id text. A non-numeric value is
                                // reported and the tuple goes no further.
                                myPathId = Integer.valueOf((String)ad.values[0]);
                            } catch (NumberFormatException nfe) {
                                logger.error("AgentId:" + context.getLocalId() + " Failed to parse My PathId (-2) - should be int - input error. My PathId:" + myPathId + ".");
                                onUnexpectedMessage(context, logger, tuple);
                                return;
                            }
                        } 
                        if (ad.attId.equals(clientPathPhysicalAttrId)) {
                            try {
                                clientPathId = Integer.valueOf((String)ad.values[0]);
                            } catch (NumberFormatException nfe) {
                                logger.error("AgentId:" + context.getLocalId() + " Failed to parse Client PathId (for My PathID) (-4) - should be int - input error. Client PathId:" + clientPathId + ".");
                                onUnexpectedMessage(context, logger, tuple);
                                return;
                            }
                        }    
                    }
                }
               
                // The path id is rewritten to the EPM path id before sending, so batching keys and
                // sent messages use the server's id. Mobile agents send directly, passing the EPM
                // path id for both id arguments; send errors on the other path are logged without
                // rethrowing.
                if (myPathId == null) {
                    logger.debug("AgentId:" + context.getLocalId() + " Session (pathId=" + localPathId + ") is In SessionConnectedState. Proceed with Tuple Sending.");
                    tuple.pathId = currSessionContext.getEPMPathId();
                    if (context.isMobile()) {
                        if (context.isWithAccurateTimestamp()) {
                            sendMessage(context, tuple.getOutgoingMessageWithAccurateTimestamp(currSessionContext.getEPMPathId(), currSessionContext.getEPMPathId()));
                        } else {
                            sendMessage(context, tuple.getOutgoingMessage(currSessionContext.getEPMPathId(), currSessionContext.getEPMPathId()));
                        }
                    } else {
                        try {
                            sendTupleOrAccumulate(context, tuple);
                        } catch (Exception e) {
                            logger.error("Exception while trying to send tuple for session, " + context.getIdString() + ", tuple=" + tuple);
                        }
                    }
                } else {
                    // In this state a client path id matters only together with a my-path-id; on
                    // its own it is ignored.
                    sessionMypathIdUpdateConnectionHandle(context,currSessionContext,tuple,myPathId,clientPathId);
                }
            }
        } else {
            // If no session context creates a session. (for Tuple that has contextual data)
            Integer physicalId = context.translateVirtualId(tuple.pathId);
            
            //check data of tuple for reconnecting to client pathId
            Integer clientPathId = extractSessionReconectData(context,tuple);
            // A session with neither a translated physical id nor a client path id counts as
            // agentless. Any other session is saved with its physical id and counted as agentfull,
            // and that physical id can still be null when only the client path id was found.
            if (physicalId == null && clientPathId == null) {
                //push into agentless queue
                Configuration.saveSessionTupleMessage(context.getLocalId(), null, tuple);
                ReportUtil.debug("StatisticsManager.instance().incrementAgentlessSessionsNum() START", this.getClass().getSimpleName());
                StatisticsManager.instance().incrementAgentlessSessionsNum();
                ReportUtil.debug("StatisticsManager.instance().incrementAgentlessSessionsNum() END", this.getClass().getSimpleName());
            } else {
                //push into agent full queue
                Configuration.saveSessionTupleMessage(context.getLocalId(), physicalId, tuple);
                ReportUtil.debug("StatisticsManager.instance().incrementAgentfullSessionsNum() START", this.getClass().getSimpleName());
                StatisticsManager.instance().incrementAgentfullSessionsNum();
                ReportUtil.debug("StatisticsManager.instance().incrementAgentfullSessionsNum() END", this.getClass().getSimpleName());
            }
            try {
                // sessionConnectionHandle iterates contextualData, so it is parsed here when
                // absent or empty. On a parse error the tuple is dropped after it has already been
                // saved and counted above.
                if (tuple.contextualData == null || tuple.contextualData.size() == 0) {
                    tuple.contextualData = LineParser.parseContextuals(true, tuple.contextualDataStr);
                }
            } catch (ParsingException e) {
                String message = "sessionContextOutgoingMessageHandle: Exception while parsing contextuals=" + tuple.contextualDataStr;
                logger.error(message, e);
                return;
            }
            sessionConnectionHandle(context,tuple);
        }
       
    }
    
    /**
     * The accurate-timestamp form is chosen per context.
     */
    protected void sendMessageHelper(AgentContext context, ScriptTupleMessage tuple) throws Exception {
        if (context.isWithAccurateTimestamp()) {
            sendMessage(context, tuple.getOutgoingMessageWithAccurateTimestamp());
        } else {
            sendMessage(context, tuple.getOutgoingMessage());
        }    
    }
    
    /**
     * The mega tuple is stamped with the given context's global id; flushes pass the batching
     * agent here.
     */
    protected void sendMessageHelper(AgentContext context, Map<Integer,Map<Integer, Map<String, List<List<AttributeData>>>>> virtualEpIdToData) throws Exception {
		if (context.isWithAccurateTimestamp()) {
			sendMessage(context,
					new OutgoingMegaTupleWithAccurateTimestampMessage(context.getGlobalId(), virtualEpIdToData));
		} else {
			sendMessage(context, new OutgoingMegaTupleMessage(context.getGlobalId(), virtualEpIdToData));
		}
	}
    
    /**
     * In this class the ARC overload only prints a notice to standard error and sends nothing;
     * being protected, it can be overridden.
     */
    protected void sendMessageHelper(AgentContext context, ScriptArcTupleMessage tuple) throws Exception {
        System.err.println("shouldn't get here. Arc tuple should get us to agent state HttpFullyConnectedState, not FullyConnectedState");
    }

    /**
     * Handles a message for a session still waiting for its id. Because && binds tighter than ||,
     * the resend branch runs when waitForEpsToFullyConnect is set in HTTP mode, or in ARC mode
     * whatever that flag says; it resends the session update and drops the message. Otherwise the
     * message is discarded when ignoreOnTupleNoSession is set, or else put back on the agent
     * queue, with the put-back delay set when it is a tuple.
     */
    private void sessionContextOutgoingMessageHandleInAwaitingSessionIdState(AgentContext context, DelayedMessage message, Integer localPathId) {

        if (Configuration.waitForEpsToFullyConnect && Configuration.communicationMode == CommunicationMode.HTTP || 
        		Configuration.communicationMode == CommunicationMode.ARC) {
            try {
                // The session context is looked up again by local path id and the session update
                // is sent once more; both exception types are only logged.
                connectSession(context, context.getSessionContext(localPathId));
            } catch (IOException e) {
                logger.error("sessionContextOutgoingMessageHandleInAwaitingSessionIdState", e);
            } catch (Exception e) {
                logger.error("sessionContextOutgoingMessageHandleInAwaitingSessionIdState", e);
            }
            return;
        }
        
        if (Configuration.ignoreOnTupleNoSession){
            logger.debug("AgentId:" + context.getLocalId() + " Session Context (pathId=" + localPathId + ") is In AwaitingSessionIDState. Ignoring Message.");
            onUnexpectedMessage(context, logger, message);
            return;
        }
        logger.debug("AgentId:" + context.getLocalId() + " Session Context (pathId=" + localPathId + ") is In AwaitingSessionIDState. Putting message Back to Queue with delay " + Configuration.tupleSessionPutBackDelay + "(ms).");
        if (message instanceof ScriptTupleMessage) {
            ((ScriptTupleMessage)message).setTupleSessionHandshakeTriger(Configuration.tupleSessionPutBackDelay);
        }
        AgentManager.instance().enqueueMessage(message);

    }
    

    /**
     * Re-handshake for a connected session whose tuple names a my path id. The id must translate
     * to a physical agent, and when a client path id is given, that agent's session must resolve
     * to an EPM path id. The context gets either the client EPM path id and type MYPATHIDCLIENT,
     * or the physical id and type MYPATHID. It then rejoins the awaiting queue and a session
     * update is sent.
     */
    private void sessionMypathIdUpdateConnectionHandle(AgentContext context, SessionContext sessionContext, ScriptTupleMessage tuple, 
                                                       Integer myPathId, Integer clientPathId) throws IOException {
        logger.debug("AgentId:" + context.getLocalId() + " Session (pathId=" + sessionContext.getLocalPathId() +  ") is re-handshaking with My path Id. Agentless EP: " + myPathId + " is now agent EP.");
        Integer physicalId = null;
        Integer clientEpmPathId = null;
        physicalId = context.translateVirtualId(myPathId);
        if (physicalId == null) {
            logger.error("AgentId:" + context.getLocalId() + " No physical Agent that correlates to the My PathId value (-2) - input error or agent:" + myPathId + " didn't connected. My PathId:" + myPathId + ".");
            onUnexpectedMessage(context, logger, tuple);
            return;
        }
        if (clientPathId != null) {
            clientEpmPathId = AgentManager.instance().translateClientPathIdToEPMPathId(myPathId, clientPathId);
            if (clientEpmPathId == null) {
                logger.error("AgentId:" + context.getLocalId() + " Failed to retrieve Session Context from another agent  - No such Agent or no such Session context (or no EPMPathId) AgentId:" + myPathId + " Session Context Id:" + clientPathId + ".");
                onUnexpectedMessage(context, logger, tuple);
                return;
            }
            sessionContext.setClientPathId(clientEpmPathId); 
            sessionContext.setMsgType(SessionHandShakeMsgType.MYPATHIDCLIENT);
        } else {
            sessionContext.setPhysicalId(physicalId);
            sessionContext.setMsgType(SessionHandShakeMsgType.MYPATHID);
        }
        context.addSessionContextToAwaitingPathIdQ(sessionContext);
        logger.debug("AgentId:" + context.getLocalId() + " Session Status : Session Count=>" + context.getSessionCount() + " Session Awaiting Connected (Or reconnected - myPathId) Count=>" + context.getSessionAwaitingConnectionCount());

        connectSession(context, sessionContext);
        if(!Configuration.ignoreOnTupleSessionConnection){
            logger.debug("AgentId:" + context.getLocalId() + " Session (pathId=" + sessionContext.getLocalPathId() +  ") Is In Session Handshake Progress. Puting Tuple Back to Queue with delay " + Configuration.tupleSessionPutBackDelay + "(ms).");
            // Stripping the my-path-id attribute means the requeued tuple, found again by its
            // local path id, cannot start another re-handshake, because the my-path-id test then
            // finds nothing.
            removeFieldsToSetTupleMessage(tuple);
            tuple.pathId = sessionContext.getLocalPathId();
            tuple.setTupleSessionHandshakeTriger(Configuration.tupleSessionPutBackDelay);

            AgentManager.instance().enqueueMessage(tuple);
        }
    }
    
    /**
     * Returns the client path id from the tuple's contextuals, or null when it is absent,
     * unparsable or the contextual string fails to parse. When the attribute appears more than
     * once, the last parsable occurrence wins. Parsed contextuals are stored on the tuple for
     * later use.
     */
    private Integer extractSessionReconectData(AgentContext context,ScriptTupleMessage tuple) {
        Integer clientPathId = null;
        Integer clientPathPhysicalAttrId = Configuration.getClientPathPhysicalAttrId();
        if (tuple.contextualData == null && tuple.contextualDataStr.contains(clientPathPhysicalAttrId.toString()) ) {
            try {
                tuple.contextualData = LineParser.parseContextuals(true, tuple.contextualDataStr);
            } catch (ParsingException e) {
                String message = "sessionContextOutgoingMessageHandle: Exception while parsing contextuals=" + tuple.contextualDataStr + ", discarding";
                logger.error(message, e);
                return null;
            }
        }
        if (tuple.contextualData != null) {
            Iterator<?> it = tuple.contextualData.iterator();  
            while(it.hasNext()){
                AttributeData ad = (AttributeData) it.next();
                if (ad.attId.equals(clientPathPhysicalAttrId)) {
                    try {
                        clientPathId = Integer.valueOf((String)ad.values[0]);
                    } catch (NumberFormatException nfe) {
                        logger.error("AgentId:" + context.getLocalId() + " Failed to parse client PathId (-4) - should be int - input error. Client PathId:" + clientPathId + ".");
                    }
                }
            }
        }

        return clientPathId;

    }

    /**
     * Starts a handshake for a session that has no context yet. The contextuals are scanned for
     * user name, client IP, session type, client hostname, client path id and mobile identifier.
     * The handshake type then follows this priority: mobile identifier, client path id, translated
     * physical id, and finally agentless, which needs both user name and IP. The new context is
     * registered, queued as awaiting its id and announced with a session update, and the tuple is
     * normally put back to be sent once connected.
     */
    private void sessionConnectionHandle(AgentContext context, ScriptTupleMessage tuple) throws IOException {
        Integer virtualId = tuple.pathId;
        // The context is keyed by this local path id, unless a client path id attribute is
        // present, in which case that id becomes the key.
        Integer localPathId = context.translateToSessionLocalPathId(virtualId);
        String IP = null; 
        String userName = null;
        String sessionType = null;
        String clientHostName = null;
        Integer clientPathId = null;
        Integer clientEPMPathId = null;
        Integer physicalId = context.translateVirtualId(virtualId);
        String mobileIdentifier = null;       
        Iterator<?> it = tuple.contextualData.iterator();  
        while(it.hasNext()){
            AttributeData ad = (AttributeData) it.next();
            if (ad.attId.equals(Configuration.getUserNameAttrId())) {
                userName = (String)ad.values[0];
            }
            if (ad.attId.equals(Configuration.getClientIpAttrId())) {
                IP = (String)ad.values[0];
            }
            if (ad.attId.equals(Configuration.getSessionTypeAttrId())) {
                sessionType = (String)ad.values[0];
            }
            if (ad.attId.equals(Configuration.getClientHostnameAttrId())) {
                clientHostName = (String)ad.values[0];
            }
            if (ad.attId.equals(Configuration.getClientPathPhysicalAttrId())) {
                try {
                    clientPathId = Integer.valueOf((String)ad.values[0]);
                    if (clientPathId != null) {                 
                        // The client path id is resolved against the agent named by the tuple's
                        // path id; failure drops the tuple before any context is created.
                        clientEPMPathId = AgentManager.instance().translateClientPathIdToEPMPathId(virtualId, clientPathId);
                        if (clientEPMPathId == null) {
                            logger.error("AgentId:" + context.getLocalId() + " Failed to retrieve Session Context from another agent  - No such Agent or no such Session context (or no EPMPathId) AgentId:" + virtualId + " Session Context Id:" + clientPathId + ".");
                            onUnexpectedMessage(context, logger, tuple);
                            return;
                        }
                        // Only if CLIENTPATHPHYSICALIDATTRID exists use it as key for mapping
                        localPathId = clientPathId;
                    }
                } catch (NumberFormatException nfe) {
                    logger.error("AgentId:" + context.getLocalId() + " Failed to parse client PathId (-4) - should be int - input error. Client PathId:" + clientPathId + ".");
                    onUnexpectedMessage(context, logger, tuple);
                    return;
                }
            }
            if (ad.attId.equals(Configuration.getMobileIdentifierAttrId())) {
                mobileIdentifier = (String)ad.values[0];
            }
        }
        logger.debug("AgentId:" + context.getLocalId() + " No Session (pathId=" + localPathId +  ") Starting Session Handshake.");
        
        SessionHandShakeMsgType msgType;
        if (mobileIdentifier != null) {
            msgType = SessionHandShakeMsgType.MOBILE;
        } else if (clientPathId!=null) {
            msgType = SessionHandShakeMsgType.CLIENTPATHID;
        } else if (physicalId!=null) {
            msgType = SessionHandShakeMsgType.AGENTPHYSICALID;
        } else { 
            // For example, a tuple with no mobile identifier, client path id or physical id that
            // has a user name but no IP cannot start a handshake.
            if ((userName == null) || (IP == null)) {
                if(!pathIdsToIgnore.contains(localPathId)){
                    pathIdsToIgnore.add(localPathId);
                    logger.error("AgentId:" + context.getLocalId() + " Can't Start Session Handshake (pathId=" + localPathId +  ").  No user name and IP / or Client PathId / or physicalId  is provided for this session (an error in input data). ");
                    onUnexpectedMessage(context,logger,tuple);
                }
                return;
            }
            msgType = SessionHandShakeMsgType.AGENTLESS;
            if (clientHostName == null) {
                logger.warn("Agentless session without specification of client hostname. Simulation continues without client hostname. userName=" + userName + ", IP=" + IP);
            }
        }
        // Every occurrence of the RAND_VALUE placeholder in the hostname is replaced by one
        // five-character random string computed once, so a hostname such as hostRAND_VALUE becomes
        // host followed by five random characters.
        String rand_value="RAND_VALUE";
        if (clientHostName != null && clientHostName.contains(rand_value)){
        	clientHostName =  clientHostName.replace(rand_value, RandUtil.randomString(5));
        }
        SessionContext currSessionContext = new SessionContext(userName, IP, sessionType, clientHostName, physicalId, clientEPMPathId, localPathId, mobileIdentifier, msgType);
        context.addSessionContext(localPathId, currSessionContext);
        context.addSessionContextToAwaitingPathIdQ(  currSessionContext); 
        logger.debug("AgentId:" + context.getLocalId() + " Session Status : Session Count=" + context.getSessionCount() + " Session Awaiting Connected Count=" + context.getSessionAwaitingConnectionCount());

        connectSession(context, currSessionContext);
        // In HTTP and ARC modes, a context still awaiting its id after the update always gets the
        // tuple back. In other cases the tuple is requeued unless ignoreOnTupleSessionConnection
        // is set. The comparison is against the shared AwaitingSessionIDState instance.
        if (currSessionContext.getSessionState().equals(AwaitingSessionIDState.instance()) &&
        		(Configuration.communicationMode == CommunicationMode.HTTP || Configuration.communicationMode == CommunicationMode.ARC)) {
            putTupleBackInQueue(context, tuple, localPathId);
        // Otherwise the requeue depends only on ignoreOnTupleSessionConnection.
        } else if(!Configuration.ignoreOnTupleSessionConnection){

            putTupleBackInQueue(context, tuple, localPathId);
        }

    }

    /**
     * Strips the handshake attributes and sets the local path id so the retry finds the context
     * registered for it. For example, a tuple with path id 9 carrying client path id 4 is requeued
     * with path id 4, the key its context was stored under. The delay is set before the tuple is
     * enqueued.
     */
    private void putTupleBackInQueue(AgentContext context, ScriptTupleMessage tuple, Integer localPathId) {
        logger.debug("putTupleBackInQueue: AgentId:" + context.getLocalId() + " Session (pathId=" + localPathId +  ") Is In Session Handshake Progress. Putting Tuple Back to Queue with delay " + Configuration.tupleSessionPutBackDelay + "(ms).");
        removeFieldsToSetTupleMessage(tuple);
        tuple.pathId = localPathId;
        tuple.setTupleSessionHandshakeTriger(Configuration.tupleSessionPutBackDelay);
        AgentManager.instance().enqueueMessage(tuple);
    }
    
    /**
     * Protected hook that sends a session update built from the context; it is used both to start
     * and to repeat a handshake.
     */
    protected void connectSession(AgentContext context, SessionContext currSessionContext) throws IOException {
        sendMessage(context, new OutgoingSessionUpdateMessage(currSessionContext));
    }

    /**
     * Completes a handshake from the server reply. A path id reply finds the context by its
     * LocalPathIdSynch value, and a mobile reply finds it by mobile identifier. The context
     * receives the EPM path id, leaves the awaiting queue and moves to SessionConnectedState,
     * after which its tuples are sent rather than requeued.
     */
    private void sessionContextIncomingMessageHandle(AgentContext context, IncomingMessage message) {
        SessionContext  currSessionContext = null;
        if (message instanceof IncomingPathIdMessage) {
            logger.debug("AgentId:" + context.getLocalId() + " Handling IncomingPathIdMessage for Session Handshake.");
            IncomingPathIdMessage inPathIdMessage = (IncomingPathIdMessage) message;
            currSessionContext = context.getSessionContext( inPathIdMessage.LocalPathIdSynch);
            // A negative path id stops the whole simulator. This check runs before the lookup
            // result is used, so it applies even when no context matches.
            if (inPathIdMessage.pathId < 0) {
                logger.error(context.getIdString() + " Negative path id for session. pathId=" + inPathIdMessage.pathId +
                        "\n***\n" + 
                        "***\n" +
                        "***\n" + 
                        "*** You should probably update 'License Provisioning' on your server settings, to fit this simulation ***\n" +
                        "***\n" +
                        "***\n" + 
                        "***"
                        );
                Simulator.stop();
                return;
            }
            
            if (currSessionContext != null) {
                currSessionContext.setEPMPathId(inPathIdMessage.pathId);
            }
            
            logger.debug("FullyConnectedState: sessionContextIncomingMessageHandle: session path id=" + inPathIdMessage.pathId);
        } else if (message instanceof IncomingMobileIdMessage) {
            logger.debug("AgentId:" + context.getLocalId() + " Handling IncomingMobileIdMessage for Session Handshake.");
            IncomingMobileIdMessage mobileIdMessage = (IncomingMobileIdMessage) message;

            logger.debug("mobileIdMessage = " + mobileIdMessage);
            currSessionContext = context.getSessionContext(  mobileIdMessage.mobileIdentifier); 
            if (currSessionContext != null) {
                currSessionContext.setEPMPathId(mobileIdMessage.mobileEpId);
            }
        }
        // Also reached for any other message type, which leaves the context null.
        if (currSessionContext ==null) {
            logger.error("AgentId:" + context.getLocalId() + " No Session Context that expecting IncomingPathIdMessage message.");
            onUnexpectedMessage(context,logger,message);
            return;
        }
        context.removeSessionContextFromAwaitingPathIdQ( currSessionContext); 
        currSessionContext.setSessionState(SessionConnectedState.instance());  
        logger.info("AgentId:" + context.getLocalId() + " Session Context (pathId=" + currSessionContext.getLocalPathId() + ") is in " + "SessionConnectedState (was set with EPM PathId="+ currSessionContext.getEPMPathId() + ")."); 
        logger.debug("AgentId:" + context.getLocalId() + " Sessions Status : Sessions Count=>" + context.getSessionCount() + " Sessions Awaiting Connected Count=>" + context.getSessionAwaitingConnectionCount());
    }   
    
    /**
     * Ends a scripted session. The local path id text must parse and name an existing context;
     * otherwise the request is logged and ignored. The disconnection message is sent before the
     * context is removed. Mobile sessions are removed together with their mobile identifier, the
     * key that mobile id replies are looked up by.
     */
    private void sessionDisconnectMessageHandle(AgentContext context, ScriptDisconnectSessionMessage message) throws IOException {
        if (context.isAgentStoped()){
            return;
        } 
        Integer localPathId = null;
        try {
            localPathId = Integer.valueOf(message.getLocalPathId());
        } catch (NumberFormatException nfe) {
            logger.error("AgentId:" + context.getLocalId() + "Can not Disconnect Session - Not a valid Session Id (local PathId:" + message.getLocalPathId() + "). Ignoring.");
            return;
        }
        SessionContext currSessionContext = context.getSessionContext( localPathId); 
        if(currSessionContext == null){
            logger.error("AgentId:" + context.getLocalId() + "Can not Disconnect Session - No Session Context with local PathId:" + message.getLocalPathId() + ". Ignoring.");
            return;
        }
        logger.debug("AgentId:" + context.getLocalId() + " Disconnecting Session localPathId:" + currSessionContext.getLocalPathId() + " EPM PathId:" + currSessionContext.getEPMPathId());
        sendMessage(context, new OutgoingSessionDisconnectionMessage(currSessionContext));

        if (currSessionContext.getMsgType() == SessionHandShakeMsgType.MOBILE) {
            context.removeSessionContext( localPathId, currSessionContext.getMobileIdentifier());
        } else {
            context.removeSessionContext( localPathId); 
        }
    }
    
    /**
     * Sends a keep-alive unless the agent is stopped.
     */
    private void keepAliveMessageHandle(AgentContext context, ScriptKeepAliveMessage message) throws IOException {
        if (context.isAgentStoped()){
            return;
        }
        logger.debug("AgentId:" + context.getLocalId() + " KeepAlive message sending.");
        sendMessage(context, new OutgoingKeepAliveMessage());
    }

    
    /**
     * Removes the user name, client IP, session type, client path id and my path id attributes
     * from a tuple's contextuals, leaving others such as hostname and mobile identifier in place.
     * contextualData must not be null; every caller has already iterated it.
     */
    private void removeFieldsToSetTupleMessage(ScriptTupleMessage tuple) {
        Iterator<?> it;
        it = tuple.contextualData.iterator();  
        AttributeData userName = null;
        AttributeData ip = null;
        AttributeData sessionType = null;
        AttributeData clientPathId = null;
        AttributeData myPathId = null;
        while(it.hasNext()){
            AttributeData ad = (AttributeData) it.next();
            if (ad.attId.equals(Configuration.getUserNameAttrId())) {
                userName = ad;
            }
            if (ad.attId.equals(Configuration.getClientIpAttrId())) {
                ip = ad;
            }
            if (ad.attId.equals(Configuration.getSessionTypeAttrId())) {
                sessionType = ad;
            }
            if (ad.attId.equals(Configuration.getClientPathPhysicalAttrId())) {
                clientPathId = ad;
            }
            if (ad.attId.equals(Configuration.getMyPathAttrID())) {
                myPathId = ad;
            }
        }
        // An absent attribute leaves its variable null; for each id, only the object found in the
        // scan is removed.
        tuple.contextualData.remove(userName);
        tuple.contextualData.remove(ip);
        tuple.contextualData.remove(sessionType);
        tuple.contextualData.remove(clientPathId);
        tuple.contextualData.remove(myPathId);
    }
    
    /**
     * Only HTTP contexts carry an exclusion list. A tuple is excluded when its monitor id is in
     * that list, and other contexts never exclude.
     */
    private boolean isExlucdeApplication(AgentContext context, ScriptTupleMessage tuple) {
        if (context instanceof AgentContextHttp) {
            AgentContextHttp agentContextHttp = (AgentContextHttp)context;
            if (agentContextHttp.excludeApplicationIds != null && agentContextHttp.excludeApplicationIds.contains(tuple.monitorId)) {
                logger.trace("Excluding monitorId=" + tuple.monitorId + " for hostname=" + agentContextHttp.getHostname());
                return true;    
            }      
        }
        return false;
    }


}
