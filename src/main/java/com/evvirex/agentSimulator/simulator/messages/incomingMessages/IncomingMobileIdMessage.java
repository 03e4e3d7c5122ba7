/*
 * Reads a length-prefixed string and then an int in sequence through messageIndex. The int starts
 * right after the string's text, so the two reads must stay in this order.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

public class IncomingMobileIdMessage extends IncomingMessage {

	public Integer mobileEpId;
	public String mobileIdentifier;


	@Override
	protected void endMessageConstruct() {
		mobileIdentifier = readString();
		mobileEpId = readInt();

	}




	@Override
	public String toString() {
		return "IncomingMobileIdMessage, AgentId:" + id + " Context Session mobileEpId:" + mobileEpId + ", mobileIdentifier=" + mobileIdentifier;
	}
}
