/*
 * Plays the MOBILE example, with its crash dump path written into the scenario as an absolute
 * path, and checks each gateway request. The handshake goes with cfg_ver=0. The app events, crash
 * dump and breadcrumb go with cfg1, taken from the first reply.
 */
package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/** The MOBILE example: each line is one gateway request, and the first reply's cfg_ver goes back on the later ones. */
public class MobileTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void playsTheMobileExample() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        File dump = new File("examples/mobile/dumps/crash-ios.txt").getAbsoluteFile();
        String scenario = SimulatorRun.readExample("mobile/scenario.txt").replace("18080", String.valueOf(port))
                .replace("examples/mobile/dumps/crash-ios.txt", dump.getPath());
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        // Prefix shared by all gateway requests of device dev-001; each check appends its own
        // parameters.
        String gateway = "HTTP POST /Mobile/DCGateway query=isSimulator=1&pkg_name=com.evvirex.agent&capability_ver=IOS-SDK-1.1&device_id=dev-001&";
        one(run, gateway + "cfg_ver=0&pkg_ver=3\\.1%28116%29&msg_type=HandshakeAttributes .* attributes=\\[\\{\"APPLICATION_NAME\":\"Mobile Generic Attributes\"");
        // TIME must be digits, and the events array must end the record.
        one(run, gateway + "cfg_ver=cfg1&pkg_ver=3\\.1%28116%29&msg_type=AppEvents .* events=\\[\\{\"APP_EVENT_NAME\":\"login\",\"TIME\":\"\\d+\"\\}\\]$");
        String crash = one(run, gateway + "crash_hash=abc123&cfg_ver=cfg1&pkg_ver=3\\.1%28116%29&msg_type=CrashDump ");
        // The dump's newlines are recorded as backslash-n, so the expected text escapes them the
        // same way.
        String dumpText = new String(Files.readAllBytes(dump.toPath()), "UTF-8").replace("\n", "\\n");
        assertTrue(crash, crash.endsWith("crash-dump=" + dumpText));
        String breadcrumb = one(run, gateway + "crash_hash=abc123&cfg_ver=cfg1&pkg_ver=3\\.1%28116%29&msg_type=Breadcrumb&breadcrumb_hash=def456 ");
        // The breadcrumb must be sent with its timestamp placeholder already replaced.
        assertTrue(breadcrumb, breadcrumb.contains("breadcrumb=[") && !breadcrumb.contains("TIMESTAMP_PLACE_HOLDER"));
    }
}
