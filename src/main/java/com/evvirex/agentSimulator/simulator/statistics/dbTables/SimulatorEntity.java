/*
 * Describes one simulator process as a JPA row in table SIMULATOR: machine, install path, process
 * id, scenario path, EPM address, host and port, communication mode, the EVVIREX_DB value and the
 * tuple aggregation setting. It only holds data. Every field except the generated id has a plain
 * getter and setter with no checks, and toString renders every field except processId.
 */
package com.evvirex.agentSimulator.simulator.statistics.dbTables;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Implements Serializable so instances can be passed around as serialized objects; it declares no
 * behaviour of its own.
 */
@Entity
@Table(name = "SIMULATOR")
public class SimulatorEntity implements Serializable{

    /**
     * The JPA provider generates it with the AUTO strategy; with no setter, it stays null until
     * the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    private String machine;

    private String path;

    /**
     * Declared as Integer rather than int so the column can hold null when no process id was set;
     * epmPort follows the same rule.
     */
    @Column(name = "PROCESS_ID")
    private Integer processId;

    @Column(name = "SCENARIO_PATH")
    private String scenarioPath;

    @Column(name = "EPM_IP")
    private String epmIp;

    @Column(name = "EPM_HOST")
    private String epmHost;

    @Column(name = "EPM_PORT")
    private Integer epmPort;

    /**
     * Stored in column SIM_MODE as free text rather than as the CommunicationMode enum, so any
     * string is accepted.
     */
    @Column(name = "SIM_MODE")
    private String communicationMode;

    @Column(name = "EVVIREX_DB")
    private String evvirexDb;

    /**
     * The field name differs from the column name TUPLE_AGGREGATION; queries must use the field
     * name tuplesAggregation.
     */
    @Column(name = "TUPLE_AGGREGATION")
    private String tuplesAggregation;

    @Override
    public String toString() {
        return "id=" + id +
                ", machine='" + machine + '\'' +
                ", path='" + path + '\'' +
                ", scenarioPath='" + scenarioPath + '\'' +
                ", epmIp='" + epmIp + '\'' +
                ", epmHost='" + epmHost + '\'' +
                ", epmPort=" + epmPort +
                ", communicationMode='" + communicationMode + '\'' +
                ", evvirexDb='" + evvirexDb + '\'' +
                ", tuplesAggregation='" + tuplesAggregation + '\'';
    }

    public Integer getId() {
        return id;
    }

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScenarioPath() {
        return scenarioPath;
    }

    public void setScenarioPath(String scenarioPath) {
        this.scenarioPath = scenarioPath;
    }

    public String getEpmIp() {
        return epmIp;
    }

    public void setEpmIp(String epmIp) {
        this.epmIp = epmIp;
    }

    public Integer getEpmPort() {
        return epmPort;
    }

    public void setEpmPort(Integer epmPort) {
        this.epmPort = epmPort;
    }

    public String getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    public String getEvvirexDb() {
        return evvirexDb;
    }

    public void setEvvirexDb(String evvirexDb) {
        this.evvirexDb = evvirexDb;
    }

    public String getTuplesAggregation() {
        return tuplesAggregation;
    }

    public void setTuplesAggregation(String tuplesAggregation) {
        this.tuplesAggregation = tuplesAggregation;
    }

    public String getEpmHost() {
        return epmHost;
    }

    public void setEpmHost(String epmHost) {
        this.epmHost = epmHost;
    }

    public Integer getProcessId() {
        return processId;
    }

    public void setProcessId(Integer processId) {
        this.processId = processId;
    }
}
