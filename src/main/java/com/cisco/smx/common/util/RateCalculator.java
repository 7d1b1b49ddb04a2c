/*
 * Stateful: each call makes its own count and time the baseline for the next call.
 */
package com.cisco.smx.common.util;

/**
 * Rate per second of a growing count between two calls.
 */
public class RateCalculator {
	private long lastCount;
	private long lastTime;

	public RateCalculator(long count) {
		this.lastCount = count;
		this.lastTime = System.currentTimeMillis();
	}

	/**
	 * @return the count added per second since the previous call (or the construction)
	 */
	public double calculateRate(long count) {
		long now = System.currentTimeMillis();
		// Clamped to at least 1 ms, so two calls in the same millisecond never divide by zero.
		// Example: a count going from 1000 to 1500 over 2000 ms gives 250.0.
		long elapsed = Math.max(1, now - lastTime);
		double rate = (count - lastCount) * 1000.0 / elapsed;
		lastCount = count;
		lastTime = now;
		return rate;
	}
}
