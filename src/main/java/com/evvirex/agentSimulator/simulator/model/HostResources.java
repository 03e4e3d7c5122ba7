/*
 * Generic holder for one host-resources payload of type T. The inner value class carries only a
 * CPU utilization Long. It is non-static, so creating one needs an enclosing instance.
 */
package com.evvirex.agentSimulator.simulator.model;

public class HostResources<T>
{

    private T measurements;

    public class HostResourcesValue
    {
        private Long HrcCpuUtilization;

        public Long getHrcCpuUtilization()
        {
            return HrcCpuUtilization;
        }

        public void setHrcCpuUtilization(Long hrcCpuUtilization)
        {
            HrcCpuUtilization = hrcCpuUtilization;
        }
    }

    public T getMeasurements()
    {
        return measurements;
    }

    public void setMeasurements(T measurements)
    {
        this.measurements = measurements;
    }
}
