package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Mac register message
 */
public class OutgoingMacRegisterMessage {

    HashMap<Integer, List<String>> staticAttributes;

    /**
     * Constructor that get attribute to add to AttributeValueList
     *
     *@param staticAttributes static attributes by attribute id
     */
    public OutgoingMacRegisterMessage(HashMap<Integer, List<String>> staticAttributes) {
        // Keeps the caller's map itself, so an id-32017 entry added below also appears in the
        // caller's map.
        this.staticAttributes = staticAttributes;
        // in case Custom Unique id was not provided, add CustomUniqueId from DeviceId/generated uuid
        if (!staticAttributes.containsKey(32017)) {
            if (staticAttributes.containsKey(14)) {
                // Built from attribute 14's first value, e.g. "ABC" gives "123-ABC".
                this.staticAttributes.put(32017, Arrays.asList("123-" + staticAttributes.get(14).get(0)));
            } else {
                // The first 12 characters of a random UUID: eight hex digits, a hyphen and three
                // hex digits.
                this.staticAttributes.put(32017, Arrays.asList(UUID.randomUUID().toString().substring(0, 12)));
            }
        }
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();

        message.append("<AttributeValueList>");
        for (Integer key : staticAttributes.keySet()) {
            String value = "String";
            // Only the first value of each list is sent, and an empty list throws. Whole numbers
            // such as "-42" are typed Int32; anything else is typed String.
            if (staticAttributes.get(key).get(0).matches("^-?\\d+$")) {
                value = "Int32";
            }

            message.append("<AttributeValue id=\"" + key + "\" type=\"" + value + "\" value=\"" + staticAttributes.get(key).get(0) + "\" />");
        }
        message.append("  </AttributeValueList>");
        return message.toString();
    }
}
