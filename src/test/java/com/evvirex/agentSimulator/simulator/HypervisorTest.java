package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;

/**
 * A hypervisor agent (CONNECT with -1=5): before it connects, the endpoints found by its uuid are
 * made desktops in the product database; once it is connected, its own endpoint becomes a hypervisor.
 */
public class HypervisorTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    private String row(Statement statement, int endpoint) throws Exception {
        try (ResultSet row = statement.executeQuery("select e.endpoint_type, v.static_attr_value_id from endpoint e "
                + "join endpoint_static_attr_value v on v.endpoint_id = e.id and v.static_attr_id = 93 where e.id = " + endpoint)) {
            row.next();
            return row.getInt(1) + "/" + row.getInt(2);
        }
    }

    @Test
    public void theHypervisorsEndpointIsUpdatedBeforeAndAfterItConnects() throws Exception {
        // endpoints 1 (the id that the stand-in gives the agent) and 2 carry the agent's uuid; 3 does not
        run.seed("insert into static_attr_value values (100, 15, 'uuid-1')", "insert into static_attr_value values (101, 15, 'uuid-9')",
                "insert into endpoint values (1, 3)", "insert into endpoint values (2, 3)", "insert into endpoint values (3, 3)",
                "insert into endpoint_static_attr_value values (1, 15, 100)", "insert into endpoint_static_attr_value values (2, 15, 100)",
                "insert into endpoint_static_attr_value values (3, 15, 101)", "insert into endpoint_static_attr_value values (1, 93, 60)",
                "insert into endpoint_static_attr_value values (2, 93, 60)", "insert into endpoint_static_attr_value values (3, 93, 60)");
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));
        String tcp = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port));
        // the report waits 5 s: the database updates before the connect can make a loaded machine slow to connect
        String scenario = tcp.substring(0, tcp.indexOf("------") + 7) + "1,0,CONNECT,-2=AG9.0,-1=5,14=hv1,15=uuid-1\n"
                + "1,5000,REPORT,45=Rack 7\n1,1000,EXIT\n";
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        TcpFileListTest.one(run, "TCP agent=1 op=R .*attrs=\\{45=\\[Rack 7\\]\\}");
        try (Connection connection = run.oracle(); Statement statement = connection.createStatement()) {
            assertEquals("5/52", row(statement, 1));
            assertEquals("0/47", row(statement, 2));
            assertEquals("3/60", row(statement, 3));
        }
    }
}
