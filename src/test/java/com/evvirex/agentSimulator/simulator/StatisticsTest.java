package com.evvirex.agentSimulator.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * A run with statistics on (simulator.db.properties pointing at H2) writes its SIMULATOR, SCENARIO
 * and SIMULATION rows, and obeys the JMS commands put on TEST.Q for its simulator id.
 */
public class StatisticsTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();
    /**
     * Started inside the test and stopped by stopBroker after each test, while the rule's after()
     * kills the child JVMs.
     */
    private final BrokerService broker = new BrokerService();

    @After
    public void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * Opens a fresh connection for each call and returns the first column of the first row, or
     * null when the query returns no rows; try-with-resources closes the result set, statement and
     * connection.
     */
    private String query(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement();
                ResultSet row = statement.executeQuery(sql)) {
            return row.next() ? row.getString(1) : null;
        }
    }

    /**
     * Uses one short-lived connection per command, and closes it in the finally block even when
     * creating the session or sending fails.
     */
    private void send(String brokerUrl, String simulatorId, String command) throws Exception {
        javax.jms.Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("TEST.Q"));
            TextMessage message = session.createTextMessage(command);
            // The simulator id goes in the JMSXGroupID property, which is how a command on the
            // shared TEST.Q queue is tied to this run's simulator.
            message.setStringProperty("JMSXGroupID", simulatorId);
            producer.send(message);
        } finally {
            connection.close();
        }
    }

    @Test
    public void statisticsRowsAndRemoteCommands() throws Exception {
        // freePort closes its probe socket, so the broker can bind the port a moment later.
        String brokerUrl = "tcp://127.0.0.1:" + SimulatorRun.freePort();
        // Not persistent and without JMX, so the broker keeps nothing on disk and opens no
        // management port.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(brokerUrl);
        broker.start();
        int port = SimulatorRun.freePort();
        run.startStandIn("--tcp", String.valueOf(port));

        String tcp = SimulatorRun.readExample("tcp/scenario.txt").replace("18686", String.valueOf(port));
        // Takes the example's settings from the line starting conn.epmip up to the separator, adds
        // the broker URL behind a failover: prefix, and writes two CONNECT lines of its own after
        // the separator.
        run.write("feeder/conn/_Connection.txt", tcp.substring(tcp.indexOf("\nconn.epmip"), tcp.indexOf("------"))
                + "jms.broker.url=failover://" + brokerUrl + "\n------\n"
                + "1,0,CONNECT,-2=AG9.0,-1=0,14=host1,15=uuid-1\n2,0,CONNECT,-2=AG9.0,-1=1,14=host2,15=uuid-2\n");
        run.write("feeder/stats/_1_Statics.txt", "1,2000,REPORT,45=Tel Aviv\n");
        StringBuilder regular = new StringBuilder();
        StringBuilder switched = new StringBuilder();
        // The two folders differ only in the agent and the 111 value, so the decoded contextuals
        // show which folder is being played.
        for (int i = 0; i < 100; i++) {
            regular.append("1,3000,TUPLE,-1,0,1,11,<111=regular><1111=").append(i).append(">\n");
            switched.append("2,3000,TUPLE,-1,0,1,11,<111=switched><1111=").append(i).append(">\n");
        }
        // Only the first folder ends with EXIT, so the switched folder does not end the run; STOP
        // does.
        run.write("feeder/tuples/00.00.00___00.01.00", regular.append("1,0,EXIT\n").toString());
        // getParentFile gives the folder itself, whose path is sent later with SET_TUPLE_DIR.
        File other = run.write("other/00.00.00___00.01.00", switched.toString()).getParentFile();
        // AUTO_SERVER=TRUE lets this JVM open the same H2 file while the simulator's JVM holds it.
        String statsUrl = "jdbc:h2:" + new File(run.workDir, "stats").getAbsolutePath() + ";AUTO_SERVER=TRUE";
        // Colons in the URL are escaped because ':' separates a key from its value in a properties
        // file; hbm2ddl.auto=update lets Hibernate create the tables.
        run.write("simulator.db.properties", "javax.persistence.jdbc.driver=org.h2.Driver\njavax.persistence.jdbc.url="
                + statsUrl.replace(":", "\\:") + "\njavax.persistence.jdbc.user=sa\njavax.persistence.jdbc.password=\n"
                + "hibernate.hbm2ddl.auto=update\n");
        String feeder = run.workDir.getPath() + "/feeder/";
        Process simulator = run.startMain(Simulator.class.getName(), "INTERNAL_FEEDER", feeder + "conn", "false", "0",
                feeder + "stats", "false", "0", feeder + "tuples", "true", "0");

        // the statistics database is opened here only after the simulator made it (it connects its agents after that)
        run.await("op=V", 2, 60000);
        // With IFEXISTS=TRUE a query fails instead of creating an empty database when the file is
        // not there yet, and the loop below retries.
        statsUrl += ";IFEXISTS=TRUE";
        String simulatorId = null;
        long deadline = System.currentTimeMillis() + 60000;
        // Polls about once a second for up to 60 s; simulatorId stays null while the query throws
        // or finds no row.
        while (simulatorId == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            try {
                simulatorId = query(statsUrl, "select ID from SIMULATOR");
            } catch (Exception e) {
                // the tables are not there yet
            }
        }
        assertNotNull("no SIMULATOR row", simulatorId);
        assertEquals("TCP", query(statsUrl, "select SIM_MODE from SIMULATOR"));
        assertEquals("127.0.0.1:" + port, query(statsUrl, "select EPM_IP || ':' || EPM_PORT from SIMULATOR"));
        assertEquals(simulatorId, query(statsUrl, "select SIMULATOR_ID from SCENARIO"));

        // the folder is switched once the tuples folder is being played
        run.await("contextuals=\\[1, 11, regular\\]", 1, 60000);
        // Sent only after a regular tuple was decoded, so the switch happens while the first
        // folder is being played.
        send(brokerUrl, simulatorId, "SET_TUPLE_DIR=" + other.getPath());
        run.await("contextuals=\\[1, 11, switched\\]", 1, 120000);
        send(brokerUrl, simulatorId, "PRE_PROCESS_LINE");
        send(brokerUrl, simulatorId, "STOP");
        // waitFor returns false when the four minutes pass without the process ending.
        assertTrue("the simulator did not stop", simulator.waitFor(4, TimeUnit.MINUTES));

        assertTrue(run.log("Simulator.log").contains("Initialize PreProcessTuple monitorMacro OK"));
        assertEquals("2", query(statsUrl, "select PHYSICAL_EPS_CONNECTED from SIMULATION where SIMULATOR_ID=" + simulatorId));
        assertEquals("1/1", query(statsUrl, "select DESKTOPS_NUM || '/' || SERVERS_NUM from SCENARIO"));
        assertNotNull(query(statsUrl, "select END_TIME from SIMULATION"));
    }
}
