/*
 * Collects statistics for the event engine on a schedule. When enabled, two tasks share one static
 * daemon timer. UpdateValues runs every updatePeriod: it pulls stats from the configured event
 * system, the shared buffer and each registered runnable component, derives instantaneous,
 * rolling-average and recent events-per-second figures from the buffer's inbound count, and stores
 * them in the system statistics. PrintDetailedStatsTask writes per-reader statistics to the
 * evstatsLogger logger every statsInterval. Most getters read containers cached by the last update
 * run, and the event system, shared buffer and component map come in through setters.
 */
package com.cisco.smx.eventing.engine;

import com.cisco.smx.common.util.HeapStatus;
import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.component.EvRunnableComponent;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.sharedbuffer.SharedBuffer;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvQueueStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatisticsContainer;
import com.cisco.smx.eventing.engine.stats.EvSystemStatistics;
import com.cisco.smx.eventing.event.QueryRecord;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvStatisticsService {
	
	private SharedBuffer<QueryRecord> sharedBuffer;
	private EvEventSystem evEventSystem;

	
	// Timer task to periodically calculate statistics
	private UpdateValues updateTimerTask;
	// Timer task to periodically print detailed statistics 
	private PrintDetailedStatsTask detailedStatsTask;
	
	// daemon timer shared by all instances.
	private static Timer timer = new Timer(true);
	
	// Interval used by timer task to calculate statistics
	private long updatePeriod;
	
	// Interval used by timer task to print detailed statistics
	private long statsInterval;
	
	/**
	 * These containers are assigned only in UpdateValues.run, so they stay null until its first
	 * run. sharedBufferStats and syslogParserStats also stay null while there is no shared buffer
	 * or syslog parser.
	 */
	private EvStatisticsContainer sharedBufferStats;
	private EvStatisticsContainer systemStats;
	private EvStatisticsContainer syslogParserStats;
	/**
	 * Rebuilt on each update run with one line per component, then appended to the brief stats.
	 */
	private String componentStatStr="";
	private NumberFormat nf;
	
	private ConcurrentHashMap<String, EvRunnableComponent<? extends QueryRecord>> mComponents = null;
	
	private Logger statsLogger;
	
	final static String clazz = EvStatisticsService.class.getName();
	
	private static Logger logger = LoggerFactory.getLogger(EvStatisticsService.class);
	
	
	/**
	 * If enabled is true, the statistics timer tasks are started.
	 * logFilePattern, maxLogFileSize and maxLogFiles are not used.
	 * 
	 * @param enabled
	 * @param updatePeriod in milliseconds
	 * @param logFilePattern
	 * @param maxLogFileSize
	 * @param maxLogFiles
	 * @param statsInterval in milliseconds
	 * @throws IOException 
	 */
	public EvStatisticsService(boolean enabled, long updatePeriod, String logFilePattern, int maxLogFileSize,
			int maxLogFiles, long statsInterval) throws IOException {

		// When enabled is false no timers are scheduled, and nf and statsLogger stay null.
		if (enabled) {

			this.updatePeriod = updatePeriod;
			this.statsInterval = statsInterval;
			nf = NumberFormat.getInstance();
			// Allows one fraction digit, so a component EPS of 1234.56 prints as 1234.6, grouped
			// per the default locale.
			nf.setMaximumFractionDigits(1);
			
			statsLogger = LoggerFactory.getLogger("evstatsLogger");
			
			startTimerTask();
		}
	}

	public SharedBuffer<QueryRecord> getSharedBuffer() {
		return sharedBuffer;
	}

	public void setSharedBuffer(SharedBuffer<QueryRecord> sharedBuffer) {
		this.sharedBuffer = sharedBuffer;
	}

	public EvEventSystem getEvEventSystem() {
		return evEventSystem;
	}

	public void setEvEventSystem(EvEventSystem evEventSystem) {
		this.evEventSystem = evEventSystem;
	}

	/**
	 * Sets the components whose statistics are collected.
	 * 
	 * @param components
	 *            components keyed by name
	 */
	public void setComponents(ConcurrentHashMap<String, EvRunnableComponent<? extends QueryRecord>> components) {
		// The update task dereferences this map and the event system on every run, so both must be
		// set before its first run, three seconds after construction.
		mComponents = components;
	}
	
	/**
	 * The counts start at zero and the times start when this task is constructed, so the rolling
	 * average covers every event counted since then.
	 */
	public class UpdateValues extends TimerTask {
		public long initialCount = 0 ;
		public long instInitialCount = 0 ;
		private long initialTime =new Date().getTime();
		private long instInitialTime =new Date().getTime();
		private long eps = 0;
		private long instEps = 0;
		/**
		 * At one point per second, 600 points cover ten minutes.
		 */
		private static final int MAX_HISTORIC_DATA_POINTS = 600;
		
		// Helper class to keep track of previous data points
		private class DataPoint {
			protected long mEventCount;
			protected long mDurationInMilliseconds;
			
			DataPoint(long eventCount, long durationInMilliseconds) {
				mEventCount = eventCount;
				mDurationInMilliseconds = durationInMilliseconds;
			}
			
			long getEventCount() {
				return mEventCount;
			}
			
			long getDuration() {
				return mDurationInMilliseconds;
			}
			
			void increment(DataPoint dp) {
				mEventCount += dp.mEventCount;
				mDurationInMilliseconds += dp.mDurationInMilliseconds;
			}
			
			void decrement(DataPoint dp) {
				mEventCount -= dp.mEventCount;
				mDurationInMilliseconds -= dp.mDurationInMilliseconds;
			}
		}
		
		// Bounded history of EPS data points, newest first
		private ArrayDeque<DataPoint> mHistory = new ArrayDeque<DataPoint>(MAX_HISTORIC_DATA_POINTS);
		/**
		 * Running sum of every point in mHistory, kept in step by addHistoricDataPoint so that
		 * recent EPS needs no rescan.
		 */
		private DataPoint mHistoryTotals = new DataPoint(0, 0);
		
		/**
		 * The system stats are refreshed before they are read, and calculateEPS runs before
		 * instEps and mHistoryTotals are stored.
		 */
		public void run() {
			
			long currTime = System.currentTimeMillis();
			// Get system level data
			evEventSystem.updateStats(currTime);
			systemStats = evEventSystem.getStatistics();
			
			// Get syslog parser data
			EvComponent<? extends QueryRecord> syslogParser = evEventSystem.getComponent(EvSystemComponent.SYSLOG_PARSER);
			if (syslogParser != null) {
				syslogParserStats = syslogParser.getStatistics();
			}
			
			// Get SharedBuffer data
			if (sharedBuffer != null) {
				sharedBuffer.updateStats(currTime);
				sharedBufferStats = sharedBuffer.getStatistics();
			
				EvComponentStatistics sbCompStat = (EvComponentStatistics) sharedBuffer.getStatistics((EvComponentStatistics.class));
				
				long rollingAverageEPS =  calculateEPS(sbCompStat.getEventCountIn());
	
				EvSystemStatistics sysStat = (EvSystemStatistics) systemStats.getStatistics(EvSystemStatistics.class);
				sysStat.setInstantaneousEps(instEps);
				sysStat.addTotalInstEps(instEps);
				sysStat.setRollingAvgEps(rollingAverageEPS);
				// Recent EPS is the history's total events per second; 120000 events over 60000 ms
				// gives 2000. It is stored with the span it covers.
				sysStat.setRecentEps(mHistoryTotals.getEventCount() * 1000 / mHistoryTotals.getDuration(), mHistoryTotals.getDuration());
			}
			
			// Get stats for all components
			Iterator<String> compNames = mComponents.keySet().iterator();
			componentStatStr="";
			while(compNames.hasNext()) {
				String compName = compNames.next();
				EvRunnableComponent<? extends QueryRecord> compo = mComponents.get(compName);
				// Each component refreshes its own stats and EPS before its value is formatted.
				compo.updateStats(currTime);
				compo.calculateEPS();
				componentStatStr+=compName+" EPS : "+nf.format(compo.getEvEps())+"\n";
			}
			
			// Log stats if enabled for DEBUG
			if (logger.isDebugEnabled()) {
				logBriefStats();
			}
		}
		
		/**
		 * Returns the average EPS since construction. Once at least a second has passed since the
		 * last sample, it also refreshes instEps and adds a history point. With start time t0, a
		 * call at t0+3000 with count 6000 sets instEps and eps to 1000*6000/3000 = 2000. A call at
		 * t0+3500 with count 7000 keeps instEps at 2000 and returns 7000000/3500 = 2000.
		 */
		private long calculateEPS(long count) {
			long now = new Date().getTime();
			
			// Guards the division below by returning the last value when no time has passed.
			if (now == initialTime)
				return eps;
			
			if (now >= instInitialTime + 1000) {
			// every second we get the delta
				long countDelta = count - instInitialCount;
				long timeDelta = now - instInitialTime;
				instEps = 1000 * countDelta / timeDelta;
				instInitialTime = now;
				instInitialCount = count;
				
				addHistoricDataPoint(countDelta, timeDelta);
			}
			
			
			eps = 1000 * (count - initialCount) / (now - initialTime);
			return eps;
		}

		private void addHistoricDataPoint(long eventCount, long duration) {
			
			// At capacity the oldest point, at the tail, is removed and subtracted from the totals
			// before the new one goes at the head.
			if (mHistory.size() == MAX_HISTORIC_DATA_POINTS) {
				mHistoryTotals.decrement(mHistory.removeLast());
			}
			
			DataPoint dp = new DataPoint(eventCount, duration);
			
			mHistory.addFirst(dp);
			mHistoryTotals.increment(dp);
		}

	}
	
	private class PrintDetailedStatsTask extends TimerTask {
		public void run() {
			logDetailedStats();
		}
	}

	
	
	private void writeToStatFile(String s) {
		if(s != null) {
		statsLogger.info(s);
		}
	}
	
	
	public void logBriefStats() {
	
		writeToStatFile(getBriefStats());
	
	}
	
	public void logDetailedStats() {
	
		writeToStatFile(getDetailedReaderStats());
	
	}
	
	
	public String getBriefStats() 
	{
		// The buffer, EPS and heap lines appear only with a shared buffer, while the component EPS
		// lines are always appended.
		HeapStatus heap_status = HeapStatus.getHeapStatus();
		// Heap figures are divided by 1024*1024 and printed as MB with at most two decimals.
		double oneMeg = (1024.0 * 1024.0);
		StringBuilder sb = new StringBuilder("\n");
		if(sharedBuffer != null)
		{
			sb.append("THROTTLE: ");
			sb.append(getThrottlingState());
			sb.append(" IN: ");
			sb.append(getSharedBufferEventInCount());
			sb.append(" USED:");
			sb.append(getSharedBufferedPercentageUsed());
			sb.append("%");
			sb.append(" INST EPS : ");
			sb.append(getInstantaneousEps());
			sb.append(" ROLLING EPS: ");
			sb.append(getRollingAverageEps());
			sb.append("\nRECENT EPS: ");
			sb.append(getRecentEps());
			sb.append(" during the past ");
			sb.append(Util.formatMilliseconds(getRecentEpsDuration()));
			sb.append("\n");
			
			DecimalFormat df = new DecimalFormat("#.##");

			sb.append("Max heap memory: ");
			  double max_memory = heap_status.maxMemory() / oneMeg;
			  sb.append(df.format(max_memory));
			  sb.append(" MB\n");
			  sb.append("Total heap memory: ");
			  double total_memory = heap_status.totalMemory() / oneMeg;
			  sb.append(df.format(total_memory));
			  sb.append(" MB\n");
			  sb.append("Available heap memory: ");
			  double available_memory = heap_status.freeMemory() / oneMeg;
			  sb.append(df.format(available_memory));
			  sb.append(" MB\n");
			  sb.append("Used heap memory: ");
			  sb.append(df.format(total_memory - available_memory));
			  sb.append(" MB\n");
			  sb.append(" Percentage of heap memory used: ");
			  sb.append(df.format(heap_status.percentOfMemoryUsed()));
			  sb.append("\n");


		}
		sb.append(componentStatStr);
		return sb.toString();
	}
	

	/**
	 * Reads readers from the EvEventSystem singleton, not the evEventSystem field. It returns an
	 * empty string when there are no readers, which writeToStatFile still logs.
	 */
	public String getDetailedReaderStats() {
		
		List<EvEventReader<? extends QueryRecord>> comps = EvEventSystem.getInstance().getReaderComponents();
		StringBuilder sb = new StringBuilder("");
		if(comps.size() > 0) {
			sb.append("\nDetailed Stats : \n");
			for(EvEventReader<? extends QueryRecord> reader : comps) {
				sb.append("  ").append(reader.getName()).append(": ");
				sb.append(reader.getStatistics().getDisplayString());
				sb.append('\n');
			}
		}
		return sb.toString();
	}
	

	
	/**
	 * Both tasks first run after three seconds and then repeat every updatePeriod and
	 * statsInterval milliseconds. Each call makes a new pair because a TimerTask can be scheduled
	 * only once.
	 */
	public void startTimerTask() {
		updateTimerTask = new UpdateValues();
		timer.schedule(updateTimerTask, 3000, updatePeriod);
		
		detailedStatsTask = new PrintDetailedStatsTask();
		timer.schedule(detailedStatsTask, 3000, statsInterval);
	}


	public int getSharedBufferSize() {
		return sharedBuffer.getNumberOfBlocks();
	}

	public int getSharedBufferedPercentageUsed() {
		
		// Reads sharedBufferStats, so an update run with a shared buffer must come first.
		EvQueueStatistics qStats = (EvQueueStatistics) sharedBufferStats.getStatistics(EvQueueStatistics.class);
				
		// Integer arithmetic truncates, so 255 used of 1000 gives 25.
		return 100 * qStats.getQueueSize() / qStats.getQueueMaxSize();
		
	}

	public long getSharedBufferEventInCount() {
		EvComponentStatistics sbStats = (EvComponentStatistics) sharedBufferStats.getStatistics(EvComponentStatistics.class);
		return sbStats.getEventCountIn();
	}

	public long getRollingAverageEps(){
		return ((EvSystemStatistics) systemStats.getStatistics(EvSystemStatistics.class)).getRollingAvgEps();
	}
	
	public long getInstantaneousEps() {
		return ((EvSystemStatistics) systemStats.getStatistics(EvSystemStatistics.class)).getInstantaneousEps();
	}
	
	public long getRecentEps() {
		return ((EvSystemStatistics) systemStats.getStatistics(EvSystemStatistics.class)).getRecentEps();
	}

	public long getRecentEpsDuration() {
		return ((EvSystemStatistics) systemStats.getStatistics(EvSystemStatistics.class)).getRecentEpsDuration();
	}
	
	public long getSysLogParserEventCount() {
		// syslogParserStats is set by the update task, so these getters need a syslog parser
		// component and one update run first.
		return ((EvComponentStatistics) syslogParserStats.getStatistics(EvComponentStatistics.class)).getEventCountOut();
	}
	
	public long getSysLogParserEventDropCount() {
		return ((EvComponentStatistics) syslogParserStats.getStatistics(EvComponentStatistics.class)).getEventDropCount();
	}

	public String getThrottlingState() {
		return ((EvQueueStatistics) sharedBufferStats.getStatistics(EvQueueStatistics.class) ).getThrottleLevel().name();
	}

	public int getReaderLagPercent(EvEventReader<QueryRecord> reader) {
		return ((EvComponentStatistics) reader.getStatistics(EvComponentStatistics.class)).getLagPercentage();
	}

	public long getReaderEvCountIn(EvEventReader<QueryRecord> reader) {
		return ((EvComponentStatistics) reader.getStatistics(EvComponentStatistics.class)).getEventCountIn();
	}
	
	public EvSystemStatistics getEventSystemStatistics()
	{
		return (EvSystemStatistics) evEventSystem.getStatistics(EvSystemStatistics.class);
	}
	

	/**
	 * Cache of computed short names, shared by every instance.
	 */
	private static Map<String, String> shortNames = new HashMap<String, String>();
		
	/**
	 * Keeps the first character plus every later uppercase letter or digit, so SyslogParser2 gives
	 * SP2. Null or empty input is returned as is, and each result is cached by its input.
	 */
	public static String getShortName(String s)
	{
		if (s == null || s.length() < 1)
		{
			return s;
		}
		String ret = shortNames.get(s);
		if (ret == null)
		{
			StringBuilder name = new StringBuilder();
			name.append(s.charAt(0));
			for (int i = 1; i < s.length(); i++)
			{
				char ch = s.charAt(i);
				if (Character.isUpperCase(ch) || Character.isDigit(ch))
				{
					name.append(s.charAt(i));
				}
			}
			ret = name.toString();
			shortNames.put(s, ret);
		}
		return ret;
	}		

	public static Timer getTimer() {
		return timer;
	}

	/**
	 * Cancels only this instance's tasks and purges them, while the shared timer keeps running for
	 * other instances.
	 */
	public void shutdown() {
		if(updateTimerTask != null) {
			updateTimerTask.cancel();
		}
		if(detailedStatsTask != null) {
			detailedStatsTask.cancel();
		}
		timer.purge();
	}
	
	
}
