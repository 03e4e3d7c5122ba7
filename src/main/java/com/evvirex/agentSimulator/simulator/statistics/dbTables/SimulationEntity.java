/*
 * Holds one JPA row of live simulation progress in table SIMULATION: connected endpoint and
 * session counts, the outgoing message total, the error file size, and start, last-update and end
 * times kept as strings. update() pulls current figures from the connection-state counters,
 * CommManager or AgentManager, and Simulator.endTime. Whenever something differs, it copies the
 * new values in and clears the transient committedToDb flag. Only setCommittedToDb sets that flag
 * true, so a writer can skip saving while update() finds nothing new.
 */
package com.evvirex.agentSimulator.simulator.statistics.dbTables;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.agentManager.AgentManager;
import com.evvirex.agentSimulator.simulator.agentManager.agentStates.FullyConnectedState;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.SessionConnectedState;
import com.evvirex.agentSimulator.simulator.commManager.CommManager;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "SIMULATION")
public class SimulationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID")
    private int id;

    @Column(name = "SIMULATOR_ID")
    private int simulatorId;

    @Column(name = "PHYSICAL_EPS_CONNECTED")
    private int physicalEpsConnected = 0;

    @Column(name = "SESSIONS_CONNECTED")
    private int sessionsConnected = 0;

    /**
     * Changed only through setErrorsFileSize; update() never touches it.
     */
    @Column(name = "ERRORS_FILE_SIZE")
    private long errorsFileSize = 0;

    /**
     * Has no getter or setter; only update() writes it.
     */
    @Column(name = "OUTGOING_MESSAGES")
    private long outgoingMessages = 0;

    @Column(name = "START_TIME")
    private String startTime;

    @Column(name = "LAST_UPDATE_TIME")
    private String lastUpdateTime;

    @Column(name = "END_TIME")
    private String endTime;

    @Transient
    protected boolean committedToDb = false;

    public boolean isCommittedToDb() {
        return committedToDb;
    }

    /**
     * Refreshes the stored figures from process-wide state and takes no lock.
     */
    public void update() {
        // Connection counts are read only in TCP, HTTP and ARC modes; in any other mode they keep
        // their last stored values.
        if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP ||
                Configuration.communicationMode == AgentManager.CommunicationMode.HTTP ||
                Configuration.communicationMode == AgentManager.CommunicationMode.ARC) {
            int agentsNum = FullyConnectedState.instance().getCounter();
            int fullyConnectedSessions = SessionConnectedState.instance().getCounter();

            // Both counts are replaced together when either differs. For example, stored 10/4
            // against current 10/5 rewrites both and clears the flag, while equal values leave the
            // flag as it was.
            if (agentsNum != physicalEpsConnected || fullyConnectedSessions != sessionsConnected) {
                physicalEpsConnected = agentsNum;
                sessionsConnected = fullyConnectedSessions;
                committedToDb = false;
            }
        } else if (Configuration.communicationMode == AgentManager.CommunicationMode.MOBILE) {
        }


        long outgoingMessagesCurr;
        // TCP mode reads CommManager.doneWringingCounter; every other mode sums seven AgentManager
        // request counters.
        if (Configuration.communicationMode == AgentManager.CommunicationMode.TCP) {
            outgoingMessagesCurr = CommManager.doneWringingCounter;
        } else {
            AgentManager agentManager = AgentManager.instance();
            outgoingMessagesCurr = agentManager.getGetAttributesCounter() + agentManager.getRegisterAgentCounter() +
                    agentManager.getReportCounter() + agentManager.getTupleCounter() + agentManager.getMobileDcGatewayCounter() +
                    agentManager.getMobileLoginCounter() + agentManager.getMobileRegisterCounter();
        }

        // Compared with the last stored total, so an unchanged total leaves committedToDb alone.
        if (outgoingMessages != outgoingMessagesCurr) {
            outgoingMessages = outgoingMessagesCurr;
            committedToDb = false;
        }

        // Once Simulator.endTime is non-null, each call copies it and clears committedToDb, even
        // when endTime already holds that value.
        if (Simulator.endTime != null) {
            endTime = Simulator.endTime;
            committedToDb = false;
        }
    }

    @Override
    public String toString() {
        // Lists identity, counts and times; outgoingMessages is not included.
        return "id=" + id +
                ", simulatorId=" + simulatorId +
                ", physicalEpsConnected=" + physicalEpsConnected +
                ", sessionsConnected=" + sessionsConnected +
                ", errorsFileSize=" + errorsFileSize +
                ", startTime=" + startTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", endTime=" + endTime;
    }

    /**
     * Takes no lock; the writer passes true once the row has been stored.
     */
    public void setCommittedToDb(boolean committedToDb) {
        this.committedToDb = committedToDb;
    }

    public int getSimulatorId() {
        return simulatorId;
    }

    public void setSimulatorId(int simulatorId) {
        this.simulatorId = simulatorId;
    }

    public int getPhysicalEpsConnected() {
        return physicalEpsConnected;
    }

    public void setPhysicalEpsConnected(int physicalEpsConnected) {
        this.physicalEpsConnected = physicalEpsConnected;
    }

    public int getSessionsConnected() {
        return sessionsConnected;
    }

    public void setSessionsConnected(int sessionsConnected) {
        this.sessionsConnected = sessionsConnected;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getErrorsFileSize() {
        return errorsFileSize;
    }

    public void setErrorsFileSize(long errorsFileSize) {
        this.errorsFileSize = errorsFileSize;
    }
}
