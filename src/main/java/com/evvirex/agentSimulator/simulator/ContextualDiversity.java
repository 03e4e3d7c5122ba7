package com.evvirex.agentSimulator.simulator;

/**
 * A CTXT_CHANGE entry of the diversity block: an attribute diversity that applies to the contextuals of one activity.
 */
public class ContextualDiversity extends AttributeDiversity {
    int activityId = 0;

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }
}
