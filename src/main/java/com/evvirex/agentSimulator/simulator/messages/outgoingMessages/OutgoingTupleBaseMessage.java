/*
 * Provides the attribute encoding shared by tuple messages. An attribute whose valueSchema is 0
 * becomes a single byte. Any other becomes a singular record: flag 1, the type ordinal and its
 * first value encoded by type. writeMonitoredData repeats this for every monitored tuple and calls
 * the overridable writeMonitoredAttributesTimestamp before each tuple's attributes; that hook
 * writes nothing here.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingTupleBaseMessage extends OutgoingMessage {

	protected static Logger logger = LoggerFactory.getLogger(OutgoingTupleBaseMessage.class);
	
	public OutgoingTupleBaseMessage(byte opcode) throws IOException {
		super(opcode);
	}

	protected void writeAttributeData(List<ScriptDelayedMessage.AttributeData> contextualData) throws IOException {
		for (ScriptDelayedMessage.AttributeData contextualAtt : contextualData) {
			if (contextualAtt.valueSchema == 0) {
				//valueSchema 0 --> only the schema byte is written
				writeByte(contextualAtt.valueSchema);
			} else {
				writeAttributeData(contextualAtt);
			}
		}
		
	}

	/**
	 * Only values[0] is encoded, cast to String, and further values are ignored. The type comes
	 * from the attribute id, not from the data.
	 */
	protected void writeAttributeData(ScriptDelayedMessage.AttributeData attData) throws IOException {
		/** write a singular attribute **/
		ScriptReader.AttributeDataType attType = ScriptReader.getAttributeType(attData.attId);
		writeByte(1); //singular attribute ==> only 1 value
		writeByte(attType.ordinal());
		writeValue(attType, (String) attData.values[0]);
	}

	/**
	 * A type outside these five cases writes no value bytes, leaving only the flag and ordinal
	 * already written.
	 */
	private void writeValue(ScriptReader.AttributeDataType attType, String value) throws IOException {
		switch (attType) {
		case Boolean:
			writeBool(value);
			break;
		case Byte:
			writeByte(value);
			break;
		case Integer:
			writeInteger(value);
			break;
		case String:
			writeStringShortPrefix(value);
			break;
		case Double:
			writeDouble(value);
			break;
		}		
	}

	/**
	 * Every tuple receives the same analysisTimestamp, so subclasses that need distinct per-tuple
	 * stamps derive them inside the hook. The log text is only collected when trace is enabled.
	 */
	protected void writeMonitoredData(long analysisTimestamp,
			List<List<ScriptDelayedMessage.AttributeData>> monitoredDatas) throws IOException {
		//write monitored attributes
		for (List<ScriptDelayedMessage.AttributeData> monitoredData : monitoredDatas) {
			StringBuilder tupleLogMsg = new StringBuilder();
			writeMonitoredAttributesTimestamp(analysisTimestamp, tupleLogMsg);
			for (ScriptDelayedMessage.AttributeData attData : monitoredData) {
				if (attData.valueSchema == 0) {
					//valueSchema 0 --> only the schema byte is written
					writeByte(attData.valueSchema);
				} else {
					writeAttributeData(attData);
					if (logger.isTraceEnabled()) {
						tupleLogMsg.append(", attributeData=" + attData);
					}
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(tupleLogMsg.toString());
			}
		}		
	}

	protected void writeMonitoredAttributesTimestamp(long analysisTimestamp,
			StringBuilder timestampLogMsg) throws IOException {
		// no timestamp is written here; subclasses may write one
	}

}
