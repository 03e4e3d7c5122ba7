package com.evvirex.agentSimulator.simulator.messages.scriptMessages;

import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ParsingException;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Base for every message read from a script. It keeps the script timestamp and a path id, and sets
 * the agent id and trigger inherited from DelayedMessage.
 */
public class ScriptDelayedMessage extends DelayedMessage
{
    protected long timestamp;
    private final static Logger WARN_LOGGER = Logger.getLogger("WarnLogger");
    protected int pathId;

    /**
     * General class for all messages read from a script
     *
     * @param agentId   The agent id of the agent that send the message
     * @param timestamp the time in the script when the message should be sent
     */
    public ScriptDelayedMessage(Integer agentId, long timestamp)
    {
        this.id = agentId;
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Set the trigger to be the time from the session starting time
     *
     * @param trigger
     */
    @Override
    public void setTrigger(long trigger)
    {
        // The offset is counted from executionStartTime, not from now, and is scaled by 1,000,000;
        // e.g. 250 sets the trigger 250,000,000 after executionStartTime.
        this.trigger = executionStartTime + (trigger * 1000000);
    }

    public void setPathId(int pathId)
    {
        this.pathId = pathId;
    }

    public int getPathId()
    {
        return pathId;
    }

    /**
     * The content of an attribute (id and value(s))
     */
    public static class AttributeData
    {
        public Integer attId;
        public Object[] values;
        public int valueSchema;

        /**
         * Create the attribute data and check its validity
         *
         * @param attId the attribute id
         * @param value (object) one value. TODO need to handle multiple values
         * @throws ParsingException when the attribute id is illegal
         */
        public AttributeData(Integer attId, Object value) throws ParsingException
        {
            this(attId, value, true);
        }

        /**
         * Create the attribute data and check its validity
         * @param attId       the attribute id
         * @param value       (object) one value. TODO need to handle multiple values
         * @param checkAttribute true if we need to verify that this attribute is legal
         * @throws ParsingException when the attribute id is illegal
         */
        public AttributeData(Integer attId, Object value, boolean checkAttribute) throws ParsingException
        {
            // Passing false skips LineParser.checkAttribute, so no ParsingException can come from
            // the id.
            if (checkAttribute)
            {
                LineParser.checkAttribute(attId);
            }
            this.attId = attId;
            // There is always exactly one value, and toString prints only values[0].
            values = new Object[1];
            values[0] = value;
            // value must not be null, since equals is called on it. "PHI" gives schema 0; every
            // other value gets schema 1.
            if (value.equals("PHI"))
            {

                valueSchema = 0;


            }
            else
            {
                valueSchema = 1;
            }

        }

        @Override
        public String toString()
        {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("{ attrId=").append(attId).append(", value=" + values[0] + " }");
            return stringBuffer.toString();

        }
    }

    /**
     * Orders AttributeData by attId, ascending, and equal ids compare as 0. Both arguments must be
     * AttributeData with a non-null attId, or the cast or unboxing throws.
     */
    public static class AttributeDataComparer implements Comparator<Object> {
        @Override
        public int compare(Object tuple1, Object tuple2) {

            int id1 = (((ScriptDelayedMessage.AttributeData)tuple1).attId);
            int id2 = (((ScriptDelayedMessage.AttributeData)tuple2).attId);
            // Comparing instead of subtracting keeps the sign right even for ids at opposite ends
            // of the int range.
            if (id1 < id2)
            {
                return -1;
            }
            if (id1 == id2)
            {
                return 0;
            }
            return 1;

        }
    }
}
