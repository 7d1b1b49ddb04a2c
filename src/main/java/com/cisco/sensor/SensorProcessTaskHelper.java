/*
 * Contract for switching an event consumer on or off, returning a boolean result.
 */
package com.cisco.sensor;

public interface SensorProcessTaskHelper
{
    boolean setEventConsumerEnabled(boolean value);
}
