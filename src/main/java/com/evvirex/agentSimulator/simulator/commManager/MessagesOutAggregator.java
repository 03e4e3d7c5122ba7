package com.evvirex.agentSimulator.simulator.commManager;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * holds MessageQueues per agent id -- used for writing message to epm when operation write is allowed
 */
class MessagesOutAggregator {
	
	private static final Logger logger = Logger.getLogger(MessagesOutAggregator.class.getName());
    /**
     * Entries are created only by addMessage; get never creates one.
     */
    private HashMap<Integer, AgentMessageOutAggregator> agentsMessagesQueueMap;
    
    
    public void printQueues(){
    	// Sizes are listed in map iteration order without agent ids, and only when debug is on.
    	if(logger.isDebugEnabled()){
    		StringBuilder st=new StringBuilder();
    		st.append("MessagesOutAggregator: agentsMessagesQueueMap: queue sizes = ");
    		for(AgentMessageOutAggregator amoa : agentsMessagesQueueMap.values())
    		{
    			st.append("<<"+amoa.getQueueSize()+">> ");
    		}
    		logger.debug(st.toString());
    	}
    	
    }

    
    public MessagesOutAggregator() {
        agentsMessagesQueueMap = new HashMap<Integer, AgentMessageOutAggregator>();
    }

    void removeAgent(Integer id) {
        // Releases data only when the agent was present, so removing twice is a no-op.
        AgentMessageOutAggregator agg = agentsMessagesQueueMap.remove(id);
        if (agg != null) {
            agg.releaseData();
        }
    }

    /**
     * Also true when no agent has an entry at all.
     */
    boolean isEmpty() {
        for (AgentMessageOutAggregator ama : agentsMessagesQueueMap.values()) {
            if (!ama.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * add message to be sent, releate correctly to matching agent
     * 
     * @param agentId
     *            target agent id
     * @param message
     *            content to send
     * @throws IOException
     */
    void addMessage(Integer agentId, byte[] message) throws IOException {

        // A null id is logged and dropped. The message appears as the array's default string, not
        // its content.
        if (agentId == null) {
            logger.warn("a non existing AgentId:" +
                agentId + " has received the following message" + message);
            return;
        }

        // The agent's queue is created on its first message.
        if (!agentsMessagesQueueMap.containsKey(agentId)) {
            agentsMessagesQueueMap.put(agentId, new AgentMessageOutAggregator());
        }
        AgentMessageOutAggregator ama = agentsMessagesQueueMap.get(agentId);
        ama.enqueueData(message);
    }

    /**
     * check if messages exist for agent
     * 
     * @param agentId
     *            target agent id
     * @return true if messages exist false( also if no such agent ) otherwise
     */
    public boolean hasMessages(Integer agentId) {
        if (agentsMessagesQueueMap.containsKey(agentId)) {
            AgentMessageOutAggregator agentMessageOutAggregator = agentsMessagesQueueMap.get(agentId);
            // The null check also covers an id mapped to a null value.
            if (agentMessageOutAggregator != null && !agentMessageOutAggregator.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * get agent message queue (if exist)
     * 
     * @param agentId
     *            target agent id
     * @return AgentMessageQueue reference (null) if no such info exist
     */
    public AgentMessageOutAggregator get(Integer agentId) {
        return agentsMessagesQueueMap.get(agentId);
    }
    
    public int getAgentsMessagesQueueMapSize(){
    	return agentsMessagesQueueMap.size();
    }



}
