/*
 * Decodes two outgoing messages byte by byte to pin down their wire layouts. The first is a static
 * report ('R'), whose attribute encodings follow Configuration.attributesDataTypeMap; the second
 * is a session update ('K') carrying XML. Every field is little-endian except the report's
 * timestamp, which is read big-endian. The second test also encodes the same message twice and
 * expects the same bytes both times.
 */
package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.SessionContext;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader.AttributeDataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OutgoingMessageLayoutTest {

    @Test
    public void staticReportLayout() throws Exception {
        // Replaces the global type map; the type given to each id here decides how the report
        // encodes that id's values.
        Configuration.attributesDataTypeMap = new Hashtable<Integer, AttributeDataType>();
        Configuration.attributesDataTypeMap.put(45, AttributeDataType.String);
        Configuration.attributesDataTypeMap.put(46, AttributeDataType.Integer);
        Configuration.attributesDataTypeMap.put(47, AttributeDataType.Double);
        Configuration.attributesDataTypeMap.put(48, AttributeDataType.Boolean);
        Configuration.attributesDataTypeMap.put(49, AttributeDataType.Byte);
        HashMap<Integer, List<String>> attributes = new HashMap<Integer, List<String>>();
        // Attribute 45 has two values, to show that several values share one attribute block.
        attributes.put(45, new ArrayList<String>(Arrays.asList("Tel Aviv", "jo")));
        attributes.put(46, new ArrayList<String>(Arrays.asList("1360")));
        attributes.put(47, new ArrayList<String>(Arrays.asList("2.5")));
        attributes.put(48, new ArrayList<String>(Arrays.asList("True")));
        attributes.put(49, new ArrayList<String>(Arrays.asList("7")));

        // The report's timestamp must fall between this time and the time taken just after
        // decoding.
        long before = System.currentTimeMillis();
        byte[] bytes = new OutgoingStaticReportMessage(attributes).encode();
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // The first int counts every byte after itself. After the opcode, a second length counts
        // only what follows it, so it is 9 less than the total (4 + 1 + 4).
        assertEquals(bytes.length - 4, in.getInt());
        assertEquals('R', in.get());
        assertEquals(bytes.length - 9, in.getInt());
        // The buffer is switched to big-endian for this one field and back to little-endian
        // afterwards.
        long timestamp = in.order(ByteOrder.BIG_ENDIAN).getLong();
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        in.order(ByteOrder.LITTLE_ENDIAN);

        Map<Integer, List<Object>> decoded = new HashMap<Integer, List<Object>>();
        while (in.hasRemaining()) {
            // Each attribute block is: an int id, a zero byte, a type byte, a short giving the
            // byte length of the values, then the values.
            int id = in.getInt();
            assertEquals(0, in.get());
            // The type byte is an ordinal in AttributeDataType, so the enum's order must match
            // what the encoder writes.
            AttributeDataType type = AttributeDataType.values()[in.get()];
            assertEquals(Configuration.attributesDataTypeMap.get(id), type);
            // Java evaluates getShort before position, so end is measured from just after the
            // length field.
            int end = in.getShort() + in.position();
            List<Object> values = new ArrayList<Object>();
            while (in.position() < end) {
                switch (type) {
                case String:
                    // Each string value carries its own short length and is read as ISO-8859-1.
                    byte[] text = new byte[in.getShort()];
                    in.get(text);
                    values.add(new String(text, StandardCharsets.ISO_8859_1));
                    break;
                case Integer:
                    values.add(in.getInt());
                    break;
                // Double values are 4-byte floats, so "2.5" comes back as 2.5f.
                case Double:
                    values.add(in.getFloat());
                    break;
                // Boolean and Byte values are one byte each; the expected values show "True"
                // encoded as 1.
                default:
                    values.add(in.get());
                }
            }
            // The values must end exactly where the declared length says; a value that runs past
            // end fails here.
            assertEquals(end, in.position());
            decoded.put(id, values);
        }
        assertEquals(Arrays.<Object>asList("Tel Aviv", "jo"), decoded.get(45));
        assertEquals(Arrays.<Object>asList(1360), decoded.get(46));
        assertEquals(Arrays.<Object>asList(2.5f), decoded.get(47));
        assertEquals(Arrays.<Object>asList((byte) 1), decoded.get(48));
        assertEquals(Arrays.<Object>asList((byte) 7), decoded.get(49));
    }

    @Test
    public void sessionUpdateLayoutAndRepeatableEncode() throws Exception {
        // 10005 is the int the test expects right after the 'K' opcode.
        SessionContext session = new SessionContext("john", "10.0.0.5", "ICA", "client-pc", 7, null, 10005, null,
                SessionContext.SessionHandShakeMsgType.AGENTLESS);
        OutgoingSessionUpdateMessage message = new OutgoingSessionUpdateMessage(session);
        byte[] bytes = message.encode();
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Expected layout: the total length, 'K', an int, then an XML string prefixed by an int
        // length, with nothing after it.
        assertEquals(bytes.length - 4, in.getInt());
        assertEquals('K', in.get());
        assertEquals(10005, in.getInt());
        byte[] xml = new byte[in.getInt()];
        in.get(xml);
        assertEquals(0, in.remaining());
        String text = new String(xml);
        assertTrue(text, text.startsWith("<AttributeValueList>") && text.endsWith("</AttributeValueList>"));
        assertTrue(text, text.contains("value=\"john\"") && text.contains("value=\"10.0.0.5\"") && text.contains("value=\"ICA\""));
        // Comparing the Arrays.toString forms checks that a second encode gives the same bytes, so
        // encoding does not use up or change the message.
        assertEquals(Arrays.toString(bytes), Arrays.toString(message.encode()));
    }
}
