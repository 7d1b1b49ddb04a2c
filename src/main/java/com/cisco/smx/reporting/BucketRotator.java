package com.cisco.smx.reporting;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.reporting.query.QueryRunner;
import com.cisco.smx.reporting.query.ReportQueryRunner;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.store.ReportStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BucketRotator extends TimerTask {

	private static Logger logger = LoggerFactory.getLogger(BucketRotator.class);
	
	protected static final String ROTATION_PROPERTIES = "rotation.properties";
	protected static final String ROTATION_PROPERTIES_HEANDER = "Auto generated rotation status file. Do NOT edit manually.";
	protected static final String LAST_PARTITION = "last_partition";
	
	protected boolean _started = false;
	protected Timer _timer = new Timer();
	protected boolean _stop = false;
	protected List<ReportStore> _stores;
	protected List<Long> _intervals;
	protected List<Long> _delays;
	protected List<Long> _rollupCounters = new ArrayList<Long>();
	protected ReportEngineManager _manager;
	protected boolean _autoGC;
	public static final long MIN_SLEEP_TIME = 60000;
	protected Model.ReportConfiguration.Engine_type supportedEngType;
	
	String clazz = BucketRotator.class.getName();
	
	public abstract void rotate(ReportEngineManager manager, Store baseStore);
	public abstract void rollup(ReportStore fromStore, ReportStore toStore, long toBucketInterval, long endTime);
	
	void checkRollup(final long currTime) {

		Thread worker = new Thread() {
			public void run() {
				synchronized (_rollupCounters) {
				for (int i = 0; i < _rollupCounters.size(); i++) {
					_rollupCounters.set(i, _rollupCounters.get(i) - 1);
					logger.trace(clazz,"ROLLUP-Remaining Rollup count for i -", i, " is - ", _rollupCounters.get(i), null);
					if (_rollupCounters.get(i) <= 0) {
						rollup(_stores.get(i), _stores.get(i+1), _intervals.get(i+1), currTime);
						_rollupCounters.set(i, new Long(_intervals.get(i+1) / _intervals.get(0)));
					}
				}
				}
			}
		};
		worker.start();	
	}
	
	@Override
	public void run() {
		long nextTime = System.currentTimeMillis();
        while (!_stop) {
			try {
				_stores.get(0).rotatePartition(nextTime - _stores.get(0).getInterval());
				rotate(_manager, _stores.get(0));
				checkRollup(nextTime);
				
				// sleep until next partition boundary
				nextTime = getNextScheduledTime(System.currentTimeMillis(),_intervals.get(0), _delays.get(0));
				long sleeptime = nextTime - System.currentTimeMillis();
				if (sleeptime < MIN_SLEEP_TIME) {
                    logger.warn(clazz,"ROLLUP-Sleep time is less than 1 min-", sleeptime, null);
                    try {
                    	Thread.sleep(sleeptime);
                    } catch (InterruptedException ix) {
                    	logger.trace(clazz, "BucketRotator sleep error");
                    }
					sleeptime = Math.max(0, nextTime - System.currentTimeMillis());
				}
				logger.trace(clazz, "Rotating " + supportedEngType + " bucket in: ", sleeptime, " at: ", new Date(nextTime), null);

                try {
                	Thread.sleep(sleeptime);
                } catch (InterruptedException ix) {
                	logger.trace(clazz, "BucketRotator sleep error");
                }
            } catch (Exception ex) {
            	logger.error(clazz, "Exception caught: ", ex);
            	try {
            		Thread.sleep(MIN_SLEEP_TIME);
            	} catch (InterruptedException ix) {
            		logger.trace("BucketRotator sleep error");
            	}
            }
		}
	}
	
	protected long getNextScheduledTime(long currentTime, long interval, long delay) {
		long timesSinceEpoch = currentTime / interval;
		long nextScheduledTime = (timesSinceEpoch + 1) * interval + delay;
		return nextScheduledTime;
	}
	
	public void startRotation() {
		if (!_started) {
			_started = scheduleFirstRun();
		}		
	}
    
	protected boolean scheduleFirstRun() {
		long nextTime = getNextScheduledTime(System.currentTimeMillis(),_intervals.get(0), _delays.get(0));
		if (nextTime != 0) {
			logger.trace(clazz, "Rotating ",supportedEngType," bucket next at:", new Date(nextTime), null);
			_timer.schedule(this, new Date(nextTime));
		} else {
			return false;
		}
		for (int i = 1; i < _intervals.size(); i++) {
			long nextRollupTime = getNextScheduledTime(System.currentTimeMillis(), _intervals.get(i), _delays.get(i));
			_rollupCounters.add((nextRollupTime-nextTime) / _intervals.get(0) + 1);
		}
		return true;
	}
	
	protected void cleanUp(Store store, long endTime, long interval) {
		
		List<String> days = store.getDates(endTime - interval, endTime);
		for (String day : days) {
			List<Partition> partitions = store.getPartitionInADay(day);
			for (Partition partition : partitions) {
				try {
					if (partition.getPartitionTimeStamp() < endTime) {
						store.getSystemCommand().rmDir(partition.getFullPath());
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	protected void setRotationStatus(Store store, long endTime) {
		Properties props = new Properties();
		
		File file = new File(store.getLocation() + File.separator + ROTATION_PROPERTIES);
		OutputStream propsOutStream = null;
		try {
			file.createNewFile();
			props.setProperty(LAST_PARTITION, String.valueOf(endTime));
			propsOutStream = new FileOutputStream(file);
			
			props.store(propsOutStream, ROTATION_PROPERTIES_HEANDER);
		} catch (Exception e) {
			logger.error(clazz, "Unable to write rotation status to store " + store.getLocation(), e);
		} finally {
			if (propsOutStream != null) {
				try {
					propsOutStream.close();
				} catch (IOException e) {
					// Ignore.
				}
				propsOutStream = null;
			}
			file = null;
			props = null;
		}
	}
	
	class RollupTask implements Runnable {
		private ReportStore _fromStore;
		private ReportStore _toStore;
		private long _interval;
		private long _endTime;
		
		public RollupTask(ReportStore fromStore, ReportStore toStore, long interval, long endTime) {
			_fromStore = fromStore;
			_toStore = toStore;
			_interval = interval;
			_endTime = endTime;
		}

		public void run() {
			BucketRotator.this.rollup(_fromStore, _toStore, _interval, _endTime);
		}
	}
	
	class CleanUpTask implements Runnable {
		private Store _store;
		long _endTime;
		long _interval;
		
		public CleanUpTask(Store store, long endTime, long interval) {
			_store = store;
			_endTime = endTime;
			_interval = interval;
		}

		public void run() {
			BucketRotator.this.cleanUp(_store, _endTime, _interval);
		}
	}
	
	public void clearStore() {
		for (Store store : _stores) {
			store.clearStore();
		}
	}
	
	public void stop() {
		_stop = true;
		_timer.cancel();
	}

	public void startRecovery() {
		Thread worker = new Thread() {
			public void run() {
				recover(_stores, System.currentTimeMillis());
			}
		};
		worker.start();
	}

	// recover the older report buckets.
	//
	// 1. get the last recovery timestamp for this store,
	// 2. if no config file, get the timestamp of last folder
	// 3. if 2 is absent as well, get the timestamp of the first bucket
	// of the previous (finer granularity) store
	// 4. start recovery for last bucket fill into next bucket.
	public void recover(List<ReportStore> stores, long endTime) {
		// For 1 store, nothing to rollup to
		if (stores == null || stores.size() <= 1) {
			return;
		}
		for (int i = 1; i < stores.size(); i++) {
			InputStream propsInputStream = null;
			try {
				Properties props = new Properties();
				File file = new File(stores.get(i).getLocation() + File.separator + ROTATION_PROPERTIES);
				long startTime = 0;
				// 1. get last rotation log.
				if (file.exists()) {

					propsInputStream = new FileInputStream(file);
					props.load(propsInputStream);

					String ts = props.getProperty(LAST_PARTITION);

					if (ts != null) {
						try {
							startTime = Long.parseLong(ts);
						} catch (Exception e) {
							logger.warn(clazz, "Invalid entry detected in file ",file.getCanonicalPath(),": ",ts,e);
						}
					}
				}
				
				// 2. get last bucket of this store.
				if (startTime == 0) {
					List<String> dates = stores.get(i).getDates(true);
					if (dates.size() > 0) {
						List<Partition> partitions = stores.get(i).getPartitionInADay(dates.get(dates.size() - 1));
						if (partitions.size() > 0) {
							Partition p = partitions.get(partitions.size() - 1);
							startTime = p.getPartitionTimeStamp() + stores.get(i).getInterval();
						}
					}
				}

				// 3. get first bucket from the lower priority store.
				if (startTime == 0) {
					    List<String> dates = stores.get(i-1).getDates(true);
					    for (String date:dates) {
					    	List<Partition> partitions = stores.get(i-1).getPartitionInADay(date);
							if(null!=partitions && partitions.size() > 0) {
							    startTime = partitions.get(0).getPartitionTimeStamp();
							}
							if (startTime != 0) {
								break;
							}
					    }
				}

				// no data. no way to recover
				if (startTime == 0) {
					logger.info(clazz, "Store ", stores.get(i), " is up to date.", null);
					continue;
				}
				
				// recover 1 bucket at a time.
				long nextTime = getNextScheduledTime(startTime, stores.get(i).getInterval(), 0);
				while (nextTime < endTime) {
					rollup(stores.get(i - 1), stores.get(i), stores.get(i).getInterval(), nextTime);
					logger.info(clazz,"Recovered store " + stores.get(i).getLocation() + "/" + Util.getDateFromTimestamp(nextTime - stores.get(i).getInterval()) + "/" + Util.getTimeFromTimestamp(nextTime - stores.get(i).getInterval()));
					nextTime += stores.get(i).getInterval();
				}

			} catch (IOException e) {
				logger.warn(clazz,"Error loading rotation property file for ", stores.get(i).getLocation(), e);
			} finally {
				if (propsInputStream != null) {
					try {
						propsInputStream.close();
					} catch (IOException e) {
						// Ignore.
					}
					propsInputStream = null;
				}
				
			}
		}
	}	

	public ReportStore getStore(int index) {
		if (_stores == null) {
			return null;
		}
		return _stores.get(index);
	}

	public long getRotationInterval() {
		return _intervals.get(0);
	}
	
	public Model.ReportConfiguration.Engine_type getSupportedEngineType() {
		return supportedEngType;
	}
	
	public SummarizePagenateQuery runQuery(SummarizePagenateQuery query, ReportStore store) {
		QueryRunner queryRunner = new ReportQueryRunner(query,new ReportStore[]{store});
		queryRunner.start();
		while (true) {
			try {
				queryRunner.join();
				return query;
			} catch (InterruptedException e) {
				logger.warn(clazz,"Query for ",store.getLocation(), " inturrupted. ","Resume waiting ...", null);
			}
		}
	}
}
