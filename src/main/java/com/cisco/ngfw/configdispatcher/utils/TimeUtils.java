/*
 * Measures elapsed milliseconds per EnumeratedLogTime key. setStartLogTime and setEndLogTime stamp
 * System.currentTimeMillis into a TimeVariableUtils entry in a static ConcurrentMap, and
 * totalEndToEndTime subtracts the two stamps. getTotalTime sums those durations over the keys
 * whose enum names match a regex such as sensorApplyMatch or linaApplyMatch. A start must come
 * before its end, since ending an unknown key only logs. The map is static, so every caller sees
 * the same timings; getInstance creates the instance on first call and returns it afterwards.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class TimeUtils {

	private static Logger logger = Logger.getLogger(TimeUtils.class);
	private static TimeUtils timeUtilsInstance = null;
	private long startTime;
	private long endTime;
	/**
	 * One entry per key, created on first start and reused after that. Restarting a key overwrites
	 * its startTime but keeps the old endTime until the next end.
	 */
	private static final ConcurrentMap<EnumeratedLogTime, TimeVariableUtils> enumeratedTime = new ConcurrentHashMap<EnumeratedLogTime, TimeVariableUtils>();
	/**
	 * Scratch reference reassigned by every lookup; it holds only the entry the last call touched.
	 */
	private TimeVariableUtils logTimeVar =null;
	public String sensorApplyMatch= "SENSOR(.*)";
	public String linaApplyMatch= "LINA(.*)";
	public static TimeUtils getInstance() {
		if (timeUtilsInstance == null)
		{
			timeUtilsInstance=new TimeUtils();
		}
		return timeUtilsInstance;
	}
	public void setStartLogTime(EnumeratedLogTime logVar){
		logTimeVar = enumeratedTime.get(logVar);
		if(logTimeVar == null){
			logTimeVar = new TimeVariableUtils();
			logTimeVar.startTime=getCurrentTime();
			enumeratedTime.putIfAbsent(logVar, logTimeVar);
		}else{
			logTimeVar.startTime=getCurrentTime();
			enumeratedTime.put(logVar, logTimeVar);
		}
	}
	public void setEndLogTime(EnumeratedLogTime logVar){
		logTimeVar = enumeratedTime.get(logVar);
		if(logTimeVar == null){
			logger.info("Log Time Variable corresponding to "+logVar+" module is not found");
		}
		else{
		logTimeVar.endTime=getCurrentTime();
		enumeratedTime.put(logVar, logTimeVar);
		}	
	}
	
	public long getStartTime(EnumeratedLogTime logVar){
		logTimeVar = enumeratedTime.get(logVar);
		if(logTimeVar != null){
			return logTimeVar.startTime;
		}else{
			logger.info("Start Time not set for the module "+logVar);
		}
		return 0;
	}
	
	public long getEndTime(EnumeratedLogTime logVar){
		logTimeVar = enumeratedTime.get(logVar);
		if(logTimeVar != null){
			return logTimeVar.endTime;
		}else{
			logger.info("Start Time not set for the module "+logVar);
		}
		return 0;
	}
	
	/**
	 * Returns end minus start, e.g. 1600 - 1000 = 600. Gives 0 when either stamp is still 0 or the
	 * key has no entry.
	 */
	public long totalEndToEndTime(EnumeratedLogTime logVar){
		logTimeVar = enumeratedTime.get(logVar);
		if(logTimeVar != null){
			if(logTimeVar.endTime != 0 && logTimeVar.startTime != 0){
				return (logTimeVar.endTime - logTimeVar.startTime);
			}else {
				logger.info("StartTime and EndTime not set correctly for the module "+logVar);
			}
		}else{
			logger.info("There is no timing info for "+logVar+" module");
		}
		return 0;
	}
	
	private static long getCurrentTime(){
		return System.currentTimeMillis();
		
	}
	
	/**
	 * Uses String.matches, so the pattern must cover the whole enum name: 'SENSOR(.*)' matches
	 * only names starting with SENSOR. Entries without both stamps add 0.
	 */
	public long getTotalTime(String pattern){
		long totalTime=0 ;
		for(Map.Entry<EnumeratedLogTime, TimeVariableUtils> entry:enumeratedTime.entrySet()){
			if(entry.getKey().name().matches(pattern)){
				totalTime=totalTime+totalEndToEndTime(entry.getKey());
			}
		}
		return totalTime;
	}
}
