/*
 * Maps each mobile SDK capability to the identification string used as the capability_ver request
 * parameter and to an optional configuration path, with a reverse lookup from that string.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

public enum MOBILE_DC_CAPABILITY {

	/**
	 * Only IOS_SDK_1_1 carries a configuration path; the other constants hold null.
	 */
	IOS_SDK_1_0("IOS-SDK-1.0",null), IOS_SDK_1_1("IOS-SDK-1.1","ios.sdk1_1"), ANDROID_SDK_1_0("ANDROID-SDK-1.0",null), ANDROID_SDK_1_1("ANDROID-SDK-1.1",null);
		
	private String identificationString;
	
	private String grConfigurationPath;
	
	private MOBILE_DC_CAPABILITY(String identificationString,String grConfigurationPath){
		this.identificationString = identificationString;
		this.grConfigurationPath = grConfigurationPath;
	}
	
	public String getIdentificationString(){
		return identificationString;
	}
	
	public String getGrConfigurationPath(){
		return grConfigurationPath;
	}
	
	/**
	 * Linear, case-sensitive scan over all constants; e.g. "IOS-SDK-1.1" gives IOS_SDK_1_1, while
	 * "ios-sdk-1.1", an unknown string or null gives null.
	 */
	public static MOBILE_DC_CAPABILITY fromIdentificationString(String identificationString){
		
		for (MOBILE_DC_CAPABILITY mobileDcCapability : MOBILE_DC_CAPABILITY.values()) {
			if(mobileDcCapability.getIdentificationString().equals(identificationString)){
				return mobileDcCapability;
			}
		}
		
		return null;
	}
	
	
}
