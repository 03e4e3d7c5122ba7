/*
 * Periodically adds up the sizes of two error log files in the configured logs directory and
 * passes any nonzero total to the statistics manager. A changed size there clears the simulation
 * row's committed flag so that the row is rewritten. The constructor checks only once whether the
 * HTTP error log exists. Each run then reschedules itself on the shared scheduled executor every
 * 127 seconds, and only if that file was found at construction.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.util.FileUtil;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthStatusWorker implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(HealthStatusWorker.class);
    private static final String HTTP_SIMULATOR_ERRORS_FILE_NAME = "HttpSimulatorErrors.log";
    private static final String SIMULATOR_ERRORS_FILE_NAME = "SimulatorErrors.log";
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Fixed at construction, so a log file that appears later does not restart the loop.
     */
    boolean logsFileAvailable;

    public HealthStatusWorker(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor)
    {
        this.scheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
        logger.info("Logs path={}", Configuration.logsPath);
        logsFileAvailable = FileUtil.checkFileExists(Configuration.logsPath + File.separator +  HTTP_SIMULATOR_ERRORS_FILE_NAME);
        logger.info("HealthStatusWorker: logsFileAvailable={}. Checked if file exists, file={}",
                logsFileAvailable, Configuration.logsPath + File.separator +  HTTP_SIMULATOR_ERRORS_FILE_NAME);
    }

    @Override
    public void run() {

        checkForErrorsInLog();

        // The size check has already run by this point, so even a missing file yields one report
        // before the worker stops.
        if(logsFileAvailable)
            scheduledThreadPoolExecutor.schedule(this, 127, TimeUnit.SECONDS);
        else
            logger.error("HealthStatusWorker not in operation since log file not found. Checked if file exists, file={}",
                    Configuration.logsPath + File.separator +  HTTP_SIMULATOR_ERRORS_FILE_NAME);
    }

    public void checkForErrorsInLog() {
        long fileSize = FileUtil.getFileSize(Configuration.logsPath + File.separator +  HTTP_SIMULATOR_ERRORS_FILE_NAME) + FileUtil.getFileSize(Configuration.logsPath + File.separator + SIMULATOR_ERRORS_FILE_NAME) ;

        // A zero total is skipped, so this worker does not reset a size it stored earlier.
        if (fileSize > 0) {
            StatisticsManager.instance().setErrorsFileSize(fileSize);
        }
    }
}
