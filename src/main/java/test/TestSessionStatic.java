/*
 * Sends a static-session report to an HTTP endpoint in two ways: one with fixed endpoint and path
 * ids, and one that first registers a desktop and a session through TestHttp to get them. In both,
 * a StaticSession is filled with attribute id and value data, turned into JSON, wrapped in an
 * OutgoingArcMessage with the reportStaticSession id, encoded and posted to the Tuple URL built
 * from the endpoint id. The second test needs its calls in order: connectDesktop yields epId,
 * which reportOnDesktop and connectSession both need, and connectSession yields the path id for
 * the session.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingPathIdMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingArcMessage;
import com.evvirex.agentSimulator.simulator.model.StaticSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TestSessionStatic {

	
	@Test
	public void testStaticSessionBasic()throws Exception {
		String epmIp= "172.16.14.129";
		Integer epId= 202;
		int pathId= 203;
		
		StaticSession staticSession= new StaticSession(pathId);
		List <StaticSession.pair> attrValues= new ArrayList<StaticSession.pair>();
		attrValues.add(new StaticSession.pair("32086", "Department-xxx222"));
		attrValues.add(new StaticSession.pair("32050", "user111@mail.example"));
		staticSession.setSingleAttrValues(attrValues);
		
		String statics= staticSession.getAsJson();
		System.out.println(statics);
		HttpCommManager.initLog();
		// The JSON is passed to the message constructor and again to encodeByContent, and the
		// encoded bytes become the request body.
		OutgoingArcMessage msg= new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.reportStaticSession.getMessageId(), true, statics);
		byte [] msgData= msg.encodeByContent(statics);
		String url= "http://"+epmIp+"/Httpagent/Tuple?epId="+epId+"&"+"configId=-1&enabledMonitorsConfigId="+0;
		HttpComm httpComm= new HttpComm(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		httpComm.sendRequest (params, msgData);
	}
	
	@Test
	public void testStaticSessionByMessageAttributes()throws Exception {
		String epmIp= "172.16.8.13";
		int port= 80;
		String agentVersionValue= "AG8.1";
		String hostnameStr= "sim_WKS_1";
		String deviceType= "Desktop";
		String accountKey= null;
		Configuration.accountName= "Default account";
		Configuration.epmSsl= false;
		Integer epId= null;
		HttpCommManager.initLog();
		
		epId= TestHttp.connectDesktop (epmIp, port, agentVersionValue, hostnameStr, deviceType, accountKey, epId);
		// A null epId means no desktop connection was made, so the test ends here without sending
		// a session report.
		if (epId== null){
			return;
		}
		//report on by epId and desktop
		String staticAttributes= Configuration.DEF_USER_NAME_ATTR_ID+"="+hostnameStr+"_name,"+"13"+"=74176";
		TestHttp.reportOnDesktop (epmIp, port, accountKey, epId,  staticAttributes);
		String clientUser="clientUser";
		String clientHostName= "clientHostname";
		IncomingPathIdMessage pathIdAgentless = TestHttp.connectSession (epmIp, port, "clientUser", "clientHostname", epId);
		// The path id for the static session is taken from the sessionId of the reply to
		// connectSession.
		int pathId= pathIdAgentless.sessionId;

		
		StaticSession staticSession= new StaticSession(pathId);
		List <String> values=new ArrayList<String>();
		HashMap <Integer, List<String>> attributesData = new HashMap <Integer, List<String>>();
		values.add("Department-xxx222");
		attributesData.put(32086, values);
		// A new list is needed here; reusing the first one would put both values under both keys,
		// because the map holds the list itself.
		values=new ArrayList<String>();
		values.add("user111@mail.example");
		attributesData.put(32050, values);
		staticSession.setSingleAttrValues(attributesData);
		
		String statics= staticSession.getAsJson();
		System.out.println(statics);
		HttpCommManager.initLog();
		OutgoingArcMessage msg= new OutgoingArcMessage(OutgoingArcMessage.HttpMessages.reportStaticSession.getMessageId(), true, statics);
		byte [] msgData= msg.encodeByContent(statics);

		String url= "http://"+epmIp+"/Httpagent/Tuple?epId="+epId+"&"+"configId=-1&enabledMonitorsConfigId="+0;
		HttpComm httpComm= new HttpComm(url);
		HashMap<String, Object> params = new HashMap<String, Object>();				
		// The params map is empty, so the request carries only the encoded message bytes.
		httpComm.sendRequest (params, msgData);
		
	}

}
