/*
 * Handles the 'g' reply. endMessageConstruct reads the payload length from bytes 1–4.
 * extractConfigurationFromResponse strips a 4-byte prefix from a raw response, parses the rest
 * through IncomingMessage.construct, checks the declared length, and hands the payload bytes from
 * offset 5 to ZipUtil for unzipping.
 */
package com.evvirex.agentSimulator.simulator.messages.incomingMessages;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.util.ZipUtil;

import java.util.Arrays;

public class IncomingConfigurationMessage extends IncomingMessage {
	public Integer configLength;

	@Override
	protected void endMessageConstruct() {
		configLength = readInt(1);
	}

	@Override
	public String toString() {
		return "IncomingConfigurationMessage, AgentId:" + id;
	}

	public static String extractConfigurationFromResponse(byte[] res) throws Exception {

		// if there is no response, then return without doing anything else
		if (res == null) {
			HttpCommManager.logger.error("extractConfigurationFromResponse: did not get agentId msg from server");
			return null;
		}

		// skip the 4-byte prefix before the message
		byte[] resForParse = Arrays.copyOfRange(res, 4, res.length);
		// Parses with a fixed agent id of 1. The result is rejected below unless its opcode mapped
		// to this class.
		IncomingMessage incomingMessage = IncomingMessage.construct(1, resForParse);
		if (incomingMessage == null) {
			throw new Exception("Could not parse response of server");
		}
		if (!(incomingMessage instanceof IncomingConfigurationMessage)) {
			HttpCommManager.logger.error("extractAgentIdFromResponse: expected message of type IncomingAgentIdMessage, got "
					+ incomingMessage.getClass().getSimpleName());
			return null;
		}

		IncomingConfigurationMessage configurationMessage = (IncomingConfigurationMessage) incomingMessage;

		byte[] configMessage = incomingMessage.getMessage();
		// The declared length must fit after the opcode and length field. For a 15-byte message,
		// any length from 0 to 10 passes, and a length of 10 copies bytes 5 through 14.
		if (configurationMessage.configLength == null || configurationMessage.configLength < 0
				|| configurationMessage.configLength > configMessage.length - 5) {
			throw new Exception("Could not parse response of server");
		}

		byte[] resForParse2 = Arrays.copyOfRange(incomingMessage.getMessage(), 5, configurationMessage.configLength + 5);

		String config = ZipUtil.unzipByteArray(resForParse2);

		HttpCommManager.logger.info("config = {}", config);

		return config;

	}
}
