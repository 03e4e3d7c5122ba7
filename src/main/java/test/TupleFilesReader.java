/*
 * Command-line tool that sums the delay column of every tuple file in one directory and prints the
 * total in milliseconds, minutes and hours. main takes the directory from the first argument and
 * passes it to readTupleFiles, which lists the directory, skips some names and adds up what
 * readTupleFile returns for each file. Each file's sum is checked against 60000 ms and the result
 * printed, but a mismatch does not stop the run. A missing directory or a line that cannot be
 * parsed ends the process with status -1.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The class reads the tuple files, treating comment lines as zero delay, sums the delays
 * and checks that each file totals one minute.
 *
 */
public class TupleFilesReader {

	
	public static void main(String[] args)
	{
		String tuplesDirName= null;
		if (args != null && args.length > 0)
		{
			System.out.println("Executing program with following parameters: ");
			for (String s :args)
				System.out.println(s);
		
		}
		else
		{
			System.err.println("No parameters given! aborting...");
			System.exit(-1);
		}
		
		tuplesDirName= args[0]; 
		String msg = "Tuple Reader: tuplesDirName="+tuplesDirName;	
		System.out.println(msg);
		try {
			readTupleFiles(tuplesDirName);
			System.out.println("Finished processing");
		} catch (Exception e) {
			System.err.println("Failed sorting files"+ e);
		}
	}
	private static void readTupleFiles(String tuplesDirName)  throws Exception {
		
		try
		{
			File tuplesDir= new File(tuplesDirName);
			if (!tuplesDir.exists())
			{
				String msg = "readTupleFiles: The following path does not exist:" + tuplesDir.getAbsolutePath();
				System.err.println(msg);
				System.exit(-1);
			}

			System.out.println("readTupleFiles: about to go over tuple files");
			File[] tupleFiles= tuplesDir.listFiles();
			// Three files of 60000 ms each give 180000 here, which is 3.0 minutes.
			Integer sumOfDelaysMillis= 0;
			for (File tupleFile : tupleFiles)
			{
				// skip files whose name contains a 'c'
				if (tupleFile.getName().toLowerCase().contains("c")) 
					continue;
				sumOfDelaysMillis+= readTupleFile(tupleFile);

			}
			System.out.println("readTupleFiles: done going over tuple files");
			
			System.out.println("***********\nsum="+sumOfDelaysMillis+"\n**************");
			// The divisions are floating-point divisions, so minutes keeps its fraction:
			// 150000 ms gives 150.0 s, then 2.5. Hours stays fractional: 2.5/60 = 0.042.
			double minutes=  (sumOfDelaysMillis/1000.0)/60;
			System.out.println("minutes="+minutes);
			double hours=  (minutes/60);
			System.out.println("hours="+hours);


		}
		catch(Exception e)
		{
			System.err.println(e);
			System.exit(-1);
		}
		
	}
	
	private static Integer readTupleFile(File tupleFile)  throws Exception {
		String fileName= tupleFile.getName();
		FileReader fr = new FileReader(tupleFile);
		BufferedReader br = new BufferedReader(fr);
		String line = br.readLine();
		Map<String,String> attrsMap = new HashMap<String,String>();
		int delaySumPerFile=0; 
		
		// go over the file and sum the delay column
		while (line != null)
		{
			
			try
			{
				if (StringUtils.isEmpty(line))
				{
					line = br.readLine();
					continue;
				}
				String[] vals= line.split(Configuration.COMMA_DELIMITER);	
				String timeDelayMillis= null;
				// Comment lines add zero, so they do not need a delay column.
				if  (StringUtils.isCommentLine(line)){
					timeDelayMillis= "0";
				}
				else{
					if (vals.length<=1){//fall back to splitting on a plain comma
						vals= line.split(",");
					}
					// A line with only one field throws here, and the handler below closes the
					// readers and rethrows, which ends the run.
					timeDelayMillis= vals[1];
				}
				
				delaySumPerFile+=Integer.parseInt(timeDelayMillis);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				br.close();
				fr.close();
				throw e;
			}
			
			line = br.readLine();
		}
		// The check needs exactly 60000 ms; for example, lines "a,30000" and "b,30000" pass.
		if (delaySumPerFile!= (60*1000)){
			System.err.println("delay not 60. delay="+delaySumPerFile+", file="+fileName);
		}
		else{
			System.out.println("good: "+fileName);
		}
		
		br.close();
		fr.close();
		return delaySumPerFile;
	}
}
