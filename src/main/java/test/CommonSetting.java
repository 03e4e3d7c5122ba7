/*
 * Holds default connection and scenario settings as fields inherited by JUnit test classes. The
 * static fields are shared by all instances and are overwritten by the CommonSettingEnvs setters.
 */
package test;

import org.junit.Before;

public class CommonSetting {

    final String SCENARIOS_LOCAL_PATH = "Scenarios\\";

    static String EPM_IP = "10.77.137.13";
    /**
     * DB_IP copies EPM_IP once, at class initialization, so later changes to EPM_IP do not carry
     * over.
     */
    static String DB_IP =EPM_IP;
    static Integer EPM_PORT = 80;

    static String ACCOUNT_NAME = "Test";
    static String DB_SID = "evvirex";
    static String DB_USER= "evvirex";
    static String DB_PWD= "<db-password>";

    String SCENARIO_NAME = "sample-scenario-new";
    Integer LOOP_COUNT = 2;
    Boolean IS_SECURE = false;

    String CAPABILITY_VER = "ANDROID-SDK-1.0";
    String SMARTPHONE_DEVICE_ID = "abcd-1234-TestSim2";
    String SMARTPHONE_HOSTNAME = "smartphone-TestSim2";



    @Before
    public void initialize() {
    }

    public static void print(String scenarioFile) {
        System.out.println("********   epm=" + EPM_IP
                + ", account=" + ACCOUNT_NAME
                + ", scenarioFile=" + scenarioFile + "   ********");
    }
}
