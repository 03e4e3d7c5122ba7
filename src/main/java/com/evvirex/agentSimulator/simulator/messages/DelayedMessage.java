package com.evvirex.agentSimulator.simulator.messages;

import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptExitMessage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DelayedMessage implements java.util.concurrent.Delayed, SimulatorMessage,Runnable {

	protected static Logger logger = Logger.getLogger(DelayedMessage.class.getName());
	/**
	 * These are static and shared by every message. executionStartTime is first set when the first
	 * message is built, while cmdCnt is still 0.
	 */
	protected static long executionStartTime = 0L;
	protected static int cmdCnt = 0;

	protected long trigger; // this value is in "nanoTime". nanoTime has no origin so you should use it as "trigger value" 

	protected int serialNumber; //serial number allocator for executedCommand objects.
	protected int id; //agent Id

	public DelayedMessage() {
		if (cmdCnt == 0)
			executionStartTime = System.nanoTime();
		// Serial numbers count up from 0 in construction order, which gives the tie-break used in
		// compareTo.
		serialNumber = cmdCnt++;
	}
	
	public long getTrigger() {
		return trigger;
	}

	public void setTrigger(long trigger) {
		this.trigger = trigger;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	int getSerialNumber() {
		return serialNumber;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Trigger time being save as "nanoTime" (no matter if we want it in nano , milli or any other time units)
		long triggerTime = this.trigger;
		long now = System.nanoTime();

		long wait = triggerTime - now;
		// A zero or negative value means the trigger time has passed and the message is due.
		return wait;
	}

	@Override
	public int compareTo(Delayed delayed) {
		// same trigger time <-> same trigger time in nano time
		long thisTrigger = this.trigger;
		long otherTrigger = (((DelayedMessage)delayed).trigger);
		// Compares with relational operators rather than subtracting, so the long difference
		// cannot overflow the int result.
		if (thisTrigger > otherTrigger)
			return 1;

		if (thisTrigger < otherTrigger)
			return -1;

		return originalOrderCompareTo(delayed);
	}

	protected int originalOrderCompareTo(Delayed delayed) {
		// same trigger time -> check by serial - the first command will
		// come first
		long thisSerial = this.serialNumber;
		long otherSerial = (((DelayedMessage)delayed).getSerialNumber());
		if (thisSerial > otherSerial)
			return 1;
		if (thisSerial < otherSerial)
			return -1;

		// Each constructor call takes a new serial, so equal serials point to the same message.
		logger.error("software error ,2 cmds-> same serial number(" + ((DelayedMessage)delayed).toString() + ")(" + this.toString()
						+ ")");
		// edge condition; return 0 - if there are 2 cmds with the same serial
		// number
		// we get an "software error" loogger.
		return 0;
	}

	/**
	 * The next message built starts the clock again, so that a new pass (reconnect) counts its
	 * script delays from then rather than from the first pass's start.
	 */
	public static void resetExecutionStartTime() {
		cmdCnt = 0;
	}

	public void updateExecutionStartTimeToCurrentTime() {
		executionStartTime = System.nanoTime();

	}
	
	
	public void updateTriggerWithCurrentTime() {

		// Example: a trigger 3,000,000,000 ns after the old start gives 3000 ms. After the reset,
		// the trigger becomes now + 3000 ms. The offset has to be read before the start is reset.
		long originalTriggerValue = (this.trigger - executionStartTime)/1000000; // in milliseconds of current
		// executionStartTime is static, so the new start applies to every message.
		updateExecutionStartTimeToCurrentTime();
		setTrigger(originalTriggerValue);
	}

	@Override
	public void run() {
		// The exit message stops the simulator and still goes on to the dispatch below.
		if (this instanceof ScriptExitMessage) {
			logger.info("run: Exit Message arrived. Simulator is preparing for termination");
			Simulator.instance();
			Simulator.stop();
		}
		logger.debug("Out of queue :" + this);
		if (this instanceof ScriptDelayedMessage)
			AgentManager.instance().handleOutgoingMessage((ScriptDelayedMessage)this, this.id);
		else
			AgentManager.instance().handleIncomingOrDelayedMessage(this,this.id);
	}

	@Override
	public String toString() {
		return "DelayedMessage{" +
				       "trigger=" + trigger +
				       ", serialNumber=" + serialNumber +
				       ", id=" + id +
				       '}';
	}
}
