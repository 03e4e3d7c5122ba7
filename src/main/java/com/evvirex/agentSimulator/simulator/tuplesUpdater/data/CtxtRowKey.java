/*
 * Name-based lookup key for a context row: application name, activity name and context name.
 * equals and hashCode both use all three fields, so two keys with equal names land in the same
 * hash bucket and match.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater.data;

public class CtxtRowKey {

	public String appName;
	public String activityName;
	public String ctxName;

	public CtxtRowKey(){
    }
    
    public CtxtRowKey(String _app_name, String _act_name, String _ctxt_id){
    	appName = _app_name;
    	activityName = _act_name;
    	ctxName = _ctxt_id;
    }
    
    public boolean equals(Object obj) {
        if( (obj == null) || (!(obj instanceof CtxtRowKey)) ) {
        	return false;
        }
        
    	CtxtRowKey in = (CtxtRowKey) obj;
    	
    	if (!appName.equals(in.appName)) {
    		return false;
    	}
    	
    	if (!activityName.equals(in.activityName)) {
    		return false;
    	}
    	
    	if (!ctxName.equals(in.ctxName)) {
    		return false;
    	}
    	
    	return true;
    }
    
    public int hashCode() {
        // Each field is folded in with the multiplier 31, and a null field counts as 0. For
        // example, three nulls give 0.
        int result = (appName != null ? appName.hashCode() : 0);
        result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
        result = 31 * result + (ctxName != null ? ctxName.hashCode() : 0);
        return result;
    }
    
    public String toString() {
    	return "CtxtRowKey: [appName=" + appName + ", activityName=" + activityName + ", ctxName=" + ctxName + "]";
    }
}
