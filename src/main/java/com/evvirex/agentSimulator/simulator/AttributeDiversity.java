/*
 * Holds the diversity settings for one static attribute and picks a random suffix from its
 * candidate values. The settings are its id, name, group list, percent of endpoints to change,
 * candidate values and change frequency, and they are filled through setters. A static helper
 * wraps an attribute-id-to-value map into a ScriptStaticMessage that always carries the fixed
 * EP_STATICS_TIME_STAMP. chooseSuffixValue needs setValuesList to have been called with a
 * non-empty list first, since valuesList has no initializer.
 */
package com.evvirex.agentSimulator.simulator;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttributeDiversity {
    int saId = 0;
    String saName = "";
    List<Integer> grpList = new ArrayList<Integer>();
    float percentEpChange = 0;
    int format = 0;
    List<Integer> valuesList;
    int changeFrequencyInMin = 0;
    public static final int EP_STATICS_TIME_STAMP = 200;
    private static final Logger logger = Logger.getLogger(AttributeDiversity.class.getName());

    /**
     * Each map entry becomes a one-element list keyed by the same attribute id, so {7:"win"}
     * becomes {7:["win"]}. An empty input map yields a message whose attribute map is empty.
     */
    public static ScriptStaticMessage createStaticsMessage(int epId, Map<Integer,String> statAttrToValue){
        ScriptStaticMessage message = new ScriptStaticMessage(epId, EP_STATICS_TIME_STAMP);
        HashMap<Integer, List<String>> attributesData = new HashMap<Integer, List<String>>();
        message.setAttributesData(attributesData);
        for (int saId : statAttrToValue.keySet()){
            // Wrapping Arrays.asList in a new ArrayList gives a resizable list; Arrays.asList on
            // its own is fixed-size.
            attributesData.put(saId,new ArrayList<String>(Arrays.asList(statAttrToValue.get(saId))));
        }

        if (logger.isDebugEnabled()){
            logger.debug("Created static message. epId="+epId+", attributesData="+attributesData);
        }
        return message;
    }


    /**
     * The list is shuffled in place, so the caller's list order changes on every call, and the
     * first element is then a uniformly random pick. A value of 3 gives "_3", while any negative
     * value such as -1 gives an empty suffix. A null or empty valuesList throws instead of
     * returning.
     */
    public String chooseSuffixValue(){

                Collections.shuffle(valuesList);
                int selectedValue = valuesList.get(0);
                String selectedValueStr = (selectedValue<0?"":("_"+ selectedValue));

                if (logger.isDebugEnabled()){
                    logger.debug("saId=" + saId +", selectedSuffix=" + selectedValueStr + ", out of the suffixes {" + valuesList + "}");
                }

        return selectedValueStr;
    }

    @Override
    public String toString() {
        return StringUtils.obj2string(this);
    }

    public void setSaId(int saId) {
        this.saId = saId;
    }

    public void setSaName(String saName) {
        this.saName = saName;
    }

    public void setGrpList(List<Integer> grpList) {
        this.grpList = grpList;
    }

    public void setPercentEpChange(float percentEpChange) {
        this.percentEpChange = percentEpChange;
    }

    public void setValuesList(List<Integer> valuesList) {
        this.valuesList = valuesList;
    }

    public void setChangeFrequencyInMin(int changeFrequencyInMin) {
        this.changeFrequencyInMin = changeFrequencyInMin;
    }

    public int getSaId() {

        return saId;
    }

    public String getSaName() {
        return saName;
    }

    public List<Integer> getGrpList() {
        return grpList;
    }

    public float getPercentEpChange() {
        return percentEpChange;
    }

    public List<Integer> getValuesList() {
        return valuesList;
    }

    public int getChangeFrequencyInMin() {
        return changeFrequencyInMin;
    }
}
