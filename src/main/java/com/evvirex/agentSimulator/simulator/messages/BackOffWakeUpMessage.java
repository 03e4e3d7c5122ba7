package com.evvirex.agentSimulator.simulator.messages;

public class BackOffWakeUpMessage extends DelayedMessage {
	
	
	public BackOffWakeUpMessage(long trigger, Integer localId) {
		setTrigger(trigger);
		id = localId;
		updateExecutionStartTimeToCurrentTime();
	}

	@Override
	public String toString()
	{
		// The nanosecond difference is divided by 10^9, so the result is in whole seconds.
		return "BackOffWakeUpMessage, data: wait for "+ (getTrigger() - executionStartTime)/1000000000 +" Seconds, AgentId:" + id  ;
	}
	
	// trigger is given in milliseconds relative to the execution start time
	@Override
	public void setTrigger(long trigger) {
		// Milliseconds become nanoseconds: 1500 ms gives executionStartTime + 1,500,000,000.
		this.trigger = executionStartTime + trigger*1000000;
	}
	
	
}
