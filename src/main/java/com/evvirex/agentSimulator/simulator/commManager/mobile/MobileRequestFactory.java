/*
 * Builds the parameter sets the mobile simulator sends: one MobileRequest per scripted mobile
 * message, plus the registration request for SaaS mode. createMobileRequest stamps the shared
 * cfgVer and runs the script JSON through StringUtils.replaceTimestampInStr.
 * setRequestParamsByMsgType then adds the app key in MOBILESAAS mode. It also adds either the
 * events or attributes array or, for CrashDump and Breadcrumb messages, the crash payload that
 * adaptForCrashAssociatedMsg builds. A null result means a crash-related message lacked a required
 * hash or file data, and setCfgVer changes the version for every request made afterwards.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileSaasMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileRequestFactory {

    private static Logger LOG = LoggerFactory.getLogger(MobileRequestFactory.class);
    /**
     * Read by every request built afterwards; holds "0" until setCfgVer is called.
     */
    private static String cfgVer = "0";

    /**
     * Passes no app key, so in MOBILESAAS mode this form ends the simulation inside
     * setRequestParamsByMsgType.
     */
    public static MobileRequest createMobileRequest(final ScriptMobileMessage scriptMobileMessage) {

        return createMobileRequest(scriptMobileMessage, null);
    }

    /**
     * Returns null when a CrashDump or Breadcrumb message lacks a hash or its file yields no data;
     * cfg_ver is set before anything else, so it is present on every non-null result.
     */
    public static MobileRequest createMobileRequest(final ScriptMobileMessage scriptMobileMessage, String appKey) {

        MobileRequest request = new MobileRequest(scriptMobileMessage);
        request.setParam(MobileRequest.ParamNames.cfg_ver, cfgVer);

        String jsonString = StringUtils.replaceTimestampInStr(scriptMobileMessage.getJsonString());

        // The result must be reassigned because the crash path can return null instead of the same
        // request.
        request = setRequestParamsByMsgType(scriptMobileMessage, appKey, request, jsonString);

        //Common params + message specific params:
        return request;
    }

    /**
     * The app key check runs first, so a missing key ends the JVM with exit code -1 before any
     * message-specific work; outside MOBILESAAS mode appKey is not used here.
     */
    private static MobileRequest setRequestParamsByMsgType(ScriptMobileMessage scriptMobileMessage, String appKey, MobileRequest request, String jsonString) {
        if (Configuration.communicationMode == AgentManager.CommunicationMode.MOBILESAAS) {
            if (appKey != null) {
                request.setParam(MobileRequest.ParamNames.app_key, appKey);
            } else {
                LOG.error("appKey must be specified for mobile SAAS, exiting simulation");
                System.err.println("appKey must be specified for mobile SAAS, exiting simulation");
                System.exit(-1);
            }
        }
        //Message type specific params:
        if (scriptMobileMessage.getMessageType() == MessageType.CrashDump || scriptMobileMessage.getMessageType() == MessageType.Breadcrumb) {
            // Crash-related messages carry their data as key/value attributes rather than an
            // events array, so they skip the bracket wrapping below.
            request = adaptForCrashAssociatedMsg(scriptMobileMessage, appKey, request, jsonString);
        } else if (jsonString != null) {
            if (Configuration.communicationMode == AgentManager.CommunicationMode.MOBILESAAS) {
                // In SaaS mode the message is cast to ScriptMobileSaasMessage, and any other type
                // throws ClassCastException here; its appName goes to
                // MobileCommManager.replaceApplicationNameStr.
                jsonString = MobileCommManager.replaceApplicationNameStr(jsonString, ((ScriptMobileSaasMessage) scriptMobileMessage).appName);
            }
            if (scriptMobileMessage.getMessageType() == MessageType.HandshakeAttributes) {
                // A single JSON object becomes a one-element array, e.g. {"a":1} is sent as
                // [{"a":1}]; handshake attributes go under attributes and every other type under
                // events.
                request.setParam(MobileRequest.ParamNames.attributes, "[" + jsonString + "]");
            } else {
                request.setParam(MobileRequest.ParamNames.events, "[" + jsonString + "]");
            }
            LOG.trace(jsonString);
        }
        return request;
    }

    /**
     * Both CrashDump and Breadcrumb need crash_hash, and Breadcrumb also needs breadcrumb_hash.
     * Missing data returns null, while any exception, such as a parse or file-read failure, is
     * logged and rethrown.
     */
    private static MobileRequest adaptForCrashAssociatedMsg(ScriptMobileMessage scriptMobileMessage, String appKey, MobileRequest request, String jsonString) {
        try {
            // The script JSON is read as name/value pairs, looked up below by each ParamNames
            // getName().
            HashMap<String, String> paramNameToValue = LineParser.parseAttributeDataByString(jsonString);


            final String crashHash = paramNameToValue.get(MobileRequest.ParamNames.crash_hash.getName());
            final String breadCrumbsHash = paramNameToValue.get(MobileRequest.ParamNames.breadcrumb_hash.getName());

            String filePath = null;

            MobileRequest.ParamNames paramName = null;


            // Checked before the type branch, so a Breadcrumb message without crash_hash also
            // fails here.
            if (StringUtils.isEmpty(crashHash)) {
                LOG.error("Message type {}: {} must be specified. scriptMobileMessage {}, appKey {}, request {}, jsonString {}", scriptMobileMessage.getMessageType().name(), MobileRequest.ParamNames.crash_hash.name(), scriptMobileMessage, appKey, request, jsonString);
                return null;
            }
            request.setParam(MobileRequest.ParamNames.crash_hash, crashHash);

            if (scriptMobileMessage.getMessageType().equals(MessageType.CrashDump)) {
                paramName = MobileRequest.ParamNames.crash_dump;
                filePath = paramNameToValue.get(paramName.getName());
                // On Linux only, each backslash becomes a slash so Windows-style script paths
                // resolve, e.g. dumps\app.dmp becomes dumps/app.dmp; the regex "\\\\" matches one
                // literal backslash.
                if (SystemUtils.IS_OS_LINUX && filePath != null) {
                    filePath = filePath.replaceAll("\\\\", "/");
                }
                byte[] bytes;
                // With no crash_dump path, a gzip of random text is sent, so a script need only
                // supply the hash.
                if (StringUtils.isEmpty(filePath)) {
                    LOG.info("adaptForCrashAssociatedMsg: Using a random string");
                    bytes = randomZippedString();
                    request.setParam(paramName, bytes);
                } else {
                    bytes = FileUtil.zipFile(filePath);
                    // A null result from FileUtil.zipFile aborts with null rather than sending an
                    // empty dump.
                    if (bytes == null) {
                        LOG.error("got null bytes array from HttpComm.zipFile for file: " + filePath);
                        return null;
                    }
                    request.setParam(paramName, bytes);

                }
            } else if (scriptMobileMessage.getMessageType().equals(MessageType.Breadcrumb)) {
                if (StringUtils.isEmpty(breadCrumbsHash)) {
                    LOG.error("Message type {}: {} must be specified. scriptMobileMessage {}, appKey {}, request {}, jsonString {}", scriptMobileMessage.getMessageType().name(), MobileRequest.ParamNames.breadcrumb_hash.name(), scriptMobileMessage, appKey, request, jsonString);
                    return null;
                }
                request.setParam(MobileRequest.ParamNames.breadcrumb_hash, breadCrumbsHash);


                paramName = MobileRequest.ParamNames.breadcrumb;
                filePath = paramNameToValue.get(paramName.getName());
                if (SystemUtils.IS_OS_LINUX && filePath != null) {
                    filePath = filePath.replaceAll("\\\\", "/");
                }
                String breadCrumbsPayload;
                // Without a breadcrumb file path, the built-in seven-entry sample from
                // getBreadCrumbsPayload is used.
                if (StringUtils.isEmpty(filePath)) {
                    LOG.info("adaptForCrashAssociatedMsg: Using fixed crumbs payload");
                    breadCrumbsPayload = getBreadCrumbsPayload();
                } else {
                    // Read with the platform default charset; an empty file is treated as failure
                    // and returns null.
                    breadCrumbsPayload = FileUtils.readFileToString(new File(filePath));
                    if (StringUtils.isEmpty(breadCrumbsPayload)) {
                        LOG.error("got null/empty string from HttpComm.zipFile for file: " + filePath);
                        return null;
                    }
                }

                // Both file contents and the built-in sample pass through the same
                // replaceTimestampInStr call used on the script JSON.
                request.setParam(paramName, StringUtils.replaceTimestampInStr(breadCrumbsPayload));

            }
        } catch (Exception e) {
            LOG.error("adaptForCrashAssociatedMsg: ", e);
            LOG.error("adaptForCrashAssociatedMsg: scriptMobileMessage {}, appKey {}, request {}, jsonString {}", scriptMobileMessage, appKey, request, jsonString);
            // Unlike missing data, which yields null, failures reach the caller as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        return request;
    }

    /**
     * Fills all four registration fields keyed by enum constant name; null arguments are stored as
     * given, since HashMap accepts null values.
     */
    public static MobileSaasRegisterRequest createRegisterRequest(String userName, String password, String companyName, String email) {

        MobileSaasRegisterRequest request = new MobileSaasRegisterRequest();
        request.setParam(MobileSaasRegisterRequest.ParamNames.companyName, companyName);
        request.setParam(MobileSaasRegisterRequest.ParamNames.name, userName);
        request.setParam(MobileSaasRegisterRequest.ParamNames.password, password);
        request.setParam(MobileSaasRegisterRequest.ParamNames.email, email);

        return request;
    }

    /**
     * Gzips 1000 random alphanumeric characters encoded as UTF-8; the stream is closed before
     * toByteArray so the gzip trailer is written and the bytes form a complete archive.
     */
    private static byte[] randomZippedString() throws IOException {
        final String s = RandomStringUtils.randomAlphanumeric(1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(s.getBytes("UTF-8"));
        gzip.close();
        byte[] compressed = out.toByteArray();
        return compressed;
    }

    /**
     * Returns a fixed one-element JSON array with a literal timestamp and a fixed APP_CONTEXT_MAP;
     * no placeholder replacement is applied here.
     */
    public static String getHandShakeAttributes() {
        String json = "[\n" +
                "  {\n" +
                "    \"APPLICATION_NAME\" : \"Mobile Generic Attributes\",\n" +
                "    \"APP_EVENT_TIMESTAMP\" : 1344506820156,\n" +
                "    \"APP_EVENT_NAME\" : \"Mobile Generic Attributes\",\n" +
                "    \"APP_CONTEXT_MAP\" : {\n" +
                "      \"8.2\" : \"Tablet\",\n" +
                "      \"3.1\" : \"WiFi\",\n" +
                "      \"0.5\" : \"DemoSimulatorIPAD\",\n" +
                "      \"0.8\" : \"DemoFtpCompanyName\",\n" +
                "      \"8.1\" : \"Apple\",\n" +
                "      \"0.4\" : \"iPhone OS 5.1.1\",\n" +
                "      \"1.1\" : \"32.167372 34.835377\",\n" +
                "      \"0.0\" : \"286ABAB5F27B\",\n" +
                "      \"0.6\" : \"iPad2,1\",\n" +
                "      \"0.9\" : \"IpadSimulatorRunner\"\n" +
                "    }\n" +
                "  }\n" +
                "]";
        return json;
    }

    /**
     * Each Time field holds TIMESTAMP_PLACE_HOLDER; the caller passes the text through
     * replaceTimestampInStr before setting it on the request.
     */
    private static String getBreadCrumbsPayload() throws IOException {
        String json = "[\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"Launch\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"Focus\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"Tag\",\n" +
                "    \"Desc\":\"New customer request\",\n" +
                "    \"Ctx\":{\n" +
                "      \"Username\":\"User1\",\n" +
                "      \"Department\":\"Sales\"\n" +
                "    }\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"UI\",\n" +
                "    \"Desc\":\"MainViewController\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"UI\",\n" +
                "    \"Desc\":\"DetailsViewController\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"Error\",\n" +
                "    \"Desc\":\"Invalid parameter #3\"\n" +
                "  },\n" +
                "  {\n" +
                "    \"Time\":\"TIMESTAMP_PLACE_HOLDER\",\n" +
                "    \"Source\":\"Error\",\n" +
                "    \"Desc\":\"Expected numerical value\"\n" +
                "  }\n" +
                "]\n";
        return json;
    }


    /**
     * Changes the version that createMobileRequest stamps on every later request; requests already
     * built keep their value.
     */
    public static void setCfgVer(String cfgVer) {
        MobileRequestFactory.cfgVer = cfgVer;
    }
}
