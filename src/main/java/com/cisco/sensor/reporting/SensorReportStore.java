package com.cisco.sensor.reporting;

import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.utils.MaxSizeHashMap;
import com.cisco.smx.reporting.store.ReportStore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches, per day, each partition's field catalog version and whether its report is completed, to
 * avoid reading partition properties on every query.
 */
public class SensorReportStore extends ReportStore {
    private static Logger logger = LoggerFactory.getLogger(SensorReportStore.class);
    private MaxSizeHashMap<String, Map<String, Integer>> _partitionToFieldCatalogVersionMap;
    private MaxSizeHashMap<String, Set<String>> _completedReportMap;
    
	public SensorReportStore(String name, String location, SystemCommand cmd,
			boolean compress, QueryRecord.Type objectType, Vector<Long> interval,
			Vector<Long> offset, boolean selfSpaceChecking) {
		super(name, location, cmd, compress, objectType, interval, offset,
				selfSpaceChecking);
		
		// At most 100 days are cached in each map unless resized through the setters.
		_partitionToFieldCatalogVersionMap = new MaxSizeHashMap<String, Map<String, Integer>>(100);
		_completedReportMap = new MaxSizeHashMap<String, Set<String>>(100);
	}
	
	public void setFieldCatalogVersionMapMaxSize(int maxSize) {
		_partitionToFieldCatalogVersionMap.setMaxSize(maxSize);
	}
	
	public void setCompletedReportMapMaxSize(int maxSize) {
		_completedReportMap.setMaxSize(maxSize);
	}
	
	protected Integer getPartitionFieldCatalogVersion(String day, String partitionDirName) {
		Map<String, Integer> partToVerMap;
		synchronized (this) {
			partToVerMap = _partitionToFieldCatalogVersionMap.get(day);
			// A cached null version still counts as present, so partitions without a version are not
			// reloaded each time.
			if (partToVerMap != null && partToVerMap.containsKey(partitionDirName)) {
				return partToVerMap.get(partitionDirName);
			}
		}
		loadPartitionProperty(day, partitionDirName);
		
		synchronized (this) {
			partToVerMap = _partitionToFieldCatalogVersionMap.get(day);
			// If the directory is not a partition, nothing was loaded, and a day absent from the cache
			// yields null.
			return partToVerMap == null ? null : partToVerMap.get(partitionDirName);
		}
	}
	
	protected boolean isCompletedReport(String day, String partitionDirName) {
		Set<String> partDirNames;
		synchronized (this) {
			partDirNames = _completedReportMap.get(day);
			if (partDirNames != null && partDirNames.contains(partitionDirName)) {
				return true;
			}
		}
		
		// Not found. Reload into cache, and try again.
		loadPartitionProperty(day, partitionDirName);
		
		synchronized (this) {
			partDirNames = _completedReportMap.get(day);
			// A partition not yet completed is reread from disk on every call, so a later completion
			// is seen without invalidation.
			return (partDirNames != null && partDirNames.contains(partitionDirName));
		}
	}
	
	/**
	 * Read the property file, and fill the cache of the partition field catalog version 
	 * and partition completed report, using the read result.
	 */
	protected void loadPartitionProperty(String day, String partitionDirName) {
		if (!Partition.isPartition(getLocation(), day, partitionDirName)) {
			return;
		}
		
		Partition p = new Partition(getLocation(), day, partitionDirName);
		Properties props = p.getProperties();
		
		// get the field catalog version
		Integer fieldCatalogVersion = Partition.getFieldCatalogVersion(props);
		if (fieldCatalogVersion == null) {
			logger.debug(this.getClass().getName(), "Could not get the field catalog version for partition " + p.getFullPath());
		}
		
		// get the completed report property
		// fill the partition cache
		synchronized (this) {
			Map<String, Integer> verMap = _partitionToFieldCatalogVersionMap.get(day);
			if (verMap == null) {
				verMap = new HashMap<String, Integer>();
				_partitionToFieldCatalogVersionMap.put(day, verMap);
			}
			
			verMap.put(partitionDirName, fieldCatalogVersion);
			
			Set<String> completedParts = _completedReportMap.get(day);
			if (completedParts == null) {
				completedParts = new HashSet<String>();
				_completedReportMap.put(day, completedParts);
			}
			
			if ("true".equalsIgnoreCase(props.getProperty("reportCompleted"))) {
				completedParts.add(partitionDirName);
			}
			else {
				// Removal keeps the set correct when a partition is no longer marked completed.
				completedParts.remove(partitionDirName);
			}
		}
	}
	
	@Override
	public List<Partition> getPartitionInADay(String day, Properties includeProps, long systemStartTime, long fromTimestamp) {
		if (!isCompletedReportFilter(includeProps)) {
			return super.getPartitionInADay(day, includeProps, systemStartTime, fromTimestamp);
		}
		
		return getPartitionInADayForReportQuery(day, includeProps, systemStartTime, fromTimestamp);
	}
	
	/**
	 * Determines if the include property filter looks for partitions of completed reports
	 * only.
	 */
	private boolean isCompletedReportFilter(Properties includeProps) {
		if (includeProps == null) {
			return false;
		}
		
		// Only a filter holding exactly reportCompleted=true takes the cached path; any extra key
		// falls back to the superclass.
		return includeProps.size() == 1 && "true".equals(includeProps.getProperty("reportCompleted"));
	}
	
	/**
	 * Gets a list of Partitions that satisfy the following conditions:
	 * 	1. completed report partitions,
	 * 	2. within startTime to endTime range, and
	 *  3. has a field catalog version that is supported.
	 * 
	 * @param day
	 *            the one day
	 * @param endTime
	 *            query time boundary in mills
	 * @return list of Partition objects
	 */
	protected List<Partition> getPartitionInADayForReportQuery (
			String day, Properties includeProps, long startTime, long endTime
	) {
		logger.debug(this.getClass().getName(), "getPartitionInADayForReportQuery - Starts, day=" + day);
		List<Partition> ret = new LinkedList<Partition>();

		String[] timeDirectories = getTimeDirectoryNamesInADay(day);
		if (timeDirectories == null || timeDirectories.length == 0) {
			return ret;
		}
		logger.debug(this.getClass().getName(), "getPartitionInADayForReportQuery - day=" + day + ", number of timeDirectories=" + timeDirectories.length);

		File dayDirectory = new File(getLocation() + File.separator + day);
		for (String timeDirectory : timeDirectories) {
			File timeDirectoryFile = new File(dayDirectory, timeDirectory);
			if (Partition.isPartition(getLocation(), day, timeDirectory) && !_pQuarantine.isTimeDirPendingDeletion(timeDirectoryFile)) {
				Partition p = new Partition(getLocation(), day, timeDirectory);
				long pStartTime = p.getPartitionTimeStamp();
				// A partition covers one interval from its timestamp, e.g. start 1000 with
				// interval 300 spans 1000 to 1300.
				long pEndTime = pStartTime + getInterval();
				// check the partition fall right within the time range between startTime and endTime
				if (pStartTime <= endTime && pEndTime >= startTime) {
					if (!isCompletedReport(day, timeDirectory)) {
						// skip if it is not a completed report
						logger.debug(this.getClass().getName(), "getPartitionInADayForReportQuery: partition is not a completed report, skipped- day=" + day + ", timeDirectory=" + timeDirectory);
						continue;
					}
					
					Integer catVersion = getPartitionFieldCatalogVersion(day, timeDirectory);
					if (!isFieldCatalogVersionSupported(catVersion)) {
						// skip if the field catalog version is not support
						logger.debug(this.getClass().getName(), "getPartitionInADayForReportQuery: partition field-cat version is not supported, skipped- day=" + day + ", timeDirectory=" + timeDirectory + ", version=" + catVersion);
						continue;
					}

					ret.add(p);
				}
			}
		}

		logger.debug(this.getClass().getName(), "getPartitionInADayForReportQuery - day=" + day + ", number of returned partitions=" + ret.size());
		
		return ret;
	}

	@Override
	protected void updateCacheForDay(String day) {
		super.updateCacheForDay(day);

		// remove the report completed map
		synchronized (this) {
			// Drops the whole day, so both caches are rebuilt lazily on the next lookup.
			_completedReportMap.remove(day);
			_partitionToFieldCatalogVersionMap.remove(day);
		}
	}

	@Override
	protected void updateCacheForPartition(String day, String partitionDirName) {
		super.updateCacheForPartition(day, partitionDirName);

		// remove the partition-specific properties
		synchronized (this) {
			// Invalidates the whole day, not just this partition, since the maps are keyed by day.
			_completedReportMap.remove(day);
			_partitionToFieldCatalogVersionMap.remove(day);
		}
	}
}
