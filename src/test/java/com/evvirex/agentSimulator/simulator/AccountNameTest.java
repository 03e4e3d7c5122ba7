package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** account.name without account: the account's key is looked up in the product database and sent on every request. */
public class AccountNameTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    @Test
    public void theAccountKeyFromTheDatabaseGoesOnEveryRequest() throws Exception {
        // Only row 7 matches the name. Row 3 makes the test fail if the lookup picked a row
        // regardless of the name.
        run.seed("insert into account values (3, 'other-key', 'Other')", "insert into account values (7, 'acme-key-7', 'Acme Corp')");
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String scenario = SimulatorRun.readExample("http/scenario.txt").replace("18080", String.valueOf(port))
                .replace("keep.alive=true,cookies=true", "account.name=\"Acme Corp\"");
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        int requests = run.matching("^HTTP ").size();
        // At least ten requests are required, so the equality below cannot pass on a nearly empty
        // log.
        assertTrue(run.records.toString(), requests >= 10);
        assertEquals(requests, run.matching("^HTTP POST /Httpagent/\\w+ query=[^ ]*&account=acme-key-7 ").size());
    }
}
