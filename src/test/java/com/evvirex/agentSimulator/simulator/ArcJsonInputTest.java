/*
 * Replaces the HTTP example's script lines with a connect, one tuple written as JSON and an exit,
 * then runs it in ARC jsonInput mode. The test checks that the logged tuple body is exactly that
 * JSON, with every placeholder filled from the agent's id and the tuple's ids.
 */
package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.group;
import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

/** ARC mode with arc.transform.method=jsonInput: the script's JSON goes out with its placeholders filled. */
public class ArcJsonInputTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void jsonLinesGoOutWithTheirPlaceholdersFilled() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("communication.mode=HTTP", "communication.mode=ARC,use.id.format.input=true,arc.transform.method=jsonInput");
        // Keeps the scenario text up to the dashed separator plus 7 characters, which for a
        // six-dash separator is the dashes and one newline, and drops the example's own script
        // lines.
        scenario = scenario.substring(0, scenario.indexOf("------") + 7)
                + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n"
                + "1,2000,TUPLE,-1,3,1001,2001,{\"tuples\":[{\"physicalId\":PHYSICAL_ID_PLACE_HOLDER,\"virtualId\":VIRTUAL_ID_PLACE_HOLDER,"
                + "\"appTypeId\":APP_TYPE_ID_PLACE_HOLDER,\"monitorId\":MONITOR_ID_PLACE_HOLDER,\"activityId\":ACTIVITY_ID_PLACE_HOLDER,"
                + "\"contextuals\":[{\"attrId\":50,\"value\":\"as given\"}]}]}\n"
                + "1,1000,EXIT\n";
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        String epId = group(one(run, "RegisterAgent .*value=\"host1\""), " agent=(\\d+)");
        // The pattern ends at $, so any text after the JSON fails the match. Both physicalId and
        // virtualId must equal host1's epId.
        one(run, "/Httpagent/Tuple .*epId=" + epId + "\\b.* op=T json=\\{\"tuples\":\\[\\{\"physicalId\":" + epId + ",\"virtualId\":" + epId
                + ",\"appTypeId\":3,\"monitorId\":1001,\"activityId\":2001,\"contextuals\":\\[\\{\"attrId\":50,\"value\":\"as given\"\\}\\]\\}\\]\\}$");
    }
}
