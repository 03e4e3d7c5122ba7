package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * EndToEndTransaction Outgoing Message
 */
public class OutgoingReportMessage extends OutgoingMessage
{
	protected static Logger logger = Logger.getLogger(OutgoingReportMessage.class.getName());

	// Attribute list.
	protected HashMap<Integer, List<String>> attributes;

	/**
	 * Constructor
	 * @param opcode Message opcode.
	 * @param attributes Attribute list
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingReportMessage(byte opcode, HashMap<Integer, List<String>> attributes) throws IOException
	{
		super(opcode);
		this.attributes = attributes;
	}

	/**
	 * Get attribute list length.
	 * @param attributeValues Attribute values list.
	 * @param dataType Data type.
	 * @return Attribute list length.
	 */
	protected short getAttListLength(List<String> attributeValues, ScriptReader.AttributeDataType dataType)
	{
		// The declared length must match what writeValues writes. Double and Integer count 4,
		// Boolean and Byte count 1, and a String counts its characters plus 2. Other types add
		// nothing here and write nothing there. The sum is a short, so totals above 32767 wrap.
		short valuesLen = 0;
		
		for (String value : attributeValues)
		{
			if (dataType.equals(ScriptReader.AttributeDataType.Double))
			{
				valuesLen += 4;
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Integer))
			{
				valuesLen += 4;
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Boolean))
			{
				valuesLen ++;
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Byte))
			{
				valuesLen ++;
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.String))
			{
				if (value.contains("TIMESTAMP_PLACE_HOLDER"))
				{
					// Substituted here as well, so the count reflects the expanded string rather
					// than the placeholder.
					value = value.replaceAll("TIMESTAMP_PLACE_HOLDER", Long.toString(System.currentTimeMillis()));
				}
				valuesLen += value.length() + 2;
			}
		} 	//for (String value : attributeValues)
		return valuesLen;
	}

	/**
	 * Write values into the baos.
	 * @param attributeValues Attribute valuesthe attribute Values.
	 * @param dataType Data type.
	 * @throws IOException Any exception from Double wring.
	 */
	protected void writeValues(List<String> attributeValues, ScriptReader.AttributeDataType dataType) throws IOException
	{
		// Only Double and String values have the timestamp placeholder expanded.
		for (String value : attributeValues)
		{
			if (dataType.equals(ScriptReader.AttributeDataType.Double))
			{
				if (value.contains("TIMESTAMP_PLACE_HOLDER"))
				{
					value = value.replaceAll("TIMESTAMP_PLACE_HOLDER", Long.toString(System.currentTimeMillis()));
				}
				writeDouble(value);
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Integer))
			{
				writeInteger(value);
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Boolean))
			{
				writeBool(value);
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.String))
			{
				if (value.contains("TIMESTAMP_PLACE_HOLDER"))
				{
					value = value.replaceAll("TIMESTAMP_PLACE_HOLDER", Long.toString(System.currentTimeMillis()));
				}
				writeStringShortPrefix(value);
			}
			else if (dataType.equals(ScriptReader.AttributeDataType.Byte))
			{
				writeByte(value);
			}
		} 	//for (String value : attributeValues)
	}
}
