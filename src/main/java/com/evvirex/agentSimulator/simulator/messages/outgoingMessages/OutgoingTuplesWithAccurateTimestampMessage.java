/*
 * Extends the tuple message with opcode 'X' so that each monitored tuple is preceded by its own
 * long timestamp. The timestamps count back from the analysis time in steps of TIME_DIFF
 * milliseconds.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class OutgoingTuplesWithAccurateTimestampMessage extends OutgoingTuplesMessage {

	protected long timestamp;
	/**
	 * Counts hook calls on this instance and is never reset by encode, so encoding the same object
	 * twice continues the countdown.
	 */
	int timestampDiffIndex = 0;
	final int TIME_DIFF=10;

	private static final SimpleDateFormat LOG_MSG_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
	
	public OutgoingTuplesWithAccurateTimestampMessage(byte opcode,
			List<ScriptDelayedMessage.AttributeData> contextualData,
			List<List<ScriptDelayedMessage.AttributeData>> monitoredData, Integer physicalId,
			Integer virtualId, Integer appType, long timestamp) throws IOException {
		super(opcode, contextualData, monitoredData, physicalId, virtualId, appType);
		this.timestamp = timestamp;
	}

	public OutgoingTuplesWithAccurateTimestampMessage(
			List<ScriptDelayedMessage.AttributeData> contextualData,
			List<List<ScriptDelayedMessage.AttributeData>> monitoredData, Integer physicalId,
			Integer virtualId, Integer appType, long timestamp) throws IOException {
		this((byte) 'X', contextualData, monitoredData, physicalId, virtualId, appType, timestamp);
	}
	
	@Override
	protected void writeMonitoredAttributesTimestamp(long analysisTimestamp, StringBuilder timestampLogMsg)
			throws IOException {
		// With an analysis time of 1000 and three tuples, the stamps written are 1000, 990 and
		// 980, because the index is read before its post-increment.
		long measurementTimestamp = Long.MAX_VALUE;
		// each successive monitored tuple is stamped TIME_DIFF ms earlier
		measurementTimestamp = analysisTimestamp-TIME_DIFF*timestampDiffIndex++;
		if (logger.isTraceEnabled()) {
			timestampLogMsg.append(", <accurateTimestamp: long="+measurementTimestamp+", str="+LOG_MSG_DATE_FORMAT.format(new Date(measurementTimestamp)).toString()+">");
		}
		writeLong(measurementTimestamp);
	}
}
