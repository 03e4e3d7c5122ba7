/*
 * Asks the statistics manager every 20 seconds to persist the scenario row if it is uncommitted.
 * It does this by rescheduling itself on the shared scheduled executor after each update returns.
 */
package com.evvirex.agentSimulator.simulator.statistics;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScenarioUpdateWorker implements Runnable{

    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    public ScenarioUpdateWorker(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor)
    {
        this.scheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
    }

    @Override
    public void run() {

        StatisticsManager.instance().updateScenarioTable();

        scheduledThreadPoolExecutor.schedule(this, 20, TimeUnit.SECONDS);
    }


}
