/*
 * Accumulates per-scenario statistics as one JPA row in table SCENARIO: device-type counts,
 * session and device counts, VDI and privacy hits, and a ";"-joined list of distinct agent
 * versions. Callers pass parsed attribute maps to addToStatistics and raise the other counters
 * through the increment methods. Each of these mutators locks on the instance and clears
 * committedToDb. That transient flag works as a dirty marker: only setCommittedToDb sets it true,
 * so a writer can tell whether the row changed since it was last marked saved.
 */
package com.evvirex.agentSimulator.simulator.statistics.dbTables;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.scriptReaderManager.LineParser;
import com.evvirex.agentSimulator.simulator.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "SCENARIO")
public class ScenarioEntity {
    /**
     * Used only to report unrecognised device codes in setDeviceType.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScenarioEntity.class.getName());

    /**
     * Stays null until the JPA provider assigns a generated key; the class has no setter for it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "SIMULATOR_ID")
    private int simulatorId;

    @Column(name = "PATH")
    private String path;

    @Column(name = "AGENT_VERSION")
    private String agentVersion;

    /**
     * Counters start at 0 and rise only through the increment and add methods, unless the plain
     * setters replace them, which take no lock and leave committedToDb unchanged.
     */
    @Column(name = "DESKTOPS_NUM")
    private int desktopsNum = 0;

    @Column(name = "SERVERS_NUM")
    private int serversNum = 0;

    @Column(name = "SESSIONS_NUM")
    private int sessionsNum = 0;

    @Column(name = "SESSIONS_AGENTFULL_NUM")
    private int sessionsAgentfullNum = 0;

    @Column(name = "SESSIONS_AGENTLESS_NUM")
    private int sessionsAgentlessNum = 0;

    @Column(name = "VDI_NUM")
    private int vdiNum = 0;

    @Column(name = "PRIVACY_NUM")
    private int privacyNum = 0;

    @Column(name = "DEVICES_NUM")
    private int devicesNum = 0;

    @Transient
    protected boolean committedToDb = false;

    public boolean isCommittedToDb() {
        return committedToDb;
    }

    /**
     * Applies one attribute map under the instance lock in the order device type, privacy, VDI,
     * then agent version. A null map changes no counter but still clears committedToDb. A
     * non-numeric device value makes parseInt throw, which skips the later steps and the flag
     * reset.
     */
    public void addToStatistics(HashMap<Integer, List<String>> staticData) {
        synchronized (this) {
            setDeviceType(staticData);
            setPrivacy(staticData);
            setVdi(staticData);
            setAgentVersion(staticData);

            committedToDb = false;
        }
    }

    /**
     * Counts one privacy hit when the first value under key 92 equals "true", ignoring case;
     * "false" or "1" add nothing. The list must be non-empty, because get(0) is read without a
     * check.
     */
    private void setPrivacy(HashMap<Integer, List<String>> attributesData) {
        if (attributesData != null && attributesData.containsKey(92)) {
            List<String> device_strs = attributesData.get(92);
            String privacy = device_strs.get(0);
            if (privacy.equalsIgnoreCase(Boolean.TRUE.toString())) {
                privacyNum++;
            }
        }
    }

    /**
     * Same rule as setPrivacy, applied to the first value under key -10 and raising vdiNum.
     */
    private void setVdi(HashMap<Integer, List<String>> attributesData) {
        if (attributesData != null && attributesData.containsKey(-10)) {
            List<String> device_strs = attributesData.get(-10);
            String value = device_strs.get(0);
            if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
                vdiNum++;
            }
        }
    }

    /**
     * Private overload fed by addToStatistics; the public setAgentVersion(String) below replaces
     * the whole list instead. When StringUtils.isEmpty reports the current list empty, the first
     * value becomes the list.
     */
    private void setAgentVersion(HashMap<Integer, List<String>> attributesData) {
        if (attributesData != null && attributesData.containsKey(Configuration.AGENT_VERSION_KEY)) {
            List<String> values = attributesData.get(Configuration.AGENT_VERSION_KEY);
            String value = values.get(0);

            // Collects distinct versions joined by ";". For example, "1.0" then "2.0" gives
            // "1.0;2.0", and a later "1.0" is skipped. A value is skipped when it already appears
            // as one whole entry of the joined text.
            if (StringUtils.isEmpty(agentVersion))
                agentVersion = value;
            else if (!(";" + agentVersion + ";").contains(";" + value + ";")) {
                // The separator is prepended only when appending, so the joined text never starts
                // with ";".
                value = ";" + value;
                agentVersion += value;
            }
        }
    }

    /**
     * Reads the first value under LineParser.DEVICE as an int. 0 raises desktopsNum and 1 raises
     * serversNum; any other number, for example 2, is logged and counted nowhere. Non-numeric text
     * makes Integer.parseInt throw NumberFormatException.
     */
    private void setDeviceType(HashMap<Integer, List<String>> attributesData) {
        if (attributesData != null && attributesData.containsKey(LineParser.DEVICE)) {
            List<String> device_strs = attributesData.get(LineParser.DEVICE);
            int device = Integer.parseInt(device_strs.get(0));

            switch (device) {
                case 0: // desktop
                    desktopsNum++;
                    break;
                case 1: // server
                    serversNum++;
                    break;
                default:
                    logger.error("setDeviceType: unknown device type={}", device);
            }
        }
    }

    /**
     * Each increment method raises one counter by 1 under the instance lock and clears
     * committedToDb, so that concurrent increments are not lost and the next save sees the change.
     */
    public void incrementSessionsNum() {
        synchronized (this) {
            sessionsNum++;
            committedToDb = false;
        }
    }

    public void incrementAgentfullSessionsNum() {
        synchronized (this) {
            sessionsAgentfullNum++;
            committedToDb = false;
        }
    }

    public void incrementAgentlessSessionsNum() {
        synchronized (this) {
            sessionsAgentlessNum++;
            committedToDb = false;
        }
    }

    public void incrementDevicesNum() {
        synchronized (this) {
            devicesNum++;
            committedToDb = false;
        }
    }

    /**
     * The only shown way to mark the row saved; unlike the counter mutators it takes no lock.
     */
    public void setCommittedToDb(boolean committedToDb) {
        this.committedToDb = committedToDb;
    }

    @Override
    public String toString() {
        // Quotes the text fields; an unsaved entity prints id=null.
        return "id=" + id +
                ", simulatorId=" + simulatorId +
                ", path='" + path + '\'' +
                ", agentVersion='" + agentVersion + '\'' +
                ", desktopsNum=" + desktopsNum +
                ", serversNum=" + serversNum +
                ", sessionsNum=" + sessionsNum +
                ", devicesNum=" + devicesNum +
                ", sessionsAgentfullNum=" + sessionsAgentfullNum +
                ", sessionsAgentlessNum=" + sessionsAgentlessNum +
                ", vdiNum=" + vdiNum +
                ", privacyNum=" + privacyNum;
    }

    public Integer getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    /**
     * Replaces the whole ";"-joined list and bypasses the duplicate check done by the private
     * overload.
     */
    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public int getDesktopsNum() {
        return desktopsNum;
    }

    public void setDesktopsNum(int desktopsNum) {
        this.desktopsNum = desktopsNum;
    }

    public int getServersNum() {
        return serversNum;
    }

    public void setServersNum(int serversNum) {
        this.serversNum = serversNum;
    }

    public int getSessionsNum() {
        return sessionsNum;
    }

    public void setSessionsNum(int sessionsNum) {
        this.sessionsNum = sessionsNum;
    }

    public int getSessionsAgentfullNum() {
        return sessionsAgentfullNum;
    }

    public void setSessionsAgentfullNum(int sessionsAgentfullNum) {
        this.sessionsAgentfullNum = sessionsAgentfullNum;
    }

    public int getSessionsAgentlessNum() {
        return sessionsAgentlessNum;
    }

    public void setSessionsAgentlessNum(int sessionsAgentlessNum) {
        this.sessionsAgentlessNum = sessionsAgentlessNum;
    }

    public int getVdiNum() {
        return vdiNum;
    }

    public void setVdiNum(int vdiNum) {
        this.vdiNum = vdiNum;
    }

    public int getPrivacyNum() {
        return privacyNum;
    }

    public void setPrivacyNum(int privacyNum) {
        this.privacyNum = privacyNum;
    }

    public int getSimulatorId() {
        return simulatorId;
    }

    public void setSimulatorId(int simulatorId) {
        this.simulatorId = simulatorId;
    }
}
