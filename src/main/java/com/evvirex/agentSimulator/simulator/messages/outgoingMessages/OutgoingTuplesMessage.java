/*
 * Encodes a tuple message, opcode 'T' by default, carrying a physical id, a virtual id, an
 * application type, a list of contextual attributes and several monitored tuples. encode writes
 * these in order, with a four-byte zero placeholder at the start and before the virtual id, the
 * app type, the contextual block and the monitored block. It records the value of length just
 * before each placeholder. After everything is written, it patches length-derived values into the
 * byte array. The attribute bytes come from the base class helpers, and subclasses add per-tuple
 * timestamps through its hook.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptTupleMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingTuplesMessage extends OutgoingTupleBaseMessage {

	private List<ScriptDelayedMessage.AttributeData> contextualData;
	private List<List<ScriptDelayedMessage.AttributeData>> monitoredDatas;
	private Integer physicalId;
	private Integer virtualId;
	private Integer appType;
	protected static Logger logger = LoggerFactory.getLogger(OutgoingTuplesMessage.class);

	
	/**
	 * The lists and ids are stored as given and read only when encode runs, so changes made to the
	 * lists before then appear in the output.
	 */
	public OutgoingTuplesMessage(byte opcode, List<ScriptDelayedMessage.AttributeData> contextualData,
			List<List<ScriptDelayedMessage.AttributeData>> monitoredData, Integer physicalId, Integer virtualId, Integer appType) throws IOException {
		super(opcode);
		this.contextualData = contextualData;
		this.monitoredDatas = monitoredData;
		this.physicalId = physicalId;
		this.virtualId = virtualId;
		this.appType = appType;
	}
	
	public OutgoingTuplesMessage(List<ScriptDelayedMessage.AttributeData> contextualData,
			List<List<ScriptDelayedMessage.AttributeData>> monitoredData, Integer physicalId, Integer virtualId, Integer appType) throws IOException {
		this((byte) 'T', contextualData, monitoredData, physicalId, virtualId, appType);
	}


	@Override
	public byte[] encode() throws IOException {

		//reserve 4 bytes for overall length
		int pos1 = length;
		writeBytes(new byte[4]);
		
		// The same analysisTimestamp is written here and passed on to every monitored tuple.
		long analysisTimestamp = System.currentTimeMillis();
		// write analysis timestamp
		writeLong(analysisTimestamp);

		//write physical id int
		writeInteger(physicalId);

		//reserve 4 bytes for path length
		int pos2 = length;
		writeBytes(new byte[4]);
		//write path id int
		writeInteger(virtualId);

		int pos3 = length;
		writeBytes(new byte[4]);
		// appType is unboxed, so a null appType fails here with a NullPointerException.
		writeByte(appType.intValue());
		
		//reserve 4 bytes for contextual data
		int pos4 = length;
		writeBytes(new byte[4]);		
		writeAttributeData();
		
		//reserve 4 bytes for monitored attributes 
		int pos5 = length;
		writeBytes(new byte[4]);
		writeMonitoredData(analysisTimestamp);
		
		//update length at the first 4 bytes
		byte[] bytes = baos.toByteArray();
		// The first four bytes receive length itself, without subtracting the placeholder, unlike
		// the static report.
		byte[] lengthBytes = getIntegerBytes(length);
		System.arraycopy(lengthBytes, 0, bytes, 0, 4);
		
		// Each remaining patch writes length minus the recorded position minus 4 at array offset
		// position plus 4. With pos1 at 0 and a final length of 120, the value 116 goes to offsets
		// 4 to 7.
		lengthBytes = getIntegerBytes(length-pos1-4);
		System.arraycopy(lengthBytes, 0, bytes, pos1+4, 4);
		
		//update length of path in the first 4 bytes of the path bytes
		lengthBytes = getIntegerBytes(length-pos2-4);
		System.arraycopy(lengthBytes, 0, bytes, pos2+4, 4);
		
		lengthBytes = getIntegerBytes(length-pos3-4);
		System.arraycopy(lengthBytes, 0, bytes, pos3+4, 4);

		//update length of contextual data
		lengthBytes = getIntegerBytes(length-pos4-4);
		System.arraycopy(lengthBytes, 0, bytes, pos4+4, 4);

		//update length of monitored attributes
		lengthBytes = getIntegerBytes(length-pos5-4);
		System.arraycopy(lengthBytes, 0, bytes, pos5+4, 4);
		
		baos.close();
		return bytes;
	}
	
	/**
	 * Passes the stored contextual list to the base class encoder, which handles the schema 0 and
	 * singular cases.
	 */
	private void writeAttributeData() throws IOException {
		writeAttributeData(contextualData);
	}


	/**
	 * Logs the three ids at trace level before the tuples are written, then delegates; per-tuple
	 * timestamps come from writeMonitoredAttributesTimestamp.
	 */
	private void writeMonitoredData(long analysisTimestamp) throws IOException {
		logger.trace("Tuple: <physicalId, virtualId, appType>=<{}, {}, {}>", physicalId, virtualId, appType);		
		writeMonitoredData(analysisTimestamp, monitoredDatas);		
	}

	public static class Test extends TestCase {

		private static boolean firstTime = true;

		@Override
		protected void setUp() throws Exception {
			// Installs types for the ids used below: 1, 11, 111, 112 and 113 as String for the
			// contextual list, and 1 to 5 for the monitored tuples.
			if (firstTime) {
				Configuration.attributesDataTypeMap = new Hashtable<Integer, ScriptReader.AttributeDataType>();
				Configuration.attributesDataTypeMap.put(1, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(2, ScriptReader.AttributeDataType.Byte);
				Configuration.attributesDataTypeMap.put(3, ScriptReader.AttributeDataType.Integer);
				Configuration.attributesDataTypeMap.put(4, ScriptReader.AttributeDataType.Double);
				Configuration.attributesDataTypeMap.put(5, ScriptReader.AttributeDataType.Boolean);
				
				Configuration.attributesDataTypeMap.put(1, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(11, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(111, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(112, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(113, ScriptReader.AttributeDataType.String);
			}
		}

		public void testReport() throws  IOException, ParsingException {
			List<ScriptDelayedMessage.AttributeData> contextutals = new ArrayList<ScriptDelayedMessage.AttributeData>();
			List<List<ScriptDelayedMessage.AttributeData>> maDatas = new ArrayList<List<ScriptDelayedMessage.AttributeData>>();
			
			
			contextutals.add(new ScriptDelayedMessage.AttributeData(1, "1"));
			contextutals.add(new ScriptDelayedMessage.AttributeData(11, "11"));
			contextutals.add(new ScriptDelayedMessage.AttributeData(111, "203.0.113.44"));
			contextutals.add(new ScriptDelayedMessage.AttributeData(112, "jo"));
			contextutals.add(new ScriptDelayedMessage.AttributeData(113, "doe"));
			
			List<ScriptDelayedMessage.AttributeData> maData1 = new ArrayList<ScriptDelayedMessage.AttributeData>();
			maData1.add(new ScriptDelayedMessage.AttributeData(1, "jo doe"));
			maData1.add(new ScriptDelayedMessage.AttributeData(2, "11"));
			maData1.add(new ScriptDelayedMessage.AttributeData(3, "4096"));
			maData1.add(new ScriptDelayedMessage.AttributeData(4, "8192"));
			maData1.add(new ScriptDelayedMessage.AttributeData(5, "False"));
			
			maDatas.add(maData1);
			
			List<ScriptDelayedMessage.AttributeData> maData2 = new ArrayList<ScriptDelayedMessage.AttributeData>();
			maData2.add(new ScriptDelayedMessage.AttributeData(1, "sam roe"));
			maData2.add(new ScriptDelayedMessage.AttributeData(2, "12"));
			maData2.add(new ScriptDelayedMessage.AttributeData(3, "4096"));
			maData2.add(new ScriptDelayedMessage.AttributeData(4, "8192"));
			maData2.add(new ScriptDelayedMessage.AttributeData(5, "True"));
			
			maDatas.add(maData2);
			
			
			ScriptTupleMessage tuple = new ScriptTupleMessage(1, 1000L, -1, 0, 0, 0);
			tuple.contextualData = contextutals;
			tuple.monitoredData = maDatas;
			tuple.physicalId = 12;
			tuple.pathId = 12;
			
			// The message is obtained through ScriptTupleMessage rather than built directly. The
			// test only prints the encoded bytes, so it passes whenever encoding throws nothing.
			OutgoingMessage msg = tuple.getOutgoingMessage();
			byte[] b = msg.encode();
			System.out.println("new String(b) = " + new String(b));
		}

	}

}
