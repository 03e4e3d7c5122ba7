package test;

import com.evvirex.agentSimulator.simulator.util.RecursiveFileIteration;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Every test here reads and writes fixed paths on an E: drive with backslash separators, so they
 * only run on a Windows machine that has that model tree.
 */
public class TestRecursiveFileIteration {


	@Test
	public void testDisplayAMC() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		
		
		String dirName= "Agency Mission Critical";
		
		path+="\\"+dirName;
		
		// The whole monitor directory path is passed as the single program argument.
		RecursiveFileIteration.main(new String[]{path});

	}
	
	/**
	 * Copies the directory of the source monitor and replaces the source monitor with the target monitor
	 * in all monitor files, using the property file of the account.
	 */
	@Test
	public void testReplaceMonitorA_to_MonitorB() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String origMonitor="Allscripts_for_mobile";
		String newMonitor="Insurance";
		String account="Insurance";
		
		String dirFrom= origMonitor+"_orig";
		String resultDirName= newMonitor+"_from_"+origMonitor;
		
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		
		/**
		 * The property file name must be set correctly!
		 */
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+account+"\\"+newMonitor+"_from_"+origMonitor+".prop";
		
		
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		// The replacement works on the copy, so the "_orig" source tree stays untouched. If the
		// result directory already exists, the copy merges into it and overwrites files with the
		// same name.
		FileUtils.copyDirectory(from, to);	
		
		// Passing null gives no condition; the SAP-based tests pass "SAP" instead.
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);

	}
	
	
	
	/**
	 * Runs copy of the directory for SAP for specific the account and replaces SAP in all monitor files. 
	 */
	@Test
	public void testReplaceAccountFromPropFile() throws Exception {
		String accountName="Legal";//Change as needed
		
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig";
		// With accountName "Legal" the copy goes to monitors\Legal_from_SAP_orig.
		String resultDirName= accountName+"_from_"+dirFrom;
		
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_from_SAP.prop";
		String optionalConditionForReplaceInFile= "SAP";
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
		
		/**
		 * Special attribute replace
		 */
		
		propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_forNonSap.prop";
		optionalConditionForReplaceInFile= null;
		
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo+"\\"+"Demo-Windows-Large-AG8-1_prc", propFile, optionalConditionForReplaceInFile);
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo+"\\"+"Demo-Windows-Medium-AG8-1", propFile, optionalConditionForReplaceInFile);
		
		/**
		 * Special map replace
		 */

		replaceAccountMapping(path, accountName);

	}
	
	
	
	/**
	 * Runs copy of the directories (of the map for SAP) and replaces SAP in all map files with another account
	 *  
	 */
	@Test
	public void testReplaceAccountMappingFromPropFile() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String accountName="Healthcare";//Change as needed
		replaceAccountMapping(path, accountName);
	}
	
	
	/**
	 * Copies the SAP mapping directory for the account and replaces the subnet and department mappings in it.
	 * @param path
	 * @param accountName
	 * @throws Exception
	 */
	public void replaceAccountMapping (String path, String accountName) throws Exception{
		
		// Each account gets its own copy, e.g. "Healthcare" yields
		// monitors\Healthcare_from_SAP_orig_mapping.
		String dirFrom= "SAP_orig_mapping";
		String resultDirName= accountName+"_from_"+dirFrom;
		
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		
		
		String attribute="subnet";		
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_from_SAP_"+attribute+".prop";
		String optionalConditionForReplaceInFile= null;		
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
		
		// The department pass runs on the same copy after the subnet pass, so it sees the subnet
		// pass's output. Both prop files must exist under the account folder.
		attribute="department";
		propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_from_SAP_"+attribute+".prop";
		optionalConditionForReplaceInFile= null;
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);

	}

	
	
	/**
	 * Iteration over file tree for replacing file with property file.
	 * Runs copy of the directory for SAP for specific the account and replaces SAP in all monitor files. 
	 */
	@Test
	public void testReplaceFederalFromPropFile() throws Exception {
		String accountName="Federal";//Change as needed
		
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig";
		String resultDirName= accountName+"_from_"+dirFrom;
		
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		
		/**
		 * The property file name must be set correctly!
		 */
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_from_SAP.prop";
		String optionalConditionForReplaceInFile= "SAP";
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
		
		/**
		 * Special attribute replace
		 */
		
		propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+"_forNonSap.prop";
		optionalConditionForReplaceInFile= null;
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo+"\\"+"Demo-Windows-Large-AG8-1_prc", propFile, optionalConditionForReplaceInFile);
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo+"\\"+"Demo-Windows-Medium-AG8-1", propFile, optionalConditionForReplaceInFile);


	}
	
	/**
	 * Iteration over file tree for replacing department mapping from SAP to another acccount.
	 */
	@Test
	public void testReplaceFederalDepMappingFromPropFile() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig_mapping";
		String accountName="Federal";//Change as needed
		String resultDirName= accountName+"_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		/**
		 * The property file name must be set correctly!
		 */
		String DEPARTMENT_PROP="_from_SAP_department.prop";
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+DEPARTMENT_PROP;
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	
	/**
	 * Iteration over file tree for replacing subnet mapping from SAP to another acccount.
	 */
	@Test
	public void testReplaceFederalSubnetMappingFromPropFile() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig_mapping";
		
		String accountName="Federal";//Change as needed
		String resultDirName= accountName+"_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		/**
		 * The property file name must be set correctly!
		 */
		String SUBNET_PROP="_from_SAP_subnet.prop";
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+accountName+"\\"+accountName+SUBNET_PROP;
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	/**
	 * Iteration over file tree for replacing file with property file.
	 * Runs copy of the directory for SAP for specific the account and replaces SAP in all monitor files. 
	 */
	@Test
	public void testReplaceInsuranceFromPropFile() throws Exception {
		
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig";
		String resultDirName= "Insurance_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		/**
		 * The property file name must be set correctly!
		 */
		String propFile="E:\\DemoUsa\\Model\\monitors\\Insurance\\insurance_from_SAP.prop";
		String optionalConditionForReplaceInFile= "SAP";
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	
	/**
	 * Runs copy of the directory for Salesforce and replaces the salesforce to onedrive. 
	 */
	@Test
	public void testReplaceSalesforceIntoOneDriveFromPropFileTest() throws Exception {
		
		String path= "E:\\DemoUsa\\Model\\monitors";
		String origMonitor="Salesforce.com";
		String newMonitor="OneDrive";
		String dirFrom= origMonitor+"_orig";
		String resultDirName= newMonitor+"_from_"+origMonitor;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		
		// Unlike the account tests, this prop file sits directly in the monitors folder, not under
		// an account folder.
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+newMonitor+"_from_"+origMonitor+".prop";
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);

	}

	
	@Test
	public void testReplaceBranchPortalIntoAgencyPortalFromPropFileTest() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String origMonitor="BranchPortal";
		String newMonitor="AgencyPortal";
		String dirFrom= origMonitor+"_orig";
		String resultDirName= newMonitor+"_from_"+origMonitor;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		String propFile="E:\\DemoUsa\\Model\\monitors\\"+newMonitor+"_from_"+origMonitor+".prop";
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	@Test
	public void testReplaceLegalBranchPortalFromPropFileTest() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		// The source here is a directory named "test", not an "_orig" copy.
		String dirFrom= "test";
		String resultDirName= "Legal_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		// The Legal folder holds a prop file named for OneDrive and BranchPortal, and this test
		// uses it.
		String propFile="E:\\DemoUsa\\Model\\monitors\\Legal\\OneDrive_from_BranchPortal.prop";
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	/**
	 * Iteration over file tree for replacing file with property file.
	 * Runs copy of the directory for SAP for specific the account and replaces SAP in all monitor files. 
	 */
	@Test
	public void testReplaceLegalFromPropFile() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig";
		String resultDirName= "Legal_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		/**
		 * The property file name must be set correctly!
		 */
		
		String propFile="E:\\DemoUsa\\Model\\monitors\\Legal\\iManage_from_SAP.prop";
		String optionalConditionForReplaceInFile= "SAP";
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}
	
	/**
	 * Iteration over file tree for replacing file with property file of mapping from SAP department to Legal Department.
	 */
	@Test
	public void testReplaceLegalDepMappingFromPropFile() throws Exception {
		String path= "E:\\DemoUsa\\Model\\monitors";
		String dirFrom= "SAP_orig_mapping";
		String resultDirName= "Legal_from_"+dirFrom;
		String pathFrom= path+"\\"+dirFrom;
		String pathTo= path+"\\"+resultDirName;
		/**
		 * The property file name must be set correctly!
		 */
		String propFile="E:\\DemoUsa\\Model\\monitors\\Legal\\Legal_from_SAP_department.prop";
		String optionalConditionForReplaceInFile= null;
		File from = new File (pathFrom);
		File to = new File (pathTo);
		FileUtils.copyDirectory(from, to);	
		RecursiveFileIteration.strReplaceDirectoryAndFiles(pathTo, propFile, optionalConditionForReplaceInFile);
	}

}
