/*
 * Sends the simulator's requests over HTTP with Apache Commons HttpClient and returns the response
 * bodies. A call with no params becomes a GET; otherwise string params go into the query string,
 * some named params and byte arrays become multipart parts, and the result is POSTed. There are
 * two request paths. The byte path returns raw bytes, can gzip a message body, keeps one cookie
 * per agent and checks replies for unknown agent ids. The text path returns strings, swaps in app
 * version and package name, and picks up a configuration version. Both paths share the static
 * client, cookie set, file name and loop-reset flag, while the counters are per instance. Failures
 * feed a consecutive-exception counter that either sleeps with a growing delay or stops the
 * simulator.
 */
package com.evvirex.agentSimulator.simulator.commManager.http;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextHttp;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileCommManager;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequest;
import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequestFactory;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReaderManager;
import com.evvirex.agentSimulator.simulator.tenant.Account;
import com.evvirex.agentSimulator.simulator.tenant.AccountInDb;
import com.evvirex.agentSimulator.simulator.util.DbUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of the relevant Http communication that is used by the simple Simulator.
 */
public class HttpComm
{
    private static final Logger logger = LoggerFactory.getLogger(HttpComm.class);
    /**
     * Its enabled level decides how often printStatistics reports: every call at trace, every Nth
     * call at debug, every 50000th otherwise.
     */
    private static final Logger statistics_logger = LoggerFactory.getLogger("HttpStatisticsLogger");
    private static final Logger http_url_logger = LoggerFactory.getLogger("HttpUrlLogger");
    /**
     * Added to a negative signed byte to get its unsigned value, for example -1 + 256 = 255, in
     * getMsgLength.
     */
    private static final int BYTE_MAX_SIZE = 256;

    /**
     * Base endpoint for the sendRequest overloads that take no url; the agentId overloads add
     * "?epId=<id>" to it.
     */
    private String url;

    /**
     * The pool allows as many connections as simulator threads, both per host and in total, so
     * each thread can hold one connection at a time.
     */
    private static int defaultMaxConnectionsPerHost = Configuration.numOfThreads;
    private static int maxTotalConnections = Configuration.numOfThreads;
    /**
     * One value serves as both the connect and the read timeout, 120000 ms = 2 minutes.
     */
    private static int TIMEOUT_MILLIS = 120000;     // connection and socket timeout
    private static int LINGER_IN_SECONDS = 120;     // When a socket is closed, the component makes a best effort to transmit any unsent data.
    /**
     * Static fields are set in text order, so this must stay below the pool and timeout fields
     * that initHttpClient reads, or it would see zeros; the two-argument constructor replaces it
     * for every instance.
     */
    private static HttpClient httpClient = initHttpClient();
    /**
     * Collects the first cookie captured for each agent; the synchronized wrapper lets request
     * threads add to it at the same time.
     */
    public static Set<Cookie> cookies = Collections.synchronizedSet(new HashSet<Cookie>());

    /**
     * Counts calls to either invokeCall on this instance, incremented under counterLock; volatile
     * so getCounter reads the latest value without the lock.
     */
    private volatile long counter = 0;
    /**
     * Calls since the last loop reset; restarts at 1 on the first call after
     * setResetLoopCounter(true) and is sent as the tuples or appEvents value in debug URL mode.
     */
    private volatile long counterTillLoopEnd = 0;
    /**
     * Guards both counters and the read-and-clear of resetLoopCounter, so each call gets a unique
     * pair of counter values.
     */
    private final Object counterLock = new Object();
    /**
     * Consecutive failed calls; any successful call sets it back to 0, and its value scales the
     * back-off sleep and is checked against the exit threshold.
     */
    private int exceptionsCounter = 0;
    /**
     * Number of distinct URLs that received an unknown agent id reply.
     */
    private int unknownEpsCounter = 0;
    /**
     * URLs already counted, so repeated replies for the same URL count once.
     */
    private Set<String> unknownUrls = new HashSet<String>();

    /**
     * When set, the next text response carrying cfg_ver sets the factory's cfg_ver and clears this
     * flag, so the extraction happens once per arming.
     */
    private boolean extractCfgVer = false;

    public static final String EP_ID_PARAMETER = "epId";
    public static final String IS_SIMULATOR = "isSimulator";

    /**
     * Last non-null app_version seen, used for pkg_ver whenever app_version is null.
     */
    private static String prev_app_version;

    /**
     * Last non-null app_package_name seen, used for pkg_name whenever app_package_name is null.
     */
    private static String prev_app_package_name;
    /**
     * When non-null, these replace the pkg_ver and pkg_name values in text-path requests.
     */
    public static String app_version;
    public static String app_package_name;

    /**
     * Sent as the file parameter in debug URL mode by every instance.
     */
    private static String currFileName="";
    /**
     * Static, so the first invokeCall on any instance consumes it and restarts only that
     * instance's loop counter.
     */
    private static boolean resetLoopCounter = false;



    public HttpComm(String url)
    {
        // The shared client must already exist; if it is null the simulator is stopped. The
        // account is then resolved before any request is sent.
        this.url = url;

        synchronized (counterLock) {
            if (httpClient == null) {
                logger.error("*************** httpClient is null, should not be so ************************");
                Simulator.instance().stop();
            }
        }

        setAccount();
    }
    private void setAccount() {
        // Runs only when no account key is configured but an account name is, and fills in the key
        // and id from the database row for that name.
        if (StringUtils.isEmpty(Configuration.accountKey) && !StringUtils.isEmpty(Configuration.accountName)) {

            DbUtil dbUtil = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);
            Connection conn = null;
            try
            {
                conn  = dbUtil.getConnection();
                Account account = new Account(Configuration.accountName);
                boolean success = AccountInDb.setAccountByName(conn, account);
                if (!success) {
                    logger.error("setAccount: Failed, stopping simulator. accountName=" + Configuration.accountName);
                    // A null connection means DbUtil could not connect, so its connection settings
                    // are logged to help diagnose the failure.
                    if (conn == null) {
                        logger.error(dbUtil.toString());
                    }

                    Simulator.stop();
                }

                Configuration.setAccountKey(account.accountKey);
                Configuration.accountId = account.accountId;
            }
            catch (Exception e) {
                logger.error("setAccount: Failed, stopping simulator. accountName=" + Configuration.accountName, e);
                if (conn == null) {
                    logger.error(dbUtil.toString());
                }

                Simulator.stop();
            }
            finally {
                // Runs after success, failure or exception, so the connection is never left open.
                DbUtil.closeConnection(conn);
            }
        }

    }

    public static void init()
    {
        // Calls SslHelper.trustSelfSignedSSL only when Configuration.epmSsl is set; it needs to
        // run before the first HTTPS request to take effect.
        if (Configuration.epmSsl)
        {
            SslHelper.trustSelfSignedSSL();
        }
    }

    public static HttpClient initHttpClient() {
        // The multithreaded manager lets many simulator threads share one client, each taking a
        // pooled connection and returning it through releaseConnection.
        MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
        mgr.getParams().setDefaultMaxConnectionsPerHost(defaultMaxConnectionsPerHost);
        mgr.getParams().setMaxTotalConnections(maxTotalConnections);

        mgr.getParams().setLinger(LINGER_IN_SECONDS);               // When a socket is closed, the component makes a best effort to transmit any unsent data.
        mgr.getParams().setConnectionTimeout(TIMEOUT_MILLIS);       // connection timeout
        mgr.getParams().setSoTimeout(TIMEOUT_MILLIS);               // socket timeout:

        HttpClient httpClient = new HttpClient(mgr);

        HttpClientParams httpClientParams = new HttpClientParams();
        httpClientParams.setSoTimeout(TIMEOUT_MILLIS);              // socket timeout
        // Sends all cookies in a single Cookie header and parses them under the RFC 2109 policy.
        httpClientParams.setParameter("http.protocol.single-cookie-header", true);
        httpClientParams.setCookiePolicy(CookiePolicy.RFC_2109);
        httpClient.setParams(httpClientParams);

        return httpClient;
    }


    public static HttpClient initHttpClientNoThreadManager() {
        // Uses HttpClient's default single-connection manager and sets only the socket timeout,
        // with no connect timeout or pool limits.
        HttpClient httpClient = new HttpClient();

        HttpClientParams httpClientParams = new HttpClientParams();
        httpClientParams.setSoTimeout(TIMEOUT_MILLIS);              // socket timeout
        httpClientParams.setParameter("http.protocol.single-cookie-header", true);
        httpClientParams.setCookiePolicy(CookiePolicy.RFC_2109);
        httpClient.setParams(httpClientParams);

        return httpClient;
    }

    public HttpComm(String url, HttpClient httpClient)
    {
        // Replaces the static client for every HttpComm instance; unlike the other constructor it
        // neither checks the client nor resolves the account.
        this.url = url;
        logger.info("HttpComm: url={}", url);

        HttpComm.httpClient = httpClient;
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params) throws Exception {
        // These overloads default shouldZip to true and data to null, and all of them end in one
        // of the two invokeCall forms.
        return sendRequest(agentContextHttp, params, true);
    }

   

    public byte[] sendRequest(Map<String, Object> params) throws Exception {
        return sendRequest(params, true);
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params, boolean shouldZip) throws Exception {
        return sendRequest(agentContextHttp, params, null, shouldZip);
    }


    public byte[] sendRequest(Map<String, Object> params, boolean shouldZip) throws Exception {
        return sendRequest(params, null, shouldZip);
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params, byte[] data) throws Exception {
        return sendRequest(agentContextHttp, params, data, true);
    }


   

    public byte[] sendRequest(Map<String, Object> params, byte[] data) throws Exception {
        return sendRequest(params, data, true);
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params, byte[] data, int agentId) throws Exception {
        return sendRequest(agentContextHttp, params, data, true, agentId);
    }


    
    public byte[] sendRequest(Map<String, Object> params, byte[] data, int agentId) throws Exception {
        return sendRequest(params, data, true, agentId);
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params, byte[] data, boolean shouldZip) throws Exception {
        return invokeCall(agentContextHttp, url, params, data, shouldZip);
    }

    public byte[] sendRequest(Map<String, Object> params, byte[] data, boolean shouldZip) throws Exception {
        return invokeCall(url, params, data, shouldZip);
    }

    public byte[] sendRequest(AgentContextHttp agentContextHttp, Map<String, Object> params, byte[] data, boolean shouldZip, int agentId) throws Exception {
        return invokeCall(agentContextHttp, url + "?" + EP_ID_PARAMETER + "=" + agentId, params, data, shouldZip);
    }


    public byte[] sendRequest(Map<String, Object> params, byte[] data, boolean shouldZip, int agentId) throws Exception {
        return invokeCall(url + "?" + EP_ID_PARAMETER + "=" + agentId, params, data, shouldZip);
    }

    private byte[] invokeCall(String url, Map<String, Object> params, byte[] data, boolean shouldZip)  throws Exception {
        // The same byte path with no agent context, so no cookie handling takes place.
        return invokeCall(null, url, params, data, shouldZip);
    }

    private byte[] invokeCall(AgentContextHttp agentContextHttp, String url, Map<String, Object> params, byte[] data, boolean shouldZip)  throws Exception
    {
        // Runs the whole byte path: counts the call, builds a GET or multipart POST, executes it
        // with the chosen client and cookie state, records the agent's first cookie, checks status
        // and reply, and resets or grows the exception counter. It returns null for an empty body
        // and after any handled failure.
        long counterCopy;
        long counterLoopCopy;
        
        byte[] responseBody = null;
        // Snapshots are taken under the lock so this call's URL and statistics use its own counter
        // values even when threads interleave.
        synchronized (counterLock) {
            counter++;
            counterCopy = counter;
            if (resetLoopCounter) {
                counterLoopCopy = counterTillLoopEnd = 1;
                resetLoopCounter = false;
            }
            else {
                counterLoopCopy = ++counterTillLoopEnd;

            }
        }

        // Prepare the HTTP post
        HttpMethodBase method = null;
        List<Part> parts = new ArrayList<Part>();

        // Without params a plain GET is sent, with no account key and no message body even if data
        // was given.
        if (params == null) {
            method = new GetMethod(url);
        } else {
            boolean firstTime = true;
            // firstTime records whether the next query param needs "?" or "&"; RegisterAgent and
            // debug Tuple URLs already start a query here.
            if (url.contains(HttpMessageType.RegisterAgent.name())) {
                url = url + "?" + IS_SIMULATOR + "=1";
                firstTime = false;
            }
            else if (Configuration.debugModeUrl && url.contains(HttpMessageType.Tuple.name())) {
                url = url + "?" + "file" + "=" + currFileName;
                url = url + "&" + "tuples" + "=" +counterLoopCopy;
                firstTime = false;
            }

            for (String paramName : params.keySet()) {
                Object pval = params.get(paramName);
                if (pval instanceof String) {
                    String s = (String) pval;

                    // attributes and events travel as multipart string parts; other strings are
                    // URL-encoded into the query, for example {type: "a b"} adds "?type=a+b".
                    if (paramName.equals(MobileRequest.ParamNames.attributes.name()) || paramName.equals(MobileRequest.ParamNames.events.name())) {
                        parts.add(new StringPart(paramName, s));
                    } else {
                        String connector = firstTime ? "?" : "&";
                        url += (connector + paramName + "=" + encodeParam(s));
                        firstTime = false;
                    }
                } else if (pval instanceof byte[]) {
                    PartSource partSource = getBinaryPartSource((byte[])pval);
                    parts.add(new FilePart(paramName, partSource));
                } else {
                    // Values that are neither String nor byte[] are skipped, so the request is
                    // still sent without them.
                    logger.error("Ignoring unknown type of param value={}, params=", pval.getClass(), params);
                }
            }

            if (Configuration.accountKey != null) {
                // Checks for "?" because earlier steps may or may not have started a query string.
                String connector = (url.contains("?")) ? "&" : "?";
                url = url + (connector + MobileRequest.ParamNames.account.name() + "=" + Configuration.accountKey);
            }

            // Empty or null data adds no msgData part. Otherwise the bytes are gzip-compressed and
            // sent as application/gzip, or sent raw as application/octet-stream when shouldZip is
            // false.
            if (data != null && data.length > 0) {
                if (shouldZip) {
                    try {
                        byte[] zipedData = compressGZipFormat(data);
                        parts.add(new FilePart("msgData", new ByteArrayPartSource("msgData", zipedData), "application/gzip", "UTF-8" ));
                    } catch (IOException e) {
                        String errMessage = "compressGZipFormat error: IOException: " + e.getMessage();
                        System.err.println(errMessage);
                        logger.error(errMessage, e);
                        e.printStackTrace();
                        method.releaseConnection();
                        return null;
                    }
                    catch (Exception e) {
                        String errMessage = "compressGZipFormat error: Exception: " + e.getMessage();
                        System.err.println(errMessage);
                        logger.error(errMessage, e);
                        e.printStackTrace();
                        method.releaseConnection();
                        return null;
                    }
                } else {
                    parts.add(new FilePart("msgData", new ByteArrayPartSource("msgData", data), "application/octet-stream", "UTF-8" ));
                }
            }

            // The POST goes to the fully built URL; the entity holds every collected part and may
            // hold none.
            PostMethod post = new PostMethod(url);
            method = post;
            // X-Forwarded-For tells the server which client address to record when an external IP
            // is configured.
            if (Configuration.externalIp != null) {
                method.setRequestHeader("X-Forwarded-For", Configuration.externalIp);
            }
            method.setRequestHeader("Connection", "keep-alive");
            MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams());
            post.setRequestEntity(requestEntity);
        }

        try {
            long timeBeforeExecute = System.currentTimeMillis();

            // With one client per agent the agent context's own client is used; otherwise every
            // agent shares the pooled static client.
            HttpClient client = (Configuration.httpClientPerAgent) ? agentContextHttp.httplient : httpClient;
            
            // A null state makes executeMethod use the client's own state, so cookies live on the
            // client.
            HttpState requestState = null;
            if (agentContextHttp != null && Configuration.cookies) {
                if (!Configuration.httpClientPerAgent) {
                    // The shared client's state is left alone: each request has one of its own,
                    // holding this agent's cookie, if it has one yet.
                    requestState = new HttpState();
                    if (agentContextHttp.cookie != null) requestState.addCookie(agentContextHttp.cookie);
                }
                logger.trace("agentId={}, cookie={}", agentContextHttp.getGlobalId(), agentContextHttp.cookie);
            }
                       
            int statusCode = client.executeMethod(null, method, requestState);
            // Cookies from the response land in whichever state was used for the request.
            HttpState responseState = (requestState != null) ? requestState : client.getState();

            // Only the first cookie of the first response that carries one is kept per agent;
            // later responses never replace it, because the agent's cookie is then non-null.
            if (Configuration.cookies && agentContextHttp != null && (responseState.getCookies().length > 0) && (agentContextHttp.cookie == null)) {
                logger.debug("cookies.length={}", responseState.getCookies().length);
                Cookie cookie = responseState.getCookies()[0];
                agentContextHttp.cookie = cookie;
                logger.debug("Cookie: " + cookie.getName() + ", Value: " + cookie.getValue() +
                        ", IsPersistent?: " + cookie.isPersistent() + ", Expiry Date: " + cookie.getExpiryDate() + ", Comment: " + cookie.getComment());

                // Leaves the agent's client state holding only this one cookie, so later requests
                // from that client send exactly it.
                if (Configuration.httpClientPerAgent) {
                    // Update context http client with the state retrieved from the thread-safe http client
                    HttpState state = client.getState();
                    state.clearCookies();
                    state.addCookie(agentContextHttp.cookie);
                    agentContextHttp.httplient.setState(state);
                }
                // Save cookie in agent context
                AgentManager.instance().setAgentContext(agentContextHttp);

                // Also recorded in the shared set so printCookies can report how many distinct
                // cookies were handed out.
                cookies.add(cookie);
            }

            // Timing is logged before the status check, so failed requests are measured too.
            printStatistics(url, counterCopy, timeBeforeExecute);

            if (statusCode != HttpStatus.SC_OK)
            {             
                String message = "Method failed: " + method.getStatusLine() + "\nurl=" + url + "\nparams=" + params;
                System.err.println(message);
                
                logger.error(message);

                // Thrown into the catch below, so a non-200 reply counts as a failure and the
                // method returns null.
                throw new Exception(message);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("HttpStatus=OK, url=" + url);
            }
            responseBody = method.getResponseBody();
            if (responseBody == null || responseBody.length == 0) {
                return null;
            }
            // The first four bytes are read as a little-endian length, and bodies of four bytes or
            // fewer count as length 0. Example: 01 00 00 00 'i' gives length 1 with 'i' at index
            // 4, which is treated as an unknown agent id.
            int msgLength = (responseBody.length > 4) ? getMsgLength(responseBody) : 0;
            if (logger.isDebugEnabled()) {
                logger.debug("Got Msg Length: " + msgLength);
            }

            if (msgLength == 1) {
                if (responseBody[4] == 'i') {
                    handleUnknownEpIdInHttpComm(url, 2);
                }
            }
            else if (Configuration.communicationMode == AgentManager.CommunicationMode.MAC) {
                // In MAC mode the reply is JSON, so the unknown-id marker is found by a text
                // search instead.
                String response = new String(responseBody);
                //JSON: { "key": "UnknownEpId" }
                if (response.contains("UnknownEpId")) {
                    handleUnknownEpIdInHttpComm(url, 2);
                }
            }

            // A successful call ends the streak, so the next failure sleeps only the base delay
            // again.
            setExceptionsCounter(0);
        } catch (Exception e) {
            handleInvokeCallExcptions(url, e);
        }
        finally {
            // Only pooled connections are released here; a per-agent client keeps its connection
            // between calls.
            if (! Configuration.httpClientPerAgent) {
                // Release the connection so other messages can get a connection from the pool
                method.releaseConnection();
            }
        }

        return responseBody;
    }

    private void handleUnknownEpIdInHttpComm(String url, int criticalNumOfUnknowns) {
        // Counts the URL once and stops the simulator when the distinct count exceeds the given
        // bound; with 2, the third distinct URL stops it. increaseUnknowEpsCount may also stop it
        // when the AgentManager limit is reached.
        logger.error("invokeCall: received IncomingUnknownEpIdMessage, unknownEpsCounter={}", unknownEpsCounter);
        increaseUnknowEpsCount(url);
        if (unknownEpsCounter > criticalNumOfUnknowns) {
            logger.error("invokeCall: Stopping simulator because unknownEpsCounter=" + unknownEpsCounter);

            Simulator.stop();
        }
    }

    private void handleInvokeCallExcptions(String url, Exception e) {
        // Reaching the configured exception count stops the simulator, except in single-request
        // mode. Otherwise the thread sleeps httpClientSleepMillis times the streak, so with 1000
        // the third consecutive failure sleeps 3000 ms.
        increaseExceptionsCount();
        String errMsg = "invokeCall: " + e.getClass() + ". url=" + url + "\n";
        System.err.println(errMsg);
        logger.error(errMsg, e);

        if (   exceptionsCounter >= Configuration.httpClientExceptionsBeforeExit   &&
                ! HttpCommManager.simulatorOnSingleRequestMode  ) {
            String msg = "Exiting simulation, since num of exceptions thrown from httpClient.executeMethod = " + exceptionsCounter;
            logger.error(msg);
            System.err.println(msg);
            Simulator.stop();
        }
        else {
            try {
                long millis = Configuration.httpClientSleepMillis * exceptionsCounter;
                logger.info("invokeCall: going to sleep {} millis", millis);
                Thread.sleep(millis);
            } catch (InterruptedException ee) {
                // An interrupted sleep is only logged, and the method then returns as if the sleep
                // had finished.
                logger.error("invokeCall: InterruptedException: ", ee);
            }
        }
    }

    private void printStatistics(String url, long counterCopy, long timeBeforeExecute) {
        // Every URL goes to the URL logger at trace; the statistics detail depends on the
        // statistics logger's level. The casts expect the shared client to use a
        // MultiThreadedHttpConnectionManager, as initHttpClient builds it.
        http_url_logger.trace(url);
        if (statistics_logger.isTraceEnabled()) {
            long timeAfterExecute = System.currentTimeMillis();
            long timeToExecute = timeAfterExecute - timeBeforeExecute;

            String  numOfConn = "";
            // At trace level pool size is reported only every 500th call, for example counter 1000
            // adds it and 1001 does not.
            if (counterCopy != 0 && (counterCopy % 500  == 0)) {
                int connectionNum = ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).getConnectionsInPool();
                numOfConn = ",connectionsInPool=" + connectionNum;
            }

            statistics_logger.trace(",execute millis={}, counter={}, url={}{}", timeToExecute, counterCopy, url, numOfConn);
        }
        else if (statistics_logger.isDebugEnabled()) {
            // At debug level only every httpClientNumOfInvokesForCleanConnections-th call is
            // logged.
            if (counterCopy != 0 && (counterCopy % Configuration.httpClientNumOfInvokesForCleanConnections  == 0)) {
                long timeAfterExecute = System.currentTimeMillis();
                long timeToExecute = timeAfterExecute - timeBeforeExecute;

                int connectionNum = ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).getConnectionsInPool();
                statistics_logger.debug(",execute millis={}, counter={},url={},connectionInPool={}", timeToExecute, counterCopy, url, connectionNum);
            }
        }
        else {
            int numOfMessagesForInfo = 50000;

            if (counterCopy != 0 && (counterCopy % numOfMessagesForInfo  == 0)) {
                long timeAfterExecute = System.currentTimeMillis();
                long timeToExecute = timeAfterExecute - timeBeforeExecute;

                int connectionNum = ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).getConnectionsInPool();
                statistics_logger.info(",executeMillis=" + timeToExecute + ",counter=" + counterCopy + ",url=" + url + ",connectionInPool=" + connectionNum );

                String infoMessage = "MultiThreadedHttpConnectionManager: connectionsInPool=" + connectionNum + ", HttpComm counter=" + counterCopy + ", url=" + url;
                logger.info(infoMessage);
            }
        }
    }


    private static String encodeParam(String s) {
        try {
            // Form-encodes as UTF-8, so spaces become "+". Java always supports UTF-8, so the
            // fallback to the raw string is not reached in practice.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private int getMsgLength(byte[] msgBody) {
        // Unsigned little-endian 32-bit read of the first four bytes. Example: 0x10, 0x01, 0x00,
        // 0x00 gives 16 + 256 = 272. A fourth byte of 128 or more makes the result negative;
        // callers must pass at least four bytes.
        int a = msgBody[0];
        if (a < 0) {
            a+=BYTE_MAX_SIZE;
        }
        int b = msgBody[1];
        if (b < 0) {
            b+=BYTE_MAX_SIZE;
        }
        int c = msgBody[2];
        if (c < 0) {
            c+=BYTE_MAX_SIZE;
        }
        int d = msgBody[3];
        if (d < 0) {
            d+=BYTE_MAX_SIZE;
        }

        int ret = a + (b<<8) + (c<<16) + (d<<24);
        return ret;
    }


    /*
     * GETTERS & SETTERS
     */
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
        logger.info("setUrl: url={}", url );
    }

    public long getCounter() {
        // Read without the lock; the volatile field gives a recent value, which may already be
        // stale while other threads are sending.
        return counter;
    }
    public long getCounterTillLoopEnd() { return counterTillLoopEnd; }

    public static byte[] compressGZipFormat(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(input);
        // Closing finishes the gzip stream and writes its trailer; reading the bytes before close
        // would give incomplete data.
        gzip.close();

        byte[] compressedData = out.toByteArray();

        return compressedData;
    }




    public String sendRequestByText(Map<String, Object> params) throws Exception {
        // Text path with the instance URL and the shared client.
        return sendRequest(url, params, httpClient);
    }

    public String sendRequest(String url, Map<String, Object> params, HttpClient client) {
        // Text path with any URL and client, for example a per-agent client.
        return invokeCall(url, params, client);
    }

    private String invokeCall(String url, Map<String, Object> params) {
        // Text path using the shared client.
        return invokeCall(url, params, httpClient);
    }


    private String invokeCall(String url, Map<String, Object> params, HttpClient client)
    {
        // Runs the whole text path: counts the call, adds isSimulator=1 and the params to the URL,
        // POSTs the parts or sends a GET, then reads the body as a string. Unlike the byte path it
        // returns the body even when the status check throws, and returns null only when execution
        // itself fails.
        HttpMethodBase method = null;
        String responseBody = null;

        long counterCopy;
        long counterLoopCopy;
        synchronized (counterLock) {
            counter++;
            counterCopy = counter;
            if (resetLoopCounter) {
                counterLoopCopy = counterTillLoopEnd = 1;
                resetLoopCounter = false;
            }
            else {
                counterLoopCopy = ++counterTillLoopEnd;

            }
        }

        // The bare URL is kept so it can be compared with the register and login URLs after query
        // params have been added.
        String baseUrl = url;
        String connector = "?";
        // isSimulator=1 always opens the query, so every later param uses "&".
        url = url + connector + IS_SIMULATOR + "=1";
        connector = "&";

        if (params == null) {
            method = new GetMethod(url);
        } else {
            logger.trace("invokeCall(text): params={}", params);
            List<Part> parts = new ArrayList<Part>();

            // Called on the params before any of them are encoded into the URL.
            MobileRequest.extractAppVersionAndPackageName(params);

            for (String paramName : params.keySet()) {

                Object pval = params.get(paramName);
                if (pval instanceof String) {
                    String s = (String) pval;

                    // In debug URL mode an AppEvents message also carries the current file name
                    // and this call's loop count.
                    if (   Configuration.debugModeUrl                                   &&
                           paramName.equals(MobileRequest.ParamNames.msg_type.name())   &&
                            (MessageType.AppEvents.name().equalsIgnoreCase(s))  ) {
                        url = url + connector + "file" + "=" + currFileName;
                        url = url + connector + "appEvents" + "=" +counterLoopCopy;
                    }

                    // These three params travel as multipart string parts; the rest go into the
                    // query.
                    if (paramName.equals(MobileRequest.ParamNames.attributes.name()) ||
                        paramName.equals(MobileRequest.ParamNames.events.name())     ||
                        paramName.equals(MobileRequest.ParamNames.breadcrumb.name())  ) {
                        parts.add(new StringPart(paramName, s));
                    } else {

                        // pkg_ver and pkg_name may be replaced by the static app values before
                        // encoding.
                        s = processValueForVersionAndName(paramName, s);
                        url += (connector + paramName + "=" + encodeParam(s) );
                    }
                } else if (pval instanceof byte[]) {
                    PartSource partSource = getBinaryPartSource((byte[])pval);
                    parts.add(new FilePart(paramName, partSource));
                } else {
                    logger.error("invokeCall(text): Unknown type of param value={}, params=", pval.getClass(), params);
                }
            }

            if (Configuration.accountKey != null) {
                // The account key is added without a check for "?", since isSimulator=1 has
                // already started the query.
                url = url + (connector + MobileRequest.ParamNames.account.name() + "=" + Configuration.accountKey);
            }

            // This path sets neither the X-Forwarded-For nor the keep-alive header.
            PostMethod post = new PostMethod(url);
            method = post;
            MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams());
            post.setRequestEntity(requestEntity);
        }

        try {
            long timeBeforeExecute = System.currentTimeMillis();
            // No explicit state is passed, so cookies are kept on the client itself.
            int statusCode = client.executeMethod(method);

            printStatistics(url, counterCopy, timeBeforeExecute);

            responseBody = method.getResponseBodyAsString();
            // Runs before the status check, so cfg_ver is also taken from non-200 bodies.
            extractConfigurationVersion(url, responseBody);
            logger.trace("invokeCall(text): url={}, responseBody={}" , url, responseBody);


            if (statusCode != HttpStatus.SC_OK) {
                Header location = method.getResponseHeader("Location");
                logger.trace("invokeCall(text): statusCode={}", statusCode );

                // Three non-200 cases count as success and reset the streak: 409 on the register
                // URL, a 302 redirect, and a body saying "already exists".
                if ((statusCode == 409) && (baseUrl.equalsIgnoreCase(MobileCommManager.REGISTER_URL))) {
                    setExceptionsCounter(0);
                }
                else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                    setExceptionsCounter(0);
                }
                else if (responseBody != null && responseBody.contains("already exists")) {
                    setExceptionsCounter(0);
                }
                else if (baseUrl.equalsIgnoreCase(MobileCommManager.LOGIN_URL) && location.toString().contains("error")) {
                    logger.info("invokeCall(text): url={}, responseBody={}", url, responseBody);

                    String message = "Login failed: " + method.getStatusLine() + "\nlocationHeader=" + location + "\nurl=" + url + "\nparams=" + printNonBinaryParams(params);
                    throw new Exception(message);
                }
                else {
                    logger.info("invokeCall(text): url={}, responseBody={}", url, responseBody);

                    String message = "Method failed: " + method.getStatusLine() + "\nlocationHeader=" + location + "\nurl=" + url + "\nparams=" + printNonBinaryParams(params);
                    throw new Exception(message);
                }
            }
            else {
                logger.trace("invokeCall(text): HttpStatus=OK, url={}", url);
                // A 200 reply whose JSON reports Mode Stopped or Disabled is still thrown as a
                // failure, so it grows the exception count.
                if ( responseBody.contains("\"Mode\":\"Stopped\"") || responseBody.contains("\"Mode\":\"Disabled\"") ) {
                    String message = "Ep is not active. Response body received from server: " + responseBody;
                    logger.error(message);

                    throw new Exception(message);
                }

                setExceptionsCounter(0);
            }
        } catch (Exception e) {
            handleInvokeCallExcptions(url, e);
        }
        finally {
            // Always released here, whichever client was passed in.
            method.releaseConnection();
        }

        return responseBody;
    }


    private String processValueForVersionAndName(String paramName, String s) {
        // The current static value wins and is remembered; once it is null, the remembered value
        // is used; with neither, the caller's value stays. Example: app_version "2.1" sets pkg_ver
        // to "2.1", and after app_version is cleared, later requests still send "2.1".
        if (paramName.equals(MobileRequest.ParamNames.pkg_ver.name())) {
            if (app_version != null) {
                s = app_version;
                prev_app_version = app_version;
            }
            else if (prev_app_version != null) {
                s = prev_app_version;
            }
        }
        else if (paramName.equals(MobileRequest.ParamNames.pkg_name.name())) {
            if (app_package_name != null) {
                s = app_package_name;
                prev_app_package_name = app_package_name;
            }
            else if (prev_app_package_name != null) {
                s = prev_app_package_name;
            }
        }
        return s;
    }

    private String printNonBinaryParams(Map<String, Object> params) {
        // Joins only string values with commas, without their names, skipping byte arrays, for
        // example {a: "x", b: bytes, c: "y"} gives "x,y" in the map's iteration order.
        StringBuilder paramsStr = new StringBuilder();
        boolean separator = false;
        for (String paramName : params.keySet()) {
            Object pval = params.get(paramName);
            if (pval instanceof String) {
                String s = (String) pval;
                paramsStr.append(separator ? "," : "").append(s);
                separator = true;
            }
            else if (pval instanceof byte[]) {
                continue;
            } else {
                logger.error("invokeCall(text): Unknown type of param value={}, params=", pval.getClass(), params);
            }
        }
        return paramsStr.toString();
    }

    private void extractConfigurationVersion(String url, String responseBody) {
        if (extractCfgVer) {
            // The regex must match the whole body and "." does not match newlines, so only
            // single-line bodies with "<cfg_ver>":"<word chars>" match; {"cfg_ver":"42"} yields
            // "42".
            Pattern pat = Pattern.compile(".*\\\"" + MobileRequest.ParamNames.cfg_ver + "\\\":\\\"(\\w*)\\\".*");
            Matcher matcher = pat.matcher(responseBody);
            if (matcher.matches()) {
                String cfgVer = matcher.group(1);
                if (cfgVer != null) {
                    extractCfgVer = false;
                    MobileRequestFactory.setCfgVer(cfgVer);

                    logger.info("invokeCall(text): setting cfg_ver={}, url={}" , cfgVer, url);
                }
            }
            else {
                // \w does not match "-", so a negative value fails the first pattern and is caught
                // here: {"cfg_ver":"-3"} yields "-3".
                pat = Pattern.compile(".*\\\"" + MobileRequest.ParamNames.cfg_ver + "\\\":\\\"-(\\w*)\\\".*");
                matcher = pat.matcher(responseBody);
                if (matcher.matches()) {
                    String cfgVer = "-" + matcher.group(1);
                    if (cfgVer != null) {
                        extractCfgVer = false;
                        MobileRequestFactory.setCfgVer(cfgVer);

                        logger.info("invokeCall(text): setting cfg_ver={}, url={}" , cfgVer, url);
                    }
                }

            }

        }
    }


    public void sendRequest(MobileRequest request) {
        // A null request is ignored, and the response body is discarded.
        if (request != null) {
            invokeCall(url, request.getParams());
        }
    }

    public void sendRequest(String url, Map<String, Object> params) {
        // The response body is discarded; failures still go through the exception counter.
        invokeCall(url, params);
    }

    /**
     * Wraps the given bytes as a multipart file source.
     */
    private PartSource getBinaryPartSource(final byte[] pval) {
        // The part holds the caller's array itself, not a copy, and always uses the file name
        // "dummy". Each createInputStream returns a fresh stream, so the entity can be read more
        // than once.
        final byte[] val = pval;

        return new PartSource() {
            @Override
            public long getLength() {
                return val.length;
            }

            @Override
            public String getFileName() {
                return "dummy";
            }

            @Override
            public InputStream createInputStream() throws IOException {
                return new ByteArrayInputStream(val);
            }
        };

    }

    public static HttpClient getHttpClient() {
        // Returns whichever client was set last, by static initialisation or by the two-argument
        // constructor.
        return httpClient;
    }



    public boolean isExtractCfgVer() {
        return extractCfgVer;
    }

    public void setExtractCfgVer(boolean extractCfgVer) {
        // Setting true arms a one-time cfg_ver extraction on the next matching text response.
        this.extractCfgVer = extractCfgVer;
    }

    private void decreaseExceptionsCount() {
        synchronized (this) {
            exceptionsCounter--;
        }

    }

    private void increaseExceptionsCount() {
        // The log lines sit outside the lock, so the logged values may include other threads'
        // changes.
        logger.info("increaseExceptionsCount: about to increase exceptions counter from {}", exceptionsCounter);
        synchronized (this) {
            exceptionsCounter++;
        }
        logger.info("increaseExceptionsCount: increased exceptions counter to {}", exceptionsCounter);
    }

    public void setExceptionsCounter(int exceptionsCounter) {
        // Locks on this instance, the same lock used by the increase and decrease methods.
        synchronized (this) {
            this.exceptionsCounter = exceptionsCounter;
        }

    }

    /**
     * Increase the number of ep IDs that were sent to server, but the server doesn't have these IDs registered
     */
    private void increaseUnknowEpsCount(String url) {
        synchronized (this) {
            // The URL includes its query params, so the same endpoint with different params counts
            // as a different URL. The simulator stops once the number of distinct URLs reaches the
            // AgentManager limit.
            if (! unknownUrls.contains(url)) {
                logger.error("increaseUnknowEpsCount: counter was {}, got unknown ep id msg for url={}", unknownEpsCounter, url);
                unknownEpsCounter++;
                unknownUrls.add(url);

                if (unknownUrls.size() >= AgentManager.getDisconnectedEpsNumLimit()) {
                    String msg = "increaseUnknowEpsCount: Tried to send a message on undefined agent (see SimulatorWarnings log).\n" +
                            "unknownUrls.size()>=" + AgentManager.getDisconnectedEpsNumLimit() + ", therefore exiting simulation.\n" +
                            "Initial num of physical agents was " + ScriptReaderManager.connectMessagesNum + "\n" +
                            "unknownUrls.size() is " + unknownUrls.size();
                    logger.error(msg);
                    System.err.println(msg);

                    Simulator.stop();
                }
            }


        }
    }

    @Override
    public String toString() {
        return "HttpComm{" +
                "url='" + url + '\'' +
                '}';
    }


    public static void printCookies() {
        logger.info("Cookies Set={}" , cookies);

        // A size above one means more than one distinct cookie was collected across agents.
        if (cookies.size() > 1) {
            logger.info("multiple cookies: {}", cookies.size() );
        }
    }


    public static String getCurrFileName() {
        return currFileName;
    }

    public static void setCurrFileName(String currFileName) {
        // Static, so every instance's debug URLs use the new name from their next call on.
        HttpComm.currFileName = currFileName;
    }

    public static void setResetLoopCounter(boolean resetLoopCounter) {
        // Takes effect on the next invokeCall made by any instance.
        HttpComm.resetLoopCounter = resetLoopCounter;
    }
}
