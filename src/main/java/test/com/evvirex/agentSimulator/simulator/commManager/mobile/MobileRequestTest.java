/*
 * Checks by hand that MobileRequest.extractValueByOid can pull one value out of a JSON array of
 * mobile events, given a key from an event's APP_CONTEXT_MAP. The extracted value is printed and
 * not asserted.
 */
package test.com.evvirex.agentSimulator.simulator.commManager.mobile;

import com.evvirex.agentSimulator.simulator.commManager.mobile.MobileRequest;

import org.junit.Test;

public class MobileRequestTest {
    @Test
    public void test(){
        // Two events, each with its own APP_CONTEXT_MAP keyed by dotted ids; "9.4" occurs only
        // once, in the first event's map, so the lookup has a single matching entry.
        String contextMap = "[{ \"APPLICATION_NAME\" : \"HTTP\", \"APP_EVENT_TIMESTAMP\" : 1482999499644, \"APP_EVENT_NAME\" : \"HTTP\", \"APP_CONTEXT_MAP\" : { \"13.6\" : \"1482999499645\", \"9.5\" : \"Point of Sale\", \"9.4\" : \"com.company.app2\", \"9.6\" : \"s1.0.1\", \"11.4\" : \"Mobile\", \"13.5\" : \"https:\\/\\/samplecompany.com\\/reports\\/saved.html\", \"13.4\" : \"POST\", \"Snd\" : \"2111\", \"Rcv\" : \"190\", \"13.2\" : \"0.2\", \"13.3\" : \"404\"} } ,{ \"APPLICATION_NAME\" : \"Mobile Generic Attributes\", \"APP_EVENT_TIMESTAMP\" : 1482999499646, \"APP_EVENT_NAME\" : \"Mobile Generic Attributes\", \"APP_CONTEXT_MAP\" : { \"1.1\" : \"25.787700 -80.224100\", \"3.1\" : \"WiFi\"} } ]";
        String result=MobileRequest.extractValueByOid(contextMap, "9.4");
        // The test passes unless the call throws, so reading the printed line is the only check.
        System.out.println(result);
    }
}
