/*
 * Handles the agent while it waits for the list of EPM addresses. The first list message seen by
 * the shared instance is parsed as XML after a five-byte header, and the TCP address for each EPM
 * id replaces the map in Configuration. If parsing fails, the simulator stops. After a successful
 * parse, or when the list was already loaded, the agent's black list is cleared, its EPM id is
 * updated from the address list, and it moves to waiting for static attributes.
 */
package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.agentManager.AgentContextTcp;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingEPMListMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** the general implementation of the Awaiting EPM List State
 * 
 * 
 */
public class AwaitingEPMListState extends AbstractState implements AgentState{
	private static AwaitingEPMListState instance = new AwaitingEPMListState();
	private static Logger logger = Logger.getLogger(AwaitingEPMListState.class.getName());
	/**
	 * This is an instance field of the single shared instance, so it is shared by every agent.
	 * Once any agent's list is parsed, later list messages from any agent skip parsing and keep
	 * the stored map.
	 */
	private boolean hasEPMList = false;

	public static AwaitingEPMListState instance() {
		return instance;
	}
	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) {
		if (message instanceof IncomingLostConnectionMessage)
			onConnectionLostMessage(context, logger);
		else if (message instanceof IncomingEPMListMessage) {

			if (false == hasEPMList) {
				byte[] epmAddresses= ((IncomingEPMListMessage)message).getMessage();

				try {
					runEPMListUpdate(epmAddresses,context);
				} catch (Exception e) {
					// A failed load stops the whole simulator; the flag stays unset and the agent
					// does not move on.
					logger.error("Fail to load EPM list input(" + new String(epmAddresses) + ").", e);

					Simulator.instance();
					Simulator.stop();
					return;
				}

				// Just do this the first time...
				hasEPMList = true;
			}
			logger.info("Clearing Black List");

			// These three steps run for every list message that reaches here, whether it was
			// parsed or not.
			context.clearBlackList();
			context.updateEpmIdFromEpmAddressList();
			context.setState(AwaitingStaticAttributesState.instance());
		}
		else 
			onUnexpectedMessage(context,logger,message);
	}

	/**
	 * Parses the EPM list XML (after a 5 byte header) and stores the TCP addresses per EPM id in the configuration.
	 * @param addressBytes the raw EPM list message
	 * @param context the relevant agent's context
	 * @throws Exception
	 */
	private void runEPMListUpdate(byte[] addressBytes, AgentContext context) throws Exception {

		Hashtable<Integer,InetSocketAddress> epmDic = new Hashtable<Integer,InetSocketAddress>();

		StringBuilder epmListString = new StringBuilder("\n\n\nEPM List from EPM\n");

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// With this feature set, a document containing a DOCTYPE declaration makes parse throw;
		// the catch in processIncomingMessage then stops the simulator.
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		// Skips the five-byte header; a message of five bytes or fewer leaves no XML, so the parse
		// fails.
		ByteArrayInputStream bais = new ByteArrayInputStream(addressBytes, 5, addressBytes.length - 5);
		Document doc = dBuilder.parse(new InputSource(bais));
		XPath xPath = XPathFactory.newInstance().newXPath();
		NodeList nList = (NodeList) xPath.evaluate("//EPMAddressSet", doc, XPathConstants.NODESET);

		for (int j = 0; j < nList.getLength(); j++) {			
			// A NUMBER result comes back as a Double: id="2" gives 2.0 and then 2. A missing or
			// non-numeric id gives NaN, which intValue turns into 0.
			Integer id = ((Number) xPath.evaluate("@id", nList.item(j), XPathConstants.NUMBER)).intValue();
			NodeList nodeList = (NodeList) xPath.evaluate("EPMAddress", nList.item(j), XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); i++) {
				String proto = (String) xPath.evaluate("@Protocol", nodeList.item(i), XPathConstants.STRING);
				String hostname = (String) xPath.evaluate("@Hostname", nodeList.item(i), XPathConstants.STRING);
				int port = ((Number) xPath.evaluate("@Port", nodeList.item(i), XPathConstants.NUMBER)).intValue();
				// Only TCPAddress entries are kept; entries with other protocols in the same set
				// are dropped without logging.
				if ("TCPAddress".equals(proto)) {
					// Entries are keyed by set id, so a second TCP address in the same set, or a
					// repeated id, replaces the earlier one. A port outside 0 to 65535 makes this
					// constructor throw.
					epmDic.put(id, new InetSocketAddress(hostname, port));
					epmListString.append("Id(").append(id).
					append("), hostname(").append(hostname).
					append("), port(").append(port).
					append(").").append("\n");
				}
			}
		}

		// The map is swapped in only after every entry has parsed, so a failure partway leaves the
		// previous Configuration map in place.
		Configuration.epmAddresses = epmDic;			
		epmListString.append("\n\n\n");
		logger.info(epmListString.toString());
	}

	public static class Test {
		/**
		 * @param args
		 * @throws Exception 
		 */
		public static void main(String[] args) throws Exception {
			AwaitingEPMListState state = new AwaitingEPMListState();

			// The five leading spaces fill the header that runEPMListUpdate skips. Each set yields
			// only its TCPAddress entry, and the HTTP and other entries are dropped.
			String input =  "     " + "<EPMList>\n" 
					+"	<EPMAddressSet id=\"1\">\n" 
					+"		<EPMAddress Protocol=\"TCPAddress\" Hostname=\"127.0.0.1\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"        <EPMAddress Protocol=\"HTTPAddress\" Hostname=\"127.0.0.1\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"        <EPMAddress Protocol=\"HTTPAddress\" Hostname=\"127.0.0.1\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"	</EPMAddressSet>\n" 
					+"    <EPMAddressSet id=\"2\">\n" 
					+"        <EPMAddress Protocol=\"TCPAddress\" Hostname=\"192.168.111.100\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"        <EPMAddress Protocol=\"HTTPAddress\" Hostname=\"127.0.0.1\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"        <EPMAddress Protocol=\"PCTPAddress\" Hostname=\"127.0.0.1\" Port=\"8686\" AdditionalInfo=\"\"/>\n" 
					+"    </EPMAddressSet>\n" 
					+"</EPMList>";
			// runEPMListUpdate never reads its context, so this context only fills the parameter.
			AgentContext agentContext = new AgentContextTcp(1,null);
			state.runEPMListUpdate(input.getBytes(),agentContext);

			System.out.println("1 = " + Configuration.epmAddresses.get(1).getHostName());
			System.out.println("1 = " + Configuration.epmAddresses.get(1).getPort());

			System.out.println("1 = " + Configuration.epmAddresses.get(2).getHostName());
			System.out.println("1 = " + Configuration.epmAddresses.get(2).getPort());

		}
	}

}
