package com.evvirex.agentSimulator.simulator.messages;

public class BackOffWakeUpMessage extends DelayedMessage {
	
	
	public BackOffWakeUpMessage(long trigger, Integer localId) {
		setTrigger(trigger);
		id = localId;
	}

	@Override
	public String toString()
	{
		// The nanosecond difference is divided by 10^9, so the result is in whole seconds.
		return "BackOffWakeUpMessage, data: wait for "+ (getTrigger() - System.nanoTime())/1000000000 +" Seconds, AgentId:" + id  ;
	}
	
	// trigger is given in milliseconds from now; the shared execution start time is left as it is
	@Override
	public void setTrigger(long trigger) {
		// Milliseconds become nanoseconds: 1500 ms gives now + 1,500,000,000.
		this.trigger = System.nanoTime() + trigger*1000000;
	}
	
	
}
