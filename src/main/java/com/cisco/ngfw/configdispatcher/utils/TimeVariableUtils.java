/*
 * Mutable pair of start and end timestamps that TimeUtils keeps for each key; both start at 0.
 */
package com.cisco.ngfw.configdispatcher.utils;

import org.apache.log4j.Logger;

public class TimeVariableUtils 
{
		private static Logger logger = Logger.getLogger(TimeVariableUtils.class);
		public
		long startTime;
		public
		long endTime;
}
