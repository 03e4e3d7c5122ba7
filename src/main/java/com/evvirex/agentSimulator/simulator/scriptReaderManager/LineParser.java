/*
 * Turns one line of a simulator script into a ScriptDelayedMessage that the rest of the simulator
 * replays. parse splits the line into agent id, timestamp (scaled by Configuration.timeFactor),
 * message type and payload, then dispatches on the type to a builder method. TUPLE payloads are
 * rewritten by the shared PreProcessTupleService and then kept raw as ARC tuples or split into
 * contextual and monitored attribute groups by getTupleMessage and setMaAndCtx. CONNECT and REPORT
 * payloads become maps from attribute id to values via parseAttributeData. The static helpers read
 * global Configuration state. Exceptions raised while a type is dispatched are logged and the line
 * is dropped by returning null.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptConnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDisconnectSessionMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptEventLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptExitMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptKeepAliveMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptLogMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleJsonMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc.ScriptArcTupleMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptCreateAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptExistingAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileSaasMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptRegisterMessage;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.util.OrderedProperties;
import com.evvirex.agentSimulator.simulator.util.Pair;
import com.evvirex.agentSimulator.simulator.util.RandUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.LoggerFactory;

/**
 * Holds one PreProcessTupleService whose replacement map must be filled through
 * populateReplacementMap before tuples or reports are parsed; everything else is static and driven
 * by Configuration.
 */
public class LineParser {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LineParser.class);
    private static final org.apache.log4j.Logger WARN_LOGGER = org.apache.log4j.Logger.getLogger("WarnLogger");
    /**
     * Rewrites the payloads of TUPLE, REPORT, HandshakeAttributes and AppEvents lines before they
     * are parsed, so its replacement map affects every later parse call on this instance.
     */
    public PreProcessTupleService preProcessTupleService = new PreProcessTupleService();

    /**
     * Message type tokens from the third field of a script line; parse compares REGISTER and
     * CREATE_APP case-sensitively and every other token ignoring case.
     */
    public static final String TUPLE = "TUPLE";
    private static final String CONNECT = "CONNECT";
    private static final String REPORT = "REPORT";
    public final static String MOBILE_HANDSHAKE_ATTRIBUTES = "HandshakeAttributes";
    private static final String MOBILE_APP_EVENTS = "AppEvents";
    private static final String MOBILE_SAAS_REGISTER = "REGISTER";
    private static final String MOBILE_SAAS_CREATE_APP = "CREATE_APP";
    private static final String MOBILE_SAAS_EXISTING_APP = "EXISTING_APP";
    /**
     * parseContextuals swaps this token in contextual values for the multi-line SQL_CHARACTERS
     * text, so a script can carry quotes, newlines and commas that its own comma and equals syntax
     * could not hold.
     */
    public static final String SQL_CHARACTERS_PLACE_HOLDER = "SQL_CHARACTERS_PLACE_HOLDER";
    public static final String SQL_CHARACTERS = "\\<\n" + "$stmt = $dbh->prepare(\"INSERT INTO Customers (CustomerName,Address,City) \n"
            + "VALUES (:nam, :add, :cit)\");\n" + "$stmt->bindParam(':nam', $txtNam);\n" + "$stmt->bindParam(':add', $txtAdd);\n"
            + "$stmt->bindParam(':cit', $txtCit);\n" + "$stmt->execute();";

    public static final String EXIT = "EXIT";
    private static final String DISCONNECT = "DISCONNECT";
    private static final String LOG = "LOG";
    private static final String DISCONNECT_SESSION = "DISCONNECT_SESSION";
    private static final String KEEP_ALIVE = "KEEP_ALIVE";

    /**
     * APP_ID and TRX_ID are the attribute keys under which parseContextuals stores the app and
     * transaction ids, and DEVICE is the key getConnectMessage looks for in CONNECT data.
     */
    public static final int APP_ID = -5;
    public static final int TRX_ID = -6;
    public static final Integer DEVICE = -1;
    public static final Integer DESKTOP_DEVICE_TYPE = -11;
    public static final int IS_VDI = -10;
    public static final int IS_PRIVACY = 92;
    public static final int REMEDIATION = -12;

    private static final String EVENT_LOG = "EVENT_LOG";
    public static final String ATTRIBUTE_DATA_FIRST_SPLIT_TOKEN = ",";
    public static final String ATTRIBUTE_DATA_SECOND_SPLIT_TOKEN = "=";

    /**
     * Splitting on either angle bracket turns "<a><b><c>" into "", "a", "", "b", "", "c", so group
     * contents sit at odd indexes; setMaAndCtx reads index 1 as contextuals and 3, 5, ... as
     * monitored groups.
     */
    private static Pattern attributeGroupsPattern = Pattern.compile("[<>]");
    /**
     * Splits "1111=12,1112=13" into 1111, 12, 1112, 13, so ids sit at even indexes and each value
     * at the following odd index.
     */
    private static Pattern attributeDataPattern = Pattern.compile("[=,]");

    /**
     * Anchors a script line at its start: an unsigned agent id and an unsigned timestamp, each
     * followed by a comma.
     */
    private final static String AGENT_ID_AND_TIMESTAMP_PREFIX = "^\\d+,\\d+,";
    /**
     * Matches a TUPLE with a signed virtual id whose payload holds a "measurements:" section with
     * at least one key=value pair.
     */
    private static final String ARC_TUPE_REGEX =
            "(?:TUPLE,-?\\d+,(?:.*,.*,.*,measurements:(.*=.*)))";
    // Validates a whole script line: agent id, timestamp, message type and its payload
    public static Pattern inputValidator = Pattern.compile(AGENT_ID_AND_TIMESTAMP_PREFIX +
            "(?:(?:TUPLE,-?\\d+,\\d+,\\d+,\\d+,([<][>]){0,1}(?:<(?:(-){0,1}\\d+=[^,>]+)(?:,(-){0,1}\\d+=[^,>]+)*>){2,}\\s*$)" +
            "|(?:TUPLE,-?\\d+,0,0,\\d+,([<][>]){0,1}(?:<(?:(-){0,1}\\d+=[^,>]+)(?:,(-){0,1}\\d+=[^,>]+)*>){1}\\s*$)" +
            "|(?:" + DISCONNECT + "\\s*$)" +
            "|(?:REPORT,(:?\\d+=[^=]+)+(?:=[^=]+)*\\s*$)" +
            "|(?:HandshakeAttributes,.*?,[\\{].*[\\}])" +
            "|(?:EXISTING_APP,(:?appName=[^=]+)+(?:=[^=]+)*\\s*$)" +
            "|(?:" + MessageType.AppEvents + ",.*?,[\\{].*[\\}])" +
            "|(?:" + MOBILE_SAAS_REGISTER + ",(:?\\w+=[^=]+)+(?:=[^=]+)*\\s*$)" +
            "|(?:" + MOBILE_SAAS_CREATE_APP + ",(:?" + "appName" + "=[^=]+)+(?:=[^=]+)*\\s*$)" +
            "|(?:" + MessageType.CrashDump + ",.*?,.*)" +
            "|(?:" + MessageType.Breadcrumb + ",.*?,.*)" +
            "|" + ARC_TUPE_REGEX +
            "|(?:" + EXIT + "\\s*$)|" +
            "|(?:" + LOG + ",.*$)" +
            "|(?:" + CONNECT + ",(:?\\d+=[^=]+)+(?:=[^=]+)*\\s*$)" +
            "|(?:" + DISCONNECT_SESSION + ",\\d+\\s*$)" +
            "|(?:" + KEEP_ALIVE + "\\s*$)" +
            "|(?:" + EVENT_LOG + ",:?\\d*$)" +
            "|(?:" + EVENT_LOG + ",:?\\d.*$)" + ")"
    );


    /**
     * Matches TUPLE lines whose app type, app id and transaction id are all 0 and that carry
     * exactly one angle-bracket group, for example "1,100,TUPLE,5,0,0,0,<1=a>"; such lines are
     * flagged as session updates.
     */
    public static final Pattern SESSION_UPDATE_PATTERN =
            Pattern.compile(AGENT_ID_AND_TIMESTAMP_PREFIX + "(?:TUPLE,-?\\d+,0,0,0,([<][>]){0,1}(?:<(?:(-){0,1}\\d+=[^,>]+)(?:,(-){0,1}\\d+=[^,>]+)*>){1}\\s*$)");

    /**
     * Compiled once at class load from the configured delimiter, which is read as a regular
     * expression, so a delimiter changed afterwards is not picked up here.
     */
    public static Pattern commaPattern = Pattern.compile(Configuration.FILE_VALUES_DELIMITER);

    /**
     * Parses a line with full tuple parsing enabled.
     */
    ScriptDelayedMessage parse(final String line
    ) {
        return parse(line, true);
    }

    /**
     * Returns null for empty lines, comment lines, unknown types and any exception thrown while
     * the type is dispatched. Exceptions thrown earlier, while the agent id or timestamp is read,
     * reach the caller.
     */
    ScriptDelayedMessage parse(final String line, final boolean fullTupleParse
    ) {

        final String originalLine = line;
        String modifiedLine = line;
        if (line.contains(Configuration.FILE_VALUES_DELIMITER)) {
            if (!Configuration.FILE_VALUES_DELIMITER.equalsIgnoreCase(","))
                modifiedLine = line.replaceAll(Configuration.FILE_VALUES_DELIMITER, ",");
        }

        String input = null;
        ScriptDelayedMessage message = null;
        // Callers must skip a null result, because blank and comment lines produce no message.
        if ((null == modifiedLine) || (0 == modifiedLine.length()) || StringUtils.isCommentLine(modifiedLine)) {
            return null; // ignore empty lines, comments
        } else {
            String[] params;
            modifiedLine = originalLine;
            // A limit of 4 keeps the whole payload in one field, for example
            // "1,100,CONNECT,15=a,16=b" gives 1, 100, CONNECT and "15=a,16=b".
            if (modifiedLine.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(modifiedLine, 4);
            else {
                // Lines without the configured delimiter fall back to a plain comma split with the
                // same limit.
                params = Pattern.compile(",").split(modifiedLine, 4);
            }
            // These conversions run before the try block, so a non-numeric agent id or timestamp,
            // or a line with fewer than three fields, throws to the caller instead of returning
            // null.
            final Integer agentId = Integer.valueOf(params[0]);
            // Script time is scaled into replay time; with a factor of 2 a timestamp of 100
            // becomes 200, and if the factor is fractional the cast to long drops the fraction.
            final long timestamp = (long) (Long.valueOf(params[1]) * Configuration.timeFactor);
            final String type = params[2];
            // Types such as EXIT, DISCONNECT and KEEP_ALIVE have no payload, so input stays null
            // for them.
            if (params.length > 3) {
                input = params[3];
            }

            try {
                if (type.equalsIgnoreCase(TUPLE)) {
                    input = preProcessTupleService.replaceStringsInTuple(input);

                    // In ARC or MAC mode with verbal input, ordinary tuples are kept raw as ARC
                    // tuple messages. Session-update tuples, whose ids are all zero, still go
                    // through the numeric parser so their groups are split and they can be
                    // flagged.
                    if (Configuration.communicationMode == AgentManager.CommunicationMode.ARC && !Configuration.useIdFormatInput
                            || Configuration.communicationMode == AgentManager.CommunicationMode.MAC && !Configuration.useIdFormatInput) { //arc with verbal format
                        if (isSessionUpdateMessage(modifiedLine)) {
                            message = getTupleMessage(agentId, timestamp, input);
                            setSessionUpdateMessage(modifiedLine, (ScriptTupleMessage) message);
                        } else message = getArcTupleMessage(agentId, timestamp, input);
                    } else { //arc with id's format or other com mode
                        message = getTupleMessage(agentId, timestamp, input);
                        // getTupleMessage returns null when the tuple updater fails, and the null
                        // check keeps that from being dereferenced.
                        if (message != null) {
                            setSessionUpdateMessage(modifiedLine, (ScriptTupleMessage) message);
                        }
                    }
                } else if (type.equalsIgnoreCase(CONNECT)) {
                    message = getConnectMessage(agentId, timestamp, input);
                } else if (type.equals(MOBILE_SAAS_REGISTER)) {
                    message = new ScriptRegisterMessage(agentId, timestamp, input);
                } else if (type.equals(MOBILE_SAAS_CREATE_APP)) {
                    message = new ScriptCreateAppMessage(agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(MOBILE_SAAS_EXISTING_APP)) {
                    message = new ScriptExistingAppMessage(agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(REPORT)) {
                    // REPORT and HandshakeAttributes payloads use the report replacement rules,
                    // while AppEvents uses the tuple rules.
                    input = preProcessTupleService.replaceStringsInReport(input);
                    message = getReportMessage(agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(MOBILE_HANDSHAKE_ATTRIBUTES)) {
                    input = preProcessTupleService.replaceStringsInReport(input);
                    message = getMobileMessage(MessageType.HandshakeAttributes, agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(MOBILE_APP_EVENTS)) {
                    input = preProcessTupleService.replaceStringsInTuple(input);
                    message = getMobileMessage(MessageType.AppEvents, agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(MessageType.CrashDump.name())) {
                    message = getMobileMessage(MessageType.CrashDump, agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(MessageType.Breadcrumb.name())) {
                    message = getMobileMessage(MessageType.Breadcrumb, agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(EXIT)) {
                    // EXIT carries only a timestamp; the agent id is not passed on.
                    message = getExitMessage(timestamp);
                    logger.info(message.toString());
                } else if (type.equalsIgnoreCase(LOG)) {
                    message = getLogMessage(agentId, timestamp, input);
                } else if (type.equalsIgnoreCase(DISCONNECT)) {
                    message = getDisconnectMessage(agentId, timestamp);
                    logger.debug(message.toString());
                } else if (type.equalsIgnoreCase(DISCONNECT_SESSION)) {
                    message = getDisconnectSessionMessage(agentId, timestamp, input);
                    logger.debug(message.toString());
                } else if (type.equalsIgnoreCase(KEEP_ALIVE)) {
                    message = getKeepAliveMessage(agentId, timestamp);
                } else if (type.equalsIgnoreCase(EVENT_LOG)) {
                    message = getEventLogMessage(agentId, timestamp, input);
                } else {
                    // Sends unknown types to the ParsingException handler below, which logs them
                    // and drops the line.
                    throw new ParsingException("Unrecognized type:" + type + "");
                }
            } catch (ParsingException e) {
                logger.error("Unexpected exception while parsing line(" + modifiedLine + "),ignoring line", e);
                return null;
            } catch (Throwable e) {
                logger.error("Unexpected exception while parsing line(" + modifiedLine + "),ignoring line", e);
                return null;
            }
        }
        return message;
    }

    /**
     * Tests the whole raw line, including the agent id and timestamp prefix, against
     * SESSION_UPDATE_PATTERN.
     */
    private static boolean isSessionUpdateMessage(String line) {
        Matcher m = SESSION_UPDATE_PATTERN.matcher(line);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Only ever sets the flag; when the line does not match, the message keeps whatever value it
     * already had.
     */
    private static void setSessionUpdateMessage(String line, ScriptTupleMessage message) {
        if (isSessionUpdateMessage(line)) {
            message.isSessionUpdate = true;
        }
    }

    private static ScriptDelayedMessage getLogMessage(Integer agentId, long timestamp, String logMessage) {
        return new ScriptLogMessage(agentId, timestamp, logMessage);
    }

    private static ScriptDelayedMessage getDisconnectMessage(Integer agentId, long timestamp) {
        return new ScriptDisconnectMessage(agentId, timestamp);
    }

    private static ScriptDelayedMessage getDisconnectSessionMessage(Integer agentId, long timestamp, String input) {
        return new ScriptDisconnectSessionMessage(agentId, timestamp, input);
    }

    private static ScriptDelayedMessage getKeepAliveMessage(Integer agentId, long timestamp) {
        return new ScriptKeepAliveMessage(agentId, timestamp);
    }

    /**
     * The payload is an event id followed by parameters. Empty fields are dropped and the rest
     * trimmed, so "7, a,,b " gives event 7 with parameters "a" and "b". A non-numeric first field
     * throws NumberFormatException.
     */
    public static ScriptDelayedMessage getEventLogMessage(Integer agentId, long timestamp, String input) {
        String[] params;
        if (input.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(input);
        else {
            params = Pattern.compile(",").split(input);
        }
        int eventId = Integer.valueOf(params[0]);

        List<String> parameters = new ArrayList<>();
        for (int i = 1; i < params.length; i++) {
            String param = params[i];
            if (param != null && param.length() > 0)
                parameters.add(param.trim());
        }

        return new ScriptEventLogMessage(agentId, timestamp, eventId, parameters);
    }

    private static ScriptDelayedMessage getExitMessage(long timestamp) {
        return new ScriptExitMessage(timestamp);
    }

    /**
     * Each "-TIMESTAMP_PLACE_HOLDER" becomes "-agentId-currentMillis", for example "-3-1700" for
     * agent 3, which gives each agent and run a distinct value. Modes other than MOBILE and
     * MOBILESAAS log an error and return null.
     */
    private static ScriptDelayedMessage getMobileMessage(final MessageType messageType, final int agentId, final long timestamp, String input
    ) throws ParsingException {
        input = input.replaceAll("-TIMESTAMP_PLACE_HOLDER", "-" + agentId + "-" + String.valueOf(Feeder.getCurrentTimestampInMillis()));
        ScriptMobileMessage message = null;

        if (Configuration.communicationMode == AgentManager.CommunicationMode.MOBILE) {
            String[] params;
            // MOBILE payloads have two fields and MOBILESAAS payloads three; the last field keeps
            // any further commas, and a payload with too few fields throws an index exception that
            // parse catches.
            if (input.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(input, 2);
            else {
                params = Pattern.compile(",").split(input, 2);
            }
            message = new ScriptMobileMessage(messageType, agentId, timestamp, params[0], params[1]);
        } else if (Configuration.communicationMode == AgentManager.CommunicationMode.MOBILESAAS) {
            String[] params;
            if (input.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(input, 3);
            else {
                params = Pattern.compile(",").split(input, 3);
            }
            message = new ScriptMobileSaasMessage(messageType, agentId, timestamp, params[0], params[1], params[2]);
        } else {
            logger.error("getMobileMessage: wrong communication mode: " + Configuration.communicationMode);
        }
        return message;
    }

    /**
     * For "7,1=a,2=b", parseAttributeData yields {1:[a], 2:[b]} and drops the leading 7, while the
     * check below stores 7 as the path id because its first comma field has no '='.
     */
    public static ScriptDelayedMessage getReportMessage(final Integer agentId, final long timestamp, final String input
    ) throws ParsingException {
        ScriptStaticMessage message = new ScriptStaticMessage(agentId, timestamp);
        final HashMap<Integer, List<String>> attributeData = parseAttributeData(input);
        if (input.contains(",") && !input.split(",")[0].contains("=")) message.setPathId(Integer.valueOf(input.split(",")[0]));

        message.setAttributesData(attributeData);

        return message;
    }

    /**
     * Parses the static CONNECT data; when no DEVICE attribute is present, the map is handed to
     * AgentContext.setDesktopDevice before it is stored on the message.
     */
    private static ScriptDelayedMessage getConnectMessage(final Integer agentId, final long timestamp, final String input
    ) throws ParsingException {
        ScriptConnectMessage message = new ScriptConnectMessage(agentId, timestamp);
        final HashMap<Integer, List<String>> attributeData = parseAttributeData
                (input);
        if (!attributeData.containsKey(DEVICE)) {
            AgentContext.setDesktopDevice(attributeData);
        }
        message.setStaticData(attributeData);

        return message;
    }

    /**
     * A timestamp of -1 turns off attribute checks for every parsed value. A ParsingException or
     * NumberFormatException is logged, and the message is returned with whatever fields were set
     * before the failure.
     */
    private static ScriptTupleMessage setMaAndCtx(final long timestamp, final String input, ScriptTupleMessage message
    ) {
        final boolean checkAttribute = timestamp != -1;

        List<List<ScriptDelayedMessage.AttributeData>> monitoredGroupList;
        try {
            final String[] groups = attributeGroupsPattern.split(input);

            if (Configuration.accumulateTuples && !message.isSessionUpdate) {
                // When tuples are accumulated and the message is not a session update, contextuals
                // stay as raw text prefixed with the ids; monitor 12 and activity 11 with group
                // "111=AAA" give "-5=12,-6=11,111=AAA".
                message.contextualDataStr = "-5=" + message.monitorId + "," + TRX_ID + "=" + message.activityId + ",";
                message.contextualDataStr += groups[1];
            } else
                message.contextualData = parseContextuals(checkAttribute, groups[1], message.monitorId, message.activityId);

            monitoredGroupList = new ArrayList<List<ScriptDelayedMessage.AttributeData>>();
            // Monitored groups start at index 3 and skip the empty strings between brackets. A
            // group with an odd number of tokens throws an index exception, which this method does
            // not catch and which reaches parse.
            for (int i = 3; i < groups.length; i += 2) {
                List<ScriptDelayedMessage.AttributeData> monitoredAttributes = new ArrayList<>();
                String[] values = attributeDataPattern.split(groups[i]);
                for (int j = 0; j < values.length; j += 2) {
                    monitoredAttributes.add(new ScriptDelayedMessage.AttributeData(Integer.valueOf(values[j]), values[j + 1], checkAttribute));
                }
                monitoredGroupList.add(monitoredAttributes);
            }
            message.monitoredData = monitoredGroupList;
        } catch (ParsingException e) {
            logger.error("setMaAndCtx:", e);
        } catch (NumberFormatException e) {
            logger.error("setMaAndCtx:", e);
        }

        return message;
    }

    public static ScriptDelayedMessage getTupleMessage(Integer agentId, long timestamp, String input) {
        Integer appId = null;
        Integer trxId = null;
        String[] params;
        Integer appType = null;
        // The payload is "virtualId,appType,appId,trxId,<groups>"; a limit of 5 keeps the group
        // text whole in params[4].
        if (input.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(input, 5);
        else {
            params = Pattern.compile(",").split(input, 5);
        }
        Integer virtualId = Integer.valueOf(params[0]);
        try {
            appType = Integer.valueOf(params[1]);

            appId = Integer.valueOf(params[2]);
            trxId = Integer.valueOf(params[3]);
        } catch (NumberFormatException e) {
            logger.error("Tuple seem to be in verbal format (app name and not id), while number format is expected.\nTo run with verbal format, set use.id.format.input or use.old.format.input to false");
            Simulator.stop();
        }
        input = params[4];

        // Tuples with app type 0 and app id 0 are session handshakes and are never rewritten by
        // the tuple updater.
        boolean isSessionHandshakeTuple = appType.equals(0) && appId.equals(0);
        if (Configuration.updateTupleFilesRuntime && PreProcessTupleService.tupleFilesUpdater != null && !isSessionHandshakeTuple) {
            // With the updater active, an app id of 0 on a non-handshake tuple is taken to mean
            // the file is not in id format, and the simulator is stopped.
            if (appId == 0) {
                logger.error("If your tuples are verbal, just run as is, no update of tuple files required, turn it off.\n" +
                        "Please check if your tuple files are in the expected format for 'tupleFilesUpdater' - file should contain ids and not the app names, for running tupleFilesUpdater.\n" +
                        "(Assuming format is not for updater since got 0 for app id)");
                Simulator.stop();
            }
            try {
                // replace the script's app/trx ids with the ids returned by the updater
                Pair<Integer, Integer> monitorActivityIds = PreProcessTupleService.tupleFilesUpdater.updateTuple(appId, trxId);

                // A null pair from the updater leaves the script's ids unchanged, while an
                // exception drops the whole tuple by returning null.
                if (monitorActivityIds != null) {
                    appId = monitorActivityIds.first;
                    trxId = monitorActivityIds.second;
                }
            } catch (Exception e) {
                logger.error("update of monitor/act ids failed. appId={}, trxId={}, input={}", appId, trxId, input);
                return null;
            }
        }

        ScriptDelayedMessage scriptDelayedMessage = null;
        // The jsonInput template keeps the group text unparsed; other templates split it into
        // contextual and monitored attributes.
        if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.jsonInput) {
            scriptDelayedMessage = new ScriptArcTupleJsonMessage(agentId, timestamp, virtualId, appType, appId, trxId, input);
        } else {
            //other transform templates
            scriptDelayedMessage = new ScriptTupleMessage(agentId, timestamp, virtualId, appType, appId, trxId);
            scriptDelayedMessage = setMaAndCtx(timestamp, input, (ScriptTupleMessage) scriptDelayedMessage);
        }

        return scriptDelayedMessage;
    }

    /**
     * For "-1,23,12111,21585,<...>" the virtual id is -1, and the message keeps
     * "23,12111,21585,<...>" verbatim, with only the first field and one delimiter removed.
     */
    public static ScriptDelayedMessage getArcTupleMessage(final Integer agentId, final long timestamp, String input
    ) throws ParsingException {
        String[] params;
        if (input.contains(Configuration.FILE_VALUES_DELIMITER)) params = commaPattern.split(input, 5);
        else {
            params = Pattern.compile(",").split(input, 5);
        }

        final Integer virtualId = Integer.valueOf(params[0]);
        input = input.substring(params[0].length() + new String(Configuration.FILE_VALUES_DELIMITER).length());
        final ScriptArcTupleMessage message = new ScriptArcTupleMessage(agentId, timestamp, virtualId, input);

        return message;
    }

    /**
     * Places the app id and transaction id first, under APP_ID and TRX_ID, ahead of the attributes
     * parsed from the string.
     */
    public static List<ScriptDelayedMessage.AttributeData> parseContextuals(final boolean checkAttribute,
                                                                            final String contextualsStr,
                                                                            Integer appId,
                                                                            Integer trxId
    ) throws ParsingException {
        final List<ScriptDelayedMessage.AttributeData> contextualsAttributes = new ArrayList<>();

        contextualsAttributes.add(new ScriptDelayedMessage.AttributeData(APP_ID, appId.toString(), checkAttribute));
        contextualsAttributes.add(new ScriptDelayedMessage.AttributeData(TRX_ID, trxId.toString(), checkAttribute));
        contextualsAttributes.addAll(parseContextuals(checkAttribute, contextualsStr));

        return contextualsAttributes;
    }

    /**
     * Runs after StringUtils.replaceTimestampInStr, so substituted text is tokenized too.
     * StringTokenizer skips empty fields, and each field is split at its first '=', so
     * "111=a=b,112=c" gives 111 with "a=b" and 112 with "c". A field without '=' makes substring
     * throw.
     */
    public static List<ScriptDelayedMessage.AttributeData> parseContextuals(final boolean checkAttribute, String contextualsStr
    ) throws ParsingException {
        final List<ScriptDelayedMessage.AttributeData> contextualsAttributes = new ArrayList<>();

        contextualsStr = StringUtils.replaceTimestampInStr(contextualsStr);
        StringTokenizer tok = new StringTokenizer(contextualsStr, ",");
        final Vector<String> vecString = new Vector<String>();
        while (tok.hasMoreElements()) {
            String str = (String) tok.nextElement();
            String[] arr = str.split("=");
            int firstSplitIndex = str.indexOf("=");
            vecString.add(str.substring(0, firstSplitIndex));
            vecString.add(str.substring(firstSplitIndex + 1));
        }

        int i = 0;

        // Keys and values alternate in vecString, so each step reads one pair and advances by two.
        while (i < vecString.size()) {
            final String key = vecString.elementAt(i);
            String value = vecString.elementAt(i + 1);
            // Escape sequences are resolved before the SQL placeholder is expanded, so the
            // backslash inside SQL_CHARACTERS is kept as written.
            value = StringEscapeUtils.unescapeJava(value);
            value = value.replace(SQL_CHARACTERS_PLACE_HOLDER, SQL_CHARACTERS);
            value = processJsonCtx(value);

            try {
                contextualsAttributes.add(new ScriptDelayedMessage.AttributeData(Integer.valueOf(key), value, checkAttribute));
            } catch (ParsingException e) {
                logger.error("parseContextuals failed. key=" + key + ", value=" + value + ", contextualsStr=" + contextualsStr);
                // A non-numeric key or rejected attribute is logged with the full string and
                // rethrown, so the caller decides whether the tuple survives.
                throw e;
            } catch (NumberFormatException e) {
                logger.error("parseContextuals failed. key=" + key + ", value=" + value + ", contextualsStr=" + contextualsStr);
                throw e;
            }

            i += 2;
        }

        return contextualsAttributes;
    }

    /**
     * Only values containing the comma placeholder are rewritten. The placeholder becomes a comma,
     * doubled quotes collapse, and quotes around braces are dropped, so "{""a"":1<comma
     * placeholder>""b"":2}" in quotes becomes {"a":1,"b":2}.
     */
    public static String processJsonCtx(String value) {
        if (value.contains(Configuration.commaPlaceHolder)) {
            value = value.replaceAll(Configuration.commaPlaceHolder, ",");
            value = value.replaceAll("\"\"", "\"");
            value = value.replaceAll("\"[{]", "{");
            value = value.replaceAll("[}]\"", "}");

            while (value.contains(Configuration.valuePlaceHolder)) {
                // Each occurrence is replaced separately and literally, so every value placeholder
                // receives its own random number from RandUtil.randInt(3000, 5000).
                value = value.replaceFirst(Pattern.quote(Configuration.valuePlaceHolder), String.valueOf(RandUtil.randInt(3000, 5000)));
            }
        }
        return value;
    }

    /**
     * Parses with attribute checking turned on.
     */
    public static HashMap<Integer, List<String>> parseAttributeData(String input) throws ParsingException {
        return parseAttributeData(input, true);
    }

    /**
     * Builds a map with string keys from "k=v,k2=v2" and keeps only the text between the first and
     * second '=' of each pair. A pair without '=' throws, which is caught and logged, so the map
     * holds only the pairs read before it.
     */
    public static HashMap<String, String> parseAttributeDataByString(String input) {
        HashMap<String, String> attributeData = new HashMap<>();
        try {
            String[] arr;
            String[] str = input.split(",");

            for (String s : str) {
                arr = s.split("=");
                attributeData.put(arr[0], arr[1]);
            }
        } catch (Exception e) {
            logger.error("parseAttributeDataByString", e);
        }
        if (attributeData.isEmpty()) {
            logger.error("parseAttributeDataByString: empty attributeData. input=" + input);
        }
        return attributeData;
    }

    /**
     * Splitting on '=' leaves each segment as the previous id's values followed by the next id, so
     * "1=a,b,2=c" gives "1", "a,b,2" and "c", and the result is {1:[a,b], 2:[c]}. Ids must be
     * integers, and values cannot contain '=' because it would start a new segment.
     */
    public static HashMap<Integer, List<String>> parseAttributeData(final String input, boolean checkAttribute
    ) throws ParsingException {
        String lastAttId;
        int i;
        final HashMap<Integer, List<String>> attributeData = new HashMap<Integer, List<String>>();

        final String[] additionalData = input.split("=");
        lastAttId = "";
        i = 0;

        while (i < additionalData.length) {
            String[] values = additionalData[i].trim().split(Configuration.COMMA_DELIMITER);

            // In every segment except the last, all comma fields but the final one are values of
            // the previous id, and the final field is the next id.
            if (i != additionalData.length - 1) {
                List<String> realValues;
                if (attributeData.containsKey(lastAttId)) {
                    realValues = attributeData.get(lastAttId);
                } else {
                    realValues = new ArrayList<>();
                }

                for (int j = 0; j < values.length - 1; j++) {
                    // Fields are split on COMMA_DELIMITER first, then comma placeholders are
                    // turned back into that delimiter, so a single value can contain it.
                    realValues.add(values[j].replaceAll(Configuration.commaPlaceHolder, Configuration.COMMA_DELIMITER));
                }

                // The first segment has no preceding id, so anything before the first id, such as
                // a REPORT path id, is dropped here.
                if (i != 0) {
                    attributeData.put(Integer.valueOf(lastAttId), realValues);
                }
                lastAttId = values[values.length - 1];
                if (checkAttribute) checkAttribute(lastAttId);
            } else {
                List<String> realValues;
                if (attributeData.containsKey(lastAttId)) {
                    realValues = attributeData.get(lastAttId);
                } else {
                    realValues = new ArrayList<>();
                }
                for (int j = 0; j < values.length; j++) {
                    realValues.add(values[j].replaceAll(Configuration.commaPlaceHolder, Configuration.COMMA_DELIMITER));
                }
                attributeData.put(Integer.valueOf(lastAttId), realValues);
            }

            i++;
        }

        return attributeData;
    }

    /**
     * Converts the id text with Integer.valueOf, so a non-numeric id throws NumberFormatException.
     */
    private static void checkAttribute(final String attIdStr) throws ParsingException {
        final Integer attrId = Integer.valueOf(attIdStr);
        checkAttribute(attrId);
    }

    /**
     * Does not reject unknown ids: it adds each id missing from
     * Configuration.attributesDataTypeMap to attrNotInMetadata once and logs it at debug level.
     */
    public static void checkAttribute(final int attrId) throws ParsingException {
        if (!Configuration.attributesDataTypeMap.containsKey(attrId) && !Configuration.attrNotInMetadata.contains(attrId)) {
            Configuration.attrNotInMetadata.add(attrId);

            logger.debug("AttributeId:" + attrId + " is not defined in MetaData Configuration (in connection file), " +
                    "so will be configured from ScriptReader.getAttributeDataType, getAttributeType func");
        }
    }

    /**
     * Fills the replacement map that the tuple and report rewrites in parse depend on.
     */
    public void populateReplacementMap(OrderedProperties properites) {
        preProcessTupleService.populateReplacementMap(properites);
    }

    public boolean isEmptyReplacementMap() {
        return preProcessTupleService.isEmptyReplacementmap();
    }

    /**
     * Interactive console tool that repeatedly reads a regex and a test string from standard input
     * and prints each match with its start and end index.
     */
    public static class RegexTestHarness {
        public static void main(String[] args) throws IOException {
            BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));
            Formatter console = new Formatter(new OutputStreamWriter(System.out));
            while (true) {
                System.out.print("\nEnter your regex:\n");
                // The first line read is the pattern and the second line is the text it is run
                // against.
                Pattern pattern = Pattern.compile(consoleReader.readLine());
                Matcher matcher = pattern.matcher(consoleReader.readLine());

                boolean found = false;
                while (matcher.find()) {
                    console.format("I found the text \"%s\" starting at index %d and ending at index %d.%n",
                            matcher.group(), matcher.start(), matcher.end());
                    console.flush();
                    found = true;
                }
                if (!found) {
                    console.format("No match found.%n");
                    console.flush();
                }
            }
        }
    }

    /**
     * JUnit 3 checks that feed sample lines through parse. The message type each test casts to
     * depends on the global Configuration in force, such as communication mode, delimiter and
     * transform template.
     */
    public static class Test extends TestCase {
        LineParser lineParser = new LineParser();

        public void testExitMessage() {
            String input = "1,100,EXIT";
            ScriptDelayedMessage message = lineParser.parse(input);
            assertNotNull(message);
        }

        public void testConnectMessage() {
            // Gives static data {15:[FHDJSKF]}; since there is no DEVICE key, setDesktopDevice is
            // applied to the map as well.
            String input = "1,100,CONNECT,15=FHDJSKF";
            ScriptConnectMessage connect = (ScriptConnectMessage) lineParser.parse(input);
            assertNotNull(connect);
            assertEquals(connect.getStaticData().get(15).get(0), "FHDJSKF");
        }

        public void testDisconnectMessage() {
            String input = "1,100,DISCONNECT";
            ScriptDisconnectMessage disconnect = (ScriptDisconnectMessage) lineParser.parse(input);
            assertNotNull(disconnect);
        }

        public void testReportMessage() {
            // The first field contains '=', so no path id is set; values with spaces, such as "0 -
            // 1.6", are kept, and the trailing space stays on the last value.
            String input = "1,120000,REPORT,45=38266,46=1360,1=2,2=0 - 1.6,3=0 - 512,4=dns.us.com,5=TRUE,6=United States,7=No,8=No,9=Yes,10=Yes,11=No,12=Yes,13=Yes,14=No,15=Yes,16=Yes,17=Yes,18=No,19=No,20=Yes,21=Yes,22=No,23=Yes,24=Yes,25=Yes,26=Yes,27=No,28=No,29=Yes,30=No,31=No,32=No,33=Yes,34=No,35=Yes,36=Yes,37=Yes,38=No,39=Yes,44=192.168.232.232,43=London,42=Sales,40=Windows XP,41=192.168.255.255 ";
            ScriptStaticMessage staticReport = (ScriptStaticMessage) lineParser.parse(input);
            assertNotNull(staticReport);
        }

        public void testTupleMessage() {
            // Virtual id 12, app type 0, app id 1, transaction 11; one contextual group and three
            // monitored groups. Because the ids are not all zero, this is not a session update.
            String input = "1,1000,TUPLE,12,0,1,11,<111=AAA,112=32 ><1111=12,1112=13><1111=22,1112=23><1111=32,1112=PHI>";
            ScriptTupleMessage tupleReport = (ScriptTupleMessage) lineParser.parse(input);
            assertNotNull(tupleReport);
        }

        public void testArcTupleMessage() {
            String input = "18,30000,TUPLE,-1,23,12111,21585,<10035=PHI,10036=PHI,10037=PHI,10048=PHI,10086=PHI,10094=PHI,10032026=PHI,10032028=PHI,10032029=SampleCompany-WiFi,10032032=PHI,10032052=PHI,10032053=PHI,10032069=PHI,10032137=8Y98EB42CA90,10032142=9>";
            // Only this second sample is parsed, since the first assignment is overwritten.
            input = "18,4286,TUPLE,-1,23,12111,21585,<10035=PHI,10036=PHI,10037=PHI,10048=PHI,10086=PHI,10094=PHI,10032026=PHI,10032028=PHI,10032029=SampleCompany-WiFi,10032032=PHI,10032052=PHI,10032053=PHI,10032069=PHI,10032137=8Y98EB42CA90,10032142=9>";

            // The cast holds only in ARC or MAC mode with useIdFormatInput false, the only case in
            // which parse builds a ScriptArcTupleMessage.
            ScriptArcTupleMessage tupleReport = (ScriptArcTupleMessage) lineParser.parse(input);
            assertNotNull(tupleReport);
        }

        public void testJsonTupleMessage() {
            // Sets a global template that stays in effect for any test run afterwards in the same
            // JVM.
            Configuration.arcTransformTemplate = Configuration.ArcTransformTemplate.jsonInput;
            String input = "18,4286,TUPLE,-1,23,12111,21585,{\"tuples\":[{\"physicalId\":501,\"virtualId\":501,\"appTypeId\":10,\"monitorId\":1258,\"activityId\":431\n" +
                    "                    ,\"contextuals\":[{\"attrId\":50,\"value\":\"24.75348683633663\"},{\"attrId\":32092,\"value\":\"10.50755863934067\"},{\"attrId\":32052,\"value\":\"Microsoft Excel\"},...\n" +
                    "                    ,\"measurementSets\":[{\"timestamp\":1508836174556,\"measurements\":[{\"attrTypeId\":17,\"value\":28.000799472186596},{\"attrTypeId\":29,\"value\":18.832412081282634}....\n" +
                    "                    ,\"processResources\":[{\n" +
                    "                    ,\"hostResources\":{\"measurements\":.....,\"HrcNetworkIoRead\":5293.0}}}]}]\n";
            ScriptArcTupleJsonMessage tupleReport = (ScriptArcTupleJsonMessage) lineParser.parse(input);
            assertNotNull(tupleReport);
        }

    }

}
