/*
 * Asks the statistics manager every 53 seconds to refresh the simulation row and write it when
 * uncommitted, rescheduling itself on the shared scheduled executor.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSimulationTableWorker implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(UpdateSimulationTableWorker.class);

    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    public UpdateSimulationTableWorker(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor)
    {
        this.scheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
    }

    @Override
    public void run() {

        try {
            StatisticsManager.instance().updateSimulationTable();
        } finally {
            scheduledThreadPoolExecutor.schedule(this, 53, TimeUnit.SECONDS);
        }
    }

}
