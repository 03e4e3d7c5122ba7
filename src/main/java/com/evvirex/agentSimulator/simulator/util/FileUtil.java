package com.evvirex.agentSimulator.simulator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil
{
	protected final static Logger logger = LoggerFactory.getLogger(FileUtil.class);
	
	
	/**
	 * Zips one sample file through the String overload, which writes <name>_out.zip into the
	 * working directory.
	 */
	public static void main(String[] args)
	{
		String file = "resources\\dumpFiles" + File.separator + "SampleApp-CrashDump-iOS-20140101-120000.txt";
		String[] filenames = new String[]{file};

		try
		{
			zipFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * get the size of the specified file be returned
	 * @param filePath - path to the file
	 * @return - size of file on disk, 0 if file does not exist, -1 if the file path is empty
	 */
	public static long getFileSize(String filePath)
	{
		// -1 marks an empty path, distinct from 0 for a missing file. An existing empty file also
		// gives 0, so 0 alone does not prove absence.
		long result = -1;
		
		if (StringUtils.isEmpty(filePath))
		{
			logger.warn("file path is empty");
			return result;
		}
		
		File file = new File(filePath);
		if (file.exists())
		{
		    result = file.length();
		}
		else
		{
			// file does not exist, return size of 0
			result = 0;
		}
		
		return result;
	}
	
	/** 
	 * Compress the given files in a zip file 
	 * @param filenames 
	 */
	private static void zipFile(String[] filenames) 
	{ 
		// Writes every listed file into outfile.zip in the working directory, one entry per file,
		// named by its bare file name. An IOException is printed and stops the remaining files.
		byte[] buf = new byte[1024]; 
		
		try 
		{ 
			String outFilename = "outfile.zip"; 
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

			// Compress the files 
			for (int i=0; i<filenames.length; i++) 
			{ 
				FileInputStream in = new FileInputStream(filenames[i]); 
				File file = new File(filenames[i]);
			
				// Add ZIP entry to output stream. 
				out.putNextEntry(new ZipEntry(file.getName())); 
				int len;
				// Transfer bytes from the file to the ZIP file 
				while ((len = in.read(buf)) > 0) 
				{ 
					out.write(buf, 0, len); 
				} 
				
				// Complete the entry 
				out.closeEntry(); 
				in.close(); 
			} 
			// Complete the ZIP file 
			out.close(); 
		} 
		// file does not exist, catch any other exceptions 
		catch (IOException e) 
		{ 
			e.printStackTrace();
		} 
	}
	
	/**
	 * zip up a file
	 * @param filepath - full path to the file that we want to zip
	 * @return an array of bytes to get the zip file back
	 * @throws IOException - handle any errors
	 */

	public static byte[] zipFile(String filepath) throws IOException
	{
		
		// The output goes to <name>_out.zip in the working directory, not beside the source, and
		// stays on disk after its bytes are returned. For example, /tmp/a.txt gives a.txt_out.zip.
		// A missing source gives null, not an exception.
		FileInputStream in = null;
		ZipOutputStream out = null;
		byte[] buf = new byte[1024]; 
		
		File file = new File(filepath); 
		if (file.exists() == false) 
		{
			System.err.println("file does not exist: " + filepath); 
			return null;
		}
		
		String fileName = file.getName();

		String outFilename = fileName + "_out.zip";
		out = new ZipOutputStream(new FileOutputStream(outFilename));
		try
		{
		in = new FileInputStream(filepath);
		 
		// Add ZIP entry to output stream. 
		out.putNextEntry(new ZipEntry(fileName)); 
		int len;
		// Transfer bytes from the file to the ZIP file 
		while ((len = in.read(buf)) > 0) 
		{ 
			out.write(buf, 0, len); 
		} 
		
		// Complete the entry 
		out.closeEntry(); 
		in.close(); 
	
		// Complete the ZIP file 
		out.close(); 
	
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			out.close();
		}
		Path path = Paths.get(outFilename);
		byte[] data = Files.readAllBytes(path);

		return data;
	}


	/**
	 * Compares line by line, ignoring case and skipping lines that StringUtils.isCommentLine
	 * accepts. The files are equal only if both run out of non-comment lines at the same time.
	 */
	public static boolean areFilesEqual(String fileOne, String fileTwo) throws Exception {

			File f1 = new File(fileOne);
			File f2 = new File(fileTwo);

			BufferedReader reader1 = null;
			BufferedReader reader2 = null;
			boolean returnVal = true;
			try {
			FileReader fR1 = new FileReader(f1);
			reader1 = new BufferedReader(fR1);
			FileReader fR2 = new FileReader(f2);

			reader2 = new BufferedReader(fR2);

			String line1 = null;
			String line2 = null;

			while (true) {
				line1 = getNextNonCommentLine(reader1);
				line2 = getNextNonCommentLine(reader2);

				if (line1 == null) {
					// equal only if the second file ended as well
					returnVal = line2 == null;
					break;
				}

				// line2 is null here when the second file is shorter, and equalsIgnoreCase(null)
				// gives false.
				if(!line1.equalsIgnoreCase(line2)){
					returnVal = false;
					break;
				}
			}

		} finally {
			if (reader1 != null) {
				reader1.close();
			}
			if (reader2 != null) {
				reader2.close();
			}
		}

		return returnVal;
	}

	/**
	 * Returns the next non-comment line, or null at end of stream.
	 */
	private static String getNextNonCommentLine(BufferedReader reader) throws IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			return line;
		}
		while(StringUtils.isCommentLine(line))
		{
			line = reader.readLine();
			if (line == null)
			{
				return line;
			}
		}
		return line;
	}


	/**
	 * Replaces origFileName with origFileName plus fileSuffix, deleting the original only if the
	 * new file exists. For example, data.csv with suffix .new has data.csv.new renamed to
	 * data.csv.
	 */
	public static void removeOldSingleFileAndRename(String origFileName, Logger logger, String fileSuffix) throws Exception {
		logger.info("=============================================================================================");
		logger.info("                                                                                             ");
		logger.info("Renaming new file and removing old file...");
		File origFile = new File(origFileName);
		String newFileName = origFileName + fileSuffix;
		File newFile = new File(newFileName);

		if (newFile.exists() == false) {
			logger.error("removeOldSingleFileAndRename: cannot find file=[{}], therefore not deleting original file", newFileName);
		} else {
			origFile.delete();
			logger.debug("deleted {}", origFile);

			newFile.renameTo(new File(origFileName));
			logger.debug("renamed {} to {}", newFileName, origFile);
		}
	}

	/**
	 * Makes two passes over one listing. The first deletes every file whose name lacks the suffix,
	 * which frees the target names. The second strips the suffix from the rest, so a_new.csv with
	 * _new becomes a.csv. replace removes every occurrence of the suffix in the name.
	 */
	public static void removeOldFilesAndRename(String tuplesDirName, Logger logger, String fileSuffix) throws Exception {
		logger.info("=============================================================================================");
		logger.info("                                                                                             ");
		logger.info("Renaming new tuple files and removing old files...");
		File tuplesDir = new File(tuplesDirName);
		File[] tupleFiles = tuplesDir.listFiles();
		
		for (File tupleFile : tupleFiles) {
			String fileName = tupleFile.getName();
			if (!fileName.contains(fileSuffix)) {
				tupleFile.delete();
				logger.debug("deleted {}", fileName);
			}
		}

		for (File tupleFile : tupleFiles) {
			String fileName = tupleFile.getName();
			if (fileName.contains(fileSuffix)) {
				String filePath = tuplesDirName + File.separator + fileName.replace(fileSuffix, "");
				tupleFile.renameTo(new File(filePath));
				logger.debug("renamed {} to {}", fileName, filePath);
			}
		}
	}

	/**
	 * verify that a file exists (doesn't check anything else)
	 * @param filePath path to the file
	 * @return true - if exists, false - otherwise
	 */
	public static boolean checkFileExists(String filePath)
	{
		// An empty path counts as missing.
		if (StringUtils.isEmpty(filePath))
		{
			System.err.println("File path is empty:" + filePath);
			return false;
		}
		
		File file = new File(filePath);
		if (file.exists() == false)
		{
			System.err.println("File does not exist: " + filePath);
			return false;
		}
		
		return true;
	}

    
    /**
      * Load properties from *.properties file.
     * @param propertiesFileName - properties file name
     * @return the properties that were loaded from the file
     * @throws Exception error
     */
	public static Properties loadPropertiesFromFile(String propertiesFileName) throws Exception {
    	
    	// A missing file gives null rather than an exception, so callers must check for null.
    	File propertiesFile = new File(propertiesFileName);
    	if(!propertiesFile.exists()) {
    		String msg = propertiesFileName + " does not exist";
    		logger.info(msg);
    		return null;
    	}
    	
    	Properties properties = new Properties();
    	try (FileInputStream in = new FileInputStream(propertiesFileName)) {
    		properties.load(in);
    	}
    	
    	logger.info("File=" + propertiesFileName + "\n" + "Properties loaded successfully:\n{}", properties);
    	
    	return properties;
    }

	/**
	 * Load properties from *.properties file in the same order they appear in the file.
	 * @param propertiesFileName - properties file name
	 * @return the properties that were loaded from the file
	 * @throws Exception error
	 */
	public static OrderedProperties loadOrderedPropertiesFromFile(String propertiesFileName) throws Exception {

		// A missing file gives null, the same as in loadPropertiesFromFile.
		File propertiesFile = new File(propertiesFileName);
		if(!propertiesFile.exists()) {
			String msg = propertiesFileName + " does not exist";
			logger.info(msg);
			return null;
		}

		OrderedProperties properties = new OrderedProperties();
		try (FileInputStream in = new FileInputStream(propertiesFileName)) {
			properties.load(in);
		}

		logger.info("File=" + propertiesFileName + "\n" + "Properties loaded successfully:\n{}", properties);
		logger.info(properties.toString());

		return properties;
	}

	public static void writeTextFile(String fileName, String fileData) throws Exception {

		// FileWriter overwrites any existing file and uses the platform default charset.
		BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName));

		fileWriter.write(fileData);

		fileWriter.close();
	}
}
