/*
 * Sends periodic HTTP keep-alives for HTTP agents using one HttpComm prepared for the KeepAlive
 * message type. addKeepAliveForEp queues a KeepAliveWorker on a fixed pool that sends the first
 * keep-alive, after which the worker reschedules itself on the scheduled pool. All workers created
 * by one instance share its HttpComm and both pools, so stop affects every agent it was given.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.commManager.http.HttpComm;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpCommManager;
import com.evvirex.agentSimulator.simulator.commManager.http.HttpMessageType;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentKeepAlive {
    private static final Logger logger = LoggerFactory.getLogger(AgentKeepAlive.class);
    int numOfThreads = 20;
    HttpComm httpComm;
    /**
     * Per instance: each constructor call creates its own executors.
     */
    ThreadPoolExecutor threadPoolExecutor = null;
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;


    public AgentKeepAlive(String epmIp, int port) {
        logger.info("AgentKeepAlive: epmIp={}, port={}, numOfThreads={}", epmIp, port, numOfThreads);
        httpComm = HttpCommManager.prepareHttpCom(epmIp, port, HttpMessageType.KeepAlive);
        // Twenty fixed threads and an unbounded queue, so submissions are not rejected before
        // stop; extra agents simply wait in the queue.
        threadPoolExecutor = new ThreadPoolExecutor(numOfThreads, numOfThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // A separate scheduler that the workers use for every send after the first.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(numOfThreads);

    }

    public void addKeepAliveForEp(AgentContextHttp agentContextHttp) {
        threadPoolExecutor.submit(new KeepAliveWorker(scheduledThreadPoolExecutor, httpComm, agentContextHttp));
    }

    public void stop() {
        // shutdown refuses new tasks but does not interrupt running ones.
        threadPoolExecutor.shutdown();
        scheduledThreadPoolExecutor.shutdown();
    }

}
