/*
 * Row holding application, activity and application-type ids plus ma id, type and name. equals and
 * hashCode look only at appId and actId, so rows that differ in any other field count as the same
 * key in hash collections.
 */
package com.evvirex.agentSimulator.simulator.tuplesUpdater.data;

public class MaRowData {

	public Integer appId;
	public Integer appTypeId;
	public Integer actId;
	public Integer maId;
	public Integer maTypeId;
	public String maName;
	
	public MaRowData(){
    }
    
    /**
     * Sets only the two fields that equals and hashCode read, so the result can serve as a lookup
     * probe for a full row.
     */
    public MaRowData(Integer _app_id, Integer _act_id){
    	appId = _app_id;
    	actId = _act_id;
    }
    
    public String toString() {
    	return "MaRowData: [appId=" + appId + ", appTypeId=" + appTypeId + ", actId=" + actId + ", maId=" + maId +
    			", maTypeId=" + maTypeId + "]";
    }
    
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MaRowData maRowData = (MaRowData) o;

        if (!appId.equals(maRowData.appId)) return false;
        if (!actId.equals(maRowData.actId)) return false;

        return true;
    }

    public int hashCode() {
        int result = appId.hashCode();
        result = 31 * result + actId.hashCode();
        return result;
    }

    /**
     * Stricter than equals: appTypeId must match too. It accepts subclasses through instanceof,
     * while equals requires the exact same class.
     */
    public boolean equalsWithGeneral(Object obj, boolean general) {
        if( (obj == null) || (!(obj instanceof MaRowData)) ) {
        	return false;
        }
        
    	MaRowData in = (MaRowData) obj;
    	
    	if (!appId.equals(in.appId)) {
    		return false;
    	}
    	
    	if (!appTypeId.equals(in.appTypeId)) {
    		return false;
    	}
    	
    	if (!actId.equals(in.actId)) {
    		return false;
    	}
    	
    	return true;
    }
}
