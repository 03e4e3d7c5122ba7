/*
 * Rewrites each file in a tuple directory so its lines are grouped by endpoint id, the text before
 * the first comma, with comment lines grouped under "0". main checks the arguments and sets the
 * shared timestampComment. sortTupleFiles then walks the directory, sortTupleFile reads each file
 * into a map from id to lines, and writeSortedFile writes the groups into a sibling file named
 * with FILE_SUFFIX. Once all files are written, FileUtil.removeOldFilesAndRename is given that
 * suffix. A read or write failure closes the streams and calls TupleFilesUpdater.rollBack before
 * rethrowing.
 */
package com.evvirex.agentSimulator.simulator.tuplesSorter;

import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.FileUtil;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Activate this class to sort the tuple files
 */
public class TupleFilesSorter { //NO_UCD (use default)
	//initialize logger


	private static Logger logger = null;
	/**
	 * Log configuration name passed to TupleFilesUpdater.prepareLog.
	 */
	public static final String LOGGER_CONF = "TupleFilesSorter.xml" ;
	public static File logFile = null;
	
	//some const
	public static final String FILE_SUFFIX = "__new";
	
	/**
	 * Must be set before any file is written, because writeSortedFile puts it at the top of every
	 * new file.
	 */
	static String timestampComment ;

	/**
	 * Success is judged only by prepareLog returning a non-null logger.
	 */
	public static boolean initLog() {

		logger = TupleFilesUpdater.prepareLog(null,LOGGER_CONF, TupleFilesSorter.class.getName(),logger, logFile);
		if (logger == null)
			return false ;

		return true ;
	} //initlog

	public static void main(String[] args) {
		initLog() ;
		if (logger == null) {
			System.err.println("Couldn't init logger, existing") ;
			System.exit(1);
		}

		if (args != null ) {
			logger.info("Executing program with following parameters: ");
			for(String arg: args){
				logger.info(arg);
			}
		}
		else {
			logger.error("No parameters given! aborting...");
			System.err.println("No parameters given! aborting...");
			System.exit(-1);
		}

		// The usage text is logged at info even when a directory is given. With no argument, it
		// goes to both the log and stderr, and the process exits with -1.
		if (args != null && args.length >=1) {
			logger.info("Usage: TupleFilesSorter <tuples_dir>");
			logger.info("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			
		}
		else {
			logger.error("Usage: TupleFilesSorter <tuples_dir>");
			logger.error("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			System.err.println("Usage: TupleFilesSorter <tuples_dir>");
			System.err.println("tuples_dir: the directory in which the tuples are located. New files will override existing files. example: C:\\ScenarioPlannerV1.3_Drop1\\scenarios\\simple_load\\SpOutput\\tuples");
			System.exit(-1);
		}
		String tuplesDirName = args[0];
		String msg = "Tuple Sorter: tuplesDirName=" + tuplesDirName;
		System.out.println(msg);
		logger.info(msg);

		// Built once, so every file sorted in this run gets the same timestamp. It ends with the
		// platform line separator, while the data lines end with "\n".
		timestampComment = "# sorted on " + StringUtils.getTimestampString() + System.getProperty("line.separator");
		try {
			sortTupleFiles(tuplesDirName);
			logger.info("Finished processing, going to remove old files and rename new files");
			// Reached only if sortTupleFiles returns, since that method exits the process itself
			// on failure.
			FileUtil.removeOldFilesAndRename(tuplesDirName, logger, FILE_SUFFIX);
		} catch (Exception e) {
			logger.error("Failed sorting files", e);
		}
	}
	
	/**
	 * Any exception here, including one from a single file, ends the whole process with -1 instead
	 * of returning to main.
	 */
	private static void sortTupleFiles(String tuplesDirName) throws Exception{
		try {
			File tuplesDir = new File(tuplesDirName);
			if (!tuplesDir.exists()){
				String msg = "Tuple Sorter: The following path does not exist:" + tuplesDir.getAbsolutePath() ;
				System.err.println(msg);
				logger.error(msg);
				System.exit(-1);
			}
			logger.info("sortTupleFiles: about to go over tuple files");
			// listFiles returns an array taken before the loop, so the __new files created during
			// it are not visited. Every entry, subdirectories included, is passed on.
			for (File tupleFile : tuplesDir.listFiles()) {
				sortTupleFile(tuplesDirName, tuplesDir, tupleFile);
			}
			logger.info("sortTupleFiles: done going over tuple files");
		} catch (Exception e) {
			System.err.println(e);
			logger.error("sortTupleFiles: failure", e);
			System.exit(-1);
		}
	}

	private static void sortTupleFile(String tuplesDirName, File tuplesDir,
			File tupleFile) throws Exception {
		String fileName = tupleFile.getName();

		logger.trace("processing file {}", fileName);
		FileReader fr = new FileReader(tupleFile);
		BufferedReader br = new BufferedReader(fr);

		// The new file sits beside the original, so data.txt gets data.txt__new; a file already
		// there is truncated by FileWriter.
		String newTupleFileName = tuplesDir + File.separator + fileName + FILE_SUFFIX;
		File newTupleFile = new File(newTupleFileName);
		if (!newTupleFile.exists()) {
			newTupleFile.createNewFile();
		}
		logger.trace("Created new tuple file : {}" , newTupleFileName);
		FileWriter tupleFw = new FileWriter(newTupleFile);
		BufferedWriter tupleBr = new BufferedWriter(tupleFw);

		String line = br.readLine();
		
		
		// epId to lines mapping
		Map<String,List<String>> epToLinesMap = new HashMap<String,List<String>>();
		// Each line is kept whole and only its first field serves as the key, so lines keep their
		// file order within a group.
		while (line != null) {
			try {
				// skip empty lines, e.g. an empty last line
				if (!StringUtils.isEmpty(line)){
					String[] vals = line.split(",");
					String epIdStr;
					// Comment lines go under key "0" whatever they contain, so they come first as
					// long as no endpoint key sorts before "0".
					if (StringUtils.isCommentLine(line)){
						epIdStr = "0";
					}else{
						epIdStr = vals[0];
					}
					List<String> messagesList;
					if (epToLinesMap.containsKey(epIdStr)){
						messagesList = epToLinesMap.get(epIdStr);
					}else{
						messagesList = new ArrayList<String>();
						epToLinesMap.put(epIdStr, messagesList);
					}
					messagesList.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Exception while trying to parse line=" + line+ " in file="+ tupleFile.getName() + "\n" , e);
				br.close();
				fr.close();
				tupleBr.close();
				tupleFw.close();
				TupleFilesUpdater.rollBack(tuplesDirName,logger);
				throw e;
			}
			line = br.readLine();
		}

		// Only the reader is closed here; the writer stays open until writeSortedFile closes it.
		br.close();
		fr.close();
		
		//proccess completed, write content to file
		writeSortedFile(tuplesDirName, tupleFile, tupleFw, tupleBr, epToLinesMap);			
	}
	
	private static void writeSortedFile(String tuplesDirName, File tupleFile,
			FileWriter tupleFw, BufferedWriter tupleBr,
			Map<String, List<String>> epToLinesMap) throws IOException {
		try{
			
			tupleBr.write(timestampComment);
			// TreeMap orders keys as strings, not numbers, so keys "0", "10" and "2" are written
			// in that order. For example, the lines "2,a", "# c", "1,b" and "2,d" come out as the
			// timestamp line followed by "# c", "1,b", "2,a" and "2,d".
			Map<String,List<String>> epToLinesTreeMap = new TreeMap<String,List<String>>(epToLinesMap);
			
			for(List<String> lines: epToLinesTreeMap.values()){
				for(String lineForNewFile: lines){
					tupleBr.write(lineForNewFile + "\n");
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			logger.error("Exception while trying to write line in file="+ tupleFile.getName(), e);
			tupleBr.close();
			tupleFw.close();
			TupleFilesUpdater.rollBack(tuplesDirName,logger);
			throw e;
		}
		tupleBr.close();
		tupleFw.close();
	}
}
