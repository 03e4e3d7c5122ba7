/*
 * Runs every agent's socket traffic on one Selector, driven by a single thread named CommManager.
 * Each agent id is the attachment of its channel's key. connect registers that key; the doOnce
 * loop then alternately refreshes write interest from queued outgoing messages and selects,
 * sending ready keys to the connect, read and write handlers. Reads fill buffers from the shared
 * CachingPool and pass them to the agent's in-aggregator; writes drain the agent's out-aggregator.
 * Connection results reach AgentManager as incoming messages. initialize must run before start or
 * connect, and code touching the key set locks the selector.
 */
package com.evvirex.agentSimulator.simulator.commManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingConnectionEstablishedMessage;
import com.evvirex.agentSimulator.simulator.messages.incomingMessages.IncomingLostConnectionMessage;
import com.evvirex.agentSimulator.simulator.util.ThreadUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommManager {

	private static final Object lock = new Object();
	private static CommManager instance;
	private static final Logger logger = LoggerFactory.getLogger(CommManager.class);
	
    private static int onWriteCounter = 0;
    private static int onReadCounter = 0;
    public static int doneWringingCounter = 0;
    
	/**
	 * Lazily creates the single instance under lock, so concurrent first callers share one object.
	 */
	public static CommManager instance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new CommManager();
			}
		}
		return instance;
	}

	/**
	 * Only drops the reference, so the next instance() call builds a fresh manager. It neither
	 * stops the worker thread nor closes the selector.
	 */
	public static void instanceNullify() {
		synchronized (lock) {
			instance = null;
		}
	}
	
	/**
	 * Volatile, so a stop() call from another thread is seen by the loop in doOnce on its next
	 * pass.
	 */
	private volatile boolean loopCond = false;
	private Thread execThread;
	private CachingPool cachingPool;
	private Selector selector;
	// used in doOnce to decide what is the max number of sequential times we can't get
	// any new messages and thus display the final screen and terminate
	// If Integer.MAX_VALUE - not in use - almost never reach it
	private final int SLEEP_TIME = 50;
	/**
	 * An idle pass waits up to 50 ms in select and then sleeps 50 ms more. A value of 600
	 * therefore stops the simulator after at least 30 seconds (600 × 50 ms) without any ready key.
	 */
	public int maxNumOfSequentialSleep = Integer.MAX_VALUE;

    private MessagesOutAggregator messagesOutAggregator;
    private MessagesInAggregator messagesInAggregator;
    
    public CommManager() {
    	messagesOutAggregator = new MessagesOutAggregator();
    	messagesInAggregator = new MessagesInAggregator();
    }
    
	/**
	 * Opens the selector and takes the pool, both of which start, connect and the handlers use. It
	 * must therefore run first.
	 */
	public void initialize() throws IOException {
		logger.info("initialize was called");
		Runner runner = new Runner();
		execThread = new Thread(runner);
		execThread.setName("CommManager");
		cachingPool = CachingPool.getInstance(); 
		selector = Selector.open();
		logger.info("initialize was ended");
	}

	public void start() {
		logger.info("start was called");
		execThread = ThreadUtil.newThreadIfNeeded(execThread, new Runner());
		// The flag is set before the thread starts, so the loop does not see false and exit at
		// once.
		loopCond = true;
		execThread.start();
		logger.info("start ended");
	}

	public void stop() {
		loopCond = false;
		logger.info("stop was called");
		if (execThread != null) {
			loopCond = false;
			// Joining itself would just wait out the full timeout, so the wait is skipped when
			// stop runs on the loop thread.
			if (false == execThread.equals(Thread.currentThread())) {
				try {
					execThread.join(1500);
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			// The thread is only reported, not forced to end; it exits on its next check of
			// loopCond.
			if (execThread.getState() != Thread.State.TERMINATED) {
				logger.info("working thread wasn't stopped properly thread didn't achieve terminated state yet ...");
			}
			}
		}
		logger.info("stop ended");
	}

    private void doOnce(boolean checkWriters) throws InterruptedException {
        int counterOfSequentialSleep = 0; 
		while (loopCond) {
			try {
				//send
				if (checkWriters) {
					// The flag flips each pass, so wakeUpWriters runs every other iteration;
					// Runner passes false, so the first pass only selects.
					checkWriters = false;
					wakeUpWriters();
				} else {
					checkWriters = true;
				}

				// read
				int n = selector.select(SLEEP_TIME);
				
				/*
				 * If an application has been waiting for time is greater than maxNumOfSequentialSleep..
				 */
				if (n == 0) {
				        // The extra sleep doubles each idle pass to about 100 ms and feeds the
				        // idle count.
				        Thread.sleep(SLEEP_TIME);
				        counterOfSequentialSleep++;
				        if (counterOfSequentialSleep >= maxNumOfSequentialSleep) {
				            String s1 = "\n\n*********************** Exiting simulation *********************\n\n";
				            String s2 = "maxNumOfSequentialSleep=" + maxNumOfSequentialSleep + ", SLEEP_TIME=" + SLEEP_TIME +  ", counterOfSequentialSleep=" + counterOfSequentialSleep;
				            logger.info(s1); System.out.println(s1);
				            logger.info(s2); System.out.println(s2);
				            // After the threshold is hit, the loop itself keeps running until
				            // loopCond is cleared. The counter is not reset, so each later idle
				            // pass also reaches this branch.
				            Simulator.instance();
				            Simulator.stop();
				        }
				    
					continue;
				}
			} catch (IOException ex) {
				logger.error("Fail to select ", ex);
				// A failed select skips processing and leaves the idle count as it is.
				continue;
			}
			// new message was arrived, reset this counter:
			counterOfSequentialSleep = 0;
			processSelectionKeys();
		}
	}

	private void processSelectionKeys() {
		synchronized (selector) {
			Iterator<?> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey key = (SelectionKey) it.next();
				// Each key is removed from the selected set before it is handled, otherwise the
				// next select would report it again.
				it.remove();

				try {
					processSelectionKey(key);
				} catch (IOException ex) { 
					// A failure on one key is logged, and the remaining keys are still processed.
					logger.error("Fail to process selection key with the attachment " +
						key.attachment() + ".", ex);
				}
			}
		}
	}

	private void wakeUpWriters() {
		synchronized (selector) {
		for (SelectionKey key : selector.keys()) {
			// Keys that are already connect-ready are skipped here so that onConnectSelection sets
			// their ops.
			if (key.attachment() != null && key.isValid() && !key.isConnectable()) {
				Integer agentId = (Integer) key.attachment();
				if (messagesOutAggregator.hasMessages(agentId)) {
					// OP_WRITE is requested only while the agent has queued data, since an
					// always-writable socket would wake select on every pass.
					key.interestOps(SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				} else {
					key.interestOps(SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
				}
			}

		}
		}
	}

	private void processSelectionKey(SelectionKey selKey) throws IOException {
		Integer agentId = (Integer) selKey.attachment();

		// isValid is checked before each step because an earlier step can close the channel; a
		// read of -1 closes it and cancels the key.
		if (selKey.isValid() && selKey.isConnectable()) {
			onConnectSelection(selKey, agentId);
		}

		if (selKey.isValid() && selKey.isReadable()) {
			onReadSelection(selKey, agentId);
			
			if (logger.isDebugEnabled()){
		    	
		    	// The counter advances only while debug is on, so the summary is logged every 1000
		    	// debug-time reads.
		    	if(++onReadCounter%1000==0){
		    		logger.debug("onReadSelection was called " + onReadCounter + " times");
		    		logger.debug("number of agents by read = " + messagesInAggregator.getAgentsAggregatorsMapSize());

		    	}
				
			}
		}

		if (selKey.isValid() && selKey.isWritable()) {
			onWriteSelection(selKey, agentId);
			
			if (logger.isDebugEnabled()){
				if(++onWriteCounter%10000==0){
					logger.debug("onWriteSelection was called " + onWriteCounter + " times");
					logger.debug("onReadSelection = " + onReadCounter);
		    		logger.debug("number of agents by write = " + messagesOutAggregator.getAgentsMessagesQueueMapSize());
		    		messagesOutAggregator.printQueues();
				}
			}		
		}

	}
	
	private void onWriteSelection(SelectionKey selKey, Integer agentId) throws IOException {
		SocketChannel sChannel = (SocketChannel) selKey.channel();
        AgentMessageOutAggregator amoa = messagesOutAggregator.get(agentId);
        if (amoa != null && !amoa.isEmpty()) {
            SizedBuffer sb = amoa.getBuffer();
            // Writes only the head buffer of the agent's queue, once per writable event.
            long numBytesWritten = sChannel.write(new ByteBuffer[] {sb.getBuffer()}, 0, 1);
            if (numBytesWritten == sb.getCount()) {    // we have written the complete buffer
                doneWringingCounter++; 
                // The buffer leaves the queue only after all its bytes are written.
                sb = amoa.removeBuffer(); 
                if (sb == null) {
                    logger.error("onWriteSelection: null sizeBuffer returned from removeBuffer");
                }
			} else {							// we have written part of the buffer, leaving the remaing bytes as is
				// The unsent bytes are moved to the front. With count 100 and 40 bytes written,
				// compact moves the remaining 60 bytes to index 0, flip sets position 0 and limit
				// 60, and count becomes 60.
				sb.getBuffer().compact();
				sb.getBuffer().flip();
				sb.setCount( (int) (sb.getCount() - numBytesWritten));
			}
        }
	}
	private void onReadSelection(SelectionKey selKey, Integer agentId) throws IOException {
		SocketChannel sChannel = (SocketChannel) selKey.channel();
        // get creates the agent's in-aggregator if it does not exist yet.
        AgentMessageInAggregator amia = messagesInAggregator.get(agentId);
        ByteBuffer buf;
        long timestamp1 = Calendar.getInstance().getTimeInMillis();
        buf =  cachingPool.get();
        if (buf == null) {
            if (logger.isTraceEnabled()) {
            	logger.trace("commManager.onReadSelection: calling getBufferWithWait");
            }
            // The fallback sleeps on the loop thread, so every channel waits while it retries, and
            // it throws OutOfMemoryError after 101 failed gets.
            buf = getBufferWithWait();
        }
        if (logger.isTraceEnabled()) {
            long timestamp2 = Calendar.getInstance().getTimeInMillis();
            if (timestamp2 - timestamp1 > 1) {
                logger.trace("onReadSelection: get wait time = " + (timestamp2 - timestamp1));
            }
        }
		// Pool buffers come back with old positions, so the buffer is reset to full capacity
		// before reading.
		buf.clear();
		buf.rewind();
		int numBytesRead = -1;
		try {
			numBytesRead = sChannel.read(buf);
		} catch (IOException ioe) {
			logger.error(getAgentId(agentId) + " connection is lost.", ioe);
			numBytesRead = -1;
		}
		// Reaches here on end of stream and on a read IOException alike.
		if (numBytesRead == -1) { 
			//Remote entity shut the socket down cleanly. Do the same from our end and cancel the channel.
            timestamp1 = Calendar.getInstance().getTimeInMillis();
            // The buffer is given back to the pool here because no data is passed on.
            cachingPool.put(buf);
            if (logger.isTraceEnabled()) {
                long timestamp2 = Calendar.getInstance().getTimeInMillis();
                if (timestamp2 - timestamp1 > 1) {
                    logger.trace("onReadSelection: put wait time = " + (timestamp2 - timestamp1));
                }
            }
			// Closing the channel cancels its key, so the selector drops this agent.
			sChannel.close();
			logger.info(getAgentId(agentId) + " was closed by EPM ");
			AgentManager.instance().enqueueMessage(new IncomingLostConnectionMessage(agentId));
		} else {
			buf.flip();
			// The buffer now belongs to the in-aggregator and is not returned here. A zero-byte
			// read still feeds a SizedBuffer with count 0.
			amia.feed(new SizedBuffer(buf, numBytesRead, System.currentTimeMillis()));
		}
	}
    /**
     * Issue get to get a free ByteBuffer.
     * The returned buffer shall be return to the pool by issuing put method
     * @return ByteBuffer - a free byte buffer
     */
    public ByteBuffer getBufferWithWait() {
        ByteBuffer byteBuffer = null;
        int numOfSleepAndGetAttempts = 0;
        int MAX_CONSECUTIVE_GET_ATTEMPTS = 100;
        while(byteBuffer == null) {
            if (numOfSleepAndGetAttempts > MAX_CONSECUTIVE_GET_ATTEMPTS) {
                logger.error("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
                throw new OutOfMemoryError("The buffer pool is over limit, num of attempts to wait for queue elements = " + numOfSleepAndGetAttempts + ". Closing the simulator...");
            }
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace(Thread.currentThread().getName());
                    logger.trace("getBufferWithWait: Going to sleep. Sleep time in millis = " + Configuration.cachingPoolSleepMillis);
                }
                // Prints the thread name to standard output on every attempt, whatever the log
                // level.
                System.out.println(Thread.currentThread().getName());
                Thread.sleep(Configuration.cachingPoolSleepMillis);
                byteBuffer = cachingPool.get();
                numOfSleepAndGetAttempts ++;
            } catch (InterruptedException e) {
                logger.error("InterruptedException resulted from Thread.sleep: " + e.getMessage());
                Thread.currentThread().interrupt();
                // Unlike the pool's own version, an interrupt here restores the flag and then
                // throws instead of returning null.
                throw new IllegalStateException("Interrupted while waiting for a pool buffer", e);
            }
        }
        return byteBuffer;
    }

    private void onConnectSelection(SelectionKey selKey, Integer AgentId) {
        SocketChannel sock = (SocketChannel) selKey.channel();
		try {
			sock.finishConnect();
			// After the connect completes, interest is set to read and write; the next
			// wakeUpWriters call narrows write interest to agents that have data.
			selKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			
			AgentManager.instance().enqueueMessage(new IncomingConnectionEstablishedMessage(AgentId));
			if (logger.isDebugEnabled()) {
				logger.debug(getAgentId(AgentId) + " connection established." );
			}
		}
		catch (Throwable e) 
		{
			logger.error(getAgentId(AgentId) + " failed to connect", e);
			AgentManager.instance().enqueueMessage((new IncomingLostConnectionMessage(AgentId)));
		}
	}

	public void connect(Integer Id, InetSocketAddress epmAddress) 
	throws IOException {
		SocketChannel channel = SocketChannel.open();
		// Non-blocking mode is required both to register with a selector and to finish the connect
		// later in onConnectSelection.
		channel.configureBlocking(false);
        channel.connect(epmAddress);
        synchronized (selector) {
            // The agent id becomes the key attachment, which every handler and wakeUpWriters read
            // back.
            channel.register(this.selector, SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE | SelectionKey.OP_READ, Id);
        }
		if (logger.isDebugEnabled()) {
			logger.debug( getAgentId(Id) + " trying to connect to "  + epmAddress.toString() );
		}
	}

	/**
     * close channel associated with Agent being Id and release all the related MessageQueue resources
     * 
     * @param Id
     *            agent to delete
     */
    public void closeAgentResources(Integer Id) {
        synchronized (selector) {
            // Both aggregators are dropped before the channel closes, so no queued data is written
            // afterwards.
            messagesInAggregator.removeAgent(Id);
            messagesOutAggregator.removeAgent(Id);
            for (SelectionKey key : selector.keys()) {
                if (!key.attachment().equals(Id)) {
                    continue;
                }
                try {
                    key.channel().close();
                    logger.debug("{} is closed", getAgentId(Id));
                } catch (IOException ex) {
                    logger.warn(getAgentId(Id) + " Fail to close channel", ex);
                }
                // Only the first key whose attachment matches the id is closed.
                break;
            }
        }

    }

    /**
     * enqueue message for writing when a call on AgentId channel write is enabled
     * 
     * @param agentId
     *            target agent
     * @param message
     *            content to send to EPM
     */
    public void enqueueMessage(Integer agentId, byte[] message) throws IOException {
        // A null message is ignored without error.
        if (message == null) {
            return;
        }
        // The message is only queued. It is sent once wakeUpWriters enables OP_WRITE and the key
        // becomes writable.
        messagesOutAggregator.addMessage(agentId, message);
    }
	public String getAgentId(Integer id) {
		
		// Returns AgentManager's display text for the numeric id, as used in log lines.
		return AgentManager.instance().getAgentId(id);
	}
	
	private class Runner implements Runnable {
		public void run() {
			logger.info("*** ThreadId=" + Thread.currentThread().getId() + " ***");
			logger.info("Run function was started");
			boolean checkWriters = false;
			try {
				doOnce(checkWriters);
			} catch (InterruptedException e) {
				logger.info("InterruptedException has occurred",e);
				return;
			} catch (Throwable e) {
				logger.error("unexpected error", e);
				// Any other error or exception stops the whole simulator, since the loop thread
				// cannot recover.
				Simulator.instance().stop();
			} finally {
				logger.info("Run function has finished.");
			}
		}
	}

}
