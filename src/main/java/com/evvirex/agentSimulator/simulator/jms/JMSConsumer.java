/*
 * Runs a polling loop. Each pass opens a fresh ActiveMQ connection and session, then waits up to
 * ten seconds for one text message on the configured queue, using the simulator id as the message
 * selector. It dispatches that message's command, sleeps twenty seconds, and closes everything
 * before the next pass. Commands arrive as NAME or NAME=ARGS and either stop the simulator,
 * initialise the tuple pre-processing service, or change the agent manager's tuple directory.
 */
package com.evvirex.agentSimulator.simulator.jms;

import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * Polls an ActiveMQ queue for command messages addressed to this simulator and executes them.
 */
public class JMSConsumer implements Runnable {

	private enum Commands {STOP, PRE_PROCESS_LINE, SET_TUPLE_DIR, UNKNOWN}

	private Commands messageCommand;
	private String brokerUrl;
	private String simID;
	private String queueName;
	protected static final Logger logger = Logger.getLogger(JMSConsumer.class.getName());
	/**
	 * Controls the loop in run(). STOP, an interrupted sleep, or a failure while closing the
	 * consumer, session or connection clears it. A JMSException during setup or receive only
	 * prints and lets the loop try again.
	 */
	private boolean isRunning;

	public JMSConsumer(String brokerUrl, String queueName, String simID) {

		this.brokerUrl = brokerUrl;
		this.queueName = queueName;
		this.simID = simID;
		isRunning = true;


		logger.info("Listening for JMS ActiveMQ messages with ID=" + simID + "   ...");
	}

	@Override
	public void run() {

		while (isRunning) {

			Connection connection = null;
			ConnectionFactory factory = null;
			Destination destination = null;
			MessageConsumer consumer = null;
			Session session = null;
			String messageArgs = null;
			try {

				// Create a ConnectionFactory
				factory = new ActiveMQConnectionFactory(brokerUrl);

				// Create a Connection
				connection = factory.createConnection();
				connection.start();

				// Create a Session
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

				// Create the destination queue
				destination = session.createQueue(queueName);

				// Create a MessageConsumer from the Session to the Queue, filtered by the simulator id
				consumer = session.createConsumer(destination, simID);

				// A null result after the ten-second timeout, or a message that is not text, goes
				// straight to the sleep.
				Message message = consumer.receive(10000L);
				if (message instanceof TextMessage) {

					TextMessage text = (TextMessage) message;
					logger.info("Got Message : " + text.getText());

					String messageText = text.getText();

					// messages may come as COMMAND=ARGS
					if (messageText.contains("=")) {
						// Only the text between the first and second '=' becomes the argument:
						// "SET_TUPLE_DIR=/data" gives command SET_TUPLE_DIR and argument /data.
						// Without any '=' the argument stays null.
						messageArgs = text.getText().split("=", -1)[1];
						messageText = text.getText().split("=", -1)[0];
					}

					messageCommand = Commands.UNKNOWN;
					try {
						// valueOf is case-sensitive and throws for any other text, which leaves
						// the command as UNKNOWN.
						messageCommand = Commands.valueOf(messageText);
					} catch (IllegalArgumentException e) {
					}

					switch (messageCommand) {

						case STOP:
							isRunning = false;
							logger.info("STOP command arrived via JMS");
							Simulator.stop();
							break;

						case PRE_PROCESS_LINE:
							new PreProcessTupleService();
							PreProcessTupleService.initializeForArc();
							logger.info("====> Got message to  PreProcessTupleService initialize !!!! ");
							break;
						case SET_TUPLE_DIR:
							logger.info("SET_TUPLE_DIR to " + messageArgs);
							AgentManager.instance();
							AgentManager.setNewTupleDirByMessage(messageArgs);

							break;
						case UNKNOWN:
							logger.info("Unknown Message do nothing !!!! ");
							break;
						default:
							break;
					}
				}

				// The sleep is inside the try, so the connection stays open through it and closes
				// only in the finally block.
				Thread.sleep(20000);

			} catch (JMSException e) {
				e.printStackTrace();

			} catch (InterruptedException e) {

				logger.error(e.getMessage());
				isRunning = false;
			} finally {
				if (consumer != null)
					try {
						consumer.close();
					} catch (JMSException e) {
						logger.error(e.getMessage());
						isRunning = false;
					}
				if (session != null)
					try {
						session.close();
					} catch (JMSException e) {
						logger.error(e.getMessage());
						isRunning = false;
					}
				if (connection != null)
					try {
						connection.close();
					} catch (JMSException e) {
						logger.error(e.getMessage());
						isRunning = false;
					}

			}

		}
	}

}
