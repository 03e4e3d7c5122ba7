/*
 * Converts a ScriptTupleMessage into a {"tuples":[...]} JSON body holding one tuple. The monitor
 * and activity ids come from the first two contextual entries. The remaining contextual entries
 * become Contextual objects. Every monitored value becomes a MeasurmentValue, and all of them are
 * gathered into a single Measurment. The tuple is then serialized with Gson. The contextuals and
 * measurementSets fields are typed T, so they hold whatever lists are set on them.
 */
package com.evvirex.agentSimulator.simulator.model;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Tuple<T>
{
    private static Logger logger = Logger.getLogger(Tuple.class.getName());

    private Integer physicalId;
    private Integer virtualId;
    private Integer appTypeId;
    private Integer monitorId;
    private Integer activityId;

    /**
     * Generic so that lists of inner-class objects can be stored and serialized as-is.
     */
    private T contextuals;
    private T measurementSets;

    public Tuple(Integer physicalId, Integer virtualId, Integer appTypeId, Integer monitorId, Integer activityId)
    {
        this.physicalId = physicalId;
        this.virtualId = virtualId;
        this.appTypeId = appTypeId;
        this.monitorId = monitorId;
        this.activityId = activityId;
    }

    /**
     * Contextual is a non-static inner class, so an enclosing Tuple is needed to create one.
     */
    public Tuple<T>.Contextual getContextual(Integer contextualID, String contextualValue)
    {
        Contextual contextual = new Contextual();
        contextual.setAttrId(contextualID);
        contextual.setValue(contextualValue);
        return contextual;
    }

    public static String generateArcTupleByGson(ScriptTupleMessage tupleMessage) throws Exception
    {
        StringBuilder json = new StringBuilder();

        json.append("{\"tuples\":[");

        Integer globalEpId = tupleMessage.physicalId;
        Integer virtualEpId = tupleMessage.pathId;
        Integer appTypeId = tupleMessage.appType;
        // This runs outside the try. If there are fewer than two contextual entries, or the first
        // value is not numeric, the exception propagates out of the method.
        Integer monitorId = Integer.parseInt(tupleMessage.contextualData.get(0).values[0].toString());
        Integer activityId = Integer.parseInt(tupleMessage.contextualData.get(1).values[0].toString());

        // Missing ids are only logged, and the tuple is still built with them.
        if (globalEpId == null || virtualEpId == null || appTypeId == null || monitorId == null || activityId == null)
        {
            logger.error("Fail to generate Tuple over globalEpId=" + globalEpId + " and virtualEpId=" + virtualEpId + " and " +
                    "appTypeId,monitorId,activityId=" + appTypeId + "," + monitorId + "," + activityId);
        }

        Tuple arcTuple = new Tuple(globalEpId, virtualEpId, appTypeId, monitorId, activityId);

        List<Tuple.Contextual> MyContextuals = new ArrayList<>();
        List<Measurment.MeasurmentValue> MeasurmentSet = new ArrayList<>();
        List<Measurment> AllMeasurments = new ArrayList<>();
        Measurment measurment = new Measurment();

        try
        {
            // Starts at index 2 because entries 0 and 1 were already used as the monitor and
            // activity ids. Entries whose first value contains "PHI" are left out.
            for (int i = 2;i<tupleMessage.contextualData.size(); i++){
                if(tupleMessage.contextualData.get(i).values[0].toString().contains("PHI")){
                    continue;
                }
                String id_with_additional = String.valueOf(tupleMessage.contextualData.get(i).attId);
                String new_attrId = id_with_additional;
                // Strips a leading "100" only when more digits follow. For example, 10023 becomes
                // 23, 1000 becomes 0, and 100 stays 100.
                if(id_with_additional.startsWith("100") && id_with_additional.length() > 3){
                    new_attrId = id_with_additional.substring(3);
                }
                Integer attrID = Integer.valueOf(new_attrId);
                String val = tupleMessage.contextualData.get(i).values[0].toString();
                if (attrID == null || val == null)
                {
                    logger.error("Fail to generate Tuple contextualData over attrID,value" + attrID + "," + val);
                }

                MyContextuals.add(arcTuple.getContextual(attrID, val));
            }

            // All measurement sets are flattened into one list under a single Measurment.
            for (List<ScriptDelayedMessage.AttributeData> oneMeasurementSet : tupleMessage.monitoredData){
                for (int i = 0;i<oneMeasurementSet.size(); i++) {
                    if (oneMeasurementSet.get(i).values[0].toString().contains("PHI")) {
                        continue;
                    }

                    // Attribute 10016 is stored as the availability string, not as a numeric
                    // value. If it appears more than once, the last value wins.
                    if(oneMeasurementSet.get(i).attId.equals(10016)){
                        measurment.setAvailability(oneMeasurementSet.get(i).values[0].toString());
                        continue;
                    }
                    String id_with_additional = String.valueOf(oneMeasurementSet.get(i).attId);
                    String new_attrId = id_with_additional;
                    if(id_with_additional.startsWith("100") && id_with_additional.length() > 3){
                        new_attrId = id_with_additional.substring(3);
                    }
                    Integer attrID = Integer.valueOf(new_attrId);
                    String val = oneMeasurementSet.get(i).values[0].toString();
                    if (attrID == null || val == null)
                    {
                        logger.error("Fail to generate Tuple Measurment over attrID,value" + attrID + "," + val);
                    }
                    // The value must parse as a double. If it does not, the exception is caught
                    // below and no further values are added.
                    MeasurmentSet.add(measurment.getMeasurment(attrID, Double.valueOf(val)));
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops both loops but does not abort the method. Whatever was collected so
            // far is still serialized below.
            String message = "Failed to generate Arc Gson Tuple from existing old HTTP input , tuple=" + tupleMessage;
            logger.error(message, e);
        }

        // These assignments run even after a caught failure. setMeasurements also stamps the
        // measurement's timestamp at this point.
        arcTuple.setContextuals(MyContextuals);
        measurment.setMeasurements(MeasurmentSet);
        AllMeasurments.add(measurment);
        arcTuple.setMeasurementSets(AllMeasurments);

        // Uses the argument passed in, not the receiver. The static logger is not serialized
        // because Gson skips static fields by default.
        json.append(arcTuple.getJson(arcTuple));
        json.append("]}");

        return json.toString();

    }

    /**
     * Creates a new Gson on each call and serializes the given tuple. Null fields, such as unset
     * counts, are omitted by Gson's default settings.
     */
    public String getJson(Tuple tuple)
    {
        Gson gson = new Gson();
        return gson.toJson(tuple);
    }

    public T getContextuals()
    {
        return contextuals;
    }

    public void setContextuals(T ob)
    {
        this.contextuals = ob;
    }

    /**
     * One contextual attribute: a numeric id with a string value. It is an inner class, so
     * instances come from getContextual.
     */
    public class Contextual
    {
        private Integer attrId;
        private String value;

        public Integer getAttrId()
        {
            return attrId;
        }

        public void setAttrId(Integer attrId)
        {
            this.attrId = attrId;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    public T getMeasurementSets()
    {
        return measurementSets;
    }

    public void setMeasurementSets(T measurementSets)
    {
        this.measurementSets = measurementSets;
    }

    public Integer getPhysicalId()
    {
        return physicalId;
    }

    public void setPhysicalId(Integer physicalId)
    {
        this.physicalId = physicalId;
    }

    public Integer getVirtualId()
    {
        return virtualId;
    }

    public void setVirtualId(Integer virtualId)
    {
        this.virtualId = virtualId;
    }

    public Integer getAppTypeId()
    {
        return appTypeId;
    }

    public void setAppTypeId(Integer appTypeId)
    {
        this.appTypeId = appTypeId;
    }

    public Integer getMonitorId()
    {
        return monitorId;
    }

    public void setMonitorId(Integer monitorId)
    {
        this.monitorId = monitorId;
    }

    public Integer getActivityId()
    {
        return activityId;
    }

    public void setActivityId(Integer activityId)
    {
        this.activityId = activityId;
    }
}
