/*
 * Sends an HTTP agent's outgoing messages once it is fully connected, and feeds each server reply
 * back into the agent's state machine. Event-log, keep-alive and disconnection messages get their
 * own request. Script tuples, mega-tuples and ARC tuples go through the tuple HttpComm held by
 * AgentManager, and static data goes through the report or tuple HttpComm. Tuple replies pass
 * through parseResponse, which strips a 4-byte prefix, builds an IncomingMessage and hands it to
 * processIncomingMessage. Session connection asks the server for a path id and moves the session
 * into SessionConnectedState.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextHttp;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.SessionContext;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.SessionConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingPathIdMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingUnknownEpIdMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingEvenLogMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingKeepAliveMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingMegaTupleWithAccurateTimestampMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionDisconnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingSessionUpdateMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.model.Measurment;
import com.evvirex.agentSimulator.simulator.model.StaticSession;
import com.evvirex.agentSimulator.simulator.model.Tuple;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFullyConnectedState extends FullyConnectedState {

    /**
     * One shared object serves every agent. The class declares no instance fields, so all
     * per-agent data is read from the AgentContext passed into each method.
     */
    private static HttpFullyConnectedState instance = new HttpFullyConnectedState();

    private static final Logger logger = LoggerFactory.getLogger(HttpFullyConnectedState.class);

    /**
     * Each lookup first calls the inherited incrementCounter, then returns the same shared
     * instance.
     */
    public static HttpFullyConnectedState instance() {
        incrementCounter();
        return instance;
    }


    /**
     * Event log, keep-alive and session disconnection messages are posted to their own request
     * under the agent's epId. Any other message goes through the context as before. A failed send
     * is logged and the agent goes on.
     */
    @Override
    public void sendMessage(AgentContext context, OutgoingMessage message) throws IOException {
        HttpMessageType type = message instanceof OutgoingEvenLogMessage ? HttpMessageType.EventLog
                : message instanceof OutgoingKeepAliveMessage ? HttpMessageType.KeepAlive
                : message instanceof OutgoingSessionDisconnectionMessage ? HttpMessageType.SessionDisconnect : null;
        if (type == null) {
            super.sendMessage(context, message);
            return;
        }
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;
        // Errors in this branch are logged and swallowed, so only the super.sendMessage path can
        // actually raise the declared IOException.
        try {
            HttpComm httpComm = HttpCommManager.prepareHttpCom(agentContextHttp.getEpmIp(), agentContextHttp.getPort(), type);
            // The parameters carry the global id with HttpCommManager.NO_PATH and 0, so these
            // requests are not tied to any session path.
            Map<String, Object> params = HttpCommManager.createParams(context.getGlobalId(), HttpCommManager.NO_PATH, 0);
            httpComm.sendRequest(agentContextHttp, params, message.encode());
        } catch (Exception e) {
            String err = "Exception while sending " + type + " message. epmIp=" + agentContextHttp.getEpmIp() + ", port=" +
                    agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() + ", message=" + message;
            logger.error(err, e);
        }
    }

    @Override
    protected void sendMessageHelper(AgentContext context, ScriptTupleMessage tuple) {

        // The cast sits outside the try block, so a context that is not an AgentContextHttp throws
        // ClassCastException to the caller instead of being logged.
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;

        try {
            HttpComm httpCommForTuple = AgentManager.instance().getHttpCommForTuple();

            // A missing shared tuple HttpComm ends the whole JVM with exit code -1, not just this
            // agent.
            if (httpCommForTuple == null) {
                logger.error("null httpCommForTuple, exiting");
                System.err.println("null httpCommForTuple, exiting");
                System.exit(-1);
            }

            // The trace string is built only when trace is enabled, which avoids concatenating
            // tuple text on every send.
            if (logger.isTraceEnabled())
                logger.trace("sendMessageHelper: about to send http tuple for agent " + context.getIdString() +
                        ", tuple: " + tuple + ", tupleCount=" + httpCommForTuple.getCounter());

            // The reply is parsed and dispatched right away. Any exception from sending, parsing
            // or handling the incoming message is logged below and the agent carries on.
            byte[] response = HttpCommManager.sendHttpTupleMessage(agentContextHttp, tuple, httpCommForTuple);
            parseResponse(context, response);
        } catch (Exception e) {
            String message = "threadId=" + Thread.currentThread().getId() +
                    "\nException while sending tuple message. epmIp=" + agentContextHttp.getEpmIp() + ", port=" +
                    agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() +
                    ", tuple=" + tuple;
            logger.error(message, e);
        }
    }


    /**
     * A null response is ignored. Otherwise bytes 4 to the end are parsed, so a 10-byte reply
     * yields a 6-byte message. A reply shorter than 4 bytes makes Arrays.copyOfRange throw. The
     * resulting message goes through processIncomingMessage and may change the agent's state.
     */
    private void parseResponse(AgentContext context, byte[] response) throws IOException {
        if (response != null) {
            byte[] resForParse = Arrays.copyOfRange(response, 4, response.length);
            IncomingMessage message = IncomingMessage.construct(context.getGlobalId(), resForParse);
            processIncomingMessage(context, message);
        }
    }

    /**
     * Uses the same 4-byte skip as parseResponse but needs only a global id, not a context. It
     * returns the marker string "IncomingUnknownEpIdMessage" when the reply parses to that type,
     * and null for a null response or any other message type.
     */
    public static String checkResponseForUnknowEpIdMsg(int globalId, byte[] response) {
        if (response != null) {
            byte[] resForParse = Arrays.copyOfRange(response, 4, response.length);
            IncomingMessage message = IncomingMessage.construct(globalId, resForParse);

            if (message instanceof IncomingUnknownEpIdMessage) {
                logger.error(globalId + " received IncomingUnknownEpIdMessage");
                return "IncomingUnknownEpIdMessage";
            }
        }
        return null;
    }


    @Override
    protected void sendMessageHelper(AgentContext context, Map<Integer, Map<Integer, Map<String, List<List<ScriptDelayedMessage.AttributeData>>>>> virtualEpIdToData) throws Exception {
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;
        try {
            // On this path the HttpComm is used only for the trace line and the non-ARC send. The
            // JSON branch sends through an overload that takes no HttpComm.
            HttpComm httpCommForTuple = AgentManager.instance().getHttpCommForTuple();
            if (logger.isTraceEnabled())
                logger.trace("sendMessageHelper: about to send http tuple for agent " + context.getIdString() +
                        ", tupleCount=" + httpCommForTuple.getCounter());

            // The map is nested as virtual ep id, then app type, then contextuals string, then a
            // list of measurement rows, each row being a list of attribute values.
            OutgoingMegaTupleWithAccurateTimestampMessage outgoingMegaTupleWithAccurateTimestampMessage = new OutgoingMegaTupleWithAccurateTimestampMessage(context.getGlobalId(), virtualEpIdToData);
            byte[] response = null;

            // send by Gson for ARC if  (-idFormatInput ==true) and (communicationMode==ARC)
            if (Configuration.useIdFormatInput && Configuration.communicationMode.equals(AgentManager.CommunicationMode.ARC)) {
                response = sendMegaTupleByGson(context, outgoingMegaTupleWithAccurateTimestampMessage);
            } else {
                response = HttpCommManager.sendHttpTupleMessage(context.getGlobalId().intValue(), outgoingMegaTupleWithAccurateTimestampMessage.encode(), httpCommForTuple);
            }
            parseResponse(context, response);
        } catch (Exception e) {
            String message = "threadId=" + Thread.currentThread().getId() +
                    "\nException while sending tuple message. epmIp=" + agentContextHttp.getEpmIp() + ", port=" +
                    agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() +
                    ", virtualEpIdToData=" + virtualEpIdToData;
            logger.error(message, e);
        }
    }

    /**
     * Builds the JSON text, wraps it in an ARC message carrying the tuple message id, encodes it
     * by content, and sends it through the context-based overload of sendHttpTupleMessage.
     */
    private byte[] sendMegaTupleByGson(AgentContext context, OutgoingMegaTupleWithAccurateTimestampMessage tuple) throws Exception {
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;

        String jsonArc = generateMegaArcTupleByGson(context, tuple);
        OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
        byte[] msgData = msg.encodeByContent(jsonArc);
        return HttpCommManager.sendHttpTupleMessage(agentContextHttp, msgData);
    }

    /**
     * Walks the nested map and appends one Tuple JSON object per (virtual id, app type,
     * contextuals string) triple inside {"tuples":[...]}. An empty map yields {"tuples":[]}. Any
     * exception stops the walk, but tuples already appended are kept and the array is still
     * closed, so the result may be partial.
     */
    public String generateMegaArcTupleByGson(AgentContext context, OutgoingMegaTupleWithAccurateTimestampMessage tuple) throws Exception {
        StringBuilder json = new StringBuilder();
        json.append("{\"tuples\":[");
        try {
            for (int virtualId : tuple.virtualEpIdToData.keySet()) {
                Map<Integer, Map<String, List<List<ScriptDelayedMessage.AttributeData>>>> appTypeToData = tuple.virtualEpIdToData.get(virtualId);
                for (int appType : appTypeToData.keySet()) {
                    Map<String, List<List<ScriptDelayedMessage.AttributeData>>> contextualsAndMonitoredAttributesList = appTypeToData.get(appType);
                    for (String contextualsStr : contextualsAndMonitoredAttributesList.keySet()) {
                        List<List<ScriptDelayedMessage.AttributeData>> monitoredAttributesLists = contextualsAndMonitoredAttributesList.get(contextualsStr);
                        // Positions in the parsed contextuals matter: entry 0 supplies the monitor
                        // id and entry 1 the activity id, and only entries from index 2 become
                        // contextual attributes.
                        List<ScriptDelayedMessage.AttributeData> contextualData = LineParser.parseContextuals(true, contextualsStr);
                        Integer globalEpId = context.getGlobalId();
                        Integer virtualEpId = virtualId;
                        Integer appTypeId = appType;
                        Integer monitorId = Integer.parseInt(contextualData.get(0).values[0].toString());
                        Integer activityId = Integer.parseInt(contextualData.get(1).values[0].toString());
                        if (globalEpId == null || virtualEpId == null || appTypeId == null || monitorId == null || activityId == null) {
                            logger.error("Fail to generate Tuple over globalEpId=" + globalEpId + " and virtualEpId="
                                    + virtualEpId + " and appTypeId,monitorId,monitorId=" + appTypeId + "," + monitorId + "," + monitorId);
                        }
                        Tuple arcTuple = new Tuple(globalEpId, virtualEpId, appTypeId, monitorId, activityId);

                        List<Tuple.Contextual> contextuals = new ArrayList<>();
                        List<Measurment> allMeasurments = new ArrayList<>();

                        for (int i = 2; i < contextualData.size(); i++) {
                            // Values whose text contains "PHI" are left out, both here and in the
                            // measurements below.
                            if (contextualData.get(i).values[0].toString().contains("PHI"))
                                continue;
                            String attr = String.valueOf(contextualData.get(i).attId);
                            // A leading "100" is stripped only from ids longer than three digits.
                            // For example, 10023 becomes 23 and 1005 becomes 5, while 100 stays
                            // 100.
                            attr = attr.startsWith("100") && attr.length() > 3 ? attr.substring(3) : attr;

                            Integer attrID = Integer.valueOf(attr);
                            String val = contextualData.get(i).values[0].toString();
                            if (attrID == null || val == null) {
                                logger.error("Fail to generate Tuple contextualData over attrID,value" + attrID + "," + val);
                            }
                            // Only the first element of each attribute's values array is used.
                            contextuals.add(arcTuple.getContextual(attrID, val));
                        }

                        // Each inner list becomes one Measurment. Attribute 10016 sets its
                        // availability instead of adding a value. Other values are parsed as
                        // Double, so non-numeric text throws NumberFormatException and ends the
                        // whole generation through the outer catch.
                        for (List<ScriptDelayedMessage.AttributeData> measurments : monitoredAttributesLists) {
                            Measurment measurment = new Measurment();
                            List<Measurment.MeasurmentValue> singleTupleMas = new ArrayList<>();
                            for (int i = 0; i < measurments.size(); i++) {
                                if (measurments.get(i).values[0].toString().contains("PHI"))
                                    continue;
                                if (measurments.get(i).attId.equals(10016)) {
                                    measurment.setAvailability(measurments.get(i).values[0].toString());
                                    continue;
                                }
                                String attr = String.valueOf(measurments.get(i).attId);
                                attr = attr.startsWith("100") && attr.length() > 3 ? attr.substring(3) : attr;

                                Integer attrID = Integer.valueOf(attr);
                                String val = measurments.get(i).values[0].toString();
                                if (attrID == null || val == null) {
                                    logger.error("Fail to generate Tuple Measurment over attrID,value" + attrID + "," + val);
                                }

                                singleTupleMas.add(measurment.getMeasurment(attrID, Double.valueOf(val)));
                            }
                            measurment.setMeasurements(singleTupleMas);
                            allMeasurments.add(measurment);
                        }
                        arcTuple.setContextuals(contextuals);
                        arcTuple.setMeasurementSets(allMeasurments);
                        // A comma follows every tuple, and the last one is removed after the
                        // loops.
                        json.append(arcTuple.getJson(arcTuple));
                        json.append(",");
                    }
                }
            }
        } catch (Exception e) {
            String message = "Failed to generate Arc Gson Tuple from existing old HTTP input , tuple=" + tuple;
            logger.error(message, e);
        }

        // The trim applies only when at least one tuple was appended. With none, the builder still
        // ends in "[", which becomes "[]".
        if (json.toString().endsWith(",")) {
            json.deleteCharAt(json.length() - 1);
        }
        json.append("]}");
        logger.trace(json.toString());
        return json.toString();
    }

    @Override
    protected void sendMessageHelper(AgentContext context, ScriptArcTupleMessage tuple) throws Exception {

        AgentContextHttp agentContextHttp = (AgentContextHttp) context;

        try {
            HttpComm httpCommForTuple = AgentManager.instance().getHttpCommForTuple();

            if (httpCommForTuple == null) {
                logger.error("null httpCommForTuple, exiting");
                System.err.println("null httpCommForTuple, exiting");
                System.exit(-1);
            }

            if (logger.isTraceEnabled())
                logger.trace("sendMessageHelper: about to send http tuple for agent " + context.getIdString() +
                        ", tuple: " + tuple + ", tupleCount=" + httpCommForTuple.getCounter());

            // Sends the ARC script tuple keyed by the int global id through the shared tuple
            // HttpComm, then parses the reply as the other overloads do.
            byte[] response = HttpCommManager.sendHttpTupleMessage(context.getGlobalId().intValue(), tuple, httpCommForTuple);
            parseResponse(context, response);
        } catch (Exception e) {
            String message = "threadId=" + Thread.currentThread().getId() +
                    "\nException while sending tuple message. epmIp=" + agentContextHttp.getEpmIp() + ", port=" +
                    agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() +
                    ", tuple=" + tuple;
            logger.error(message, e);
        }
    }


    @Override
    protected void sendStaticMessage(AgentContext context, ScriptStaticMessage message) {
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;

        try {
            HttpComm httpCommForReport = AgentManager.instance().getHttpCommForReport();

            // A positive path id sends the session's statics as JSON, built from that session's
            // EPM path id, through the tuple HttpComm. A path id of 0 or below sends a plain
            // report through the report HttpComm.
            if (message.getPathId() > 0) {

                StaticSession staticSession = new StaticSession(context.getSessionContext(message.getPathId()).getEPMPathId());
                staticSession.setSingleAttrValues(message.getAttributesData());
                String statics = staticSession.getAsJson();
                HttpCommManager.sendHttpReportSessionMessage(agentContextHttp, statics, AgentManager.instance().getHttpCommForTuple());
            } else {
                HttpCommManager.sendHttpReportMessage(agentContextHttp, message, httpCommForReport);
            }

        } catch (Exception e) {
            String err = "Exception while sending static message. epmIp=" + agentContextHttp.getEpmIp() + ", port=" +
                    agentContextHttp.getPort() + ", globalId=" + context.getGlobalId() + ", staticMessage=" + message + "\ne=" + e;
            logger.error(err, e);
        }
    }

    @Override
    protected void connectSession(AgentContext context, SessionContext currSessionContext) throws IOException {
        AgentContextHttp agentContextHttp = (AgentContextHttp) context;

        // The argument's static type here is AgentContextHttp, so this call resolves to the
        // private overload. Passing the AgentContext parameter directly would call this same
        // method again and recurse without end.
        connectSession(agentContextHttp, currSessionContext);
    }

    private void connectSession(AgentContextHttp agentContextHttp, SessionContext currSessionContext) {
        try {
            byte[] bytes = new OutgoingSessionUpdateMessage(currSessionContext).encode();
            // Sends the encoded session update and reads the server-assigned path id from the
            // reply.
            IncomingPathIdMessage incomingPathIdMessage = HttpCommManager.sendHttpConnMessageReadyAttrList(agentContextHttp.getEpmIp(), agentContextHttp.getPort(), agentContextHttp, bytes);
            Integer epmPathId = incomingPathIdMessage.pathId;

            // On a null id the session is left as it is: it keeps its state and stays in the
            // awaiting-path-id queue.
            if (epmPathId == null) {
                logger.info("Session connect: Got null epm path id for epmId=" + agentContextHttp.getEpmIp() + ", port=" + agentContextHttp.getPort() + ", localPathId=" + currSessionContext.getLocalPathId());
                return;
            }

            // A negative id stops the entire simulator, not just this session.
            if (epmPathId < 0) {
                logger.error("sendHttpConnMessage: localPathId=" + currSessionContext.getLocalPathId() + " got negative sessionIdFromEpm=" + epmPathId + "\n***\n" +
                        "***\n" +
                        "***\n" +
                        "*** You should probably update 'License Provisioning' on your server settings, to fit this simulation ***\n" +
                        "***\n" +
                        "***\n" +
                        "***");
                Simulator.stop();
                return;
            }

            // The EPM path id is stored before the session leaves the awaiting queue and before
            // its state changes, so it is already set once the session counts as connected.
            currSessionContext.setEPMPathId(epmPathId);
            agentContextHttp.removeSessionContextFromAwaitingPathIdQ(currSessionContext);
            currSessionContext.setSessionState(SessionConnectedState.instance());
            logger.info("AgentId:" + agentContextHttp.getLocalId() + " Session Context (pathId=" + currSessionContext.getLocalPathId() +
                    ") is in SessionConnectedState (was set with EPM PathId=" + currSessionContext.getEPMPathId() + ").");

            if (logger.isDebugEnabled()) {
                logger.debug("HttpFullyConnectedState: connectSession: session path id=" + currSessionContext.getLocalPathId());
            }

            logger.debug("AgentId:" + agentContextHttp.getLocalId() + " Sessions Status : Sessions Count=" + agentContextHttp.getSessionCount());

        } catch (Exception e) {
            // Any failure during session connect is logged and then stops the whole simulator.
            String err = "Exception while sending session connect message. epmIp=" + agentContextHttp.getEpmIp() +
                    ", port=" + agentContextHttp.getPort() + ", globalId=" + agentContextHttp.getGlobalId() +
                    ", currSessionContext=" + currSessionContext + "\ne=" + e;
            logger.error(err, e);
            logger.error("connectSession: stopping simulator");
            Simulator.instance();
            Simulator.stop();
        }
    }
}
