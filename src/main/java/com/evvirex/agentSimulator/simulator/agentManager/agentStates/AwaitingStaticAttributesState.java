package com.evvirex.agentSimulator.simulator.agentManager.agentStates;

import com.evvirex.agentSimulator.simulator.agentManager.AgentContext;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingAttributeListMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingMessage;
import com.evvirex.agentSimulator.simulator.messages.outgoingMessages.OutgoingAttributeValueListMessage;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptDelayedMessage;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.ScriptReader;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/** the general implementation of the Awaiting Static Attributes State: the EPM names the attributes it wants,
 * and the agent answers with their values
 * 
 */
public class AwaitingStaticAttributesState extends AbstractState implements AgentState{
	private static AwaitingStaticAttributesState instance = new AwaitingStaticAttributesState();
	private static Logger logger = Logger.getLogger(AwaitingStaticAttributesState.class.getName());

	public static AwaitingStaticAttributesState instance() {
		return instance;
	}

	@Override
	public void processOutgoingMessage(AgentContext context, ScriptDelayedMessage message) {
		defaultProcessOutgoingMessage(context, logger, message);
	}

	@Override
	public void processIncomingMessage(AgentContext context, IncomingMessage message) throws IOException {
		if (message instanceof IncomingLostConnectionMessage)
			onConnectionLostMessage(context, logger);
		else if (message instanceof IncomingAttributeListMessage) {
			sendMessage(context, generateXmlString(context, message.getMessageString()));
			if (context.isMobile())
				context.setState(AwaitingMobileIdState.instance());
			else
				context.setState(AwaitingAgentIdState.instance());
		}
		else
			onUnexpectedMessage(context, logger, message);
	}

	/**
	 * @param context the agent, whose connect data holds the attribute values
	 * @param attributeListText the attribute ids that the EPM asks for, separated by commas
	 * @return the 'V' message with the values of those ids that the agent has, and its black list
	 */
	public static OutgoingAttributeValueListMessage generateXmlString(AgentContext context, String attributeListText) throws IOException {
		StringBuilder values = new StringBuilder("<AttributeValueList>");
		for (String idText : attributeListText.split(",")) {
			if (idText.trim().isEmpty()) continue;
			Integer id = Integer.valueOf(idText.trim());
			List<String> attributeValues = context.getConnectsStaticData().get(id);
			if (attributeValues == null) continue;
			String type = ScriptReader.getAttributeType(id).name();
			for (String value : attributeValues) {
				values.append("<AttributeValue id=\"" + id + "\" type=\"" + type + "\" value=\"" + escapeXml(value) + "\" />");
			}
		}
		values.append("</AttributeValueList>");

		StringBuilder blackList = new StringBuilder();
		for (Object entry : context.getBlackList()) {
			blackList.append(entry);
		}
		logger.debug(context.getIdString() + " attribute values for (" + attributeListText + "): " + values);
		return new OutgoingAttributeValueListMessage(values.toString(), blackList.toString());
	}

	private static String escapeXml(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
