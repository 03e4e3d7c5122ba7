package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * megaTupleWithAccurateTimestamp message 
 */
public class OutgoingMegaTupleWithAccurateTimestampMessage extends
		OutgoingMegaTupleMessage
{
	// Timestamps difference index.
	int timestampDiffIndex = 0;
	// Time difference in milies.
	final int TIME_DIFF = 10; //(in millies)

	// Log message date format.
	// format example - 01/18/2007 13:45:01,589    (MM/dd/yyyy HH:mm:ss,SSS)
	private static final SimpleDateFormat LOG_MSG_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS"); 
	
	/**
	 * Constructor.
	 * @param opcode Message opcode.
	 * @param physicalId Physical id
	 * @param virtualEpIdToData data of virtual epm to attribute data
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingMegaTupleWithAccurateTimestampMessage(byte opcode, Integer physicalId, Map<Integer, Map<Integer,Map<String,List<List<ScriptDelayedMessage.AttributeData>>>>> virtualEpIdToData) throws IOException
	{
		super(opcode, physicalId, virtualEpIdToData);
	}
	
	/**
	 * Constructor.
	 * @param physicalId Physical id
	 * @param virtualEpIdToData data of virtual epm to attribute data
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingMegaTupleWithAccurateTimestampMessage(Integer physicalId, Map<Integer, Map<Integer,Map<String,List<List<ScriptDelayedMessage.AttributeData>>>>> virtualEpIdToData) throws IOException
	{
		this((byte) 88, physicalId, virtualEpIdToData);
	}

	@Override
	protected void writeMonitoredAttributesTimestamp(long analysisTimestamp, StringBuilder timestampLogMsg)
			throws IOException
	{
		long measurementTimestamp = Long.MAX_VALUE;
		// Each call steps 10 ms further back from the analysis time: the first monitored entry
		// gets T, the next T-10, then T-20. The index lives on the instance, so repeated encodes
		// keep counting.
		measurementTimestamp = analysisTimestamp -  TIME_DIFF * timestampDiffIndex++;
		
		// The formatted date is built only when trace logging is on.
		if (logger.isTraceEnabled())
		{
			timestampLogMsg.append(
					", <accurateTimestamp: long=" + measurementTimestamp + 
					", str=" + LOG_MSG_DATE_FORMAT.format(new Date(measurementTimestamp)).toString() + ">"  );
		}
		writeLong(measurementTimestamp);
	}
}
