package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.group;
import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/**
 * The ARC example: verbal tuples whose ids come from the scenario's db tables file, one of them
 * in the encrypted (macro tag) form, turned into JSON by gson.
 */
public class ArcVerbalTest {
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own SimulatorRun
     * and records.
     */
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    /** The one ARC tuple of a request that the stand-in recorded. */
    static JsonObject tuple(String record) {
        // The body starts five characters after "json=", which is that marker's length: for "...
        // json={...}" the parsed text is "{...}".
        JsonObject json = JsonParser.parseString(record.substring(record.indexOf("json=") + 5)).getAsJsonObject();
        // Exactly one tuple per request; the whole record is the failure message, so a mismatch
        // shows the request.
        assertEquals(record, 1, json.getAsJsonArray("tuples").size());
        return json.getAsJsonArray("tuples").get(0).getAsJsonObject();
    }

    /**
     * Only the first contextual, the first measurement set and that set's first measurement are
     * checked; a null measurement or availability changes what is asserted.
     */
    static void assertTuple(JsonObject tuple, String epId, String virtualId, int appType, int monitor, int activity,
            int contextualId, String contextual, int measurementId, Double measurement, String availability) {
        // The ids arrive as strings captured by regex from records, so they are parsed before
        // comparing.
        assertEquals(tuple.toString(), Integer.parseInt(epId), tuple.get("physicalId").getAsInt());
        assertEquals(tuple.toString(), Integer.parseInt(virtualId), tuple.get("virtualId").getAsInt());
        assertEquals(appType, tuple.get("appTypeId").getAsInt());
        assertEquals(monitor, tuple.get("monitorId").getAsInt());
        assertEquals(activity, tuple.get("activityId").getAsInt());
        JsonObject contextualJson = tuple.getAsJsonArray("contextuals").get(0).getAsJsonObject();
        assertEquals(contextualId, contextualJson.get("attrId").getAsInt());
        assertEquals(contextual, contextualJson.get("value").getAsString());
        JsonObject set = tuple.getAsJsonArray("measurementSets").get(0).getAsJsonObject();
        // The timestamp is only required to be positive, since it depends on when the run
        // happened.
        assertTrue(set.get("timestamp").getAsLong() > 0);
        JsonObject measurementJson = set.getAsJsonArray("measurements").get(0).getAsJsonObject();
        assertEquals(measurementId, measurementJson.get("attrTypeId").getAsInt());
        double value = measurementJson.get("value").getAsDouble();
        // A null expected measurement means the line used [VALUE], whose result is only checked to
        // lie between 10 and 30 inclusive.
        if (measurement != null) {
            assertEquals(measurement, value, 0.001);
        } else {
            assertTrue("[VALUE] gives 10 to 30: " + value, value >= 10 && value <= 30);
        }
        // A set without an availability key compares as null, so passing null asserts the key is
        // absent.
        assertEquals(availability, set.has("availability") ? set.get("availability").getAsString() : null);
    }

    /** What the stand-in must have got from the ARC example's tuple lines, under /Httpagent or /MacAgent. */
    static void assertArcExamplePlayed(SimulatorRun run, String agentPath) {
        String epId1 = group(one(run, "RegisterAgent .*value=\"host1\""), " agent=(\\d+)");
        String epId2 = group(one(run, "RegisterAgent .*value=\"host2\""), " agent=(\\d+)");
        // The pathId given to host1's session with localPathId 10005 is the expected virtualId of
        // the portal tuple.
        String pathId = group(one(run, agentPath + "RegisterSession .*epId=" + epId1 + "\\b.* op=K localPathId=10005 "), "pathId=(\\d+)");
        assertTuple(tuple(one(run, agentPath + "Tuple .*epId=" + epId1 + "\\b.*Outlook")), epId1, epId1, 3, 1001, 2001, 50, "Outlook", 17, 12.0, "1");
        // Thunderbird's value is random and it carries no availability, so both are passed as
        // null.
        assertTuple(tuple(one(run, agentPath + "Tuple .*epId=" + epId2 + "\\b.*Thunderbird")), epId2, epId2, 3, 1001, 2001, 50, "Thunderbird", 17, null, null);
        assertTuple(tuple(one(run, agentPath + "Tuple .*epId=" + epId1 + "\\b.*portal")), epId1, pathId, 4, 1002, 2002, 51, "http://portal.test/", 18, 3.5, null);
        assertTuple(tuple(one(run, agentPath + "Tuple .*epId=" + epId2 + "\\b.*Encrypted Mail")), epId2, epId2, 3, 1001, 2001, 50, "Encrypted Mail", 17, 22.0, "1");
    }

    @Test
    public void verbalAndEncryptedTuplesBecomeArcJson() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        File scenario = run.copyExample("arc", port);
        assertEquals(0, run.runFeeder(scenario));
        assertArcExamplePlayed(run, "/Httpagent/");
        // The statics report is checked by its attrs map as well.
        one(run, "/Httpagent/Report .*attrs=\\{45=\\[Tel Aviv\\], 46=\\[1360\\]\\}");
    }
}
