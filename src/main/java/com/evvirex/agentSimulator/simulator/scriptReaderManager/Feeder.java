/*
 * Streams text lines from the files of directories named on the command line as triplets of path,
 * loop flag and wait in seconds. The constructor parses the triplets and opens the first file.
 * readLine returns lines, and at each file's end initNextFileReader opens the next file in name
 * order, rereads a looping directory, or sleeps and enters the next one through switchDir. Most
 * state is static and shared, and the feeder state advances one step per directory entered, so the
 * first three are the CONN, STATS and TUPLES directories. In TUPLES, lines may be sampled by
 * percentage and reading may start at a clock-derived file.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.util.MemoryUsage;
import com.evvirex.agentSimulator.simulator.util.RandUtil;
import com.evvirex.agentSimulator.simulator.util.SimFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Feeder {

	/**
	 * Directories in argument order, filled by initFiles; foldersIt walks them once.
	 */
	public List<DataDir> folders;
	/**
	 * Shared iterator over folders; switchDir also locks on it, so initFiles must have set it
	 * before any directory switch.
	 */
	private static Iterator<DataDir> foldersIt;
	/**
	 * Directory now being read; null before the first switchDir and after reset, which makes
	 * initNextFileReader switch first.
	 */
	public  static DataDir dataDir;
	/**
	 * Set only when an extra tuple directory follows the third directory argument; it takes that
	 * triplet's loop flag and wait.
	 */
	public  static DataDir alternativeTupleDataDir;
	/**
	 * Replaced with a new object for every triplet; its dir is filled only from triplets whose
	 * wait argument sits at index 7 or later.
	 */
	public  static DataDir regualrTupleDataDir;
	/**
	 * Files of dataDir sorted by pathname; fileNum is the index of the next one loadFileToBuffer
	 * opens.
	 */
	static File[] files;
	static int fileNum;
	/**
	 * Reader of the current file; null before the first load and between closing one file and
	 * opening the next.
	 */
	public static BufferedReader currentReader;
	private static Logger logger = LoggerFactory.getLogger(Feeder.class.getName());

	/**
	 * Counts opened files across all directories; used by the getter and the every-100-files debug
	 * report.
	 */
	private static int loadedFilesNum = 0;
	private static String currentFileName;

	/**
	 * Refreshed each time initNextFileReader runs, so it marks when the latest file switch began.
	 */
	private static long currentTimestampInMillis = System.currentTimeMillis();
	/**
	 * Start and next-start values handed to the next unseen session id, then renewed; the next
	 * start lies RandUtil.randInt(20, 28) hours ahead.
	 */
	public static long currentSessionStartTimeTimestampInMillis = System.currentTimeMillis();
	public static long nextSessionStartTimeTimestampInMillis    = System.currentTimeMillis() + RandUtil.randInt(20, 28) *60*60*1000;

	/**
	 * Per session id: the reported start time, the time at which it rolls forward, and the last
	 * time the id was seen.
	 */
	public static Map<String, Long> sessionStartTime                  = new HashMap<>();
	public static Map<String, Long> nextSessionStartTime              = new HashMap<>();
	public static Map<String, Long> lastTimeSessionStartTimeWasReported= new HashMap<>();

	/**
	 * First file index used when a tuple directory is entered; clock sync may change it.
	 */
	public static int firstTupleFileNum = 0;

	/**
	 * Cleared by initFiles when both percentage bounds are 100, so every tuple line is kept.
	 */
	static boolean randNumOfTuplesRead = true;
	/**
	 * Lines kept by sampling from the current file; reset when a file is opened.
	 */
	static int randGivesTrueCounter = 0;

	/**
	 * Readable summary of the parsed arguments, returned by toString.
	 */
	StringBuilder feederArgs = new StringBuilder();

    /**
     * switchDir walks these states by ordinal, so reordering the constants changes which directory
     * gets which state.
     */
    public enum SimulationFeederState {
        BEFORE_SIMULATION("before simulation"),
        CONN("conn directory"),
        STATS("stats directory"),
        TUPLES("tuples directory");

        private String name;

        SimulationFeederState(String name)
        {
            this.name = name;
        }

        @Override
        public String toString(){
            return this.name;
        }
    }

	public static SimulationFeederState simulationFeederState = SimulationFeederState.BEFORE_SIMULATION;

	/**
	 * A failed first load is only logged; readLine then finds no reader and returns null.
	 */
	public Feeder(String[] args)
	{
		folders = new LinkedList<>();
		initFiles(args);
		if (initNextFileReader() == false)
		{
			logger.error("Can't load first file for reading");
		}
	}

	/**
	 * Returns to the pre-simulation state so the next switchDir enters CONN again; the folder
	 * iterator, reader and session maps are kept.
	 */
	public static void reset(){
		simulationFeederState = SimulationFeederState.BEFORE_SIMULATION;
		Feeder.dataDir = null;
		alternativeTupleDataDir = null;
		regualrTupleDataDir = null;
		Feeder.fileNum = -1;
	}

	/**
	 * Replaces SESSIONS_START_TIME_PLACE_HOLDER in input with a start time kept per session id,
	 * which is the text after the first "32054=" up to the next comma; for "...32054=abc,..." the
	 * id is abc. Any failure, such as input without that key, is logged and input comes back
	 * unchanged.
	 */
	public static String setSessionStartTimeBySessionId(String input)
	{
		try
		{
			String sessionId = input.split("32054=")[1].split(",")[0];

			// A new id takes the pending pair of times, and a fresh pair is prepared for the next
			// new id.
			if (!sessionStartTime.containsKey(sessionId))
			{
				Feeder.sessionStartTime.put(sessionId, currentSessionStartTimeTimestampInMillis);
				Feeder.nextSessionStartTime.put(sessionId, nextSessionStartTimeTimestampInMillis);
				currentSessionStartTimeTimestampInMillis = System.currentTimeMillis();
				nextSessionStartTimeTimestampInMillis	 = System.currentTimeMillis()+ RandUtil.randInt(20, 28) *60*60*1000;
				// has a session been stopped for 10 hours?
			} else if (lastTimeSessionStartTimeWasReported.containsKey(sessionId) && ((System.currentTimeMillis() - lastTimeSessionStartTimeWasReported.get(sessionId)) > 10*60*60 * 1000))
			{
				// Silent for more than 10 hours: the start time restarts at now, but the
				// roll-forward time is kept.
				sessionStartTime.put(sessionId, System.currentTimeMillis());
				logger.info(
						"setSessionStartTimeBySessionId: session stopped and started again. sessionId={}",
						sessionId);
			}

			// Once the roll-forward time passes, it becomes the start time and a new one is drawn
			// RandUtil.randInt(20, 28) hours from now; a next time of 09:00 seen at 09:05 makes
			// the start 09:00.
			Long nextSessionStartTime = Feeder.nextSessionStartTime.get(sessionId);
			// has passed time to start next session?
			if (System.currentTimeMillis() > nextSessionStartTime)
			{
				logger.info(
						"setSessionStartTimeBySessionId: currentSessionStartTimeTimestampInMillis for sessionId={} was {} and is now {}",
						sessionId, Feeder.sessionStartTime.get(sessionId), nextSessionStartTime);
				Feeder.sessionStartTime.put(sessionId, nextSessionStartTime);
				Feeder.nextSessionStartTime.put(sessionId, System.currentTimeMillis() + RandUtil.randInt(20, 28) * 60 * 60 * 1000);
			}
			logger.trace(
					"setSessionStartTimeBySessionId: currentSessionStartTimeTimestampInMillis for sessionId={} time={}",
					sessionId, Feeder.sessionStartTime.get(sessionId));
			// replaceAll treats the placeholder as a regex; it has no special characters, and
			// every occurrence gets the same value.
			input = input.replaceAll("SESSIONS_START_TIME_PLACE_HOLDER",
					String.valueOf(sessionStartTime.get(sessionId)));
			// Recorded after replacement so the 10-hour gap check on the next call measures time
			// since this report.
			lastTimeSessionStartTimeWasReported.put(sessionId, System.currentTimeMillis());
		} catch (Exception e)
		{
			logger.error("setSessionStartTimeBySessionId: problem extracting session id for session start time", e);
		}
		return input;
	}

	/**
	 * Points the current DataDir at another directory and reloads its sorted listing; dataDir must
	 * already be set. The open reader keeps its file, and the next file loaded comes from the new
	 * listing, at 0 or the clock-sync index.
	 */
	public static void setDataDir(File dir) {
		logger.info("setDataDir: old ["+Feeder.dataDir.dir+"]");
		logger.info("setDataDir: new ["+dir+"]");
		Feeder.dataDir.dir = dir;
		List<File> filesList = Arrays.asList(Feeder.dataDir.dir.listFiles());
		Collections.sort(filesList);
		Feeder.files = new File[filesList.size()];
		filesList.toArray(Feeder.files);
		Feeder.fileNum = 0;
		setClockSyncIfNeeded();
	}

	/**
	 * Parses triplets from args[1] up to the trailing key-value params; with the usual layout they
	 * start at indexes 1, 4 and 7. A non-boolean at index 8 is an extra tuple directory that
	 * shifts that triplet's loop and wait by one. Too few arguments or a missing folder stops
	 * parsing early without assigning foldersIt.
	 */
	public void initFiles(String[] args)
	{
		logger.info(Arrays.asList(args).toString());

		// Integer.equals with the boxed 100 compares values, so sampling is off only when both
		// bounds are exactly 100.
		if (Configuration.lowPercentageOfTuplesForRead.equals(Configuration.highPercentageOfTuplesForRead) && Configuration.lowPercentageOfTuplesForRead.equals(100)) {
			randNumOfTuplesRead = false;
		}

		int i = 1;
		// Counts arguments after the first, minus the trailing key-value params; at least one
		// triplet is required.
		int argsLen = args.length - ScriptReader.numOfKeyValueParams -1;

		if (argsLen < 3)
		{
			logger.error("Incorrect number of Parameters: " + argsLen + ".\nSimulator in feeder mode expects one or more triplets in the following format: <dir Name> <loop cond: false or true> <time to wait in seconds>");
			return;
		}

		for (; i < args.length - ScriptReader.numOfKeyValueParams; i++)
		{
			DataDir tmp = new DataDir();
			regualrTupleDataDir = new DataDir();
			tmp.dir = new File(args[i]);
			if (!tmp.dir.exists())
			{
				logger.error("Folder does not exist: " + args[i]);
				return;
			}
            if (Configuration.scenarioPath == null)
                try {
                    String connDirPrefix = "conn";
					// The scenario path is the first directory argument up to its first "conn";
					// for /a/b/conn1 that is /a/b/.
					Configuration.scenarioPath = args[1].split(connDirPrefix)[0];
                    logger.info("Configuration.scenarioPath="+ Configuration.scenarioPath);
                } catch (Exception e) {
                    logger.error("Initializing log without scenario path");
                }
			SimFileUtil.setSimName(logger);
			logger.info("--------------------------------------");
            // i / 3 numbers triplets 0, 1, 2 for i = 1, 4, 7; the loop and wait labels use (i - 1)
            // / 3 and (i - 2) / 3 to get the same numbers.
            String message = "Directory " + i / 3 + ": " +  tmp.dir;
			logger.info(message);
			feederArgs.append(message).append(System.lineSeparator());
            // The pre-increment moves i to the loop flag; the extra directory is checked only at
            // index 8, inside the third triplet.
            if (++i == 8 && (!args[i].equalsIgnoreCase("false") && !args[i].equalsIgnoreCase("true"))) {
                logger.info("Reading extra tuple dir=" + args[i]);
                DataDir weekendTemp = new DataDir();
                // Reads args[7] again, the same path already in tmp.dir.
                tmp.dir = new File(args[i - 1]);
                weekendTemp.dir = new File(args[i]);
                if (!weekendTemp.dir.exists()) {
                    logger.error("Extra tuples folder does not exist: " + args[i]);
                    return;
                }
				alternativeTupleDataDir = weekendTemp;
				i++;
            }
            // parseBoolean gives false for anything but a case-insensitive "true".
            tmp.loop = Boolean.parseBoolean(args[i]);
            message = "Loop      " + (i - 1) / 3 + ": " + tmp.loop;
			logger.info(message);
			feederArgs.append(message).append(System.lineSeparator());

			i = i + 1;
			// A non-numeric wait throws NumberFormatException out of the constructor.
			tmp.TimeWaitInSeconds = Integer.parseInt(args[i]);

            message = "Wait for  " + (i - 2) / 3 + ": " + tmp.TimeWaitInSeconds + " Seconds before switching directory";
			logger.info(message);
			feederArgs.append(message).append(System.lineSeparator()).append(System.lineSeparator());
			logger.info("--------------------------------------");
			folders.add(tmp);
			// i now holds the wait index: 3, 6, then 9, or 10 with an extra directory, so only the
			// third triplet and later reach here.
			if (i >= 7){
				regualrTupleDataDir.dir = tmp.dir;
				if (alternativeTupleDataDir != null) {
					alternativeTupleDataDir.loop = tmp.loop;
					alternativeTupleDataDir.TimeWaitInSeconds = tmp.TimeWaitInSeconds;
				}
			}
		}

		// Created after the list is complete; switchDir consumes it once.
		foldersIt = folders.iterator();
	}

	/**
	 * Closes the current file and opens the next one in this order: the next file in dataDir, then
	 * dataDir from its start if it loops, else the next directory after its wait. Returns false
	 * when no directory is left.
	 */
	public static boolean initNextFileReader()
	{
		currentTimestampInMillis = System.currentTimeMillis();
		if (currentReader != null)
		{
			try {
				currentReader.close();
			} catch (IOException e) {
                logger.error("initNextFileReader failed closing currentReader. e="+e);
			}
			logger.debug("initNextFileReader: setting currentReader to null");
			currentReader = null;
		}

		// First call, or the first call after reset: enter a directory before loading.
		if (dataDir == null)
		{
			if (switchDir() == false) return false;
		}

		if (loadFileToBuffer() == true)
		{
			return true;
		}

		// Looping restarts at 0, not at the clock-sync index; switching lets switchDir set the
		// index itself.
		fileNum = 0;

		if (!dataDir.loop)
		{
			if (switchDir() == false) return false;
		} else {
			logger.info("entering another loop on dir "+dataDir.dir.getName());
		}

		return loadFileToBuffer();
	}

	/**
	 * Returns the next line across files and directories, or null once everything is read. Lines
	 * refused by sampling and file ends both recurse, so each call yields one kept line.
	 */
	public String readLine()
	{
		String line = null;
		try {
			if (currentReader == null)
			{
				logger.error("shouldn't get here... No more files to read");
				return null;
			}

			line = currentReader.readLine();

			if (line != null) {
				if (getRandPercent())
					return line;
				else
					return readLine();
			}
			// End of file: move on and read from the new reader.
			if (initNextFileReader() == true)
			{
				return readLine();
			}
		} catch (IOException e) {
			logger.error("readLine failed on IOException. e=" + e);
		} catch (Exception e) {
			logger.error("readLine failed. e=" + e);
		}
		logger.info("No more files to read");
		return null;
	}

	/**
	 * Only in tuple state with clockSync does reading start at the file matching the current time
	 * of day, minus one. For example, at 14:30 with 60-minute files this is file 13; a number
	 * outside the folder (-1 at midnight) starts at 0. Any other state starts at 0.
	 */
	private static boolean setClockSyncIfNeeded() {
		// If numMinutesInTupleFile is neither 1 nor 60, firstTupleFileNum keeps its earlier value;
		// the method always returns true.
		if (isTupleState()) {
			if (Configuration.clockSync) {
				DateTime dt = new DateTime();
				if (Configuration.numMinutesInTupleFile == 1)
					firstTupleFileNum = dt.getMinuteOfDay() - 1;
				else if (Configuration.numMinutesInTupleFile == 60)
					firstTupleFileNum = dt.getHourOfDay() - 1;
				logger.info("Clock sync: will start at tuple file num " + firstTupleFileNum);
				if (firstTupleFileNum < 0 || firstTupleFileNum >= files.length) {
					String errMsg = "Num of tuple files in tuples folder = " + files.length + ", so cannot start at tuple number " + firstTupleFileNum + ", starting from tuple num 0";
					logger.error(errMsg);
					System.err.println(errMsg);
					firstTupleFileNum = 0;
				}
			}

			Feeder.fileNum = firstTupleFileNum;
		} else
			Feeder.fileNum = 0;
		return true;
	}


	/**
	 * Sleeps for the wait of the directory being left, then takes the next folder and loads its
	 * sorted listing. Returns false when the iterator is exhausted or throws.
	 */
	private static boolean switchDir()
	{
		if (dataDir != null)
		{
			logger.info("Switching from {" + dataDir + "} to next dir. Trying to sleep for " + dataDir.TimeWaitInSeconds + " seconds");
			try {
				Thread.sleep(dataDir.TimeWaitInSeconds*1000);
			} catch (InterruptedException e) {
                logger.error("switchDir: failed sleeping. e="+e);
			}
		}

		synchronized (foldersIt) {
			try
			{
				dataDir = foldersIt.next();
				logger.info("Entering dir {" + dataDir + "}");
				// One state step per directory: with three folders the states run CONN, STATS,
				// TUPLES, and a fourth would index past the enum, which the generic catch turns
				// into false.
				Feeder.simulationFeederState = SimulationFeederState.values()[Feeder.simulationFeederState.ordinal() + 1];
			} catch (NoSuchElementException e) {
				logger.info("No more folders to read, done.");
                return false;
            } catch (Exception e) {
                logger.error("switchDir: got exception "+e);
                logger.warn("SwitchDir failed. not reading anymore.");
                return false;
			}
			if (dataDir == null)
			{
				logger.info("No more folders to read");
				return false;
			}
			logger.info("FeederState=" + simulationFeederState + ", Current dir for reading is {" + dataDir + "}");
			// Sorting Files compares pathnames, so files are read in name order, for example a.log
			// before b.log.
			List<File> filesList = Arrays.asList(dataDir.dir.listFiles());
			Collections.sort(filesList);
			files = new File[filesList.size()];
			filesList.toArray(files);

			return setClockSyncIfNeeded();
		}
	}

	/**
	 * Opens files[fileNum] and advances fileNum even when opening fails, so the recursion below
	 * skips a bad file. Returns false once the index passes the last file.
	 */
	private static boolean loadFileToBuffer()
	{
		// Reports how many lines were kept from the file just finished.
		if (randNumOfTuplesRead && simulationFeederState == SimulationFeederState.TUPLES)
			logger.debug("percentageOfTuplesForRead - read " + randGivesTrueCounter + " lines from " + currentFileName);
		if (fileNum < files.length)
		{
			try {
				File file = files[fileNum];
				if (logger.isTraceEnabled()) {
					logger.trace("loading file to buffer: " + file);
				}
				logger.debug("loadFileToBuffer: currentReader new BufferedReader");
				currentReader = new BufferedReader(new FileReader(file));
				currentFileName = file.getName();
				randGivesTrueCounter = 0;
			} catch (Exception e) {
				logger.error("loadFileToBuffer failed", e);
			}
			fileNum++;
			loadedFilesNum++;
			// Logs the count and memory use every 100th opened file when debug is on.
			if (logger.isDebugEnabled() && (loadedFilesNum % 100) == 0) {
				logger.debug("Num of files loaded so far = " + loadedFilesNum + ", last file loaded = " + files[fileNum-1]);
				MemoryUsage.printMemUsage();
			}
			// Null only when the open failed, since initNextFileReader nulls the reader before
			// loading.
			if (currentReader == null)
				return loadFileToBuffer();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Settings for one directory triplet; it is an inner class, so each instance belongs to a
	 * Feeder.
	 */
	public class DataDir {
		public File dir;
		public boolean loop;
		public int TimeWaitInSeconds;

		@Override
		public String toString() {
			return "DataDir{" +
					"dir=" + dir +
					", loop=" + loop +
					", TimeWaitInSeconds=" + TimeWaitInSeconds +
					'}';
		}
	}

	public boolean isConnectionState()
	{
        if (Feeder.simulationFeederState == SimulationFeederState.CONN)
            return true;
        else
            return false;
	}

	public boolean isStaticsState(){
        if (Feeder.simulationFeederState == SimulationFeederState.STATS)
			return true;
		else
			return false;
	}

	public static boolean isTupleState(){
        if (Feeder.simulationFeederState == SimulationFeederState.TUPLES)
			return true;
		else
			return false;
	}

	public int getLoadedFilesNum()
	{
		return loadedFilesNum;
	}

	public String getCurrentFileName()
	{
		return currentFileName;
	}

	/**
	 * Keeps every line unless sampling is on in the TUPLES state. Otherwise each call draws a
	 * percent uniformly from low to high inclusive, and the line is kept when nextInt(100) falls
	 * below it; with bounds 30 and 50, a percent of 40 keeps draws 0 to 39.
	 */
	private boolean getRandPercent()
	{
		if (!randNumOfTuplesRead || simulationFeederState != SimulationFeederState.TUPLES)
			return true;
		Random rand = new Random();

		int percent;
		if (Configuration.lowPercentageOfTuplesForRead.equals(Configuration.highPercentageOfTuplesForRead)) {
			percent = Configuration.lowPercentageOfTuplesForRead;
		}
		else {
			percent = rand.nextInt((Configuration.highPercentageOfTuplesForRead - Configuration.lowPercentageOfTuplesForRead.intValue()) + 1) + Configuration.lowPercentageOfTuplesForRead.intValue();
		}
		boolean res = rand.nextInt(100) < percent;
		if (res) {
			randGivesTrueCounter++;
		}
		return res;
	}

	public static long getCurrentTimestampInMillis()
	{
		return currentTimestampInMillis;
	}

	/**
	 * Lists the directory, loop and wait lines gathered by initFiles.
	 */
	@Override
	public String toString() {
		return "Feeder\n" + feederArgs.toString();
	}
}
