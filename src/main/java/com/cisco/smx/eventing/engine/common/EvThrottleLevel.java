/*
 * Levels are declared from least to most throttling, so ordinal order is throttling order.
 */
package com.cisco.smx.eventing.engine.common;

/**
 * How much of the incoming events a full shared buffer throttles: none, low, medium or all
 * severities.
 */
public enum EvThrottleLevel {
    ZERO,
    LOW,
    MEDIUM,
    ALL
}
