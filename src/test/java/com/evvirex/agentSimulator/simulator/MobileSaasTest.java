package com.evvirex.agentSimulator.simulator;

import static com.evvirex.agentSimulator.simulator.TcpFileListTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The MOBILESAAS example: register, create an app, and use its key (or a given one) on the gateway. */
public class MobileSaasTest {
    @Rule
    public final SimulatorRun run = new SimulatorRun();

    static String saasScenario(int port) throws Exception {
        return SimulatorRun.readExample("mobile/saas-scenario.txt").replace("18080", String.valueOf(port));
    }

    @Test
    public void playsTheSaasExample() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        // The company name gets a space so its form encoding can be checked.
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", saasScenario(port).replace("companyName=Acme", "companyName=Acme Inc")).getPath()));

        String register = one(run, "HTTP POST /Mobile/api/register ");
        // Form values are URL-encoded, so a space becomes '+' and '@' becomes %40; the leading '&'
        // keeps a parameter from matching inside another value.
        for (String param : new String[] {"companyName=Acme+Inc", "name=John", "password=pw", "email=john%40acme.test"}) {
            assertTrue(register, register.contains("&" + param));
        }
        String login = one(run, "HTTP POST /Mobile/j_spring_security_check .*j_password=pw.*j_username=john%40acme.test");
        assertTrue(login, login.contains("&j_domain=Acme+Inc"));
        // The app list is fetched with the JSESSIONID cookie from the login.
        one(run, "HTTP GET /Mobile/api/app query=isSimulator=1 cookie=.*JSESSIONID=login1");
        one(run, "HTTP POST /Mobile/api/app query=isSimulator=1&appName=MyApp .* created=MyApp appKey=key1");
        // The first gateway request sends cfg_ver=0 and uses key1, the key returned when MyApp was
        // created.
        one(run, "/Mobile/DCGateway .*app_key=key1&device_id=dev-001&cfg_ver=0&.*msg_type=HandshakeAttributes .* attributes=\\[\\{\"APPLICATION_NAME\":\"MyApp\"");
        // Later requests send cfg_ver=cfg1, taken from an earlier gateway reply.
        one(run, "/Mobile/DCGateway .*app_key=key1&device_id=dev-001&cfg_ver=cfg1&.*msg_type=AppEvents .* events=\\[\\{\"APP_EVENT_NAME\":\"login\"\\}\\]");
        // A key given in the scenario goes out as it is, without an app lookup.
        one(run, "/Mobile/DCGateway .*app_key=given42&device_id=dev-002&cfg_ver=cfg1&.*msg_type=AppEvents .* events=\\[\\{\"APP_EVENT_NAME\":\"open\"\\}\\]");
    }

    @Test
    public void aLineForAnAppWithNoKeyStopsTheRun() throws Exception {
        int port = SimulatorRun.freePort();
        run.startStandIn("--http", String.valueOf(port));
        String scenario = saasScenario(port);
        // The NoSuchApp line has no key and should stop the run; the event 20 s later shows
        // whether anything was still sent.
        scenario = scenario.substring(0, scenario.indexOf("------") + 7)
                + "1,0,REGISTER,companyName=Acme,name=John,password=pw,email=john@acme.test\n"
                + "1,500,CREATE_APP,appName=MyApp\n"
                + "1,1000,AppEvents,dev-001,NoSuchApp,{\"APP_EVENT_NAME\":\"lost\"}\n"
                + "1,20000,AppEvents,dev-001,MyApp,{\"APP_EVENT_NAME\":\"too late\"}\n"
                + "1,1000,EXIT\n";
        // The run still exits with 0.
        assertEquals(0, run.runSimulator(null, run.write("scenario.txt", scenario).getPath()));

        one(run, "created=MyApp appKey=key1");
        // No gateway request at all: neither the lost event nor the later one is sent.
        assertTrue(run.matching("/Mobile/DCGateway").isEmpty());
    }
}
