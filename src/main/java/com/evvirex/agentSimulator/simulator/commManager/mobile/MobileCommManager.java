/*
 * Drives a simulated mobile agent's server traffic: building the server base URL, forwarding
 * scripted mobile data messages to the DC gateway, and logging in to look up or create
 * applications. loginAndAddApp is the entry point for app setup. It returns early when the app key
 * is already cached; otherwise it logs in, calls getExistingAppsList to fill the context's
 * name-to-key map, and calls createApp only if the name is still missing. Either path moves the
 * agent context into the fully connected state once it yields a key. The static url field is
 * shared, and prepareBaseUrl rewrites it on every call.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextMobileSaas;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.mobileSaas.MobileSaasFullyConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.messages.mobile.JsonApplication;
import com.evvirex.agentSimulator.simulator.messages.mobile.MessageType;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptCreateAppMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileCommManager {

	private static Logger logger = LoggerFactory.getLogger(MobileCommManager.class);
	
	private HttpComm httpComm = new HttpComm(AgentManager.baseUrl);
	
	static final String EPM_IP_AND_PORT_PLACE_HOLDER="EPM_IP_AND_PORT_PLACE_HOLDER";
	static final String APPNAME_PLACE_HOLDER="APPNAME_PLACE_HOLDER";
	
	/**
	 * Template holding the host-and-port placeholder; prepareBaseUrl restores and fills it on each
	 * call.
	 */
	static String url = "http://"+EPM_IP_AND_PORT_PLACE_HOLDER;
	
	public static String DCGATEWAY_URL = "/Mobile/DCGateway";
	public static String REGISTER_URL = "/Mobile/api/register";
	public static String LOGIN_URL = "/Mobile/j_spring_security_check";
	public static String APPLICATION_URL = "/Mobile/api/app";

	private static void resetUrl(){
		url = "http://"+EPM_IP_AND_PORT_PLACE_HOLDER;
	}

	public static String prepareBaseUrl(String epmIp, int port){
		
		resetUrl();
		
		String epmAndPort = epmIp+":"+Integer.toString(port);
		
		if(Configuration.epmSsl){
			url = url.replace("http://", "https://");
		}
			
		url = url.replaceAll(EPM_IP_AND_PORT_PLACE_HOLDER, epmAndPort);
		
		System.out.println(url);
		
		logger.info("prepareBaseUrl: "+url);
		
		return url;
	}

	/**
	 * replaceAll replaces every occurrence, reads the placeholder as a regex and applicationName
	 * as a replacement string, so "$" or "\" in the name are interpreted rather than inserted
	 * literally.
	 */
	public static String replaceApplicationNameStr(String input, String applicationName){
		return input.replaceAll(APPNAME_PLACE_HOLDER, applicationName);		
	}

	/**
	 * Only handshake attributes, app events, crash dumps and breadcrumbs are turned into requests;
	 * any other type is logged and dropped without sending. Send failures are logged and not
	 * rethrown.
	 */
	public void handleMobileEnterpriseMessage(ScriptMobileMessage scriptMobileMessage) {

		MessageType messageType = scriptMobileMessage.getMessageType();
		MobileRequest mobileRequest = null;

		switch (messageType) {
		case HandshakeAttributes:
		case AppEvents:
		case CrashDump:
		case Breadcrumb:
			// All four supported types share the same factory call, with null as the second
			// argument.
			mobileRequest = MobileRequestFactory.createMobileRequest(scriptMobileMessage, null);
			break;
		default:
			logger.error("handleMobileEnterpriseMessage: {} type of message is not supported in simulator", scriptMobileMessage.getMessageType());
			return;		
		}

		try {
			AgentManager.instance().getMobileCommDCGateway().sendRequest(mobileRequest);
		} catch (Exception e) {
			logger.error("Exception while trying to send request {}", mobileRequest, e);
		}
	}
	
	
	/**
	 * Ensures the context holds an app key for the scripted app name by checking the cache first,
	 * then the server's app list, and creating the app last.
	 */
	public static void loginAndAddApp(AgentContextMobileSaas agentContextMobileSaas, MobileSaasLoginRequest loginRequest, ScriptCreateAppMessage scriptCreateAppMessage) {

		// A cached key means the app was resolved by an earlier call, so no login or HTTP request
		// is made.
		if(agentContextMobileSaas.appNameToAppKey.containsKey(scriptCreateAppMessage.appName)){
			logger.info("loginAndApp: appName already created. appName={}, epIdString={}, appKey={}", scriptCreateAppMessage.appName
					,agentContextMobileSaas.getIdString()
					,agentContextMobileSaas.appNameToAppKey.get(scriptCreateAppMessage.appName));
			return;
		}
		
		HttpComm mobileCommForLogin = AgentManager.instance().getMobileCommForLogin();

		// sendRequest returns null when sending throws, so a failed login ends here without
		// fetching apps.
		String responseBody = sendRequest(loginRequest.getParams(), mobileCommForLogin);
		if (responseBody == null) {
			logger.error("loginAndAddApp: no response to the login request, appName={}", scriptCreateAppMessage.appName);
			return;
		}
		
		if(logger.isDebugEnabled())logger.debug("loginAndAddApp: responseBody="+responseBody);

		// get existing applications list and store their keys in the agent context
		logger.info("loginAndAddApp: get existing applications list");
		// Runs on the same login client after the login request and may add this and other apps to
		// the map, which the following check relies on.
		getExistingAppsList(agentContextMobileSaas, mobileCommForLogin);

		if (!agentContextMobileSaas.appNameToAppKey.containsKey(scriptCreateAppMessage.appName)) {
			logger.info("loginAndAddApp: Application {} does not exist. Creating it.", scriptCreateAppMessage.appName);			
			
			createApp(agentContextMobileSaas, scriptCreateAppMessage.appName, mobileCommForLogin);
		} 
		else 
		{
			logger.info("appName={}, appKey={}", scriptCreateAppMessage.appName, agentContextMobileSaas.appNameToAppKey.get(scriptCreateAppMessage.appName));
		}
			
	}
	
	
	/**
	 * Posts the app name to the application URL and pulls the key out of the raw response text
	 * with a regex rather than JSON parsing. On success it marks the context fully connected and
	 * stores the key; on a non-matching response it logs and stops the simulator.
	 */
	private static void createApp(AgentContextMobileSaas agentContextMobileSaas, String appName, HttpComm mobileCommForLogin) {
		Map<String, Object> appParams = new HashMap<String, Object>();
		appParams.put("appName", appName);
		String responseBody = mobileCommForLogin.sendRequest(AgentManager.applicationUrl, appParams, HttpComm.getHttpClient());
		
		// Matches a whole body containing "appKey":"<word characters>" and captures those
		// characters; e.g. {"appName":"demo","appKey":"ab12"} captures ab12. Without DOTALL, a
		// body containing line breaks does not match.
		Pattern pat = Pattern.compile( ".*\\\"appKey\\\":\\\"(\\w*)\\\".*");
		
		
		if(responseBody == null){
			logger.error("loginAndAddApp: null responsebody from createApp request appParams={}",appParams );
			System.err.println("loginAndAddApp: null responsebody from createApp request appParams="+appParams);
			Simulator.stop();
		}
		Matcher matcher = pat.matcher(responseBody);

		
		if(matcher.matches())
		{
			String appKey = matcher.group(1);
			
			if(appKey != null){
			
				logger.info("loginAndAddApp: appName={}, appKey={}", appName, appKey);	
				
				// The state is switched before the key is stored, and only when the context is not
				// already fully connected.
				if (agentContextMobileSaas.getState() instanceof MobileSaasFullyConnectedState == false) {
					agentContextMobileSaas.setState(MobileSaasFullyConnectedState.instance());			
				}
		
				agentContextMobileSaas.appNameToAppKey.put(appName, appKey);
			
			}
			else
			{
				logger.error("Failed to create application {}. url={}. responsebody={}",appName, AgentManager.applicationUrl, responseBody);
				System.err.println("Failed to create application, details in log");
				Simulator.stop();
			}
		} else {
			logger.error("Failed to create application {}. url={}. responsebody={}",appName, AgentManager.applicationUrl, responseBody);
			System.err.println("Failed to create application, details in log");
			Simulator.stop();
		}
		
	}
	
	
	
	/**
	 * Sends a request with no parameters to the application URL and expects a JSON array of
	 * applications, copying each name and key into the context map, so an existing name gets its
	 * key overwritten. A null or non-array body makes the parse or cast throw, and that is logged
	 * and swallowed, leaving entries added before the failure in place.
	 */
	public static void getExistingAppsList(AgentContextMobileSaas agentContextMobileSaas, HttpComm mobileCommForLogin){
		String responseBody = mobileCommForLogin.sendRequest(AgentManager.applicationUrl, null, HttpComm.getHttpClient());
		
		try {
	        JsonParser jsonParser = new JsonParser();
	        JsonArray jo = (JsonArray)jsonParser.parse(responseBody);
	        
	        // An empty array leaves the state unchanged; only a non-empty list switches the
	        // context to fully connected.
	        if(jo.size() <=0){
	        	logger.info("getExistingAppsList: No applications have been created so far. responseBody={}", responseBody );
	        }
	        else
	        {
	        
				if(agentContextMobileSaas.getState() instanceof MobileSaasFullyConnectedState == false){
					agentContextMobileSaas.setState(MobileSaasFullyConnectedState.instance());
				}
				
				JsonApplication jsonApplication;
				Gson gson = new Gson();
				
				for(JsonElement jsonElement : jo){
					jsonApplication = gson.fromJson(jsonElement, JsonApplication.class);
					agentContextMobileSaas.appNameToAppKey.put(jsonApplication.name, jsonApplication.appKey);
					logger.trace(jsonApplication.toString());
				}
	        }
	 
		} catch (Exception e) {
			logger.error("getExistingAppsList: got no appKey. responseBody={}", responseBody);
			logger.error("getExistingAppsList", e);
		}
		catch(Throwable t){
			logger.error("getExistingAppsList: got no appKey. responseBody={}", responseBody);
			logger.error("getExistingAppsList", t);
		}
		
	}
	
	/**
	 * Lets callers test for null instead of handling an exception; the failure is only logged.
	 */
	public static String sendRequest(Map<String, Object> params, HttpComm httpComm) {
		String responseBody = null;
		try { responseBody = httpComm.sendRequestByText(params); } catch (Exception e) { logger.error("Exception while trying to send request {}", params, e); }
		return responseBody;
	}


}
