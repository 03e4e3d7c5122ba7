/*
 * Changes how a simulated agent is recorded in the database by running fixed SQL scripts whose
 * placeholders are replaced with ids or attribute values. updateAgentToBeHypervisor rewrites one
 * endpoint by its global id, while updateAgentToBeDesktop rewrites every endpoint whose static
 * attribute of the given id matches a value. prepareHypervisorConnection checks the agent's static
 * data for device value 5; when it finds it, it marks the agent as a hypervisor and updates
 * matching rows by uuid, or else by hostname. Each update opens its own DbUtil from Configuration
 * and logs failures instead of throwing them.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.util.DbUtil;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Updates hypervisor agents directly in the DB
 */

public class HypervisorAgent {

    /**
     * Both statements take the endpoint id put in place of each EP_ID_PLACE_HOLDER and are
     * followed by a commit in the same script.
     */
    private final static String makeHypervisorQuery = "	update endpoint set endpoint_type=5 where id=EP_ID_PLACE_HOLDER;\n" +
                                                      "	update endpoint_static_attr_value set static_attr_value_id=52 where endpoint_id in (EP_ID_PLACE_HOLDER) and static_attr_id=93;\n" +
                                                      "	commit";

    /**
     * The value is compared with LIKE, so any % or _ inside it acts as a wildcard and can match
     * more than one endpoint.
     */
    private final static String initHypervisorAsDesktopQuery = "update endpoint set endpoint_type=0 \n" +
                                                               "where id in (select esav.endpoint_id from endpoint_static_attr_value esav join static_attr_value sav on esav.static_attr_value_id=sav.id where sav.static_attr_id=IDENTIFIER_PLACE_HOLDER and sav.value like 'IDENTIFIER_VALUE_PLACE_HOLDER');\n" +
                                                               "update endpoint_static_attr_value set static_attr_value_id=47 \n" +
                                                               "where endpoint_id in (select esav.endpoint_id from endpoint_static_attr_value esav join static_attr_value sav on esav.static_attr_value_id=sav.id where sav.static_attr_id=IDENTIFIER_PLACE_HOLDER and sav.value like 'IDENTIFIER_VALUE_PLACE_HOLDER') \n" +
                                                               "and static_attr_id=93;\n" +
                                                               "commit";
    private final static String epIdPlaceHolder = "EP_ID_PLACE_HOLDER";
    private final static String identifierPlaceHolder = "IDENTIFIER_PLACE_HOLDER";
    private  final static String identifierValuePlaceHolder = "IDENTIFIER_VALUE_PLACE_HOLDER";

    private final static Logger logger = Logger.getLogger(HypervisorAgent.class.getName());

    public static void updateAgentToBeHypervisor(int epId) {
        // replaceAll swaps every occurrence, and a decimal integer has no $ or backslash, so it
        // needs no quoteReplacement; for epId 42 both statements target endpoint 42.
        String query = makeHypervisorQuery.replaceAll(epIdPlaceHolder, Integer.toString(epId));
        DbUtil dbUtil = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);
        try {
            dbUtil.runDbQuery(query);
        } catch (Exception e) {
            logger.error("updateAgentToBeHypervisor", e);
        }
    }

    public static void updateAgentToBeDesktop(int identifier, String identifierValue) {
        // The id placeholder is replaced first; it is not a substring of the value placeholder, so
        // the order of the two replacements does not matter.
        String query = initHypervisorAsDesktopQuery.replaceAll(identifierPlaceHolder, Integer.toString(identifier));
        // escape quotes so the value stays inside the SQL string literal
        query = query.replaceAll(identifierValuePlaceHolder, Matcher.quoteReplacement(identifierValue.replace("'", "''")));
        DbUtil dbUtil = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);
        try {
            dbUtil.runDbQuery(query);
        } catch (Exception e) {
            logger.error(e);
        }
    }


    public static void updateAgentInDbToBecomeHypervisor(AgentContext context){
        if(logger.isDebugEnabled())
        logger.debug("updateAgentInDbToBecomeHypervisor: localId="+context.getLocalId()+", globalId="+context.getGlobalId());
        // The DB endpoint id is the global id, not the local id that is also logged above.
        updateAgentToBeHypervisor(context.getGlobalId());
    }

    /**
     * Prepare agent directly on DB to re-connect
     */
    public static void prepareHypervisorConnection(AgentContext currAgent) {
        HashMap<Integer, List<String>> staticData = currAgent.getConnectsStaticData();
        if (isHypervisor(staticData)) {
            // Static data and the hypervisor flag change before any DB update, even when no
            // identifier is found below.
            AgentContext.setDesktopDevice(staticData);
            currAgent.setHypervisor(true);
            if (logger.isDebugEnabled()) logger.debug("Creating new 'agent' of type hypervisor");

            String uuid = currAgent.getAttribute(Configuration.DEF_UUID_ATTR_ID);
            String hostname = currAgent.getAttribute(Configuration.DEF_HOSTNAME_ATTR_ID);
            // uuid wins when both are present, hostname is used only when uuid is null, and when
            // neither is present only an error is logged.
            if(uuid!=null)
                updateAgentToBeDesktop(Configuration.DEF_UUID_ATTR_ID, uuid);
            else if(hostname!=null)
                updateAgentToBeDesktop(Configuration.DEF_HOSTNAME_ATTR_ID,hostname);
            else
                logger.error("hypervisor: could not find hostname nor uuid on connection msg");
        }

    }


    public static boolean isHypervisor(HashMap<Integer, List<String>> attributesData) {
        // A null map or a missing DEVICE key means not a hypervisor; otherwise only the first list
        // entry is parsed, so a non-numeric entry throws NumberFormatException and an empty list
        // throws IndexOutOfBoundsException.
        if(attributesData != null && attributesData.containsKey(LineParser.DEVICE)) {
            List<String> device_strs = attributesData.get(LineParser.DEVICE);
            int device = Integer.parseInt(device_strs.get(0));
            if(device == 5)
                return true;
        }

        return false;
    }
}
