package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * megaTuple message
 */
public class OutgoingMegaTupleMessage extends OutgoingTupleBaseMessage
{
	// Physical id
	private Integer physicalId;

	public Map<Integer, Map<Integer, Map<String, List<List<ScriptDelayedMessage.AttributeData>>>>>virtualEpIdToData;
	protected final static Logger logger = LoggerFactory.getLogger(OutgoingMegaTupleMessage.class);
	
	/**
	 * Constructor
	 * @param opcode Message opcode.
	 * @param physicalId Physical id
	 * @param virtualEpIdToData data of virtual epm to attribute data
	 * @throws IOException Any exception that occurred while writing to baos
	 */
	public OutgoingMegaTupleMessage(byte opcode, Integer physicalId, Map<Integer, Map<Integer,Map<String,List<List<ScriptDelayedMessage.AttributeData>>>>> virtualEpIdToData) throws IOException
	{
		super(opcode);
		this.physicalId = physicalId;
		this.virtualEpIdToData = virtualEpIdToData;
	}
	
	public OutgoingMegaTupleMessage(Integer physicalId, Map<Integer, Map<Integer,Map<String,List<List<ScriptDelayedMessage.AttributeData>>>>> virtualEpIdToData) throws IOException
	{
		// Default opcode 84. The accurate-timestamp subclass passes its own.
		this((byte) 84, physicalId, virtualEpIdToData);
	}

	/* Tuple format.
	 * -------------------
	 * length: int
	 * AnalysisTimestamp: long
	 * Physical id: int
	 * for (each virtual id)
	 * {
	 *   length: int
	 *   virtual id: int
	 *   for (each app type)
	 *   {
	 *     length: int
	 *     app type: byte
	 *     for (each contextuals)
	 *     {
	 *       contextuals length: int
	 *       contextual attributes
	 *       monitoredAttributes length: int
	 *       monitored attributes
	 *     }
	 *   }
	 * }
	 */
	
	@Override
	public byte[] encode() throws IOException
	{
		int appTypeLengthPos = 0;
		int contextualsLengthPos = 0;
		int monitoredLengthPos = 0;
		// A length is known only after its contents are written. Each 4-byte placeholder's
		// position is recorded here and patched into the final array after toByteArray.
		Map<Integer, byte[]> positionToByteArr = new HashMap<Integer, byte[]>(); //template: <lengthPos, bytes>	
		
		logger.trace("encode: physicalId=[{}], virtualEpIdToData size=[{}]", physicalId, virtualEpIdToData.size());
		int megaTupleLengthPos = length;
        writeBytes(new byte[4]);

		long analysisTimestamp = System.currentTimeMillis();
		writeLong(analysisTimestamp);
				
        //write physical Path ID
		writeInteger(physicalId);
		
		//write virtual physical epm ids "megalist" [For each vEpmId):
		for (int virtualId : virtualEpIdToData.keySet()) 
		{
			int virtualEpLengthPos = length;
			writeBytes(new byte[4]);

	        writeInteger(virtualId); //write virtualEpId
	        
	        Map<Integer, Map<String,List<List<ScriptDelayedMessage.AttributeData>>>> appTypeToData = virtualEpIdToData.get(virtualId);
			for (int appType : appTypeToData.keySet())
			{
				appTypeLengthPos = length;
				writeBytes(new byte[4]);

				writeByte(appType); //write appType
				
				Map<String, List<List<ScriptDelayedMessage.AttributeData>>> contextualsAndMonitoredAttributesList = appTypeToData.get(appType);
				List<ScriptDelayedMessage.AttributeData> contextualData;
				int contextualsNum = 0;
				
				for (String contextuals : contextualsAndMonitoredAttributesList.keySet()) //for each contextuals in this virtual epmId
				{
					try
					{
						contextualData = LineParser.parseContextuals(true, contextuals);
					} catch (ParsingException e)
					{
						logger.error("Exception while parsing contextuals=" + contextuals,  e);
						// A contextual string that fails to parse is skipped before any of its
						// bytes or placeholders are written.
						continue; //next contextuals
					}
					contextualsNum++;
					
					contextualsLengthPos = length;
					writeBytes(new byte[4]);
					writeAttributeData(contextualData); //write contextuals

					monitoredLengthPos = length;
			        writeBytes(new byte[4]);

			        //write monitored attributes
			        writeMonitoredData(analysisTimestamp, contextualsAndMonitoredAttributesList.get(contextuals));
					// Each patched value counts the bytes written after its placeholder. A
					// placeholder at 20 with length now 56 gives 32.
					byte[] lengthBytes = getIntegerBytes ((int)(length - contextualsLengthPos - 4));
					positionToByteArr.put(contextualsLengthPos, lengthBytes);				

					lengthBytes = getIntegerBytes ((int)(length - monitoredLengthPos - 4));
					positionToByteArr.put(monitoredLengthPos, lengthBytes);				

				} //contextual AttributeData list
				
				// A single app type with no parsable contextuals discards the entire message: null
				// is returned and nothing is patched.
				if (contextualsNum == 0)
				{
					logger.error("no contextuals parsed well, discarding whole megaTuple");
					return null;
				}
				
				byte[] lengthBytes = getIntegerBytes ((int)(length - appTypeLengthPos - 4));
				positionToByteArr.put(appTypeLengthPos, lengthBytes);				

			}
			
			byte[] lengthBytes = getIntegerBytes ((int)(length - virtualEpLengthPos - 4));
			positionToByteArr.put(virtualEpLengthPos, lengthBytes);						
		}
		
        byte[] bytes = baos.toByteArray();
        //fill length
        byte[] lengthBytes = getIntegerBytes (length);
        // The first 4 bytes receive the total length.
        System.arraycopy(lengthBytes, 0, bytes, 0, 4);
        //fill length of mega tuple
        lengthBytes = getIntegerBytes ((int)(length - megaTupleLengthPos - 4));
        System.arraycopy(lengthBytes, 0, bytes, megaTupleLengthPos + 4, 4);                
		for (Map.Entry<Integer, byte[]> posToByteArr : positionToByteArr.entrySet())
		{
			byte[] bytesArr = posToByteArr.getValue();
			// Positions were taken from length, and the +4 here treats them as offsets past the
			// buffer's first 4 bytes.
			System.arraycopy(bytesArr, 0, bytes, posToByteArr.getKey() + 4, 4);
		}
		logger.trace("encode: bytes length=[{}]", bytes.length);
		baos.close();
        return bytes;
	}	
	
}
