/*
 * Script ARC tuple message that gathers the tuple lines of one path session and, when sent, builds
 * one accumulated tuple from them. The first line comes from the constructor and later lines are
 * appended with addTupleLine, so getFirstTupleLine and toString read that constructor line.
 * getOutgoingMessage picks the builder from the configured template and then returns either the
 * raw JSON bytes or an encoded message, depending on the communication mode.
 */
package com.evvirex.agentSimulator.simulator.messages.scriptMessages.arc;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.arc.ArcTupleBuilder;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptArcTupleMessage extends ScriptDelayedMessage
{

    public Integer pathId;
    public Integer physicalId;
    public String tupleFileName;
    public List<String> arcTupleBasicStringList = new ArrayList<String>();
    /**
     * Static, so one builder serves every instance.
     */
    static ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();

    /**
     * New ARC tuple message
     *
     * @param agentId
     * @param timestamp
     * @param pathId
     */
    public ScriptArcTupleMessage(Integer agentId, long timestamp, Integer pathId, String arcTupleBasicString)
    {
        super(agentId, timestamp);
        this.pathId = pathId;
        arcTupleBasicStringList.add(arcTupleBasicString); // first tuple line in the session

    }

    public String getFirstTupleLine()
    {
        return arcTupleBasicStringList.get(0);
    }

    public void addTupleLine(String line)
    {
        arcTupleBasicStringList.add(line);
    }

    public byte[] getOutgoingMessage() throws IOException
    {
        String arcTuppleJsonFile = null;
        try{

            // Freemarker and gson build the same accumulated tuple by different means; for
            // jsonInput the simulator is stopped and, with no JSON built, null is returned.
            if(Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.freemarker)
                 arcTuppleJsonFile = arcTupleBuilder.generateAccumulatedArcTuple(arcTupleBasicStringList, physicalId, pathId);
            if(Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.gson)
                arcTuppleJsonFile = arcTupleBuilder.generateAccumulatedArcTupleByGson(arcTupleBasicStringList, physicalId, pathId);
            else if(Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.jsonInput)
                Simulator.stop();
            if(arcTuppleJsonFile == null)
                return null;
            logger.trace("getOutgoingMessage:_" + arcTuppleJsonFile);
        }
        catch(Exception e){
            // On failure, null is returned when no JSON was built; if it was built before the
            // exception, the method still goes on to send it.
            logger.error("getOutgoingMessage: failed generating arc tuple, arcTupleBasicString=" + arcTupleBasicStringList.get(0), e);
            if(arcTuppleJsonFile == null)
                return null;
        }
        // In MAC mode the JSON is sent as raw bytes in the platform default charset; otherwise it
        // is wrapped through OutgoingArcMessage as a tuple message and encoded.
        if(Configuration.communicationMode == AgentManager.CommunicationMode.MAC)
            return arcTuppleJsonFile.getBytes();
        else{
            OutgoingArcMessage msg = new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.tuple.getMessageId(), true, null);
            byte[] msgData = msg.encodeByContent(arcTuppleJsonFile);
            return msgData;
        }
    }



    @Override
    public String toString()
    {
        return "Arc Tuple Message, AgentId:" + id + ", timestmap:" + timestamp + ", pathId=" + pathId + ", tupleFileName=" + tupleFileName + ", arcTupleBasicString=" + arcTupleBasicStringList.get(0);
    }
}
