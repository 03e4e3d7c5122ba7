/*
 * Reads every file in a directory of simulated tuple lines, tallies the measurements they carry
 * and writes CSV summaries. The first data line of the first file read decides the format for the
 * whole run: TCP lines carry endpoint, delay, app and activity ids plus bracketed measurement
 * blocks, while mobile lines hold quoted application and event names. TCP values are grouped by
 * (appId, actId), endpoint and measurement type with millisecond timestamps, sorted by time, then
 * written as summary files and optional detail CSVs. Mobile lines are counted per application,
 * event, device and file time. Comment lines from the inputs are copied to the top of every
 * summary.
 */
package com.evvirex.agentSimulator.simulator.TupleAnalyzer;

import com.evvirex.agentSimulator.simulator.agentManager.AgentManager.CommunicationMode;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.ChangesReader;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.MaRowData;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.data.MaRowKey;
import com.evvirex.agentSimulator.simulator.util.Pair;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

//the class is used for getting rough statistics about the measurements in the simulated tuple data
public class TupleFilesAnalyzer {
	/**
	 * Running sum of the delay fields of the current file's lines, reset to 0 for each file in
	 * main. parseMeasurements adds it to the file's base minute, so timestamps grow as lines are
	 * read, e.g. minute 5 with 250 accumulated gives 300250 ms.
	 */
	public int accumulatedDelay = 0;
	/**
	 * Optional third argument; while null, the TCP summaries carry empty app and activity names.
	 */
	public static String dbTablesFilePath = null;
	/**
	 * Optional fourth argument, read with Boolean.parseBoolean, so any text other than "true" in
	 * any case gives false and turns on the per-endpoint and per-activity detail files.
	 */
	public static boolean printOnlySummary = true;
	/**
	 * (appId, actId) to endpoint id to per-type value lists. Filled by parseLine, sorted by
	 * sortByMaDataTcpMode, then emptied by writeResultsTcp.
	 */
	public Map <Pair<Integer,Integer>, Map<Integer, EPData>> appActivityToEpsToMeasurements = new HashMap<Pair<Integer,Integer>, Map<Integer, EPData>>();
	/**
	 * parseLine puts an empty map here for each new (appId, actId) pair; writeResultsTcp fills it
	 * with value totals per type, summed over endpoints.
	 */
	public Map <Pair<Integer,Integer>, Map<Integer,Integer>> appActivityToMaTypeIdToCount = new HashMap<Pair<Integer,Integer>, Map<Integer,Integer>>();

	/**
	 * Mobile counts per application, event, device id and file time, filled by parseLineMobile.
	 */
	public Map<String, Map<String,  Map<String, Map<String, Integer>>>> applicationNameToEventNameToDevicesToToTimeToCount = new HashMap<>();
	/**
	 * Mobile totals per application, event and file time: number of tuples and the set of device
	 * ids seen; the set's size is printed as epsNum.
	 */
	public Map<String, Map<String,  Map<String, Pair<Integer, Set<String>>>>> applicationNameToEventNameToToTimeToTupleCountAndDeviceNum = new HashMap<>();
	public Map<String, Map<String,  Map<String, Pair<Integer, Set<String>>>>> timeToApplicationNameToEventNameToTupleCountAndDeviceNum = new HashMap<>();
	
	/**
	 * Stays null until initLog succeeds; main exits before any parsing if it is still null.
	 */
	private static Logger logger = null;
	public static final String LOGGER_CONF = "TupleFilesAnalyzer.xml";
	public static File logFile = null;
	public static final String FILE_SUFFIX = "__new";

	public static boolean initLog() {
		// Logger setup is delegated to TupleFilesUpdater.prepareLog with this class's config file
		// name; the boolean only reports whether a logger came back.
		logger = TupleFilesUpdater.prepareLog(null, LOGGER_CONF, TupleFilesAnalyzer.class.getName(), logger, logFile);
		return logger != null;
	}// initLog

	 /**
	  * A HashSet, so repeated comment lines are kept once and are written out in hash order, not
	  * in input order.
	  */
	 Set<String> comments = new HashSet<>(); //the comments in the input files
	
	public static void main(String[] args) {
		initLog();
		if (logger == null) {
			System.err.println("Couldn't init logger, existing");
			System.exit(1);
		}
		
		if (args == null || args.length < 2) {
			System.err.println("Usage: TupleFilesAnalyzer <tuples_dir> <output_dir>");
			System.err.println("tuples_dir: the directory in which the tuples are located.");
			System.err.println("output_dir: directory for saving the output files");
			System.exit(-1);
		}
		logger.info("args={}",Arrays.toString(args));
		String tuplesDirStr = args[0];
		String outputDirStr = args[1];
		if (args.length > 2) {
			dbTablesFilePath = args[2];
		}
		if (args.length > 3) {
			printOnlySummary = Boolean.parseBoolean(args[3]);
		}
		
		TupleFilesAnalyzer tupleFilesAnalyzer = new TupleFilesAnalyzer();
		CommunicationMode communicationMode = null; 
		try {
			File tuplesDir = new File(tuplesDirStr);
			// listFiles gives no set order, so which file decides the communication mode, and the
			// order in which lines are read, are not fixed.
			File [] tupleFiles = tuplesDir.listFiles();
			for (File tupleFile : tupleFiles) {
				String fileName = tupleFile.getName();
				FileReader fr = new FileReader(tupleFile);
				BufferedReader br = new BufferedReader(fr);
				// The part of the name before the first "___" is the file's start time, e.g.
				// "0005___0006" gives "0005".
				String [] minutes = fileName.split("___"); 
	
				// Each file's delays start again from that file's base time.
				tupleFilesAnalyzer.accumulatedDelay = 0;
				String line = br.readLine();
				
				//determine the communication mode
				if (communicationMode == null) {
					// The mode is decided once, from the first non-comment line of the first file
					// listed, and then used for every file. Leading comment lines are recorded and
					// skipped. A first file with no such line leaves line null, and the matcher call
					// throws, ending the run in the outer catch.
					while (line != null && StringUtils.isCommentLine(line)) {
						tupleFilesAnalyzer.comments.add(line);
						line = br.readLine();
					}
					// Only whether a match exists matters here: a line with at least four commas
					// followed by a quoted APPLICATION_NAME key selects mobile mode, anything else
					// TCP.
					Pattern MY_PATTERN = Pattern.compile("(.*?),.*?,.*?,(.*?),.*?\"APPLICATION_NAME\" : \"(.*?)\"");
					Matcher m = MY_PATTERN.matcher(line);
					if (m.find()) {
						communicationMode = CommunicationMode.mobileEnterprise;
					}
					else {
						communicationMode = CommunicationMode.TCP;
					}//if-else
				}//if
				
				int minute = 0;
				String time = null;
				if (communicationMode == CommunicationMode.TCP ) {
					try {
						// A plain number is the minute, e.g. "0005" gives 5.
						minute = new Integer(minutes[0]);
					}
					catch (NumberFormatException e) {
						// Fallback for day.hour.minute names with days counted from 1, e.g.
						// "02.03.10" gives 24*60*1 + 60*3 + 10 = 1630.
						Pattern MY_PATTERN = Pattern.compile("(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)");
						Matcher m = MY_PATTERN.matcher(minutes[0]);
						if (m.find()) {
							Integer days = new Integer(m.group(1)); 
							Integer hours = new Integer(m.group(2));
							Integer mins = new Integer(m.group(3));
							minute = 24*60*(days-1) + 60*hours + mins;
						}//if
						else {
							// Any other name ends the whole run, not just this file.
							System.err.println("Failed to parse tuple file name=<"+fileName +  "> Expecting a name like 0000___0001 or 01.00.00___01.01.00");
							System.exit(-1);
						}
					}//catch
					logger.debug("minute={}", minute);
				}//if
				else if (communicationMode == CommunicationMode.mobileEnterprise) {
					// In mobile mode the time part is kept as a string and only used as a map key.
					time = minutes[0];
					logger.debug("time={}", time);
				}//else if
				
				while (line != null) {
					

					try {
						// Comment lines met later in any file are logged once, on first sight, and
						// added to the set.
						if (StringUtils.isCommentLine(line)) {
							if (!tupleFilesAnalyzer.comments.contains(line)) {
								logger.info("comment line: "+ line);
								tupleFilesAnalyzer.comments.add(line);
							}
						}
						else if (communicationMode == CommunicationMode.TCP) 
							tupleFilesAnalyzer.parseLine(line, minute);
						else if (communicationMode == CommunicationMode.mobileEnterprise)
							tupleFilesAnalyzer.parseLineMobile(line, time);
						else {
							logger.error("communication mode not supported:"+ communicationMode);
							System.err.println("communication mode not supported:"+ communicationMode);
							System.exit(-1);
						}
						
						line = br.readLine();
					}
					catch (Exception e) {
						// A line that throws while being parsed is logged and skipped; the
						// readLine here keeps the loop moving. The System.exit calls inside
						// parseLineMobile still end the run.
						logger.error("Exception at line="+line, e);
						logger.info("ignoring line");
						line = br.readLine();
					}
				}
				br.close();

			}
			logger.info("Finished going through tuple files");
			
			try {
				File f = new File(outputDirStr);
				// A missing output directory is created; when mkdirs returns false nothing is
				// reported and the writers below fail if the path is unusable.
				if (!f.exists() || !f.isDirectory()) {
					boolean success = new File(outputDirStr).mkdirs();
					if (success) {
							System.out.println("Directories: " + outputDirStr + " created");
					}
				}
			} catch (Exception e) {
				System.err.println("Error: " + e.getMessage());
				logger.error("Exception", e);
				System.exit(-1);
			}

			if (communicationMode == CommunicationMode.TCP) {
				// Only TCP data needs sorting, since the detail files list values in time order;
				// mobile output has only counts.
				sortByMaDataTcpMode(tupleFilesAnalyzer);			
				logger.info("Finished sorting appActivityToEpsToMeasurements.values()");
				writeResultsTcp(outputDirStr, tupleFilesAnalyzer);
			}
			else if (communicationMode == CommunicationMode.mobileEnterprise) {
				writeResultsMobile(outputDirStr, tupleFilesAnalyzer);
			}
			logger.info("Done");
		}
		catch (Exception ex) {
			logger.error("Exception", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Writes summary.csv into the given directory, replacing its contents: one row per
	 * application, event and time with the tuple count and the number of distinct device ids.
	 * Applications and events follow HashMap order, while times come out in string order because
	 * parseLineMobile stores them in a TreeMap.
	 */
	private static void writeResultsMobile(String arg, TupleFilesAnalyzer tupleFilesAnalyzer) throws IOException {
		
		File summaryFile   = new File(arg + File.separator + "summary" + ".csv");
		if (!summaryFile.exists())
			 summaryFile.createNewFile();
		FileWriter sumFrw = new FileWriter(summaryFile);
		BufferedWriter sumBrw = new BufferedWriter(sumFrw);
		
		for (String comment : tupleFilesAnalyzer.comments)
			sumBrw.write(comment+"\n");
		
		sumBrw.write("applicationName,eventName,time,tuplesNum,epsNum\n");
		for (Entry<String, Map<String, Map<String, Pair<Integer, Set<String>>>>> applicationNameToEventNameToToTimeToCountEntry : tupleFilesAnalyzer
				.applicationNameToEventNameToToTimeToTupleCountAndDeviceNum.entrySet()) {
			String applicationName = applicationNameToEventNameToToTimeToCountEntry.getKey();
			for (Entry<String, Map<String, Pair<Integer, Set<String>>>> eventNameToTimeToCountEntry : applicationNameToEventNameToToTimeToCountEntry.getValue().entrySet()) {
				String eventName = eventNameToTimeToCountEntry.getKey();
				for (Entry<String, Pair<Integer, Set<String>>> timeToCountEntry : eventNameToTimeToCountEntry.getValue().entrySet()) {
					Pair<Integer, Set<String>> tuplesNumAndEpsNum = timeToCountEntry.getValue();
					sumBrw.write(applicationName+ "," + eventName+ "," +timeToCountEntry.getKey()+ "," + tuplesNumAndEpsNum.first + "," + tuplesNumAndEpsNum.second.size() +"\n");
				}
			}
		}//for1
		
		sumBrw.close();
		
	}

	/**
	 * Builds all TCP output in one pass. Each (app, activity, endpoint, type) list adds a
	 * summary.csv row and its size to the per-type totals, and unless printOnlySummary is set its
	 * values go to a per-endpoint file and a shared per-activity file. The totals then go to
	 * summary_app_act_maTypeId_valuesNum.csv. The measurement maps are emptied as they are
	 * written, so the data can be written only once.
	 */
	private static void writeResultsTcp(String arg, TupleFilesAnalyzer tupleFilesAnalyzer) throws IOException {
		//read apps and activities names from files - will need for writing human readable output
		Map<MaRowData, MaRowKey> monitorIdsToNames = null;
		try {
			if (dbTablesFilePath != null)
				monitorIdsToNames = ChangesReader.readTablesFileIntoIdToNameMap(dbTablesFilePath, logger);
		}
		catch (Exception e) {
			// A table file that fails to load is only logged; names are then left empty and ids
			// are still written.
			logger.error("Failed reading db_tables_file", e);
		}
		
		// One open writer per app, activity and type, shared by all endpoints of that activity so
		// each adds its own rows with its epId; they are closed together after the loop.
		Map<String,BufferedWriter> fileMap = new HashMap<String, BufferedWriter>();
		
		File summaryFile = new File(arg + File.separator + "summary" + ".csv");
		if (!summaryFile.exists())
			 summaryFile.createNewFile();
		logger.info("Writing results to file1={}", summaryFile.getAbsolutePath());
		FileWriter sumFrw = new FileWriter(summaryFile);
		BufferedWriter sumBrw = new BufferedWriter(sumFrw);
		
		for (String comment : tupleFilesAnalyzer.comments)
			sumBrw.write(comment+"\n");
		
		sumBrw.write("epId,appId,appName,actId,actName,maTypeId,values num\n");
		Set<Map.Entry<Pair<Integer, Integer>, Map<Integer,EPData>>> set=tupleFilesAnalyzer.appActivityToEpsToMeasurements.entrySet();
		for(Entry<Pair<Integer, Integer>, Map<Integer,EPData>> activityEntry:set){
			Map<Integer, EPData> epToDataMap = activityEntry.getValue();
			int appId = activityEntry.getKey().first;
			int actId = activityEntry.getKey().second;
			String appName = "";
			String actName = "";
			if (monitorIdsToNames != null) {
				MaRowData maRowData = new MaRowData(appId, actId);
				// Names are looked up by a MaRowData key built from the two ids; an id pair
				// missing from the table is logged and written with blank names.
				MaRowKey monitorNames = monitorIdsToNames.get(maRowData);
				if (monitorNames == null) {
					logger.error("Seems that db_tables file does not fit tuples. Could not find appId={}, actId={} in db_tables file", appId, actId);
				}
				else {
					appName = monitorNames.appName;
					actName = monitorNames.activityName;
				}//else
			}//if
			Map<Integer, Integer> maTypeIdToCount = tupleFilesAnalyzer.appActivityToMaTypeIdToCount.get(activityEntry.getKey());
			Set<Map.Entry<Integer, EPData>> epToDataEntrySet = epToDataMap.entrySet();
			for(Entry<Integer, EPData> epEntry: epToDataEntrySet){
				int epId = epEntry.getKey();
				EPData epData = epEntry.getValue();
				Set<Entry<Integer, List<TimeAttrValuePair>>> epMaEntries = epData.maToMeasurements.entrySet();
				for(Entry<Integer,List<TimeAttrValuePair>> epMaEntry:epMaEntries){
					int maId = epMaEntry.getKey();
					List<TimeAttrValuePair> data=epMaEntry.getValue();
					// Totals add up across endpoints, e.g. type 9 with 3 values on one endpoint
					// and 4 on another gives 7 for that app and activity.
					Integer count = maTypeIdToCount.get(maId);
					if (count == null)
						count = 0;
					count = count+data.size();
					maTypeIdToCount.put(maId, count);
					sumBrw.write(epId + ","+appId+ "," + appName +  "," +actId + "," + actName + ","+maId+","+data.size()+"\n");
					// With printOnlySummary set, the count and the summary row are still recorded;
					// only the detail files are skipped.
					if (printOnlySummary) {
						continue;
					}
						
					// Per-endpoint detail file, overwritten on each run because FileWriter is
					// opened without append.
					File epMaFile   = new File(arg + File.separator +"app_act_ep_ma_"+appId+"_"+actId+"_"+epId+"_"+maId+".csv");
					if (!epMaFile.exists())
						epMaFile.createNewFile();
					FileWriter frw=new FileWriter(epMaFile);
					BufferedWriter brw=new BufferedWriter(frw);
					
					brw.write("time [minutes],value,availabilityFailuresOrSuccsesses\n");
					BufferedWriter actMaBrw = fileMap.get("app_act_ma_"+appId+"_"+actId+"_"+maId);
					if (actMaBrw == null) {
						File actMaFile   = new File(arg + File.separator+"app_act_ma_"+appId+"_"+actId+"_"+maId+".csv");
						if (!actMaFile.exists())
							actMaFile.createNewFile();
						FileWriter actMaFrw=new FileWriter(actMaFile);
						actMaBrw=new BufferedWriter(actMaFrw);
						fileMap.put("app_act_ma_"+appId+"_"+actId+"_"+maId, actMaBrw);
						actMaBrw.write("time [minutes],value,availabilityFailuresOrSuccsesses,epId\n");
					}
					for(TimeAttrValuePair pair:data){
						// Times are converted from milliseconds to minutes as a float, e.g. 90000
						// gives 1.5; the availability column stays empty when the score is -1.
						brw.write(pair.time/60000f+","+pair.value+(pair.availabilityFailuresOrSuccsesses!=-1?","+pair.availabilityFailuresOrSuccsesses:",")+"\n");
						actMaBrw.write(pair.time/60000f+","+pair.value+(pair.availabilityFailuresOrSuccsesses!=-1?","+pair.availabilityFailuresOrSuccsesses:",")+","+epId+"\n");
					}
					brw.close();
					frw.close();
				}
				// Clearing an entrySet view removes the entries from the backing map, so
				// measurement data is released as soon as it is written.
				epMaEntries.clear();
			}
			epToDataEntrySet.clear();
		}
		set.clear();
		tupleFilesAnalyzer.appActivityToEpsToMeasurements.clear();
		for (BufferedWriter brw: fileMap.values()) {
			brw.close();
		}
		sumBrw.close();

		// The second summary reuses the file and writer variables; the first writer is already
		// closed.
		summaryFile = new File(arg + File.separator + "summary_app_act_maTypeId_valuesNum" + ".csv");
		if (!summaryFile.exists())
			 summaryFile.createNewFile();
		logger.info("Writing results to file2={}", summaryFile.getAbsolutePath());
		sumFrw = new FileWriter(summaryFile);
		sumBrw = new BufferedWriter(sumFrw);
		
		for (String comment : tupleFilesAnalyzer.comments)
			sumBrw.write(comment+"\n");
		sumBrw.write("appId,appName,actId,actName,maTypeId,values num\n");
		
		// One row per (app, activity) and type, carrying the totals gathered above.
		for (Entry<Pair<Integer, Integer>, Map<Integer, Integer>> pairMapEntry : tupleFilesAnalyzer.appActivityToMaTypeIdToCount
				.entrySet()) {
			Pair<Integer, Integer> appAndAct = pairMapEntry.getKey();
			Map<Integer, Integer> maTypeIdToCount = pairMapEntry.getValue();
			for (Entry<Integer, Integer> maTypeIdAndCount : maTypeIdToCount.entrySet()) {
				Integer appId = appAndAct.first;
				Integer actId = appAndAct.second;
				String appName = "";
				String actName = "";

				if (monitorIdsToNames != null) {
					MaRowData maRowData = new MaRowData(appId, actId);
					MaRowKey monitorNames = monitorIdsToNames.get(maRowData);
					if (monitorNames == null) {
						logger.error("Seems that db_tables file does not fit tuples. Could not find appId={}, actId={} in db_tables file", appId, actId);
					}
					else {
						appName = monitorNames.appName;
						actName = monitorNames.activityName;
					}//else
				}//if
				sumBrw.write(appId + "," + appName + "," + actId + "," + actName + "," + maTypeIdAndCount.getKey() + "," + maTypeIdAndCount.getValue() +"\n");
			}
		}
		sumBrw.close();

		logger.info("Writing done");
	}

	private static void sortByMaDataTcpMode(TupleFilesAnalyzer tupleFilesAnalyzer) {
		// Each value list is sorted in place by time. Lists are filled in the order files happen
		// to be listed, so they may not start in time order.
		Iterator<Map<Integer, EPData>> it = tupleFilesAnalyzer.appActivityToEpsToMeasurements.values().iterator();
		while(it.hasNext()) {
			Map<Integer, EPData> map=it.next();
			Iterator<EPData> epDataIt = map.values().iterator();
			while(epDataIt.hasNext()) {
				EPData epData = epDataIt.next();
				Iterator<List<TimeAttrValuePair>> maListData = epData.maToMeasurements.values().iterator();
				while(maListData.hasNext()) {
					List<TimeAttrValuePair> maData = maListData.next();
					Collections.sort(maData);
				}
			}
		}
	}

	/**
	 * Expects comma fields with the endpoint id at 0, delay at 1, message type at 2, app id at 5
	 * and activity id at 6. The first '<' block is skipped; the measurement blocks begin at the
	 * second '<'.
	 */
	public void parseLine(String line, int minute) {
		String [] sections=line.split(",");
		int epId=new Integer(sections[0]);
		int delay=new Integer(sections[1]);
		String msgType = sections[2];
		// The delay is parsed before this check, but only TUPLE lines add it to accumulatedDelay.
		if (!msgType.equalsIgnoreCase("TUPLE"))
			return;
		
		int appId=new Integer(sections[5]);
		int actId=new Integer(sections[6]);
		Pair<Integer,Integer> appIdActId=new Pair<Integer, Integer>(appId, actId);
		Map<Integer, EPData> epsToMeasurementsMap = appActivityToEpsToMeasurements.get(appIdActId);
		if(epsToMeasurementsMap==null){
			epsToMeasurementsMap=new HashMap<Integer, EPData>();
			appActivityToEpsToMeasurements.put(appIdActId, epsToMeasurementsMap);
			// The count map is created together with the endpoint map so writeResultsTcp finds one
			// for every (appId, actId) pair.
			appActivityToMaTypeIdToCount.put(appIdActId, new HashMap<Integer,Integer>());
		}
		
		EPData epData=epsToMeasurementsMap.get(epId);
		if(epData==null){
			epData=new EPData();
			epsToMeasurementsMap.put(epId, epData);
		}
		
		// Added before the values are stamped, so a line's values include that line's own delay.
		this.accumulatedDelay += delay;
		int startStatics= line.indexOf("<");
		// With fewer than two '<' this is -1 and substring throws; the line is then logged and
		// dropped, though its delay and empty endpoint entry stay recorded.
		int startMeasurements=line.indexOf("<", startStatics+1);
		String measurementsSection=null;
		try{
			measurementsSection=line.substring(startMeasurements);
			
		} catch(Exception e){
			logger.warn("parseLine: Cannot parse line. Check if there are measurements in line={}.\nexception={}", line, e);
			
			return;	
		}
		// e.g. "<abc3=2.5><abc16=1;0>" splits into "<abc3=2.5" and "<abc16=1;0", and String.split
		// drops the trailing empty piece.
		String[] measurementsBlocks = measurementsSection.split(">");
		for (String measurementsBlock:measurementsBlocks) {
			//deleting the '<' char in the beginning
			measurementsBlock=measurementsBlock.substring(1);
			String [] measurements = measurementsBlock.split(",");
			parseMeasurements(measurements, minute, epData);
		}
	}
	
	/**
	 * Takes the first comma field, the fourth field as device id, and the values of the quoted
	 * APPLICATION_NAME and APP_EVENT_NAME keys. A line that does not match ends the whole program
	 * instead of being skipped.
	 */
	public void parseLineMobile(String line, String time) {
		String deviceInternalId = null;
		String deviceId = null;
		String applicationName = null;
		String eventName = null;
		Pattern MY_PATTERN = Pattern.compile("(.*?),.*?,.*?,(.*?),.*?\"APPLICATION_NAME\" : \"(.*?)\".*?\"APP_EVENT_NAME\" : \"(.*?)\"");
		Matcher m = MY_PATTERN.matcher(line);
		if (m.find()) {
			deviceInternalId = m.group(1);
			deviceId = m.group(2);
			applicationName = m.group(3);
			eventName = m.group(4);
		}
		else {
			logger.error("parseLineMobile: expected pattern not found. Expected pattern={}\nline={}", MY_PATTERN, line);
			System.err.println("parseLineMobile: expected pattern not found, see log");
			System.exit(-1);
		}
		
		Map<String,  Map<String, Map<String, Integer>>> eventNameToDevicesToToTimeToCount = applicationNameToEventNameToDevicesToToTimeToCount.get(applicationName);
		Map<String,  Map<String, Pair<Integer, Set<String>>>>  eventNameToTimeToCount = applicationNameToEventNameToToTimeToTupleCountAndDeviceNum.get(applicationName);
		// Both maps get their application entry together, so the second is never null once the
		// first exists; the same holds for the event level below.
		if(eventNameToDevicesToToTimeToCount == null) {
			eventNameToDevicesToToTimeToCount = new HashMap<>();
			applicationNameToEventNameToDevicesToToTimeToCount.put(applicationName, eventNameToDevicesToToTimeToCount);
			
			eventNameToTimeToCount = new HashMap<>();
			applicationNameToEventNameToToTimeToTupleCountAndDeviceNum.put(applicationName, eventNameToTimeToCount);
		}
		
		Map<String, Map<String, Integer>> deviceToToTimeToCount = eventNameToDevicesToToTimeToCount.get(eventName);
		Map<String, Pair<Integer, Set<String>>> sumTimeToCount = eventNameToTimeToCount.get(eventName);
		if(deviceToToTimeToCount == null) {
			deviceToToTimeToCount = new HashMap<>();
			eventNameToDevicesToToTimeToCount.put(eventName, deviceToToTimeToCount);
			
			// A TreeMap keeps this event's times in string order for writeResultsMobile.
			sumTimeToCount = new TreeMap<>();
			eventNameToTimeToCount.put(eventName, sumTimeToCount);
		}
		
		Map<String, Integer> timeToCount = deviceToToTimeToCount.get(deviceId);
		if(timeToCount == null) {
			timeToCount = new HashMap<>();
			deviceToToTimeToCount.put(deviceId, timeToCount);
		}
		Integer count = timeToCount.get(time);
		if (count == null)
			count = new Integer(0);
		// The incremented count is what is stored, so a device's first tuple at a time records 1.
		timeToCount.put(time, ++count);
		
		Pair<Integer, Set<String>> tuplesNumAndDevicesNum = sumTimeToCount.get(time);
		Integer tuplesNum = 0;
		Set<String> devices = null;
		if (tuplesNumAndDevicesNum == null) {
			devices = new HashSet<>();
		}
		else {
			tuplesNum = tuplesNumAndDevicesNum.first;
			devices = tuplesNumAndDevicesNum.second;
		}
		devices.add(deviceId);
		// A new Pair holds the incremented tuple count, but the same device set object is reused,
		// so devices build up across calls.
		tuplesNumAndDevicesNum = new Pair<Integer, Set<String>>(++tuplesNum, devices);
		sumTimeToCount.put(time, tuplesNumAndDevicesNum);
	}

	/**
	 * Each item is "key=value". The type id is the key minus its first three characters, and a
	 * value of PHI is skipped. Type 16 holds "value;score", e.g. "1;0" gives value 1 and score 0;
	 * other types are parsed as doubles. An item without '=' throws, which drops the rest of the
	 * line, while values already added stay.
	 */
	public void parseMeasurements(String[] measurements, int minute, EPData epData) {
		for (String measurement:measurements) {
			String[] attrTypeAndValue = measurement.split("=");
			if (attrTypeAndValue[1].equals("PHI")) //PHI values are skipped
			{
				continue;
			}
			
			String attrTypeStr = attrTypeAndValue[0].substring(3);
			int attrType = new Integer(attrTypeStr);
			double attrValue;
			int availabilityScore=-1;
			int AVAILABILITY_ATTR_TYPE=16;
			//check for (our) predefined monitor type
			if (attrType == AVAILABILITY_ATTR_TYPE) {
				String []availabilityValues = attrTypeAndValue[1].split(";");

				attrValue = new Integer(availabilityValues[0]);
				availabilityScore=new Integer(availabilityValues[1]);
			}
			else
				attrValue=new Double(attrTypeAndValue[1]);
			
			List<TimeAttrValuePair> maMeasurements = epData.maToMeasurements.get(attrType);
			if(maMeasurements==null){
				maMeasurements=new ArrayList<TimeAttrValuePair>();
				epData.maToMeasurements.put(attrType, maMeasurements);
			}
			
			TimeAttrValuePair pair = new TimeAttrValuePair();
			pair.value=attrValue;
			// The long literal keeps the millisecond arithmetic in long.
			pair.time = minute * 60000L + accumulatedDelay;
			if (availabilityScore!=-1)
				pair.availabilityFailuresOrSuccsesses= availabilityScore;
			
			maMeasurements.add(pair);
		} //for
	
	}
	/**
	 * Orders by time only; equal times compare as 0, and since Collections.sort is stable, such
	 * values keep the order they were read in.
	 */
	public static class TimeAttrValuePair implements Comparable {
		public long time;
		public double value;
		/**
		 * -1 means no availability score; the writers then leave that column empty.
		 */
		public int availabilityFailuresOrSuccsesses=-1;
		@Override public int compareTo(Object other) {
			return Long.compare(time, ((TimeAttrValuePair)other).time);
		}
	}
	/**
	 * Per-endpoint storage: measurement type id to its timestamped values.
	 */
	public static class EPData{
		public Map<Integer, List<TimeAttrValuePair>> maToMeasurements=new HashMap<Integer, List<TimeAttrValuePair>>();
	}
}
