/*
 * Static timers keyed by name: start records the current time and stop removes it, so each start
 * pairs with exactly one stop.
 */
package com.cisco.smx.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers, kept per thread, so that tasks of the same name running in several threads time
 * themselves apart.
 */
public class StopWatch {

	private static final ThreadLocal<Map<String, Long>> starts = ThreadLocal.withInitial(HashMap::new);

	public static void start(String name) {
		// Starting a name again before stop overwrites the earlier start time.
		starts.get().put(name, System.currentTimeMillis());
	}

	/**
	 * @return the milliseconds since start(name) in this thread, or -1 if it was not started
	 */
	public static long stop(String name) {
		Long start = starts.get().remove(name);
		return start == null ? -1 : System.currentTimeMillis() - start;
	}
}
