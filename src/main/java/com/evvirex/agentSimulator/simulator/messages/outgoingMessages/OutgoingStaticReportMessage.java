/*
 * Encodes a static report message with opcode 'R' from a map of attribute id to string values.
 * encode writes a four-byte placeholder and the current time, then one record per attribute: its
 * id, a singular flag, a type ordinal from ScriptReader.getAttributeType, a values length and the
 * values. It then copies two length fields into the leading bytes of the result. The public
 * isInstalledApplicationsUpdate flag starts false; when set, each record gets an extra zero-length
 * prefix.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class OutgoingStaticReportMessage extends OutgoingReportMessage {

	protected static Logger logger = Logger.getLogger(OutgoingStaticReportMessage.class.getName());
	
	public boolean isInstalledApplicationsUpdate = false;
	
	public OutgoingStaticReportMessage(HashMap<Integer, List<String>> attributes) throws IOException {
		super((byte) 'R', attributes);
		checkForInstalledAppsDeltaMessage(attributes);
	}

	private void checkForInstalledAppsDeltaMessage(HashMap<Integer, List<String>> attributes) {
		if (attributes.size() == 1) {
			Integer attrId = (Integer) attributes.keySet().iterator().next();			
			if (attrId.intValue() == 6) {
				if (attributes.get(attrId).size() < 6) {
					// delta detection is not applied; isInstalledApplicationsUpdate stays unset
				}
			}
		}
	}

	@Override
	public byte[] encode() throws IOException {		
		//reserve 4 bytes for future length
		writeBytes(new byte[4]);
		
		// The timestamp is taken on each call, so two encodes of the same object produce different
		// bytes.
		writeLong(System.currentTimeMillis());
				
		// Records follow the HashMap's key order, not insertion order.
		for (Integer id : attributes.keySet()){
			List<String> attributeValues = attributes.get(id);
			ScriptReader.AttributeDataType dataType = ScriptReader.getAttributeType(id);
			writeInteger(id);
			if (isInstalledApplicationsUpdate) {
				writeByte(1); //singular
				writeByte(dataType.ordinal());
				writeShort((short) 0); //length=0 --> remove attribute
			} else {
				writeByte(0); //non singular
			}
			writeByte(dataType.ordinal());
			
			// The length short comes from getAttListLength for the whole list and its type, and it
			// is written before the values themselves.
			short valuesLen = getAttListLength(attributeValues, dataType);
			writeShort(valuesLen);
			try {
				writeValues(attributeValues, dataType);		
			} catch (Exception e) {
				// Logs the failing id and values, then rethrows the same exception so encode still
				// fails for the caller.
				logger.error("encode: Failed in writeValues: attId=[" + id + "], values=[" + attributeValues + "]");
				throw e;
			}
		}
		
		//update message final length
		int totalLength = baos.size();
		byte[] bytes = baos.toByteArray();
		// Two length fields are patched into the array: offsets 0 to 3 get the total minus 4, and
		// offsets 5 to 8 get the total minus 9. For a 100-byte buffer these are 96 and 91.
		byte[] lengthBytes = getIntegerBytes(totalLength - 4);
		System.arraycopy(lengthBytes, 0, bytes, 0, 4);
		lengthBytes = getIntegerBytes(totalLength - 9);
		System.arraycopy(lengthBytes, 0, bytes, 5, 4);
		baos.close();
		return bytes;
	}

	public static class Test extends TestCase {

		private static boolean firstTime = true;

		@Override
		protected void setUp() throws Exception {
			// Replaces the static type table in Configuration; the test attributes use id 1 as
			// String and id 2 as Byte.
			if (firstTime) {
				Configuration.attributesDataTypeMap = new Hashtable<Integer, ScriptReader.AttributeDataType>();
				Configuration.attributesDataTypeMap.put(1, ScriptReader.AttributeDataType.String);
				Configuration.attributesDataTypeMap.put(2, ScriptReader.AttributeDataType.Byte);
				Configuration.attributesDataTypeMap.put(3, ScriptReader.AttributeDataType.Integer);
				Configuration.attributesDataTypeMap.put(4, ScriptReader.AttributeDataType.Double);
				Configuration.attributesDataTypeMap.put(5, ScriptReader.AttributeDataType.Boolean);
			}
		}

		public void testReport() throws  IOException {
			HashMap<Integer, List<String>> attributes = new HashMap<Integer, List<String>>();
			
			List<String> att1 = new ArrayList<String>();
			att1.add("jo1");
			att1.add("jo2");
			att1.add("jo3");
			att1.add("jo4");
			att1.add("jo5");
			attributes.put(1,att1);
			
			List<String> att2 = new ArrayList<String>();
			att2.add("1");
			att2.add("2");
			att2.add("3");
			att2.add("5");
			att2.add("6");
			att2.add("8");
			attributes.put(2,att2);
			
			
			OutgoingStaticReportMessage msg = new OutgoingStaticReportMessage(attributes);
			byte[] ret = msg.encode();
			
			String output = "";
			// Bytes are appended as signed decimal numbers with no separator, so the checks below
			// compare digit strings rather than raw bytes.
			for (int i=0;i<ret.length;i++){
				byte b = ret[i];
				output+=b;
			}					
			
			assertTrue(output.startsWith("60000825500000"));
			assertTrue(output.endsWith("46012356810000325030106111493010611150301061115130106111523010611153"));
		}

	}
}
