/*
 * Models one measurement record: a timestamp, a generic measurements payload, a host-resources
 * payload of the same type and an availability string. Values are created as inner MeasurmentValue
 * objects through getMeasurment. Setting the measurements also stamps the record with the current
 * time.
 */
package com.evvirex.agentSimulator.simulator.model;

/**
 * Represents Measurement
 */
public class Measurment<T>
{

    /**
     * Epoch milliseconds, written by setMeasurements. It stays null until that or setTimestamp is
     * called.
     */
    private Long timestamp;
    private T measurements;
    private T hostResources;
    private String availability;

    /**
     * Fills only the attribute id and value, so count, max and sumOfSquares stay null. An
     * enclosing Measurment instance is required because the value class is an inner class.
     */
    public Measurment<T>.MeasurmentValue getMeasurment(Integer measurmentID, Double measurmentValue)
    {
        Measurment<T>.MeasurmentValue mesuremnt = new MeasurmentValue();
        mesuremnt.setAttrTypeId(measurmentID);
        mesuremnt.setValue(measurmentValue);
        return mesuremnt;
    }

    /**
     * One attribute reading inside a measurement set. All fields are boxed, so unset ones are null
     * rather than zero.
     */
    public class MeasurmentValue
    {
        private Integer attrTypeId;
        private Integer count;
        private Double value;
        private Double max;
        private Double sumOfSquares;

        public Integer getAttrTypeId()
        {
            return attrTypeId;
        }

        public void setAttrTypeId(Integer attrTypeId)
        {
            this.attrTypeId = attrTypeId;
        }

        public Double getValue()
        {
            return value;
        }

        public void setValue(Double value)
        {
            this.value = value;
        }

        public Integer getCount()
        {
            return count;
        }

        public void setCount(Integer count)
        {
            this.count = count;
        }

        public Double getMax()
        {
            return max;
        }

        public void setMax(Double max)
        {
            this.max = max;
        }

        public Double getSumOfSquares()
        {
            return sumOfSquares;
        }

        public void setSumOfSquares(Double sumOfSquares)
        {
            this.sumOfSquares = sumOfSquares;
        }
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public T getMeasurements()
    {
        return measurements;
    }

    public void setMeasurements(T measurements)
    {
        this.measurements = measurements;
        // Any earlier setTimestamp value is overwritten here. To keep a specific timestamp, call
        // setTimestamp after setMeasurements.
        this.setTimestamp(System.currentTimeMillis());
    }

    public T getHostResources()
    {
        return hostResources;
    }

    public void setHostResources(T hostResources)
    {
        this.hostResources = hostResources;
    }

    public String getAvailability()
    {
        return availability;
    }

    public void setAvailability(String availability)
    {
        this.availability = availability;
    }
}
