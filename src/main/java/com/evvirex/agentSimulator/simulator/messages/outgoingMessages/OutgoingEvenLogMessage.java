package com.evvirex.agentSimulator.simulator.messages.outgoingMessages;

import java.io.IOException;
import java.util.List;

/**
 * AddEventLog Outgoing Message
 */
public class OutgoingEvenLogMessage extends OutgoingMessage
{
	// Physical id
	private Integer physicalId;
	// Event id.
	private Integer eventId;
	// Parameters.
	private List<String> parameters;

	/**
	 * Contructor
	 * @param physicalId Physical id
	 * @param eventId Event id.
	 * @param parameters Parameters.
	 * @throws IOException Any exception that occurred while wring to baos
	 */
	public OutgoingEvenLogMessage(Integer physicalId, Integer eventId, List<String> parameters) throws IOException
	{
		super((byte) 69);
		this.physicalId = physicalId;
		this.eventId = eventId;
		this.parameters = parameters;
		// Body order is send time in ms, physical id, event id, then each parameter as an
		// int-prefixed string. No parameter count is written. A null list fails at isEmpty.
		writeLong(System.currentTimeMillis());
		writeInteger(physicalId);
		writeInteger(eventId);

		if (!parameters.isEmpty())
		{
			for (String parameter : parameters)
			{
				writeStringIntPrefix(parameter);
			}
		}
	}
}
