package com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;

/**
 * Tuple carried as a JSON template. The id fields and tupleFileName declared here are separate
 * from the parent's fields, and the constructor does not set them.
 */
public class ScriptArcTupleJsonMessage extends ScriptTupleMessage {


    public  String PHYSICAL_ID_PLACE_HOLDER = "PHYSICAL_ID_PLACE_HOLDER";
    public  String VIRTUAL_ID_PLACE_HOLDER = "VIRTUAL_ID_PLACE_HOLDER";
    public  String APP_TYPE_ID_PLACE_HOLDER = "APP_TYPE_ID_PLACE_HOLDER";
    public  String MONITOR_ID_PLACE_HOLDER = "MONITOR_ID_PLACE_HOLDER";
    public  String ACTIVITY_ID_PLACE_HOLDER = "ACTIVITY_ID_PLACE_HOLDER";

    public Integer pathId;
    public Integer physicalId;
    public Integer appType;
    public Integer monitorId;
    public Integer activityId;
    public String jsonString;
    public String tupleFileName;

    /**
     * New ARC tuple json message
     *
     * @param agentId    The agent id of the agent that send the message.
     * @param timestamp  The time in the script
     * @param pathId     The path id
     * @param appType    The application type
     * @param monitorId  The id of the monitor
     * @param activityId The id of the activity
     * @param jsonString The json with id placeholders
     */
    public ScriptArcTupleJsonMessage(Integer agentId, long timestamp, Integer pathId, Integer appType, Integer monitorId, Integer activityId, String jsonString)
    {
        super(agentId, timestamp, pathId, appType, monitorId, activityId);
        // App type, monitor and activity ids are filled in once, here. Physical and virtual
        // placeholders are left for getJsonWithPhysicalIdSet. A null id is written as "null", and
        // a null jsonString throws.
        this.jsonString = jsonString.replaceAll(APP_TYPE_ID_PLACE_HOLDER, String.valueOf(appType));
        this.jsonString = this.jsonString.replaceAll(MONITOR_ID_PLACE_HOLDER, String.valueOf(monitorId));
        this.jsonString = this.jsonString.replaceAll(ACTIVITY_ID_PLACE_HOLDER, String.valueOf(activityId));
    }

    /**
     * Get the json with the physical and virtual id placeholders set to this id
     */
    public String getJsonWithPhysicalIdSet(int id) {
        // Both placeholders get the same id; e.g. 42 turns each into "42". The stored template is
        // not changed, so this can be called again with another id.
        return jsonString.replaceAll(PHYSICAL_ID_PLACE_HOLDER, String.valueOf(id)).replaceAll(VIRTUAL_ID_PLACE_HOLDER, String.valueOf(id));
    }

}
