package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import com.evvirex.agentSimulator.simulator.services.TimeBehaviourService;

import org.junit.Rule;
import org.junit.Test;

/**
 * INTERNAL_FEEDER's walk over an hourly tuples folder: clock.sync starts at the file of the hour
 * before now, loop=true wraps to the first file, low/high.percentage.of.tuples drop lines, and
 * set.timeframe.behaviour=NIGHTLY plays the alternative folder while it is night here.
 * HTTP with debug.on.url names each tuple's file on its request.
 */
public class FeederWalkTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    static String fileName(int hour) {
        return String.format("%02d.00.00___%02d.00.00", hour, (hour + 1) % 24);
    }

    @Test
    public void clockSyncLoopAndLineDropping() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("keep.alive=true,cookies=true", "debug.on.url=true,clock.sync=true,tuple.file.for.minutes=60,"
                        + "low.percentage.of.tuples=10,high.percentage.of.tuples=10,"
                        + "wait.for.eps.to.fully.connect=true,set.timeframe.behaviour=NIGHTLY");
        run.write("feeder/conn/_Connection.txt", scenario.substring(0, scenario.indexOf("------") + 7)
                + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n");
        run.write("feeder/stats/_1_Statics.txt", "# no statics\n");
        for (int hour = 0; hour < 24; hour++) {
            StringBuilder lines = new StringBuilder();
            for (int line = 0; line < 100; line++) {
                lines.append("1,").append(hour == 0 && line == 0 ? 2000 : 5).append(",TUPLE,-1,0,1,11,<111=f").append(hour)
                        .append("><1111=").append(line).append(">\n");
            }
            run.write("feeder/tuples/" + fileName(hour), lines.toString());
            run.write("feeder/night/" + fileName(hour), lines.toString().replace("<111=f", "<111=n"));
        }
        String feeder = run.workDir.getPath() + "/feeder/";
        int hourBefore = LocalTime.now().getHour();
        boolean night = TimeBehaviourService.isTimeBahvaiourOccur(TimeBehaviourService.TimeFrame.NIGHTLY);
        run.startMain(Simulator.class.getName(), "INTERNAL_FEEDER", feeder + "conn", "false", "0",
                feeder + "stats", "false", "0", feeder + "tuples", feeder + "night", "true", "0");
        int firstFile = Math.max(0, hourBefore - 1);
        // the files that the tuples came from, in order, until the walk wrapped round to its first file
        List<String> files = filesInOrder();
        long deadline = System.currentTimeMillis() + 180000;
        while (files.size() < 25 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            files = filesInOrder();
        }
        int hourAfter = LocalTime.now().getHour();
        assertTrue(files.toString(), files.get(0).equals(fileName(firstFile)) || files.get(0).equals(fileName(Math.max(0, hourAfter - 1))));
        assertTrue(files.toString(), files.size() >= 25 && files.get(24).equals(files.get(0)));
        assertEquals(fileName(23), files.get(23 - Integer.parseInt(files.get(0).substring(0, 2))));
        // by day every tuple comes from the regular folder; at night the alternative one takes over
        assertEquals(night, !run.matching("contextuals=\\[1, 11, n").isEmpty());
        // about 10% of the 100 lines of a file are kept on each pass
        for (int hour = 0; hour < 24; hour++) {
            int sent = run.matching("query=file=" + fileName(hour) + "&").size();
            assertTrue(hour + ": " + sent, sent < 100);
        }
    }

    private List<String> filesInOrder() {
        List<String> files = new ArrayList<String>();
        for (String record : run.matching("/Httpagent/Tuple query=file=")) {
            String file = record.replaceAll(".*query=file=([^&]*)&.*", "$1");
            if (files.isEmpty() || !files.get(files.size() - 1).equals(file)) {
                files.add(file);
            }
        }
        return files;
    }
}
