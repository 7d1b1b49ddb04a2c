/*
 * Returns a random CPU percentage from 1 to 100 inclusive instead of calling the metrics endpoint.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.Random;

public class MockHPMCPUUsage extends HPMCPUUsage  {

    @Override
    protected Integer fetchFieldValue() {
        
        Random rand = new Random();
        return rand.nextInt(100) + 1;
    }
}
