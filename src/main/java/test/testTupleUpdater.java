/*
 * Drives the tuple and statics updaters from JUnit by calling their main methods with argument
 * arrays, one test per scenario. Every TupleFilesUpdater call passes six positional arguments in a
 * fixed order: database connection string, user, password, tuples directory, _db_tables.csv path
 * and update_db_names.csv path. Optional key:value entries such as outputAsArc, account_name and
 * useEncryption may follow. Connection strings appear in two forms, host:port:sid and
 * //host:port/service. None of the tests assert anything, and each depends on a reachable database
 * and on local Windows paths.
 */
package test;

import com.evvirex.agentSimulator.simulator.statics.StaticsFileUpdater;
import com.evvirex.agentSimulator.simulator.tuplesUpdater.TupleFilesUpdater;
import com.evvirex.agentSimulator.simulator.util.ArgumentsParser;

import org.junit.Test;

public class testTupleUpdater {
    @Test
    public void nls() throws Exception {
        // Only one option follows the six positional arguments, so account_name and useEncryption
        // are not passed.
        TupleFilesUpdater.main(new String[]{
                "172.16.10.20:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\nls\\tuples"
                ,"C:\\temp\\nls\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:true"});
    }

    @Test
    public void test2() throws Exception {
        // Options are given in a different order across tests: account_name comes before
        // outputAsArc here and after it in testWin_8_13.
        TupleFilesUpdater.main(new String[]{
                "172.16.13.240:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Demo-Windows-Large_1\\tuples"
                ,"C:\\temp\\Demo-Windows-Large_1\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"account_name:test_1"
                ,"outputAsArc:true"});
    }

    @Test
    public void DemoWindowsMediumAG81() throws Exception {
        // Reads from a tuples_nonArc directory and passes account_name but no outputAsArc entry.
        TupleFilesUpdater.main(new String[]{
                "172.16.14.129:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\AG9.0_arc_conn_with_4_sessions\\SpOutput\\tuples_nonArc"
                ,"C:\\temp\\AG9.0_arc_conn_with_4_sessions\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"account_name:demo"});
    }

    @Test
    public void DemoWindowsLargeAG8() throws Exception {
        // Passes no options at all, so whatever defaults TupleFilesUpdater applies when an option
        // is absent take effect.
        TupleFilesUpdater.main(new String[]{
                "172.16.14.48:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Demo-Windows-Large-AG8-0\\SpOutput\\tuples"
                ,"C:\\temp\\Demo-Windows-Large-AG8-0\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"});
    }

    @Test
    public void availability() throws Exception {
        // The only call passing all three options together; the inline comments name the first
        // three positional arguments.
        TupleFilesUpdater.main(new String[]{
                "172.16.13.240:1521:evvirex" //connStr
                ,"evvirex"//user
                ,"<password>"//pwd
                ,"C:\\temp\\Demo-Windows-Large-AG8-0\\SpOutput\\tuples"
                ,"C:\\temp\\Demo-Windows-Large-AG8-0\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"account_name:test_1"
                ,"outputAsArc:true"
                ,"useEncryption:true"});

    }
    @Test
    public void DemoWindowsLargeAG81_prc() throws Exception {
        // Differs from DemoWindowsLargeAG8 only in the scenario directory.
        TupleFilesUpdater.main(new String[]{
                "172.16.14.48:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Demo-Windows-Large-AG8-1_prc\\SpOutput\\tuples"
                ,"C:\\temp\\Demo-Windows-Large-AG8-1_prc\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"});

    }
    @Test
    public void Scalability_Server9() throws Exception {
        // Both flags are set to false explicitly, as two separate array entries on one line.
        TupleFilesUpdater.main(new String[]{
                "172.16.14.48:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Scalability_Server9.0\\SpOutput\\tuples"
                ,"C:\\temp\\Scalability_Server9.0\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:false","useEncryption:false"});
    }
    @Test
    public void accumolatedON() throws Exception {
        // Like DemoWindowsLargeAG8, this passes no options and reads from a tuples_non_arc
        // directory.
        TupleFilesUpdater.main(new String[]{
                "172.16.10.20:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Scalability_Server9.0_AG9.0\\SpOutput\\tuples_non_arc"
                ,"C:\\temp\\Scalability_Server9.0_AG9.0\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"});
    }

    @Test
    public void onlyEncrypt() throws  Exception{
        // Both outputAsArc and useEncryption are set to true; this is the same option set as
        // availability without account_name.
        TupleFilesUpdater.main(new String[]{
                "172.16.40.174:1521:evvirex"
                ,"evvirex"
                ,"<password>"
                ,"C:\\temp\\Demo-Windows-Large-AG8-1_prc\\SpOutput\\tuples"
                ,"C:\\temp\\Demo-Windows-Large-AG8-1_prc\\SpOutput\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:true","useEncryption:true"});

    }


    @Test
    public void test() throws Exception {

        String path = "C:\\dev\\test-agent-simulator\\scenarios\\test";
        String connStr = "//172.16.10.20:1521/evvirex";
        String user = "evvirex";
        String pwd = "<password>";

        boolean outputAsArc = true;

        // The file paths are built from path; for example, path + "\\tuples" gives
        // C:\dev\test-agent-simulator\scenarios\test\tuples. Concatenating the boolean yields the
        // entry "outputAsArc:true".
        TupleFilesUpdater.main(new String[]{
                 "//172.16.10.20:1521/evvirex" //connStr
                ,"evvirex"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:"+outputAsArc});
    }


    @Test
    public void testWinLargeMyEvvirex() throws Exception {

        String path = "C:\\seagull\\scenarioPlanner_accesories\\scenarios_for_wiki\\Demo201506";
        String scenarioName = "Demo-Windows-Large-AG8-1_Siebel_prc\\SpOutput";
        // scenarioName already contains a subdirectory, so path ends in
        // ...\Demo201506\Demo-Windows-Large-AG8-1_Siebel_prc\SpOutput.
        path = path + "\\" + scenarioName;
        String connStr = "//203.0.113.10:1521/evvirex";
        String user = "utaternity";
        String pwd = "<password>";
        boolean outputAsArc = false;

        // With outputAsArc false, the last entry becomes "outputAsArc:false"; account_name is set
        // to Demo.
        TupleFilesUpdater.main(new String[]{
                 "//203.0.113.10:1521/evvirex" //connStr
                ,"utaternity"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"account_name:Demo"
                ,"outputAsArc:"+outputAsArc});
    }

    @Test
    public void testWinMediumMyEvvirex() throws Exception {

        String path = "C:\\seagull\\scenarioPlanner_accesories\\scenarios_for_wiki\\Demo201506";
        String scenarioName = "Demo-Windows-Medium-AG8-1\\SpOutput";
        path = path + "\\" + scenarioName;
        String connStr = "//203.0.113.10:1521/evvirex";
        String user = "utaternity";
        String pwd = "<password>";
        boolean outputAsArc = false;

        // Same call shape as testWinLargeMyEvvirex; only the scenario directory differs.
        TupleFilesUpdater.main(new String[]{
                "//203.0.113.10:1521/evvirex" //connStr
                ,"utaternity"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"account_name:Demo"
                ,"outputAsArc:"+outputAsArc});
    }

    @Test
    public void testWinLarge_E() throws Exception {

        String path = "E:\\DemoUsa\\Robots\\Scenarios";
        String scenarioName = "Demo-Windows-Medium-AG8-1_cpy\\SpOutput";
        path = path + "\\" + scenarioName;
        String connStr = "//172.16.40.179:1521/evvirex";
        String user = "evvirex";
        String pwd = "<password>";
        boolean outputAsArc = false;
        String accountName="Alpha";

        // The option key comes from the enum constant's name(), giving "account_name:Alpha", which
        // is the same key other tests write as a literal; no outputAsArc entry is passed.
        TupleFilesUpdater.main(new String[]{
                "//172.16.40.179:1521/evvirex" //connStr
                ,"evvirex"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,TupleFilesUpdater.ParamNames.account_name.name()+":"+accountName});
    }


    @Test
    public void testWin_8_13() throws Exception {

        String path = "C:\\seagull\\scenarioPlanner_accesories\\scenarios_for_wiki\\Demo201506";
        String scenarioName = "Demo-Windows-Medium-AG8-1_test";
        // Appending "\\SpOutput" in a second step gives the same path shape as the one-line
        // scenario names above.
        scenarioName += "\\SpOutput";
        path = path + "\\" + scenarioName;
        String connStr = "//172.16.8.13:1521/evvirex";
        String user = "evvirex";
        String pwd = "<password>";
        String accountName = "Default account";
        boolean outputAsArc = true;

        // The account name contains a space, but it is passed as one array element, so the value
        // stays "Default account" without any shell splitting.
        TupleFilesUpdater.main(new String[]{
                 "//172.16.8.13:1521/evvirex" //connStr
                ,"evvirex"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:"+outputAsArc, "account_name:Default account"});
    }

    @Test
    public void testWin_utest() throws Exception {

        String path = "E:\\temp\\Demo-Windows-Large-AG8-1_prc";
        String scenarioName = "SpOutputCopy";
        // Here the scenario name is the output directory itself, so path is
        // E:\temp\Demo-Windows-Large-AG8-1_prc\SpOutputCopy.
        path = path + "\\" + scenarioName;
        String connStr = "//db-host.example:1521/evvirex";
        String user = "utaternity";
        String pwd = "<password>";
        String accountName = "Demo";
        boolean outputAsArc = true;

        TupleFilesUpdater.main(new String[]{
                 "//db-host.example:1521/evvirex" //connStr
                ,"utaternity"//user
                ,"<password>"//pwd
                ,path+"\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:"+outputAsArc, "account_name:Demo"});
    }

    @Test
    public void test_ArcTransform() throws Exception {

        String path = "C:\\dev\\test-agent-simulator\\Scenarios\\testArcTransform";
        String scenarioName = "SpOutput";
        path = path + "\\" + scenarioName;
        String connStr = "//172.16.10.20:1521/evvirex";
        String user = "evvirex";
        String pwd = "<password>";
        String accountName = "Default account";
        boolean outputAsArc = true;

        // Same option set as testWin_8_13, pointed at the testArcTransform scenario.
        TupleFilesUpdater.main(new String[]{
                "//172.16.10.20:1521/evvirex" //connStr
                ,"evvirex"//user
                ,"<password>"//pwd
                ,path + "\\tuples"
                ,path + "\\_db_tables.csv"
                ,"C:\\dev\\test-agent-simulator\\update_db_names.csv"
                ,"outputAsArc:" + outputAsArc, "account_name:Default account"});
    }

    @Test
    public void test_StaticsFileUpdater() throws Exception {

        String path = "C:\\dev\\test-agent-simulator\\Scenarios\\test";
        String scenarioName = "SpOutput";
        path = path + "\\" + scenarioName;
        String connStr = "//172.16.8.13:1521/evvirex";
        String user = "evvirex";
        String pwd = "<password>";
        String accountName = "Default account";

        // StaticsFileUpdater takes five positional arguments: connection string, user, password,
        // the statics file under the stats directory, and a CSV name given without any directory.
        StaticsFileUpdater.main(new String[]{
                connStr
                ,user
                ,pwd
                ,path+"\\stats\\_1_Statics.txt"
                ,"staticAttributesDynamicIds.csv"});
    }

    @Test
    public void testExctractParms() throws Exception {
        // Exercises key:value parsing directly, using the log from prepareLog and the ParamNames
        // enum. The key "account" differs from the account_name key used elsewhere, and "blueray"
        // has no colon at all. With no assertion, the test fails only if parsing throws.
        ArgumentsParser.parseKeyValue(new String[]{"account:myAcc", "blueray"}, TupleFilesUpdater.prepareLog(), TupleFilesUpdater.ParamNames.class);
    }




}
