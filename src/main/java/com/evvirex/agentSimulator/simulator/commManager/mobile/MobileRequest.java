/*
 * Holds the parameter map for one mobile data request. The constructor fills it with default
 * package and version, the IOS_SDK_1_1 capability string, the script's device id and the message
 * type name. Static helpers read the app version and package name out of an events payload by OID
 * and store them in HttpComm's shared fields.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.mobile.ScriptMobileMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileRequest {

	
	private static final Logger logger = LoggerFactory.getLogger(MobileRequest.class);
	
	public static final String APP_PACKAGE_OID = "9.4";
	public static final String APP_VER_OID = "9.6";
	
	private static final String default_package_name = "com.evvirex.agent";
	private static final String default_app_version = "3.1(116)";
	
	
	
	/**
	 * Takes the first double-quoted value after the first occurrence of oid and the next colon;
	 * e.g. "9.6":"3.2(7)" yields 3.2(7). Spaces become %20, and a package or version without a dot
	 * falls back to the default. Returns null when oid is absent or any split step throws.
	 */
	public static String extractValueByOid(String dataString, String oid){
				
		try{
		if(dataString.contains(oid) == false){
			return null;
		}
		
		// Escapes dots so split matches the OID literally instead of treating each dot as any
		// character.
		String oidForRegex = oid.replace(".", "\\.");
				
		String value = dataString.split(oidForRegex)[1].split(":")[1].split("\"")[1];
		
		// package names may contain spaces
		value = value.replaceAll(" ", "%20");
		
		if(oid.equals(APP_PACKAGE_OID)){
			// a package name without a "." is not a real package name, use the default
			if(value.contains(".") == false){
				value = default_package_name;
			}
			
		}
		
		else if(oid.equals(APP_VER_OID)){
			// a version without a "." is not a real version, use the default
			if(value.contains(".") == false){
				value = default_app_version;
				
			}
		}		
		
		return value;
		}
		catch(Exception e){
			logger.error("extractValueByOid failed. dataString={}, oid={}", dataString, oid);
			logger.error("extractValueByOid failed", e);
		}
		return null;
	}
	
	
	/**
	 * Overwrites both HttpComm fields only when an events parameter is present; each becomes null
	 * if its OID is missing from the payload.
	 */
	public static void extractAppVersionAndPackageName(Map<String, Object> params){
		
		Object pval = params.get(ParamNames.events.name());
		if(pval != null){
			String s = (String)pval;
			HttpComm.app_version = MobileRequest.extractValueByOid(s, MobileRequest.APP_VER_OID);
			HttpComm.app_package_name = MobileRequest.extractValueByOid(s, MobileRequest.APP_PACKAGE_OID);
		}
	}
	
	public enum ParamNames {
		
		msg_type,
		app_key,
		account,
		device_id,
		cfg_ver,
		capability_ver,
		pkg_name,
		pkg_ver,
		attributes,
		events,
		crash_hash,
		crash_hashes("crash-hashes"),
		crash_dump("crash-dump"),
		breadcrumb_hash("breadcrumb_hash"),
		breadcrumb;
		
		private String name;

		/**
		 * Constants without an explicit name use their Java constant name as the map key.
		 */
		ParamNames() {
			this.name = this.name();
		}
		
		ParamNames(String name) {
			this.name = name;
		}
		
		String getName() {
			return name;
		}
		
		/**
		 * Compares against the constant name, not the map key, so "crash_hashes" is a member but
		 * "crash-hashes" is not.
		 */
		public static boolean isMember(String aName) {
			for (ParamNames p : ParamNames.values()) {
				if (p.name().equals(aName))
					return true;
			}
			return false;
		}

	}
	
	private Map<String, Object> params = new HashMap<String, Object>();
	
	public MobileRequest(ScriptMobileMessage scriptMobileMessage) {	
		
		
		setParam(ParamNames.pkg_name, default_package_name);
		setParam(ParamNames.pkg_ver, default_app_version);	
		setParam(ParamNames.capability_ver,MOBILE_DC_CAPABILITY.IOS_SDK_1_1.getIdentificationString());		
		setParam(ParamNames.device_id, scriptMobileMessage.getDeviceIdStr());		
		setParam(ParamNames.msg_type, scriptMobileMessage.getMessageType().name());
	}
	
	
	public void setParam(ParamNames paramName, Object value) {
		params.put(paramName.getName(), value);
	}

	public Map<String, Object> getParams() {
		return params;
	}
	
	/**
	 * Joins the given map, not the params field, as key=value pairs separated by "&", in HashMap
	 * iteration order and without URL encoding; an empty map gives "".
	 */
	public String buildURIParams(Map<String, Object> params) {
		String uri = "";
		for (String s : params.keySet()) {

			if (!uri.equals(""))
				uri += "&";

			uri += s + "=" + params.get(s);
		}
		return uri;
	}
	
}
