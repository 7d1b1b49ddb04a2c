/*
 * Process-wide singleton that tracks the event engine's lifecycle status, starts and stops the
 * runnable components held by its EvSystem base, and owns the system statistics. Status moves from
 * STARTING at creation to INITIALIZED after initialize, READY after run and STOPPING on shutdown.
 * run also opens a one-shot latch that waitForServiceConfiguration callers block on. updateStats
 * rebuilds the system drop counters from the syslog parser component, and getReaderComponents
 * filters the registered components down to event readers.
 */
package com.cisco.smx.eventing.engine;

import com.cisco.smx.eventing.engine.component.ComponentStatus;
import com.cisco.smx.eventing.engine.component.ComponentStatusService;
import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.stats.DefaultEvStatisticsContainer;
import com.cisco.smx.eventing.engine.stats.EvParserStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatisticsContainer;
import com.cisco.smx.eventing.engine.stats.EvSystemStatistics;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.ssl.SMXSslContextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EvEventSystem extends EvSystem implements Runnable, ComponentStatusService {
	
	/**
	 * Holds the single entity of the instance
	 */
	private static EvEventSystem m_instance = null;
	private boolean enableJmx=false;
	private boolean enableTestGui = false;
	
	/**
	 * Changed only by initialize, run and shutdown.
	 */
	private ComponentStatus systemStatus = ComponentStatus.STARTING;
	
	boolean stop = false;
	
	protected EvStatisticsContainer statsContainer;
	protected EvSystemStatistics systemStats;
	
	/**
	 * The count is one, so the first run call opens it and later countDown calls have no effect.
	 */
	CountDownLatch configurationCompleteLatch = new CountDownLatch(1);
	
	protected SMXSslContextFactory sslContextFactory=null;
	
	
	/**
	 * constructor for the ECS Event System object
	 * default hidden to only allow internal singleton
	 */
	private EvEventSystem(String name) {
		// getInstance passes EVENT_MANAGER's string form as the name, and initStats leaves
		// statsContainer and systemStats non-null before any other method runs.
		super(name);
		
		initStats();
	}

	/**
	 * Gets an instance of the ECS Event System
	 * 
	 * @return EvEventSystem instance of EvEventSystem.
	 */
	public static EvEventSystem getInstance() {
		// Creates the instance on the first call; each later call returns that same object.
		if (null == m_instance)
			m_instance = new EvEventSystem(EvSystemComponent.EVENT_MANAGER.toString());
		
		return m_instance;
	}
	
	
	/**
	 * To be called before calling run, 
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean initialize() throws Exception
	{	
		systemStatus = ComponentStatus.INITIALIZED;
		return true;
	}

	public void run() {
		
		// The latch opens before the components start, so waiters resume as soon as run begins.
		// Status turns READY only after startRunnableComponents returns.
		configurationCompleteLatch.countDown();
		super.startRunnableComponents();
		systemStatus = ComponentStatus.READY;
		
	}
	
	
	public void shutdown() {
		systemStatus = ComponentStatus.STOPPING;
		super.stopRunnableComponents();
	}
	
	
	
	
	
	
		
	
	

	public boolean isEnableJmx() {
		return enableJmx;
	}
	public void setEnableJmx(boolean enableJmx) {
		this.enableJmx = enableJmx;
	}
	public boolean isEnableTestGui() {
		return enableTestGui;
	}
	public void setEnableTestGui(boolean enableTestGui) {
		this.enableTestGui = enableTestGui;
	}

	public SMXSslContextFactory getSslContextFactory() {
		return sslContextFactory;
	}

	public void setSslContextFactory(SMXSslContextFactory sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}


	public ComponentStatus getStatus() {
		return systemStatus;
	}


	public List<EvEventReader<? extends QueryRecord>> getReaderComponents() {
		List<EvEventReader<? extends QueryRecord>> readers = new ArrayList<EvEventReader<? extends QueryRecord>>();
		// The result is a new list built on each call, so adding to or removing from it leaves the
		// registered components untouched.
		for (EvComponent<? extends QueryRecord> comp : m_components.values()) {
			if (comp instanceof EvEventReader) {
				readers.add((EvEventReader)comp);
			}
		}
		return readers;
	}

	public EvStatisticsContainer getStatistics() {
		return statsContainer;
	}

	public EvStatistics getStatistics(Class<? extends EvStatistics> statsType) {
		return statsContainer.getStatistics(statsType);
	}
	
	public void initStats() {
		
		// An existing container is reused, but each call adds another EvSystemStatistics to it.
		if (statsContainer== null) {
			statsContainer = new DefaultEvStatisticsContainer();
		}
		
		systemStats=new EvSystemStatistics();
		statsContainer.addStatistics(systemStats);
		
	}
	
	public void resetStats() {
		if (statsContainer != null)
			statsContainer.resetStatistics();
		
	}
	
	public void updateStats(long updateTime) {
		
		systemStats.setLastUpdateTime(updateTime);
		
		EvComponent<? extends QueryRecord> syslogParser =  getComponent(EvSystemComponent.SYSLOG_PARSER);
		
		// Without a syslog parser only the update time changes, and the drop counters keep their
		// old values.
		if (syslogParser == null)
			return;
		
		// Only the syslog parser contributes drop counts
		EvParserStatistics[] parserStats = new EvParserStatistics[1];
		
		// A parser without EvParserStatistics leaves this slot null, so the loop skips it and the
		// counters stay at 0.
		parserStats[0] = (EvParserStatistics) syslogParser.getStatistics(EvParserStatistics.class);
		
		
		// Each counter is SET to 0 and then the parser's count is ADDed, so the result is rebuilt
		// rather than accumulated. A parser reporting 5 capture drops yields 5, not the previous
		// total plus 5.
		systemStats.setCaptureDropCount(EvStatistics.Op.SET, 0);
		systemStats.setThrottleDropCount(EvStatistics.Op.SET, 0);
		systemStats.setUnknownDeviceDropCount(EvStatistics.Op.SET, 0);
		systemStats.setUnsupportedDropCount(EvStatistics.Op.SET, 0);
		
		for (EvParserStatistics parserStat : parserStats) {
			if (parserStat != null) {
				systemStats.setCaptureDropCount(EvStatistics.Op.ADD, parserStat.getCaptureDropCount());
				systemStats.setThrottleDropCount(EvStatistics.Op.ADD, parserStat.getThrottleDropCount());
				systemStats.setUnknownDeviceDropCount(EvStatistics.Op.ADD, parserStat.getUnknownDeviceDropCount());
				systemStats.setUnsupportedDropCount(EvStatistics.Op.ADD, parserStat.getUnsupportedDropCount());
			}
		}
		
		
	}
	
	/**
	 * have one of this "waitForServiceConfiguration" to add wait time for service to finish configuration
	 * 
	 * @throws InterruptedException
	 */
	public void waitForServiceConfiguration() throws InterruptedException {
		// Blocks until run has been called at least once.
		configurationCompleteLatch.await();
	}
	
	/**
	 * have one of this "waitForServiceConfiguration" to add wait time for service to finish configuration
	 * 
	 * @param timeout
	 * @param unit
	 * @return
	 * @throws InterruptedException
	 */
	public boolean waitForServiceConfiguration(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns false if the timeout passes before run is called.
		return configurationCompleteLatch.await(timeout, unit);
	}
		
}
