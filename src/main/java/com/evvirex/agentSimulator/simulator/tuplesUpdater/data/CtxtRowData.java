/*
 * Plain holder for one context row, identified by numeric application, application-type, activity
 * and context ids. The four-argument constructor fills every id but leaves ctxName null, and
 * toString leaves the name out.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater.data;

public class CtxtRowData {

	public Integer appId;
	public Integer appTypeId;
	public Integer actId;
	public Integer ctxId;
	public String ctxName;

    public CtxtRowData(Integer _app_id, Integer _app_type_id, Integer _act_id, Integer _ctxtid_id){
    	appId = _app_id;
    	appTypeId = _app_type_id;
    	actId = _act_id;
    	ctxId = _ctxtid_id;
    }
    
    public CtxtRowData(){
    }
    
    public String toString() {
    	return "CtxtRowData: [appId=" + appId + ", appTypeId=" + appTypeId + ", actId=" + actId + ", ctxId=" + ctxId + "]";
    }

    /**
     * Matches on appId, appTypeId and ctxId, and also on actId only when general is false. So
     * general=true treats rows that differ only in activity as equal.
     */
    public boolean equalsWithGeneral(Object obj, boolean general) {
        if( (obj == null) || (!(obj instanceof CtxtRowData)) ) {
        	return false;
        }
        
    	CtxtRowData in = (CtxtRowData) obj;
    	
    	if (!appId.equals(in.appId)) {
    		return false;
    	}
    	
    	if (!appTypeId.equals(in.appTypeId)) {
    		return false;
    	}
    	
    	if (!ctxId.equals(in.ctxId)) {
    		return false;
    	}
    	
    	if (!general) {
    		if (!actId.equals(in.actId)) {
        		return false;
        	}
    	}
    	
    	return true;
    }
}
