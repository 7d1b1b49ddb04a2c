/*
 * Plain bean holding one metric value; value stays 0.0 until setValue is called.
 */
package com.cisco.sensor.reporting.hpm.model;

/**
 * The fields of one metric item of the health monitor's REST answer: the metric value.
 */
public class HpmMetricEntity {

    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
