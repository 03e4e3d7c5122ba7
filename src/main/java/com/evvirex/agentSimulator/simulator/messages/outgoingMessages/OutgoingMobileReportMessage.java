package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * EndToEndTransaction Outgoing Message
 */
public class OutgoingMobileReportMessage extends OutgoingReportMessage
{
	protected static Logger logger = Logger.getLogger(OutgoingMobileReportMessage.class.getName());

	// Mobile id
	protected int mobileIdFromEpm;

	/**
	 * Constructor
	 * @param mobileIdFromEpm Mobile id
	 * @param attributes Attribute list
	 * @throws IOException Any e xception that occurred while wring to baos
	 */
	public OutgoingMobileReportMessage(int mobileIdFromEpm, HashMap<Integer, List<String>> attributes) throws IOException
	{
		super((byte) 87, attributes);
		this.mobileIdFromEpm = mobileIdFromEpm;
	}

	@Override
	public byte[] encode() throws IOException
	{
		// Placeholder, patched below once the total size is known.
		writeBytes(new byte[4]); //length
		writeLong(System.currentTimeMillis());

		//write mobile id
		writeInteger(mobileIdFromEpm);

		for (Integer id : attributes.keySet())
		{
			List<String> attributeValues = attributes.get(id); 
			ScriptReader.AttributeDataType dataType = Configuration.attributesDataTypeMap.get(id);
			// if it arrives as null, consider it to be a string type:
			if (dataType == null) {
				logger.warn("an unnkown attribute dataType has arrived dataType  = " + dataType+ "");
				dataType = ScriptReader.AttributeDataType.String;
			}
			writeInteger(id);
			writeByte(0); //agent trace method
			// The wire type code is the enum ordinal, so reordering AttributeDataType constants
			// changes the encoding.
			writeByte(dataType.ordinal());
			short valuesLen = getAttListLength(attributeValues, dataType);
			writeShort(valuesLen);
			try
			{
				writeValues(attributeValues, dataType);
			} catch (IOException e)
			{
				logger.error("encode: Failed in writeValues: attId=[" + id + "], values=[" + attributeValues + "]");
				throw e;
			}
		} //for (Integer id : attributes.keySet()) [One attributeDataList for each attribute]

		int totalLength = baos.size();
		byte[] bytes = baos.toByteArray();
        
        //fill length
        byte[] lengthBytes = getIntegerBytes (totalLength - 4);
        System.arraycopy(lengthBytes, 0, bytes, 0, 4);                
        lengthBytes = getIntegerBytes (totalLength - 9);
        System.arraycopy(lengthBytes, 0, bytes, 5, 4);
        baos.close();
        return bytes;
	}
}
