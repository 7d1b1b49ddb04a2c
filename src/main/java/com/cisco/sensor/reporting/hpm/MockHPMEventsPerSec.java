/*
 * Returns a random events-per-second reading from 1 to 100 inclusive on every call.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.Random;

public class MockHPMEventsPerSec extends HPMEventsPerSec {

	@Override
	public long readEventsPerSec() {
		Random rand = new Random();
		int n = rand.nextInt(100) + 1;
		return n;
	}
	
	
}
