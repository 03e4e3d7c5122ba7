/*
 * Builds the static-session JSON for one endpoint id. Attribute id and value pairs are set either
 * as a ready list or from a map, and then getAsJson writes them as a one-element JSON array. The
 * pair list starts null, so one of the setters must run before getAsJson.
 */
package com.evvirex.agentSimulator.simulator.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StaticSession
{

    private Integer epId;
    private List<pair> singleAttrValues;

    /**
     * Immutable attribute id and value pair. The id is kept as a string because it becomes a JSON
     * object key.
     */
    public static class pair
    {
        private String attrId;
        private String value;

        public pair(String attrId, String value)
        {
            this.attrId = attrId;
            this.value = value;
        }

        public String getAttrId()
        {
            return attrId;
        }

        public String getValue()
        {
            return value;
        }
    }

    public StaticSession(Integer orgEpId)
    {
        this.epId = orgEpId;
    }

    public void setSingleAttrValues(List<pair> singleAttrValues)
    {
        this.singleAttrValues = singleAttrValues;
    }

    /**
     * For each key, only the first string of its list is used, and an empty list throws
     * IndexOutOfBoundsException. TIMESTAMP_PLACE_HOLDER is replaced with the current millis, so
     * "t=TIMESTAMP_PLACE_HOLDER" becomes "t=" followed by that number. Pair order follows HashMap
     * key iteration.
     */
    public void setSingleAttrValues(HashMap<Integer, List<String>> singleAttrValues)
    {
        List<pair> staticData = new ArrayList<pair>();
        for (Integer oneStaticData : singleAttrValues.keySet()){
            String huntString = singleAttrValues.get(oneStaticData).get(0);
            if(huntString.contains("TIMESTAMP_PLACE_HOLDER")) {
                huntString = huntString.replaceAll("TIMESTAMP_PLACE_HOLDER", Long.toString(System.currentTimeMillis()));
            }
            staticData.add(new pair(String.valueOf(oneStaticData), huntString));
        }
        this.setSingleAttrValues(staticData);

    }

    /**
     * For epId 5 and the pair ("7","x"), this produces [{"epId":5,"singleAttrValues":{"7":"x"}}].
     * If two pairs share an id, addProperty keeps the later value.
     */
    public String getAsJson()
    {
        JsonObject statuc_session = new JsonObject();
        statuc_session.addProperty("epId", this.epId);
        JsonObject json_singleAttrValues = new JsonObject();
        for (pair oneStaticData : singleAttrValues)
        {
            String attrId = oneStaticData.getAttrId();
            String attrValue = oneStaticData.getValue();
            json_singleAttrValues.addProperty(attrId, attrValue);
        }
        statuc_session.add("singleAttrValues", json_singleAttrValues);

        return "[" + statuc_session.toString() + "]";
    }
}
