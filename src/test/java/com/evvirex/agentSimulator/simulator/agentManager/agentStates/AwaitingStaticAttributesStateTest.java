/*
 * Checks that the static-attributes reply from AwaitingStaticAttributesState.generateXmlString
 * answers only the ids named in a comma-separated list, in the list's order, with one
 * AttributeValue element for each stored value. The test encodes the reply and reads it back as a
 * little-endian frame: a length, the opcode 'V', then two strings, each prefixed by its length.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import static org.junit.Assert.assertEquals;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContextHttp;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingAttributeValueListMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class AwaitingStaticAttributesStateTest {

    /**
     * Reads one string prefixed by an int length from the buffer's current position and moves past
     * it. The caller must set the byte order first; here it is little-endian.
     */
    private static String readString(ByteBuffer in) {
        byte[] text = new byte[in.getInt()];
        in.get(text);
        return new String(text);
    }

    @Test
    public void answersOnlyTheIdsAskedFor() throws Exception {
        HashMap<Integer, List<String>> connectData = new HashMap<Integer, List<String>>();
        connectData.put(-2, Arrays.asList("AG9.0"));
        connectData.put(-1, Arrays.asList("0"));
        connectData.put(14, Arrays.asList("host1"));
        connectData.put(15, Arrays.asList("uuid-1"));
        connectData.put(6, Arrays.asList("app1", "app2"));

        // The id list has a space after one comma and names 99, which connectData lacks. The
        // expected XML shows that the space is accepted, that 99 gives no element, and that -1 and
        // 15 are left out because they were not asked for.
        OutgoingAttributeValueListMessage message = AwaitingStaticAttributesState.generateXmlString(
                new AgentContextHttp(1, connectData), "-2, 14,6,99");
        ByteBuffer in = ByteBuffer.wrap(message.encode()).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the frame's 4-byte length prefix.
        in.getInt();
        assertEquals('V', in.get());
        assertEquals("<AttributeValueList>"
                + "<AttributeValue id=\"-2\" type=\"String\" value=\"AG9.0\" />"
                + "<AttributeValue id=\"14\" type=\"String\" value=\"host1\" />"
                + "<AttributeValue id=\"6\" type=\"String\" value=\"app1\" />"
                + "<AttributeValue id=\"6\" type=\"String\" value=\"app2\" />"
                + "</AttributeValueList>", readString(in));
        // The frame ends with a second string holding an empty UnreachableEPMList element.
        assertEquals("<UnreachableEPMList></UnreachableEPMList>", readString(in));
    }
}
