/*
 * Provides one static setter per target environment. Each setter overwrites the shared
 * CommonSetting fields (server host, database host, account, credentials) and, in some setters,
 * the matching Configuration fields. A setter writes only the fields it names, so anything it
 * skips, such as EPM_PORT, DB_SID or dbConn, keeps the value left by an earlier call or the
 * default. The order of calls therefore decides the final state. The last group stores a CSV file
 * path in ACCOUNT_NAME and sets DB_IP to null instead of naming a database host.
 */
package test;

import com.evvirex.agentSimulator.simulator.Configuration;

public class CommonSettingEnvs extends CommonSetting {

    /**
     * Touches no Configuration field, so Configuration.dbUser, dbPwd and dbConn stay as they were.
     */
    public static void setToYaakovServer() {
        EPM_IP = "workstation-a.example";
        DB_IP = "workstation-a.example";
        ACCOUNT_NAME = "test";
        DB_USER = "evvirex_9";
        DB_PWD = "<db-password>";
    }

    public static void setToGabiServer(){
        EPM_IP = "workstation-b.example";
        DB_IP = "workstation-b.example";
        ACCOUNT_NAME = "test";
        DB_USER = "dev_db";
        DB_PWD = "<db-password>";
    }
    public static void setToGabi_138_19_Server(){
        EPM_IP = "10.50.138.19";
        DB_IP = "10.50.138.19";
        ACCOUNT_NAME = "Simulator";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }

    public static void setTo_136_38_testSea(){
        EPM_IP = "10.50.136.38";
        DB_IP = "10.50.136.38";
        ACCOUNT_NAME = "testSea";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }
    public static void setTo_136_121_haim(){
        EPM_IP = "10.50.136.121";
        DB_IP = "10.50.136.121";
        ACCOUNT_NAME = "Installed_Application";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }
    public static void setTo_224_106_haim(){
        EPM_IP = "10.77.224.106";
        DB_IP = "10.77.224.106";
        ACCOUNT_NAME = "Default account";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }
    public static void setTo_oleg(){
        EPM_IP = "10.46.41.116";
        DB_IP = "10.46.41.116";
        ACCOUNT_NAME = "Default account";
        // No other setter assigns DB_SID, so the value set here persists for the rest of the run.
        DB_SID = "evvirex_90_pdb";
        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";

        // This uses the "//host:1521/name" form, while other setups use "host:1521:Evvirex"; the
        // two formats differ.
        Configuration.dbConn  = "//" + DB_IP + ":1521/" + DB_SID;
    }

    public static void setTo_136_38_Julia(){
        EPM_IP = "10.50.136.38";
        DB_IP = "10.50.136.38";
        ACCOUNT_NAME = "TeamAccount";
        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";
    }

    public static void setTo_136_38_Demo(){
        EPM_IP = "10.50.136.38";
        DB_IP = "10.50.136.38";
        ACCOUNT_NAME = "Demo";
        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";
        // This builds from whatever DB_SID currently holds: "evvirex" by default, or the value a
        // setup that sets DB_SID left behind.
        Configuration.dbConn  = "//" + DB_IP + ":1521/" + DB_SID;
    }

    /**
     * Unlike the fixed-account setters, this one resets EPM_PORT to 80 and writes the account name
     * to both ACCOUNT_NAME and Configuration.accountName. For example, passing "QA" sets both to
     * "QA".
     */
    public static void setTo_136_38(String accountName) {
        EPM_IP = "10.50.136.38";
        DB_IP = "10.50.136.38";
        EPM_PORT = 80;
        ACCOUNT_NAME = accountName;
        Configuration.accountName = accountName;
        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";
        // Uses the fixed database name "Evvirex" in the host:port:name form, ignoring DB_SID.
        Configuration.dbConn  = DB_IP + ":1521:Evvirex";

    }

    public static void setTo_137_13_Test(){
        EPM_IP = "10.77.137.13";
        DB_IP = "10.77.137.13";
        ACCOUNT_NAME = "Test";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }

    public static void setTo_137_13_Demo(){
        EPM_IP = "10.77.137.13";
        DB_IP = "10.77.137.13";
        ACCOUNT_NAME = "Demo";
        DB_USER = "evvirex";
        DB_PWD = "<db-password>";
    }

    /**
     * DB_IP is assigned first because dbConn, built at the end, concatenates its current value.
     * Moving this assignment lower would build the connection string from the previous host.
     */
    public static void setTo_Haim_136_121_QA(){
        DB_IP = "10.50.136.121";

        EPM_IP = "10.50.136.121";
        EPM_PORT = 443;

        ACCOUNT_NAME = "QA";
        Configuration.accountName = "QA";

        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";
        Configuration.dbConn  = DB_IP + ":1521:Evvirex";
    }

    /**
     * The database and the server are on different hosts here, and EPM_PORT is set to a
     * non-default value.
     */
    public static void setTo_v11_Demo(){

        DB_IP = "10.77.136.153";

        EPM_IP = "10.77.136.156";
        EPM_PORT = 60088;

        ACCOUNT_NAME = "Demo";
        Configuration.accountName = "Demo";

        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";
        Configuration.dbConn  = DB_IP + ":1521:Evvirex";
    }

    public static void setTo_224_124_AODataTestAccount(){
        DB_IP = "10.77.224.133";

        EPM_IP = "10.77.224.124";
        EPM_PORT = 80;

        ACCOUNT_NAME = "AODataTestAccount";
        Configuration.accountName = "AODataTestAccount";

        // Uses a different database user from the other setters. It is written to both DB_USER and
        // Configuration.dbUser so the two stay in step.
        DB_USER = "evvirex_pipeline_utest";
        Configuration.dbUser = "evvirex_pipeline_utest";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";

        Configuration.dbConn  = DB_IP + ":1521:Evvirex";
    }

    public static void setTo_224_190(){
        DB_IP = "saas-mngm.example";

        EPM_IP = "saas-epm03.example";
        EPM_PORT = 80;

        ACCOUNT_NAME = "Demo";
        Configuration.accountName = "Demo";

        DB_USER = "evvirex";
        Configuration.dbUser = "evvirex";
        DB_PWD = "<db-password>";
        Configuration.dbPwd = "<db-password>";

        Configuration.dbConn  = DB_IP + ":1521:Evvirex";
    }


    /**
     * Sets EPM_PORT to 443 but leaves every Configuration field untouched.
     */
    public static void setTo_utest_Evvirex(){
        EPM_IP = "test-epm.example";
        DB_IP = "test-db.example";
        ACCOUNT_NAME = "Evvirex";

        DB_USER = "utaternity";
        DB_PWD = "<db-password>";

        EPM_PORT = 443;
    }

    public static void setTo_utest_Demo() {
        EPM_IP = "test-epm.example";
        DB_IP = "test-db.example";
        ACCOUNT_NAME = "Demo";

        DB_USER = "utaternity";
        DB_PWD = "<db-password>";

        EPM_PORT = 443;
    }

    public static void setTo_utest_DemoDb_tables_file() {
        EPM_IP = "test-epm.example";
        // DB_IP is null, and DB_USER and DB_PWD keep the values from earlier calls. ACCOUNT_NAME
        // holds a Windows path to a CSV file in place of an account name.
        DB_IP = null;
        EPM_PORT = 443;

        ACCOUNT_NAME = "C:\\db_tables_simulator2\\db_Table-test-db.example-Demo.csv";
    }
    public static void setTo_utest_Healthcare_Db_tables_file() {
        EPM_IP = "test-epm.example";
        DB_IP = null;
        EPM_PORT = 443;

        ACCOUNT_NAME = "C:\\db_tables_simulator2\\db_Table-test-db.example-Healthcare.csv";
    }

    public static void setTo_MY_DEMO_Demo_Db_tables_file() {
        EPM_IP = "demo-epm.example";
        DB_IP = null;
        EPM_PORT = 443;

        ACCOUNT_NAME = "C:\\db_tables_simulator2\\my-demo\\db_Table-10.54.90.20-my-demo-Demo.csv";
    }
    public static void setTo_MY_DEMO_VERTICAL_Db_tables_file() {
        EPM_IP = "demo-epm.example";
        DB_IP = null;
        EPM_PORT = 443;

        // The file name is fixed here, whereas setTo_MY_DEMO_VERTICALs takes it as an argument and
        // builds the same kind of path.
        String dbTableFile="db_Table-10.54.90.20-Financial";

        ACCOUNT_NAME = "C:\\db_tables_simulator2\\my-demo\\"+dbTableFile+".csv";
    }

    /**
     * Builds base directory + dbTableFile + ".csv". For "Retail" this yields
     * C:\db_tables_simulator2\my-demo\Retail.csv, and a null argument yields a name ending in
     * null.csv through string concatenation.
     */
    public static void setTo_MY_DEMO_VERTICALs(String dbTableFile) {
        EPM_IP = "demo-epm.example";
        DB_IP = null;
        EPM_PORT = 443;


        ACCOUNT_NAME = "C:\\db_tables_simulator2\\my-demo\\"+dbTableFile+".csv";
    }

    /**
     * Follows the same pattern as the other file-based setters, but points at a different server
     * host and a different subdirectory.
     */
    public static void setTo_LMS_Demo_Db_tables_file() {
        EPM_IP = "lms-epm.example";
        DB_IP = null;
        EPM_PORT = 443;

        ACCOUNT_NAME = "C:\\db_tables_simulator2\\lms\\db_Table-10.54.90.20-Demo.csv";
    }

}
