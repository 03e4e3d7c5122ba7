/*
 * Walks a directory tree depth-first to print it, or to replace strings in file contents and in
 * file and directory names. A properties file becomes an ordered map of search strings to
 * replacements. That map drives content edits, either over the whole file or over matching lines
 * only, and then renames entries whose names contain a key. Contents and renames use different
 * spellings: in names, spaces in the replacement become '+'. Child entries are handled before the
 * directory that holds them is renamed.
 */
package com.evvirex.agentSimulator.simulator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecursiveFileIteration {

    /**
     * Requires at least one argument and exits with status -1 otherwise. Only args[0] is used, as
     * the root directory to list.
     */
    public static void main(String[] args) {

        if ((args != null && args.length > 0)) {
            System.out.println("Executing program with following parameters: ");
            for (String arg : args) {
                System.out.println(arg);
            }
        } else {
            System.err.println("No parameters given! aborting...");
            System.exit(-1);

        }
           String dirName = args[0];

        File currentDir = new File(dirName);
        displayDirectoryContents(currentDir);
    }

    /**
     * Prints each directory before descending into it. listFiles returns null for a non-directory
     * or an unreadable path, and that branch simply ends.
     */
    public static void displayDirectoryContents(File dir) {
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isDirectory()) {
                    System.out.println("directory:" + file.getCanonicalPath());
                    displayDirectoryContents(file);
                } else {
                    System.out.println("     file:" + file.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true. An IOException stops processing of the remaining entries in this
     * directory, and the stack trace is printed.
     */
    public static boolean strReplaceDirectoryAndFiles(File dir,
                                                      Map<String, String> strForReplaceMap,
                                                      String optionalConditionForReplaceInFile) {
        try {
            System.out.println("going to list files for dir=" + dir.getName());
            File[] files = dir.listFiles();
            if (files == null) return true;
            for (File file : files) {
                // The subtree is processed before the directory itself is renamed, so the child
                // File objects still point at valid paths while they are edited.
                if (file.isDirectory()) {
                    System.out.println("directory:" + file.getCanonicalPath());
                    boolean res = strReplaceDirectoryAndFiles(file, strForReplaceMap, optionalConditionForReplaceInFile);
                    System.out.println(res);
                    renameIfNeeded(strForReplaceMap, file);
                } else {
                    // A .csv file gets line-level edits only when a condition string is given.
                    // Every other file, or any file when the condition is empty, gets
                    // whole-content replacement.
                    if (!StringUtils.isEmpty(optionalConditionForReplaceInFile) && file.getName().endsWith("csv")) {
                        replaceFileLineByLine(file, strForReplaceMap, optionalConditionForReplaceInFile);
                    } else {
                        replaceFileContents(file, strForReplaceMap);
                    }
                    renameIfNeeded(strForReplaceMap, file);

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Turns spaces in the replacement into '+' and applies each matching key in turn to the
     * evolving name. For example, the key "X" with the value "New App" turns "app_X.csv" into
     * "app_New+App.csv". A failed rename is reported, but later keys still work on the new name.
     */
    private static void renameIfNeeded(Map<String, String> strForReplaceMap, File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        String fileName = file.getName();

        // remove the fileName from the canonicalPath so we would have only the PATH
        int indexOfFileName = canonicalPath.length() - fileName.length();
        // Keeps the parent path with its trailing separator. For example, "/data/app_X.csv" minus
        // the 9-character name gives "/data/".
        canonicalPath = canonicalPath.substring(0, indexOfFileName);
        System.out.println("renameIfNeeded: origFileName=" + fileName);

        for (String s : strForReplaceMap.keySet()) {
            if (fileName.contains(s)) {
                String replacement = strForReplaceMap.get(s).replaceAll(" ", "+");
                String newFileName = fileName.replace(s, replacement);

                System.out.println("renameIfNeeded: newName=" + newFileName);
                File newPath = new File(canonicalPath + newFileName);
                if (!file.renameTo(newPath)) {
                    System.err.println("renameIfNeeded: failed to rename into file=" + newFileName + ", path=" + canonicalPath + newFileName);
                    System.err.println("'old' file=" + file.getCanonicalPath());
                    System.err.println("'new' file=" + newPath.getCanonicalPath());

                }
                // Later keys are matched against the already-renamed name and File object.
                fileName = newFileName;
                file = newPath;
            }
        }

    }

    /**
     * Reads the whole file, rewrites it with every map entry applied in map order, and writes it
     * back only if something changed.
     */
    private static void replaceFileContents(File editFile, Map<String, String> strForReplaceMap) throws IOException {


        BufferedReader reader = new BufferedReader(new FileReader(editFile));
        String line = "";
        String oldContent = "";

        while ((line = reader.readLine()) != null) {
            // Every line is rejoined with "\r\n", including the last one. Because the same
            // normalized text is the baseline for the change check, a file with no matches is left
            // untouched even if its line endings differ.
            oldContent = oldContent + line + "\r\n";
        }

        reader.close();

        //Replacing oldString with newString in the oldContent
        String newContent = oldContent;
        for (String s : strForReplaceMap.keySet()) {
            // replaceAll treats each key as a regular expression and each value as a replacement
            // pattern, so '.', '$' or '\' carry regex meaning here. File names, by contrast, use
            // literal replace.
            newContent = newContent.replaceAll(s, strForReplaceMap.get(s));
            // undo the replacement inside the word "disappeared"
            if (s.equals("sap")){
                // For example, with "sap" mapped to "XYZ", "disappeared" first becomes
                // "diXYZpeared", and this pattern restores it.
                String bug = "di" + strForReplaceMap.get(s) + "peared";
                newContent = newContent.replaceAll(bug, "disappeared");

            }
        }

        // No write happens when the content is unchanged, which leaves the file's timestamp alone.
        if (org.apache.commons.lang3.StringUtils.equals(newContent, oldContent)) {
            System.out.println("No changes made to file: " + editFile.getName());
            return;
        }

        System.out.println("File modified: " + editFile.getName());

        //Rewriting the input text file with newContent
        FileWriter writer = new FileWriter(editFile);


        writer.write(newContent);


        //Closing the resources
        writer.close();

    }

    /**
     * Only lines that contain the condition as a literal substring get the regex replacements.
     * Other lines are copied through, and all lines are rejoined with "\r\n".
     */
    private static void replaceFileLineByLine(File editFile, Map<String, String> strForReplaceMap, String conditionForReplace) throws IOException {


        BufferedReader reader = new BufferedReader(new FileReader(editFile));
        String oldContent = "";
        String newContent = "";
        String line = "";

        while ((line = reader.readLine()) != null) {
            oldContent = oldContent + line + "\r\n";
            if (line.contains(conditionForReplace)) {
                for (String s : strForReplaceMap.keySet())
                    line = line.replaceAll(s, strForReplaceMap.get(s));
            }
            newContent = newContent + line + "\r\n";
        }

        reader.close();

        if (org.apache.commons.lang3.StringUtils.equals(newContent, oldContent)) {
            System.out.println("No changes made to file");
            return;
        }

        System.out.println("File modified: " + editFile.getName());

        //Rewriting the input text file with newContent
        FileWriter writer = new FileWriter(editFile);


        writer.write(newContent);


        //Closing the resources
        writer.close();

    }

    /**
     * A missing properties file yields null from the loader. Then only a message is printed and
     * nothing in the tree is touched.
     */
    public static void strReplaceDirectoryAndFiles(String path, String propFile, String conditionForReplace) throws Exception {


		File currentDir = new File(path);
		OrderedProperties properties = FileUtil.loadOrderedPropertiesFromFile(propFile);
		if (properties == null) {
            System.out.println("***********************\n" + "No properties to load from file=" + propFile + "\n" + "**********************");
		} else {
			// A LinkedHashMap keeps the order in which names come from stringPropertyNames, and
			// replacements are later applied in that order.
			LinkedHashMap<String, String> replaceMap = new LinkedHashMap<String, String>();
			for (String name : properties.stringPropertyNames()) {
                String value = properties.getProperty(name);

				// register each pair with "@@" turned into spaces, then again with "+" turned into spaces
				name = name.replaceAll("@@", " ");
	            value = value.replaceAll("@@", " ");
				replaceMap.put(name, value);
				// When only the value contains '+', the second put overwrites the first value. For
				// example, "my@@app=new+app" ends with the single entry "my app"->"new app".
				name = name.replaceAll("\\+", " ");
				value = value.replaceAll("\\+", " ");
	            replaceMap.put(name, value);
            }
            System.out.println("map="+replaceMap);
            strReplaceDirectoryAndFiles(currentDir, replaceMap, conditionForReplace);
        }
	}
	}
