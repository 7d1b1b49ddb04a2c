/*
 * Supplies a random field value from 1 to 100 inclusive on every call.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.Random;

public class MockHPMMemoryUsage extends HPMMemoryUsage {

	@Override
	protected Integer fetchFieldValue() {
		Random rand = new Random();
		int n = rand.nextInt(100) + 1;
		return n;
	}

	
}
