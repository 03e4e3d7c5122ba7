/*
 * Key built from application, activity and ma names. The shorter constructors leave trailing
 * fields null, and in equals those null fields act as wildcards on the receiving key. compareTo
 * orders keys by application name and then activity name, and ignores maName.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater.data;

public class MaRowKey implements Comparable {

	public String appName;
	public String activityName;
	public String maName;

	public MaRowKey(){
    }

	public MaRowKey(String _app_name){
		appName = _app_name;
		activityName = null;
		maName = null;
	}

	public MaRowKey(String _app_name, String _act_name){
		appName = _app_name;
		activityName = _act_name;
		maName = null;
	}
    
    public MaRowKey(String _app_name, String _act_name, String _ma_name){
    	appName = _app_name;
    	activityName = _act_name;
    	maName = _ma_name;
    }
    
    /**
     * Matching is one-sided: new MaRowKey("A").equals(new MaRowKey("A","act","m")) is true, but
     * the reverse call is false, because "act".equals(null) fails.
     */
    public boolean equals(Object obj) {
        if( (obj == null) || (!(obj instanceof MaRowKey)) ) {
        	return false;
        }
        
    	MaRowKey in = (MaRowKey) obj;
    	
     	if (!appName.equals(in.appName)) {
    		return false;
    	}
     	// If activityName is null then don't compare it at all
     	if (activityName != null && !activityName.equals(in.activityName)) {
    		return false;
    	}
     	// If maName is null then don't compare it at all
     	if (maName != null && !maName.equals(in.maName)) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Null fields hash as 0, so a wildcard key generally hashes differently from the full key it
     * equals.
     */
    public int hashCode() {
        int result = (appName != null ? appName.hashCode() : 0);
        result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
        result = 31 * result + (maName != null ? maName.hashCode() : 0);
        return result;
    }
    
    public String toString() {
    	return "MaRowKey: [appName=" + appName + ", activityName=" + activityName + ", maName=" + maName + "]";
    }

	/**
	 * A null or foreign argument always sorts this key first by returning -1. Keys with the same
	 * appName fall through to the activityName comparison.
	 */
	public int compareTo(Object obj)
	{
        if( (obj == null) || (!(obj instanceof MaRowKey)) ) {
        	return -1;
        }
        
    	MaRowKey in = (MaRowKey) obj;
    	
    	if (!appName.equals(in.appName)) {
    		return appName.compareTo(in.appName);
    	}
    	 	
    	return activityName.compareTo(in.activityName);
 	}
}
