package com.evvirex.agentSimulator.simulator.messages;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.util.List;

/**
 * This Class will hold generated contextual and monitored attributes In order to
 * know what kind of attributes were generated.
 *
 */

public class ContextualsAndMonitoredAttributes
{
    
    public List<ScriptDelayedMessage.AttributeData> contextualData;
    /**
     * Each inner list holds one group of monitored attributes.
     */
    public List<List<ScriptDelayedMessage.AttributeData> > monitoredData;
    
    
    /**
     * Both lists are stored as the references passed in. Later changes through either reference
     * are seen by both.
     */
    public ContextualsAndMonitoredAttributes(List<ScriptDelayedMessage.AttributeData> contextualData,List<List<ScriptDelayedMessage.AttributeData> > monitoredData )
    {
        this.contextualData = contextualData;
        this.monitoredData =monitoredData;
    }
    
    
    
    @Override
    public String toString() {
        return  "contextualData=[" + contextualData  + 
                                    "], monitoredData=["+monitoredData+"]";
    }
}
