package com.evvirex.agentSimulator.simulator.commManager;

import java.util.Hashtable;

/**
 * holds MessageQueues per agent id -- used for reading messages
 */
class MessagesInAggregator {

    private Hashtable<Integer, AgentMessageInAggregator> agentsAggregatorsMap;

    public MessagesInAggregator() {
        agentsAggregatorsMap = new Hashtable<Integer, AgentMessageInAggregator>();
    }

    /**
     * remove agent related MessageQueue and release resources
     * 
     * @param id
     *            of agent to remove
     */
    void removeAgent(Integer id) {
        // Releases data only when the agent was present, so an unknown or already removed id is a
        // no-op.
        AgentMessageInAggregator agg = agentsAggregatorsMap.remove(id);
        if (agg != null) {
            agg.releaseData();
        }
    }

    /**
     * get (and create if needed) the assoc MessageQueue
     * 
     * @param agentId
     *            target agent id
     * @return MessageQueue reference to agent MessageQueue
     */
    public AgentMessageInAggregator get(
        Integer agentId) {
        // Creates the aggregator on first lookup, so any id, even one already removed, gets a
        // fresh entry.
        if (!agentsAggregatorsMap.containsKey(agentId)) {
            
            agentsAggregatorsMap.put(agentId, new AgentMessageInAggregator(agentId));
        }
        return agentsAggregatorsMap.get(agentId);
    }
    
    public int getAgentsAggregatorsMapSize(){
    	return agentsAggregatorsMap.size();
    }

}
