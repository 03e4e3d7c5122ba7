/*
 * Singleton that records simulator, scenario and simulation statistics as database rows through
 * JPA. It uses a persistence unit named simulations, built from supplied properties. init must run
 * first: null or empty properties leave it inactive, otherwise it inserts the simulator, scenario
 * and simulation rows in that order and then starts three self-rescheduling workers.
 * setErrorsFileSize clears the simulation's committed flag, and the periodic update methods
 * persist only entities whose flag is false. Except in updateScenarioTable, a failed write calls
 * stop, which shuts both executors, attempts a final simulation update and closes JPA.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.FullyConnectedState;
import com.evvirex.agentSimulator.simulator.jms.JMSConsumer;
import com.evvirex.agentSimulator.simulator.messages.DelayedMessage;
import com.evvirex.agentSimulator.simulator.statistics.dbTables.ScenarioEntity;
import com.evvirex.agentSimulator.simulator.statistics.dbTables.SimulationEntity;
import com.evvirex.agentSimulator.simulator.statistics.dbTables.SimulatorEntity;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.ReportUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsManager {

	private static Object lock = new Object();
	private static StatisticsManager instance = null;

	/**
	 * Assigned by initLog when the singleton is first created.
	 */
	protected static Logger logger = null;
	public static final String LOGGER_FILE_NAME = "StatisticsLog.xml";
	public static File logFile = null;
	private static final org.slf4j.Logger SCENARIO_ENTITY_LOGGER = LoggerFactory.getLogger("ScenarioEntityLogger");
	private static final org.slf4j.Logger SIMULATION_ENTITY_LOGGER = LoggerFactory.getLogger("SimulationEntityLogger");
	/**
	 * Static and shared; init sets it when properties are supplied and stop clears it, after which
	 * every insert and update method returns immediately.
	 */
	static boolean active = false;
	SimulatorEntity simulatorEntity;
	ScenarioEntity scenarioEntity;
	SimulationEntity simulationEntity;
	/**
	 * Database ids captured after the first successful persist of each row. The simulator id is
	 * copied into the scenario and simulation rows.
	 */
	static Integer simulatorId = null;
	static Integer scenarioId = null;
	static Integer simulationId = null;
	private Set<String> agentVersionSet = new HashSet<>();
	protected EntityManager entityManager;
	private EntityManagerFactory entityManagerFactory;
	/**
	 * Set just before stop when a simulation update fails. The stop it triggers then skips its
	 * final updateSimulationTable instead of repeating the failing write and calling stop again.
	 */
	static boolean exitWithoutUpdatingDb = false;
	int coreNumOfThreads = 3;
	int maxNumOfThreads = 10;
	/**
	 * Created only by init with non-empty properties, so submitMessage depends on that init having
	 * run.
	 */
	static ThreadPoolExecutor threadPoolExecutor = null;
	static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;

	/**
	 * The first caller to get the lock builds the instance and prepares its log, and later calls
	 * return the existing instance without locking.
	 */
	public static StatisticsManager instance() {
		if (instance != null)
			return instance;

		synchronized (lock) {
			if (instance == null) {
				instance = new StatisticsManager();
				initLog();
			}
		}

		return instance;
	}

	/**
	 * Passes the current logger and log file to TupleFilesUpdater.prepareLog under the
	 * StatisticsLog.xml name and keeps what it returns. True means a logger was produced.
	 */
	public static boolean initLog() {
		logger = TupleFilesUpdater.prepareLog(null, LOGGER_FILE_NAME, StatisticsManager.class.getName(), logger, logFile);
		return (logger != null);
	}

	/**
	 * Fills the simulator row with process, host, scenario and endpoint details and persists it in
	 * one transaction, then reads its generated id into simulatorId. On failure the open
	 * transaction is rolled back and stop clears active, which init checks right after the call.
	 */
	public void insertToSimulatorTable() throws UnknownHostException{
		if (!active) return;
		try {

			entityManager.getTransaction().begin();

			try {
				// For a runtime name such as 12345@host the part before @ parses to 12345. Any
				// other form only logs a warning and leaves the process id unset.
				Integer processId = Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

				simulatorEntity.setProcessId(processId);

			} catch (NumberFormatException e) {
				logger.warn("failed to parse process ID.\n ManagementFactory.getRuntimeMXBean().getName() returned: "
						+ ManagementFactory.getRuntimeMXBean().getName(), e.getMessage());
			}

			simulatorEntity.setMachine(Inet4Address.getLocalHost().getHostAddress());
			simulatorEntity.setPath(System.getProperty("user.dir"));
			simulatorEntity.setScenarioPath(Configuration.scenarioPath);

			// InetAddress.toString yields hostname/address, or /address with no hostname, so
			// keeping the text after the slash leaves the bare address.
			String ipAddress = Configuration.defaultEPMAddress.getAddress().toString();
			if (ipAddress.indexOf('/') > -1)
				ipAddress = ipAddress.substring(ipAddress.indexOf('/') + 1);

			simulatorEntity.setEpmIp(ipAddress);
			simulatorEntity.setEpmHost(Configuration.defaultEPMAddress.getHostName());
			simulatorEntity.setEpmPort(Configuration.defaultEPMAddress.getPort());

			simulatorEntity.setCommunicationMode(Configuration.communicationMode.name());
			simulatorEntity.setEvvirexDb(Configuration.dbConn);
			simulatorEntity.setTuplesAggregation(Configuration.accumulateTuples.toString());

			logger.info(simulatorEntity.toString());

			entityManager.persist(simulatorEntity);
			entityManager.getTransaction().commit();

			// The identifier is read after commit, once the provider has assigned it.
			simulatorId = (Integer)entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(simulatorEntity);
			logger.info("simulatorId={}",simulatorId);

		} catch (UnknownHostException | RuntimeException e) {

			if (entityManager.getTransaction().isActive())
				entityManager.getTransaction().rollback();
			logger.error("insertToSimulatorTable failed", e);
			stop();
		}
	}

	/**
	 * Persists the simulation row with the simulator id, start time and connected-endpoint count,
	 * and keeps its id from the first success. It then marks the row committed and starts a JMS
	 * consumer thread. It returns early when inactive or before init has created the entity, and
	 * any failure calls stop.
	 */
	public void insertToSimulationTable() {
		if (!active) return;
		if (simulationEntity == null) return;
		try {
			simulationEntity.setSimulatorId(simulatorId);
			simulationEntity.setStartTime(Simulator.startTime);
			simulationEntity.setLastUpdateTime(StringUtils.getTimestampStringWithSeconds());
			simulationEntity.setPhysicalEpsConnected(FullyConnectedState.instance().getCounter());

			SIMULATION_ENTITY_LOGGER.info(simulationEntity.toString());

			entityManager.getTransaction().begin();
			entityManager.persist(simulationEntity);
			entityManager.getTransaction().commit();
			if (simulationId == null)
			{
				simulationId = (Integer)entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(simulationEntity);
				logger.info("simulationId={}",simulationId);
			}


			simulationEntity.setCommittedToDb(true);

			// With simulator id 7 the selector is JMSXGroupID='7', so only messages of that group
			// on TEST.Q are consumed.
			Thread thread = new Thread(new JMSConsumer(Configuration.SIMULATOR_ACTIVEMQ_BROKER_URL ,
					"TEST.Q" , "JMSXGroupID='" + simulationEntity.getSimulatorId()+"'")  );

			thread.start();


		}catch(Exception e){

			logger.error("insertToSimulationTable failed", e);
			stop();
		}


	}

	/**
	 * Run every 53 seconds by UpdateSimulationTableWorker and also from stop. After the active and
	 * null checks it refreshes the entity through update() but writes only while the committed
	 * flag is false. The flag is set to true before the write, so a failed write is not retried,
	 * and the transaction is serialized on this object.
	 */
	public void updateSimulationTable() {
		if (!active || simulationEntity == null) return;

		simulationEntity.update();
		logger.trace("updateSimulationTable done: thread={}",Thread.currentThread());
		ReportUtil.debug(getClass().getName() + " updateSimulationTable updated");

		if (simulationEntity.isCommittedToDb()) {
			return;
		}

		ReportUtil.debug(getClass().getName() + " updateSimulationTable done isCommitted");

		SIMULATION_ENTITY_LOGGER.info(simulationEntity.toString());

		try {
			simulationEntity.setLastUpdateTime(StringUtils.getTimestampStringWithSeconds());

			simulationEntity.setCommittedToDb(true);
			synchronized (this) {
				entityManager.getTransaction().begin();
				entityManager.persist(simulationEntity);
				entityManager.getTransaction().commit();
			}

		} catch(Exception e){

			logger.error("updateSimulationTable failed", e);

			exitWithoutUpdatingDb = true;
			stop();
		}


		ReportUtil.debug("updateSimulationTable END", getClass().getName());
	}

	/**
	 * Stores the scenario path and simulator id on the scenario row and persists it, keeping the
	 * id from the first success in scenarioId. init must have created scenarioEntity first, and a
	 * failure calls stop.
	 */
	public void insertToScenarioTable() {
		if (!active) return;
		ReportUtil.debug("insertToScenarioTable START", getClass().getName());
		try {

			scenarioEntity.setPath(Configuration.scenarioPath);
			scenarioEntity.setSimulatorId(simulatorId);

			SCENARIO_ENTITY_LOGGER.info(scenarioEntity.toString());

			entityManager.getTransaction().begin();
			entityManager.persist(scenarioEntity);
			entityManager.getTransaction().commit();
			if (scenarioId == null)
			{
				scenarioId = (Integer)entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(scenarioEntity);
				logger.info("scenarioId={}",scenarioId);
			}

			scenarioEntity.setCommittedToDb(true);

		} catch(Exception e){
			logger.error("insertToScenarioTable failed", e);
			stop();
		}

		ReportUtil.debug(" insertToScenarioTable END", getClass().getName());
	}

	/**
	 * Run every 20 seconds by ScenarioUpdateWorker and writes only an uncommitted row. A failure
	 * here only logs and leaves the flag false, so the next run tries again.
	 */
	public void updateScenarioTable() {
		if (!active) return;

		if (scenarioEntity.isCommittedToDb()) {
			return;
		}

		SCENARIO_ENTITY_LOGGER.info(scenarioEntity.toString());

		try{
			synchronized (this) {
				entityManager.getTransaction().begin();
				entityManager.persist(scenarioEntity);
				entityManager.getTransaction().commit();
			}

			scenarioEntity.setCommittedToDb(true);

		} catch(Exception e){
			logger.error("updateScenarioTable failed", e);
		}

		ReportUtil.debug(getClass().getName() + " updateScenarioTable END");
	}

	/**
	 * The simulator row goes in first so its id is available for the scenario and simulation rows.
	 * The executors come last, so the workers they start run against entities that already exist.
	 * If the simulator insert fails, stop has already run and init returns before creating
	 * anything else.
	 */
	public void init(Properties properties) {

		if ((properties == null ) ||
				(properties.size() == 0))
		{
			// active is left unchanged, so unless setActive was called the write methods stay
			// no-ops.
			logger.info("Statistics will not be written to db, active=" + StatisticsManager.instance().isActive());
			return;
		}

		logger.info("Initializing. Simulator DB Properties={}" , properties);

		active = true;

		// The unit name must match a persistence unit known to the JPA provider, and the
		// properties supply or override its settings.
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("simulations",properties);
		entityManagerFactory = factory;
		entityManager = factory.createEntityManager();

		try {
			simulatorEntity = new SimulatorEntity();
			insertToSimulatorTable();
			if (!active) return;
		} catch (UnknownHostException e) {
			stop();
			return;
		}

		scenarioEntity = new ScenarioEntity();

		simulationEntity = new SimulationEntity();

		insertToScenarioTable();

		insertToSimulationTable();

		// Because the LinkedBlockingQueue is unbounded, extra tasks wait in it rather than
		// starting threads beyond the core three.
		threadPoolExecutor = new ThreadPoolExecutor(coreNumOfThreads, maxNumOfThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(coreNumOfThreads);
		scheduledThreadPoolExecutor.setMaximumPoolSize(maxNumOfThreads);

		// Each worker runs once on this pool and then reschedules itself on the scheduled
		// executor: the simulation update every 53 seconds, the scenario update every 20, and the
		// health check every 127 while its log file exists.
		threadPoolExecutor.submit(new UpdateSimulationTableWorker(scheduledThreadPoolExecutor));

		threadPoolExecutor.submit(new ScenarioUpdateWorker(scheduledThreadPoolExecutor));

        threadPoolExecutor.submit(new HealthStatusWorker(scheduledThreadPoolExecutor));

    }

	public void submitMessage(DelayedMessage msg)
	{
		// Before init this pool is null, and after stop the shut-down pool rejects the task.
		threadPoolExecutor.submit(new MessageAnalyzerWorker(msg));
	}

	/**
	 * Shutting down both executors ends the self-rescheduling workers. A final end time is written
	 * unless a simulation write already failed, then the EntityManager and its factory are closed. The write
	 * methods also call this from their catch blocks.
	 */
	public void stop() {

		logger.info("Stopping Statistics Manager. Simulator statistics will not be collected from now.");

		if (threadPoolExecutor != null)
			threadPoolExecutor.shutdown();

		if (scheduledThreadPoolExecutor != null)
			scheduledThreadPoolExecutor.shutdown();

		if (!exitWithoutUpdatingDb) {

			Simulator.endTime  = StringUtils.getTimestampStringWithSeconds();
			updateSimulationTable();
		}

		if (entityManager != null && entityManager.isOpen())
			entityManager.close();

		if (entityManagerFactory != null && entityManagerFactory.isOpen())
			entityManagerFactory.close();

		// Cleared last because updateSimulationTable above returns at once when active is false.
		active = false;

	}

	/**
	 * Called by HealthStatusWorker. An unchanged size leaves the entity alone, while a new size
	 * clears the committed flag so the next updateSimulationTable persists it. There is no active
	 * check, and simulationEntity must already exist.
	 */
	public void setErrorsFileSize(long size) {

		if(simulationEntity.getErrorsFileSize() == size) return;

		simulationEntity.setErrorsFileSize(size);
		simulationEntity.setCommittedToDb(false);
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Counts are dropped while inactive, whereas MessageAnalyzerWorker updates scenarioEntity
	 * directly without this check.
	 */
	public void incrementAgentfullSessionsNum() {
		if (active) {
			scenarioEntity.incrementAgentfullSessionsNum();
		}
	}

	public void incrementAgentlessSessionsNum() {
		if (active) {
			scenarioEntity.incrementAgentlessSessionsNum();
		}
	}

	/**
	 * Setting it true does not create the EntityManager or entities that the write methods use, so
	 * init is still needed.
	 */
	public static void setActive(boolean active) {
		StatisticsManager.active = active;
	}

	public static boolean isActive() {
		return active;
	}
	
}
