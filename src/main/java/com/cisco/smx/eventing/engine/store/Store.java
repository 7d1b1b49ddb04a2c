/*
 * Keeps a file-system event store laid out as <location>/<yyyy-MM-dd>/<time> partition
 * directories. Incoming QueryRecords go through a single current PartitionWriter, which is
 * replaced when it reaches its record limit, on the PartitionTimeRotator schedule, or when a
 * background thread sees the system clock jump. Reads walk the same layout: day directories are
 * listed and sorted, each day's time directory names are cached in _dayToTimeNamesMap, and
 * anything handed to the PartitionQuarantine is hidden. A daemon Timer shared by every Store runs
 * periodic space checks and, for backlog stores, an archiver task. The space checks delete expired
 * days first and then the oldest partitions until the free-space floor and the percentage cap both
 * hold. Record writes and rotation synchronize on the Store instance, and stop() must run to end
 * the quarantine and clock-watcher threads.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.common.util.CompressionType;
import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.common.util.Util;
import com.cisco.smx.device.DeviceUtils;
import com.cisco.smx.eventing.engine.util.EvSystemProps;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.utils.MaxSizeHashMap;
import com.cisco.smx.systemevent.SystemEventHandler;
import com.cisco.smx.systemevent.SystemEventTypeEnum;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines an event store on a file system.
 */
@SuppressWarnings("unchecked")
public class Store {
    /**
     * Format used by getOldestDate to parse day directory names; DAILY_DIRECTORY_NAME_PATTERN
     * matches the same shape.
     */
    private static final String DAY_DIR_FORMAT = "yyyy-MM-dd";
    /**
     * Count of records added to writers; commit() calls the writer only when this is ahead of
     * _commitedCount, which holds the value it had at the last commit.
     */
    private long _processedCount = 0;
    private long _commitedCount = 0;
    /**
     * Records written during the current processQueryRecords batch; it is reset per batch and only
     * feeds that method's debug summary.
     */
    private long _currCommittedRec = 0;
    /**
     * Starts at construction time, so the first commit also waits for the configured delay.
     */
    private long _lastCommitTime = System.currentTimeMillis();
    /**
     * The partition currently receiving records. It is null before the first rotation, after
     * clearStore, or when createWriter failed, and processQueryRecord drops records while it is
     * null.
     */
    protected PartitionWriter _curWriter = null;
    private SystemCommand _sc;
    /**
     * Consulted by getDates and getPartitionInADay so that days and time directories handed over
     * for deletion are not returned.
     */
    protected PartitionQuarantine _pQuarantine;
    private PartitionTimeRotator _partitionTimeRotator = null;
    static String _clazz = Store.class.getName();
    private static Logger logger = LoggerFactory.getLogger(Store.class);
    private String _name = null;
    private boolean _multiThreadIndexing = false;
    // cache index to time directory names for a date, and simply invalidate
    // when a time partition is added/deleted.
    // If the max size of the map is too small, then it may slow down the
    // performance for query due to checking many directories under store/date
    protected MaxSizeHashMap<String, List<String>> _dayToTimeNamesMap = new MaxSizeHashMap<String, List<String>>(
            100);

    /**
     * Bounds how many days of directory listings the cache keeps; a smaller bound means more days
     * are re-listed from disk on queries.
     */
    public void setDayToTimeNamesMapMaxSize(int maxSize) {
        _dayToTimeNamesMap.setMaxSize(maxSize);
    }

    /**
     * For now, it will introduce penalty. As it requires to rebuild the cache.
     * It really depends on how much left under store/day
     * 
     * @param day
     */
    protected void updateCacheForDay(String day) {
        // Dropping the whole day's entry makes the next getTimeDirectoryNamesInADay call for that
        // day list the directory on disk again.
        _dayToTimeNamesMap.remove(day);
    }

    /**
     * Similar to {@link Store#updateCacheForDay(String)} for now.
     * @param day
     * @param partitionDirName
     */
    protected void updateCacheForPartition(String day, String partitionDirName) {
        // The partition name is not used; the whole day's entry is invalidated just as in
        // updateCacheForDay.
        _dayToTimeNamesMap.remove(day);
    }

    /**
     * @return the _name
     */
    public String get_name() {
        return _name;
    }

    /**
     * @param _name
     *            the _name to set
     */
    public void set_name(String _name) {
        this._name = _name;
    }

    /**
     * Record type of this store. EVENT turns on event id and received-time tracking and the close
     * metadata, and its code is written to each new partition's OBJECT_TYPE property.
     */
    private QueryRecord.Type _objectType = null; // we use this as a
                                                 // discriminator
    public static final Pattern DAILY_DIRECTORY_NAME_PATTERN = Pattern
            .compile("\\d\\d\\d\\d-\\d\\d-\\d\\d");
    /**
     * Time directory names: HH-mm-ss style digits, optionally followed by -edev or -sdev and a
     * device number, as built by buildNameForArchivePartition for integrated backlog partitions.
     */
    public static final Pattern TIME_DIRECTORY_NAME_PATTERN = Pattern
            .compile("\\d\\d-\\d\\d-\\d\\d(-[es]dev\\d+)?");
    /**
     * Id of the first event written to the current partition, which is not necessarily the
     * smallest; it is null until an event arrives and is reset on each rotation.
     */
    private Long _startEventID = null;
    /**
     * Largest event id written to the current partition; it is null until an event arrives.
     */
    private Long _endEventID = null;
    /**
     * Earliest and latest non-zero received times in the current partition; 0 means none seen yet,
     * and the getters turn that into null.
     */
    private long _earliestEventReceivedTime = 0;
    private long _latestEventReceivedTime = 0;
    public static final long COMMIT_INTERVAL = 100000;
    /**
     * Granularity of stored EPS samples; getEPS accepts only intervals that are whole multiples of
     * it, for example 30000 but not 15000.
     */
    public static final int EPS_INTERVAL = 10000; // in milli-seconds, 10 seconds
    public static final String EPS_FILE_NAME = "eps";
    private String _location = "./data";
    private long _partitionRecLimit = 10000000;
    /**
     * Percentage of the volume's total size this store may occupy; spaceChecking purges the oldest
     * partitions when usage goes above it.
     */
    private int _diskSpacePercentageToUse = 75;
    /**
     * Floor of usable space on the volume, in MB; spaceChecking purges when free space plus what
     * expiry just freed drops below it.
     */
    private long minimumFreeSpaceToKeepInMB = 2048; // 2G
    /**
     * Days of data to keep. Zero or a negative value, including the default -1, disables expiry in
     * removeExpiredSubdirectories and ExpiryChecker.
     */
    private long _retentionDays = -1;
    private boolean _dataCompress = false;
    /**
     * Minimum gap between commits in checkElapsedTimeAndCommit; with 0, a commit is attempted for
     * any record that arrives after the clock has moved past the last commit time.
     */
    private long _commitDelayMilliSecs = 0;
    /**
     * Decides whether the constructor and clearStore open a partition right away; false lets tests
     * build a store without one.
     */
    private boolean _autoCreatePartition = true;
    /**
     * A backlog store schedules BacklogArchiverTask and tags its partitions with
     * isBacklogPartition=true.
     */
    private boolean _isBacklogStore = false;
    private int _backlogStoreTransferPriority = 0;
    /**
     * Copied into the systemEventsOnly property of each new partition, and into the open one when
     * it changes.
     */
    private boolean _isForSystemEventsOnly = false;

    /**
     * Derives <location>/<date>/<time> from the timestamp and creates the directory if missing; an
     * existing directory is reused with a warning. It then invalidates that day's cache so
     * listings show the new partition, and opens a single- or multi-threaded writer on it. If
     * initialize throws IOException it returns null without touching _curWriter, but
     * rotatePartition then stores that null.
     */
    protected PartitionWriter createWriter(long timestamp) {
        PartitionWriter p = null;
        String date = Util.getDateFromTimestamp(timestamp);
        String time = Util.getTimeFromTimestamp(timestamp);
        String fullPath = getLocation() + File.separator + date
                + File.separator + time;
        File file = new File(fullPath);

        if (!file.exists()) {
            file.mkdirs();
        } else {
            logger.warn("try to create partition which has already existed: "
                    + file);
        }
        updateCacheForDay(date);

        if (_multiThreadIndexing) {
            p = new PartitionMultiThreadWriter(this, date, time, _dataCompress);
        } else {
            p = new PartitionSingleThreadWriter(this, date, time, _dataCompress);
        }
        try {
            p.initialize();
        } catch (IOException ex) {
            logger.error(_clazz,
                    "Unable to initialize event store partition writer", ex);
            return null;
        }

        // Metadata stored with the partition: getPartitionInADay filters on these keys, and the
        // deletion system event falls back to createdAt when no earliest received time was
        // written.
        Properties props = new Properties();
        props.setProperty("createdAt", String.valueOf(System
                .currentTimeMillis()));
        props.setProperty("date", date);
        props.setProperty("OBJECT_TYPE", Integer.toString(_objectType.getCode()));
        props.setProperty("compressed", Boolean.toString(_dataCompress));
        props.setProperty("partitionMetaData",
                PartitionMetaDataHandler.getParititionMetaDataJsonStr());
        // Makes this partition subject to the includeProps filter in getPartitionInADay;
        // partitions without the flag pass any filter.
        props.setProperty("filteredByProp","true");
        props.setProperty("isBacklogPartition",Boolean.toString(isBacklogStore()));
        props.setProperty("systemEventsOnly",Boolean.toString(isForSystemEventsOnly()));
        p.setProperties(props);

        // Also set here, not only in rotatePartition, so the new writer is current as soon as this
        // method returns.
        _curWriter = p;
        return p;
    }

    /**
     * Decides whether a yyyy-MM-dd day directory is past the retention period. The cutoff is
     * midnight of the day it was built for, not the current instant, so results change only at day
     * boundaries.
     */
    static class ExpiryChecker {
        static final String _clazz = ExpiryChecker.class.getName();
        long _startOfToday;
        final long _retentionDays;

        ExpiryChecker(long timeNow, long retentionDays) {
            try {
                // Midnight of the day holding timeNow; if parsing fails the raw time is used
                // instead, which moves the cutoff by part of a day.
                _startOfToday = Util.getTimestampFromDate(Util
                        .getDateFromTimestamp(timeNow)
                        + " 00-00-00");
            } catch (ParseException ex) {
                logger.error(_clazz, "", ex);
                _startOfToday = timeNow;
            }
            _retentionDays = retentionDays;
        }

        /**
         * A day expires when its midnight plus retentionDays whole days is strictly before today's
         * midnight. With 7 days, a directory from 10 days ago ends 3 days before today and
         * expires, while one from exactly 7 days ago sums to today's midnight and is kept. Names
         * that are not dates throw ParseException to the caller.
         */
        boolean isExpiredDate(String dateString) throws ParseException {
            long directoryDate = Util.getTimestampFromDate(dateString
                    + " 00-00-00");
            if (_retentionDays > 0) {
                long retentionDaysInMilliseconds = _retentionDays
                        * ONE_DAY_IN_MILLISECONDS;
                return directoryDate + retentionDaysInMilliseconds < _startOfToday;
            } else {
                return false;
            }
        }
    }

    public long getCommitDelayMilliSecs() {
        return _commitDelayMilliSecs;
    }

    /**
     * Truncated to whole seconds, so a delay of 1500 ms reports 1.
     */
    public long getCommitDelaySecs() {
        return _commitDelayMilliSecs / 1000;
    }

    public void setCommitDelayMilliSecs(long commitDelayMilliSecs) {
        _commitDelayMilliSecs = commitDelayMilliSecs;
    }

    public void setCommitDelaySecs(long secs) {
        _commitDelayMilliSecs = secs * 1000;
    }

    public int getDiskSpacePercentageToUse() {
        return _diskSpacePercentageToUse;
    }

    public void setDiskSpacePercentageToUse(int diskSpacePercentageToUse) {
        this._diskSpacePercentageToUse = diskSpacePercentageToUse;
    }
    
    public long getMinimumFreeSpaceToKeepInMB() {
        return minimumFreeSpaceToKeepInMB;
    }

    public void setMinimumFreeSpaceToKeepInMB(long minimumFreeSpaceToKeepInMB) {
        this.minimumFreeSpaceToKeepInMB = minimumFreeSpaceToKeepInMB;
    }

    /**
     * Share of the volume's total size, in MB, that the store may use; a 102400 MB volume at 75
     * percent allows 76800 MB. The percentage applies to the whole volume, not to the space left
     * free.
     */
    public long getAllowedSpaceInMB() {
        File f = new File(getLocation());
        return (long) (f.getTotalSpace() * (((double) _diskSpacePercentageToUse) / 100)) / BYTES_PER_MEGABYTE;
    }

    /**
     * Usable space left on the volume holding the store, in MB, truncated toward zero.
     */
    public long getFreeSpaceInPartitionInMB() {
        File f = new File(getLocation());
        return f.getUsableSpace() / BYTES_PER_MEGABYTE; 
    }

    public boolean isDataCompress() {
        return _dataCompress;
    }

    public void setDataCompress(boolean dataCompress) {
        this._dataCompress = dataCompress;
    }

    public void setRetentionDays(long retentionDays) {
        this._retentionDays = retentionDays;
    }

    public long getRetentionDays() {
        return _retentionDays;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other text, and null,
     * turns compression off.
     */
    public void setDataCompress(String dataCompress) {
        this._dataCompress = Boolean.valueOf(dataCompress);
    }

    public boolean isBacklogStore() {
        return _isBacklogStore;
    }

    /**
     * Private, so the location can only be chosen through the constructor.
     */
    private void setLocation(String location) {
        this._location = location;
    }

    public void setPartitionRecLimit(long partitionRecLimit) {
        this._partitionRecLimit = partitionRecLimit;
    }

    /**
     * Non-numeric text throws NumberFormatException and leaves the limit unchanged.
     */
    public void setPartitionRecLimit(String partitionRecLimit) {
        this._partitionRecLimit = Long.parseLong(partitionRecLimit);
    }

    public void setObjectType(QueryRecord.Type type) {
        _objectType = type;
    }

    public QueryRecord.Type getObjectType() {
        return _objectType;
    }
    
    public int getBacklogStoreTransferPriority()
    {
        return _backlogStoreTransferPriority;
    }
    
    public void setBacklogStoreTransferPriority(int value)
    {
        _backlogStoreTransferPriority = value;
    }

    public boolean isForSystemEventsOnly() {
        return _isForSystemEventsOnly;
    }

    /**
     * The open partition's property is updated under the same lock that rotatePartition holds, so
     * it lands on whichever writer is current at that moment; later partitions pick the flag up in
     * createWriter.
     */
    public void setForSystemEventsOnly(boolean isForSystemEventsOnly) {
        _isForSystemEventsOnly = isForSystemEventsOnly;
        synchronized(this) {
            if (_curWriter != null) {
                _curWriter.setProperty("systemEventsOnly", Boolean.toString(_isForSystemEventsOnly));
            }
        }
    }

    /**
     * Always opens an initial partition; the protected constructor lets tests turn that off.
     */
    public Store(String name, String location, SystemCommand sc,
            boolean dataCompress, QueryRecord.Type objectType,
            Vector<Long> rotationList, Vector<Long> offsetList,
            boolean selfSpaceChecking, boolean multiThreadIndexing,
            boolean isBacklogStore) {
        this(name, location, sc, dataCompress, objectType, rotationList,
                offsetList, selfSpaceChecking, multiThreadIndexing, true, isBacklogStore);
    }

    // easier to test if not create partition here
    protected Store(String name, String location, SystemCommand sc,
            boolean dataCompress, QueryRecord.Type objectType,
            Vector<Long> rotationList, Vector<Long> offsetList,
            boolean selfSpaceChecking, boolean multiThreadIndexing,
            boolean createPartition, boolean isBacklogStore) {
        // Settings are assigned before any background work starts, because the quarantine, space
        // checker and rotator all receive this Store and read its location and configuration.
        _sc = sc;
        _name = name;
        _autoCreatePartition = createPartition;
        _rotationList = rotationList;
        _offsetList = offsetList;
        _multiThreadIndexing = multiThreadIndexing;
        _isBacklogStore = isBacklogStore;
        if (location != null) {
            setLocation(location);
        }
        setDataCompress(dataCompress);
        setObjectType(objectType);
        try {
            // The quarantine thread starts first because getDates and getPartitionInADay query it,
            // and the space checks and rotations below use them.
            this._pQuarantine = new PartitionQuarantine(this);
            this._pQuarantine.start();
            if (selfSpaceChecking) {
                // The first space check runs after 2 minutes and then every 10 minutes, on the
                // timer shared by all stores.
                _spaceCheckTask = new CheckSpace(this);
                _backgroundTaskTimer.schedule(_spaceCheckTask,
                        120 * 1000, 10 * 60 * 1000);
            }
            if (createPartition) {
                // Opens the first partition, stamped with the current time.
                rotatePartition(System.currentTimeMillis());
            }

            // Scheduled rotation and the clock-jump watcher exist only when a rotation list is
            // given; otherwise partitions rotate only at the record limit or on explicit calls.
            if (rotationList != null && rotationList.size() > 0) {
                try {
                    this._partitionTimeRotator = new PartitionTimeRotator(this,
                            rotationList, offsetList);
                    this._partitionTimeRotator.startRotation();

                    _timeShiftChecker = new TimeShiftChecker();
                    _timeShiftCheckThread = new Thread(_timeShiftChecker);
                    _timeShiftCheckThread.start();
                } catch (PartitionTimeRotator.RotationException ex) {
                    logger.error("Partition: " + name
                            + " Error starting partition rotation: "
                            + ex.getMessage());
                }
            }
            
            if (_isBacklogStore) {
                // The archiver first runs after 2 minutes and then every 5 minutes.
                _backlogArchiverTask = new BacklogArchiverTask(this);
                _backgroundTaskTimer.schedule(_backlogArchiverTask, 120*1000, 5*60*1000);
            }

        } catch (Exception e) {
            logger.error("Could not create store:" + e.getMessage());
        }
    }

    public long getPartitionRecLimit() {
        return _partitionRecLimit;
    }

    public SystemCommand getSystemCommand() {
        return _sc;
    }

    public String getLocation() {
        return _location;
    }

    public Long getStartEventID() {
        return _startEventID;
    }

    public Long getEndEventID() {
        return _endEventID;
    }

    /**
     * This method returns null if no event has been processed in this store
     * since its creation.
     * @return The minimum of all received time values for events since startup,
     * without consideration of any events written to disk previously.
     */
    public Long getEarliestEventReceivedTime() {
        return _earliestEventReceivedTime == 0 ? null
                : _earliestEventReceivedTime;
    }
    
    /**
     * This method returns null if no event has been processed in this store
     * since its creation.
     * @return The maximum of all received time values for events since startup,
     * without consideration of any events written to disk previously.
     */
    public Long getLatestEventReceivedTime() {
        return _latestEventReceivedTime == 0 ? null : _latestEventReceivedTime;
    }

    /**
     * Null when no partition is open.
     */
    public String getFullPath() {
        if (_curWriter == null) {
            return null;
        } else {
            return _curWriter.getFullPath();
        }
    }

    /**
     * getDates returns sorted names, so the first one that parses is the oldest day. Names that do
     * not parse are skipped, and when no day is usable the current date is returned.
     */
    public Date getOldestDate() {
        Date date;
        List<String> dateStringList = getDates(false);
        for (String dateString : dateStringList) {
            try {
                date = Util.getDateFromString(dateString, DAY_DIR_FORMAT);
                return date;
            } catch (ParseException e) {
                // Unknown filename format -- just ignore and proceed to the
                // next file.
                logger.warn("Unable to create date from \"" + dateString
                        + "\" in store " + _name);
            }
        }

        return new Date();
    }

    public List<String> getDates(boolean showPendingDelete) {

        File file = new File(getLocation());

        // find() accepts any name that contains a date-shaped run of digits, so names with extra
        // text are listed too; getOldestDate and removeExpiredSubdirectories skip names they
        // cannot parse.
        String[] dates = file.list(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return DAILY_DIRECTORY_NAME_PATTERN.matcher(name).find();
            }
        });

        // File.list returns null when the location is missing or not a directory; that case and an
        // empty listing both give an empty list.
        if (dates == null || dates.length == 0) {
            return new ArrayList<String>(0);
        } else {
            List<String> ret = new ArrayList<String>(dates.length);
            for (String date : dates) {
                // Days handed to the quarantine are left out unless showPendingDelete is set.
                if (showPendingDelete || !_pQuarantine.isDateInDeletion(date)) {
                    ret.add(date);
                }
            }
            // yyyy-MM-dd names sort lexically in date order, which removeExpiredSubdirectories and
            // spaceChecking rely on to visit the oldest day first.
            Collections.sort(ret);
            return ret;
        }
    }

    /**
     * get date list in the range between two time points
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public List<String> getDates(long startTime, long endTime) {
        // Walks back one day at a time from endTime, keeping each existing day directory that is
        // not quarantined, and stops after handling the day that contains startTime; the list is
        // then reversed to put the oldest first. For a range from one morning to the evening two
        // days later, three dates are checked, and equal start and end check just that one day.
        ArrayList<String> ret = new ArrayList<String>();
        if (startTime > endTime) {
            logger.warn(_clazz,
                    "startTime is after endTime in call to Store.getDates(long startTime, long endTime)");
            return ret;
        }

        long currentEndTime = endTime;
        String strStartDate = Util.getDateFromTimestamp(startTime);
        String strDate = "";
        do {
            strDate = Util.getDateFromTimestamp(currentEndTime);
            File dateDir = new File(getLocation(), strDate);
            if (dateDir.exists() && dateDir.isDirectory()
                    && !_pQuarantine.isDateInDeletion(dateDir.getName())) {
                ret.add(strDate);
            }
            currentEndTime -= ONE_DAY_IN_MILLISECONDS;
        } while (!strDate.equals(strStartDate));

        Collections.reverse(ret); // to make the sequence in order
        return ret;
    }

    /**
     * Synchronized with rotation, so a sample goes to the writer that is current at that moment;
     * with no writer it is dropped with a trace log.
     */
    public synchronized void writeEPS(long timestamp, int total, int high) {
        try {
            if (_curWriter != null) {
                _curWriter.writeEPS(timestamp, total, high);
            } else {
                logger.trace("Unable to write EPS no partition writer total: "
                        + total + " high: " + high);
            }
        } catch (IOException e) {
            logger.error("Error writing to eps file: " + e.getMessage());
        }
    }

    /**
     * Groups the EPS samples stored in the range's partitions into totalSample slots of interval
     * ms. Each row is {slot end time, average total EPS, average high-priority EPS}. Returns null
     * when the range is empty or reversed, or when the interval is not a positive multiple of
     * EPS_INTERVAL.
     */
    public long[][] getEPS(long startTime, long endTime, int interval,
            boolean backwardTimeOrder) {
        if (startTime >= endTime || interval <= 0) {
            return null;
        }

        if (interval % EPS_INTERVAL != 0) {
            // only multiples of EPS_INTERVAL are supported
            return null;
        }

        // Slot count rounded up: 60000 ms at an interval of 20000 gives 3 slots, while 65000 ms
        // gives 3 with a remainder of 5000 and so 4.
        int totalSample = (int) ((endTime - startTime) / interval);
        if (((endTime - startTime) % interval) > 0) {
            totalSample++;
        }

        // setup default array, it will be good if we have data matching
        long[][] data = new long[totalSample][3];
        for (long[] row : data) {
            Arrays.fill(row, 0); // default value is zero
        }

        List<Partition> partitions = new LinkedList<Partition>();
        List<String> dates = getDates(startTime, endTime);
        // Dates are walked oldest first and each day's partitions are appended in their sorted
        // order, so the EPS pass below walks partitions forward in time, as the sample-slot logic
        // only advances forward in time.
        for (int i = 0; i < dates.size(); i++) {
            List<Partition> plist = getPartitionInADay(dates.get(i));
            partitions.addAll(plist);
        }

        // With no partitions every cell is zero, including the timestamp column.
        if (partitions.size() == 0) {
            return data;
        }

        // curTime is the end of the slot being filled; samples stamped up to and including it
        // belong to that slot.
        long curTime = (startTime + interval);
        int epsCountTotal = 0;
        int epsCountHigh = 0;
        int index = 0; // this is the index for retval
        int countedDataSample = 0;
        for (Partition p : partitions) {
            List<Partition.EPS> values = p.loadEPS();
            if (values == null) {
                continue;
            }

            for (Partition.EPS e : values) {
                // Samples from before the range are ignored.
                if (e._timestamp < startTime) {
                    continue;
                }

                // The sample belongs to the current slot, so its values and the sample count are
                // accumulated for averaging.
                if (e._timestamp <= curTime) {
                    epsCountHigh += e._highPriorityEPS;
                    epsCountTotal += e._totalEPS;
                    countedDataSample++;
                    continue;
                } else if (e._timestamp > endTime) {
                    // we have passed period
                    if (epsCountTotal > 0) {
                        // A sample after endTime flushes the pending slot and ends the scan of
                        // this partition. Averages use integer division, so totals of 25 over 2
                        // samples give 12.
                        data[index][0] = curTime;
                        data[index][1] = epsCountTotal / countedDataSample;
                        data[index][2] = epsCountHigh / countedDataSample;
                        epsCountHigh = epsCountTotal = countedDataSample = 0;
                    }
                    break;
                } else {
                    // we need to save
                    if (epsCountTotal > 0) {
                        // The sample belongs to a later slot, so the pending slot is flushed
                        // before curTime catches up.
                        data[index][0] = curTime;
                        data[index][1] = epsCountTotal / countedDataSample;
                        data[index][2] = epsCountHigh / countedDataSample;
                        epsCountHigh = epsCountTotal = countedDataSample = 0;
                    }
                    // update curtime to catch up
                    while (e._timestamp > curTime) {
                        // Each pass stamps the slot being left and advances index. With interval
                        // 10000 and curTime 20000, a sample at 41000 stamps slots ending 20000,
                        // 30000 and 40000 and lands in the slot ending 50000; skipped slots keep
                        // zero averages.
                        data[index][0] = curTime;
                        curTime += interval;
                        index++;
                    }
                    // now we have the right time slot
                    epsCountHigh += e._highPriorityEPS;
                    epsCountTotal += e._totalEPS;
                    countedDataSample++;
                }
            }
        }

        // now we need to save all of the time series
        if (epsCountTotal > 0) {
            data[index][0] = curTime;
            data[index][1] = epsCountTotal / countedDataSample;
            data[index][2] = epsCountHigh / countedDataSample;
            index++;
            curTime += interval;
        }

        // The remaining slots get timestamps only, so every row carries its slot end time even
        // without data.
        for (; index < totalSample; index++) {
            data[index][0] = curTime;
            curTime += interval;
        }

        // reverse the time order if specificied
        long[][] ret = new long[totalSample][3];
        // The reversal copies row references into a new outer array; the rows themselves are
        // shared with data.
        if (backwardTimeOrder) {
            for (int i = totalSample - 1; i >= 0; i--) {
                ret[totalSample - i - 1] = data[i];
            }
            return ret;
        } else {
            return data;
        }
    }

    /**
     * This is an expensive call. It should be called only if we're nearing the
     * space limit.
     * 
     * @return
     */
    public long getCurrentStoreSpaceConsumption() {
        // Delegates to SystemCommand.getSpace for the whole store directory; spaceChecking
        // compares the result with getAllowedSpaceInMB, so it is treated as MB.
        return _sc.getSpace(getLocation());
    }

    /**
     * 
     * @param spaceToFreeInMB
     * @param dayDirectories
     * @return Space still left to free, in MB.
     */
    public long freeUpDiskSpace(long spaceToFreeInMB,
            List<String> dayDirectories) {
        File storeLocation = new File(getLocation());
        String currentDate = Util.getDateFromTimestamp(System
                .currentTimeMillis());

        for (String sDay : dayDirectories) {
            File dateDir = new File(storeLocation, sDay);
            // Names that are not directories, such as a day already removed, are skipped.
            if (!dateDir.isDirectory()) {
                // this is not a directory in store!!!
                continue;
            }

            List<Partition> partitions = getPartitionInADay(sDay);
            // A day with no partitions and no entries at all is removed outright, except today's,
            // which the current writer may still use.
            if ((partitions.size() == 0)
                    && !sDay.equals(currentDate)
                    && (dateDir.list().length == 0)) {
                logger.warn("Purging empty date directory: " + dateDir.getPath());
                _sc.rmDir(dateDir.getPath());
            }

            for (Partition timePartition : partitions) {
                // Once the budget is met, the rest of this day's partitions stay, but later days
                // are still visited for empty-directory cleanup and cache invalidation.
                if (spaceToFreeInMB <= 0) {
                    break;
                }
                // The open partition is never deleted here, so purging does not remove the
                // directory the writer is using.
                if ((_curWriter != null)
                        && (timePartition.getFullPath().equals(_curWriter
                                .getFullPath()))) {
                    logger.info("Cannot purge "
                            + timePartition.getFullPath()
                            + " since we're actively writing in this partition");
                    continue;
                }

                logger.warn("Purging store directory: "
                        + timePartition.getFullPath());
                // Measured before deletePartition so that the size of what is removed can be
                // subtracted afterwards.
                long partitionSpace = _sc.getSpace(timePartition.getFullPath());
                deletePartition(timePartition);

                // The loss of a backlog partition is reported as a system event only when smxMode
                // is FALCON_MANAGED.
                if (timePartition.isBacklogPartition() && (EvSystemProps.smxMode == EvSystemProps.SmxMode.FALCON_MANAGED)) {
                    logSystemEventForDeletedBacklogPartition(timePartition);
                }

                spaceToFreeInMB -= partitionSpace;

                // Removes the day directory once its last entry is gone, again sparing today's.
                if (!sDay.equals(currentDate) && dateDir.list().length == 0) {
                    _sc.rmDir(dateDir.getPath());
                }
            }
            // Invalidates the day even when nothing was removed, so the next listing reads the
            // disk again.
            updateCacheForDay(sDay);
        }

        return spaceToFreeInMB;
    }

    /**
     * Delete a partition
     * 
     * @param timePartition
     */
    public void deletePartition(Partition timePartition) {
        // The quarantine receives both the day and the time directory. Until it finishes, getDates
        // and getPartitionInADay filter them out, and the day's cached names are invalidated now.
        File dateDir = new File(new File(getLocation()), timePartition.getDate());
        File timeDir = new File(timePartition.getFullPath());
        this._pQuarantine.deleteDate(dateDir, timeDir);
        updateCacheForPartition(timePartition.getDate(), timeDir.getName());
    }

    /**
     * Reports a backlog partition removed for space as BACKLOG_EVENTS_DROPPED, with start and end
     * times taken from the partition's properties.
     */
    private void logSystemEventForDeletedBacklogPartition(Partition partitionToBeDeleted) {
        // This is a backlog partition so log a specific system event to
        // indicate that the partition is being deleted for space reasons.
        Map<Integer, Object> fields = new TreeMap<Integer, Object>();
        Properties partitionProperties =
            partitionToBeDeleted.getProperties();
        String formattedString;
        long earliestTime = 0L;
        long latestTime = 0L;

        // Use earliestReceivedTime or, if not present,
        // creation date as a fallback, and latestReceivedTime
        // as the other timestamp.
        try {
            // Falls back to createdAt when earliestReceivedTime is absent. If both are absent,
            // Long.parseLong(null) throws NumberFormatException and the start becomes <unknown>.
            String timestampString = partitionProperties
                    .getProperty("earliestReceivedTime");
            if (timestampString == null) {
                timestampString = partitionProperties
                        .getProperty("createdAt");
            }
            earliestTime = Long.parseLong(timestampString);
            formattedString = new Date(earliestTime).toString();
        } catch (NumberFormatException ex) {
            // no value for timestamp property in
            // partition
            logger
                    .info("Invalid 'earliest received time' property value in "
                            + partitionToBeDeleted.getFullPath());
            formattedString = UNKNOWN;
        }
        fields
                .put(EvFieldCatalogConsts.Start_Date_And_Time,
                        formattedString);

        // A missing latestReceivedTime likewise makes parseLong throw NumberFormatException, and
        // the end becomes <unknown>.
        try {
            latestTime = Long.parseLong(partitionProperties
                    .getProperty("latestReceivedTime"));
            formattedString = new Date(latestTime).toString();
        } catch (NumberFormatException ex) {
            // no value for timestamp property in partition
            logger
                    .info("Invalid 'latest received time' property value in "
                            + partitionToBeDeleted.getFullPath());
            formattedString = UNKNOWN;
        }
        fields.put(EvFieldCatalogConsts.End_Date_And_Time,
                formattedString);

        // No event is logged only when both times are 0, which includes the case where neither
        // parsed; with one valid time the event is logged and the other field reads <unknown>.
        if (earliestTime == 0L && latestTime == 0L) {
            logger.info("No system event logged for deletion of "
                    + partitionToBeDeleted.getFullPath());
        } else {
            SystemEventHandler.getInstance().logSysEvent(
                    SystemEventTypeEnum.BACKLOG_EVENTS_DROPPED.getId(), fields);
        }
    }

    /**
     * Expires old days and then runs two separate purges: one keeps at least the configured free
     * MB on the volume, the other keeps the store's own size under its percentage of the volume.
     * For example, 1500 MB usable plus 300 MB freed by expiry, against a 2048 MB floor, purges 248
     * MB of the oldest partitions.
     */
    public void spaceChecking() {
        File f = new File(getLocation());
        if(!f.exists()) {
            logger.info("diskSpace check skipped for "
                    + getLocation() + " since it does not exist yet") ;
            return;
        }
        long freeSpaceInPartition = getFreeSpaceInPartitionInMB();
        long expiredMB = removeExpiredSubdirectories();
        // Usable space was read before expiry ran, so the MB that expiry reports as freed is added
        // to it.
        freeSpaceInPartition += expiredMB;
        String log = _name + "  freeSpaceInPartition =" + freeSpaceInPartition
                + " MB minimumFreeSpaceToKeep ="
                + getMinimumFreeSpaceToKeepInMB() + " MB";
        logger.info(log);
        if (freeSpaceInPartition < getMinimumFreeSpaceToKeepInMB()) {
            List<String> dayDirectories = getDates(false);
            long purgeAmount = getMinimumFreeSpaceToKeepInMB()
                    - freeSpaceInPartition;
            logger.warn(log);
            logger.warn(_name + " minimumFeeSpace exceeded." + " Trying to free up= "
                    + purgeAmount + "MB of space");
            freeUpDiskSpace(purgeAmount, dayDirectories);
        }
        // The second check measures the store's own consumption, which is expensive, and runs
        // whether or not the first purge happened.
        long spaceUsed = getCurrentStoreSpaceConsumption();
        long spaceAllowed = getAllowedSpaceInMB();
        log = _name + " spaceUsed=" + spaceUsed + " MB spaceAllowed="
                + spaceAllowed + " MB";
        logger.info(log);
        if (spaceUsed > spaceAllowed) {
            List<String> dayDirectories = getDates(false);
            // Overshoot in MB; for example, 80000 used against 76800 allowed purges 3200.
            long purgeAmount = spaceUsed - spaceAllowed;
            logger.warn(log);
            logger.warn(_name + " spaceAllowed exceeded " + "Trying to free up= "
                    + purgeAmount + "MB of space");
            freeUpDiskSpace(purgeAmount, dayDirectories);
        }
    }

    public List<Partition> getPartitionInADay(String day) {
        return getPartitionInADay(day, null);
    }

    /**
     * Builds a Partition for each cached time directory of the day that is still a partition, is
     * not pending deletion, and has a supported field catalog version. When includeProps is
     * non-empty, partitions without properties are dropped. Partitions flagged filteredByProp=true
     * must then contain every requested key with a value equal ignoring case, while unflagged ones
     * pass. The result keeps the sorted time order.
     */
    public List<Partition> getPartitionInADay(String day,
            Properties includeProps) {
        logger.debug(_clazz, "getPartitionInADay - Starts, day=" + day);
        List<Partition> ret = new LinkedList<Partition>();
        String[] timeDirectories = getTimeDirectoryNamesInADay(day);
        if (timeDirectories == null || timeDirectories.length == 0) {
            return ret;
        } else {
            logger.debug(_clazz, "getPartitionInADay - day=" + day
                    + ", number of timeDirectories=" + timeDirectories.length);
        }

        File dayDirectory = new File(getLocation() + File.separator + day);

        for (String timeDirectory : timeDirectories) {

            File timeDirectoryFile = new File(dayDirectory, timeDirectory);

            // Quarantine status is checked here rather than when names are cached, so a cached day
            // still hides partitions handed over for deletion since.
            if (Partition.isPartition(getLocation(), day, timeDirectory)
                    && !_pQuarantine
                            .isTimeDirPendingDeletion(timeDirectoryFile)) {
                Partition p = new Partition(getLocation(), day, timeDirectory);
                Properties props = p.getProperties();

                if (isSupportedPartition(p, props)) {

                    if (includeProps != null && includeProps.size() > 0) {
                        if (props == null) {
                            continue;
                        }
                        boolean skipIt = false;
                        if (Boolean
                                .parseBoolean(props.getProperty("filteredByProp"))) {
                            // a partition marked "filteredByProp" is skipped
                            // unless it matches every requested property
                            for (Iterator<?> i = includeProps.entrySet()
                                    .iterator(); i.hasNext();) {
                                // The entry is cast unchecked; a non-String key or value in
                                // includeProps makes the assignment below throw
                                // ClassCastException.
                                Map.Entry<String, String> property = (Map.Entry<String, String>) i
                                        .next();
                                String key = property.getKey();
                                String val = property.getValue();
                                // A requested value "TRUE" matches a stored "true"; a missing key
                                // or any other value excludes the partition.
                                if (!props.containsKey(key)
                                        || !val.equalsIgnoreCase(props
                                                .getProperty(key))) {
                                    skipIt = true;
                                    break;
                                }
                            }
                        }
                        if (skipIt) {
                            continue;
                        }
                    }
                    ret.add(p);
                }
            }
        }
        logger.debug(_clazz, "getPartitionInADay - day=" + day
                + ", number of returned partitions=" + ret.size());
        return ret;
    }

    /**
     * List "time" directories under current date store
     * 
     * @param day
     * @return
     */
    protected String[] getTimeDirectoryNamesInADay(String day) {
        // Returns a day's partition directory names in sorted order, from the bounded cache when
        // present. On a miss it lists the day directory, keeps names containing a time-shaped
        // token that Partition.isPartition accepts, and caches that list. A missing day is cached
        // as an empty list until an update method drops it. A fresh array is returned each time,
        // so callers cannot change the cached list.
        List<String> dirNames = null;
        dirNames = _dayToTimeNamesMap.get(day);
        if (dirNames != null) {
            return dirNames.toArray(new String[dirNames.size()]);
        }
        // cache miss
        File dayDirectory = new File(getLocation() + File.separator + day);
        String[] timeDirectories = dayDirectory.list(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return TIME_DIRECTORY_NAME_PATTERN.matcher(name).find();
            }
        });
        dirNames = new ArrayList<String>();
        if (timeDirectories != null && timeDirectories.length > 0) {

            for (String timeDir : timeDirectories) {
                if (Partition.isPartition(getLocation(), day, timeDir)) {
                    dirNames.add(timeDir);
                }
            }
            // Lexical order equals time order for HH-mm-ss names; a -edevN or -sdevN suffix sorts
            // just after the plain name with the same time.
            Collections.sort(dirNames);
        }
        _dayToTimeNamesMap.put(day, dirNames);
        return dirNames.toArray(new String[dirNames.size()]);
    }

    /**
     * Size-based rotation uses the incoming record's timestamp, so the new directory is named for
     * that record's time rather than for the current clock.
     */
    private void checkPartitionSize(long ts) {
        if (_curWriter != null && _curWriter.isReachLimit()) {
            rotatePartition(ts);
        }
    }

    /**
     * Force to rotate the partition to match the new partition starting time
     * point
     */
    public void resetPartition() {

        // Acts only when scheduled rotation is configured. It stops the rotator, opens a partition
        // stamped with the current clock, then builds and starts a new rotator from the same
        // rotation and offset lists.
        if (_partitionTimeRotator != null) {
            logger.info("Stopping partition time rotator timer");
            this._partitionTimeRotator.stop();
            logger.info("Rotating current partition");

            // create the new partition from the current system time instead
            // of pre-creating it, so repeated clock adjustments are handled
            long crntTimeInMillis = System.currentTimeMillis();
            rotatePartition(crntTimeInMillis);

            try {
                this._partitionTimeRotator = new PartitionTimeRotator(this,
                        this._rotationList, this._offsetList);
            } catch (PartitionTimeRotator.RotationException ex) {
                logger.error("Partition: "
                        + this._name
                        + " Error starting partition rotation: "
                        + ex.getMessage());
            }
            logger.info("Starting partition time rotator timer");
            this._partitionTimeRotator.startRotation();
        }
    }

    /**
     * Closes the open partition, writing its event id and received-time range for EVENT stores,
     * then clears that tracking and opens a new partition for ts. It is synchronized with record
     * writes, so no record goes to a writer while it is being closed. If createWriter fails,
     * _curWriter becomes null and records are dropped until a later rotation succeeds.
     */
    public synchronized void rotatePartition(long ts) {
        if (_curWriter != null) {
            logger.info("Closing partition");
            _curWriter.close();
            // Must run before the resets below, because closePartition reads the ids and times
            // they clear.
            closePartition();
            _startEventID = null;
            _endEventID = null;
            _earliestEventReceivedTime = 0;
            _latestEventReceivedTime = 0;
        }
        _curWriter = createWriter(ts);
    }

    /**
     * Commits when the delay has passed since the last commit, or when the clock reads more than
     * TIME_SHIFT_THRESHOLD (11 minutes) before the last commit time. With a 5000 ms delay, a
     * record 6000 ms after the last commit triggers a commit. After the clock is set back 20
     * minutes, the second branch commits at once and moves _lastCommitTime to the new clock.
     */
    private void checkElapsedTimeAndCommit() {

        long crntTimeInMilliSeconds = System.currentTimeMillis();
        if (_curWriter == null) {
            return;
        } else {
            if (crntTimeInMilliSeconds > (_lastCommitTime + _commitDelayMilliSecs)) {
                commit();
            } else if ((_lastCommitTime - crntTimeInMilliSeconds) > TIME_SHIFT_THRESHOLD) {
                // this scenario is more of a result to system clock adjustment
                // to a point in past. Roll-over of long value upon increment is
                // excluded from consideration
                // commiting because system clock backward-adjustment may be
                // significant enough to cause commit time being set ahead of
                // current time which may result in commits to be infrequent or
                // not happening for a while
                commit();
            }
        }
    }

    public void commit() {
        commit(null);
    }

    /**
     * Merges any given properties into the open partition, then commits only when records were
     * added since the last commit. _commitedCount advances before the writer call, while
     * _lastCommitTime moves only when that call succeeds.
     */
    public void commit(Properties props) {
        if (_curWriter != null) {
            if (props != null) {
                _curWriter.setProperties(props);
            }

            if (_commitedCount < _processedCount) {
                _commitedCount = _processedCount;
                try {
                    _curWriter.commit();
                    _lastCommitTime = System.currentTimeMillis();
                } catch (IOException e) {
                    logger.error("Exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Closes the writer without writing close metadata, removes the whole store directory, and
     * opens a fresh partition when auto-creation is on.
     */
    public synchronized void clearStore() {
        if (_curWriter != null) {
            logger.info("Closing partition");
            _curWriter.close();
            _curWriter = null;
        }
        logger.info("Removing all partitions in store " + getLocation());
        this.getSystemCommand().rmDir(this.getLocation());

        if (_autoCreatePartition) {
            rotatePartition(System.currentTimeMillis());
        }
    }

    /**
     * Closes the writer, stops the background threads and tasks, then writes the partition's close
     * metadata; when no writer is open, nothing here runs. _curWriter stays set, so closePartition
     * can still use it after stop() returns.
     */
    public synchronized void shutdown() {
        if (_curWriter != null) {
            logger.info("Closing partition");
            _curWriter.close();
            stop();
            closePartition();
        }
    }

    /**
     * Signals the quarantine and the clock watcher, interrupts the watcher's sleep, and cancels
     * this store's timer tasks. It then waits for the quarantine to finish and up to 30 seconds
     * for the watcher. The shared timer keeps running for other stores.
     */
    public void stop() {
        _pQuarantine.setStop();
        logger.info("Marking flag for timeshift check thread to indicate shutdown");
        if (_timeShiftChecker != null) {
            _timeShiftChecker.stopChecks();
            logger.info("_timeShiftChecker marked for stopping");
        }
        if (_timeShiftCheckThread != null) {
            _timeShiftCheckThread.interrupt();
            logger.info("_timeShiftCheckThread interrupted");
        }
        if (_backlogArchiverTask != null) {
            _backlogArchiverTask.cancel();
            logger.info("_backlogArchiver Timer Task cancelled");
        }
        if (_spaceCheckTask != null) {
            _spaceCheckTask.cancel();
            logger.info("_spaceCheck Timer Task cancelled");
        }

        boolean hasJoined = false;
        boolean isInterrupted = false;
        // An interrupt during either join restarts both joins; the interrupt flag is restored
        // afterwards so callers still see it.
        while (!hasJoined) {
            try {
                this._pQuarantine.join();
                if (_timeShiftCheckThread != null) {
                    _timeShiftCheckThread.join(30000);
                }
                hasJoined = true;
            } catch (InterruptedException e) {
                isInterrupted = true;
            }
        }
        if (isInterrupted) {
            logger.info("Interrupting Thread"
                    + Thread.currentThread().getName());
            Thread.currentThread().interrupt();
        }
        logger.info("Store thread shutdown successful");
    }

    // stops the store and also cancels the shared background task timer
    public void stopStore() {
        // Cancelling the static timer stops the periodic tasks of every Store in this process. A
        // cancelled java.util.Timer rejects further schedule calls, which a later constructor's
        // catch would log.
        this.stop();
        if (_backgroundTaskTimer != null) {
            _backgroundTaskTimer.cancel();
        }
    }

    /**
     * Holds the Store lock for the whole batch, so rotation and EPS writes wait until it ends.
     */
    public synchronized void processQueryRecords(
            Collection<? extends QueryRecord> records) {
        if (records == null) {
            return;
        }
        _currCommittedRec = 0;
        for (QueryRecord qr : records) {
            processQueryRecord(qr);
        }
        logger.debug("Out of " + records.size() + " records received, "
                + _currCommittedRec + " records are written in the store.");
    }

    /**
     * Processes a single query record and writes it to disk, after identifying
     * the store by time (timestamp).
     * 
     * @param eObject
     */
    public synchronized void processQueryRecord(QueryRecord eObject) {
        // The commit check runs before the null test, so even a null record can flush pending
        // data.
        checkElapsedTimeAndCommit(); // commit only if the commit delay has
                                     // elapsed

        if (eObject == null) {
            return;
        }
        processEventProperties(eObject);
        // A compressed store accepts only EVENT records; any other type is logged and not written.
        if ((eObject.getRecordType() != QueryRecord.Type.EVENT)
                && (isDataCompress())) {
            logger
                    .error("Compressed store is only supported for EventRecords.");
            return;
        }
        long ts = eObject.getTimestamp();
        // May rotate first, so the record goes into a fresh partition when the current one has
        // reached its limit.
        checkPartitionSize(ts);
        if (_curWriter == null) {
            return;
        }
        // sets the partitionTimeStamp property
        eObject.setPartitionTimestamp(_curWriter.getPartitionTimeStamp());
        try {
            // The counters rise only when addRecord succeeds, so a failed write does not by itself
            // cause a commit.
            _curWriter.addRecord(eObject);
            _processedCount++;
            _currCommittedRec++;
        } catch (IOException e) {
            logger.error("Could not process query record", e);
        }
    }

    /**
     * Timer task that runs spaceChecking. Exceptions are caught and logged because an exception
     * escaping run would end the shared Timer thread, and with it every store's tasks.
     */
    public static class CheckSpace extends java.util.TimerTask {
        private final Store _store;

        public CheckSpace(Store store) {
            _store = store;
        }

        @Override
        public void run() {
            try {
                _store.spaceChecking();
            } catch (Exception ex) {
                String storeName = ((_store != null) ? _store.get_name()
                        : "<unknown>");
                logger.error("Exception in storage space-checking for "
                        + storeName, ex);
            }
        }
    }

    /**
     * Only EVENT stores record the id and received-time range; because it reads the current
     * values, callers invoke it before clearing them.
     */
    private void closePartition() {
        if (getObjectType() == QueryRecord.Type.EVENT) {
            _curWriter.closePartition(getStartEventID(), getEndEventID(),
                    getEarliestEventReceivedTime(), getLatestEventReceivedTime());
        }
    }

    private void processEventProperties(QueryRecord record) {
        if (record == null) {
            return;
        }
        // Casts to Event, so a record of another class in an EVENT store throws ClassCastException
        // here. The start id is the first one seen and the end id the largest, so ids 5, 3, 9 give
        // start 5 and end 9.
        if (getObjectType() == QueryRecord.Type.EVENT) {
            Event event = (Event) record;
            long eventId = event.getId();
            if (_startEventID == null) {
                _startEventID = eventId;
            }
            if (_endEventID == null) {
                _endEventID = eventId;
            } else {
                _endEventID = (_endEventID > eventId ? _endEventID : eventId);
            }

            long receivedTime = event.getRecvTime();
            // a received time of 0 means it was not set, so it is ignored
            if (receivedTime != 0) {
                // 0 doubles as unset, so the first non-zero time always replaces it; received
                // times 300, 100, 0 give earliest 100 and latest 300.
                _earliestEventReceivedTime = (receivedTime < _earliestEventReceivedTime || _earliestEventReceivedTime == 0 ? receivedTime : _earliestEventReceivedTime);
                _latestEventReceivedTime =
                        (receivedTime > _latestEventReceivedTime ? receivedTime : _latestEventReceivedTime);
            }
        }

    }

    // added to take care of system clock changes to past/future
    // purpose is to find when system clock time changes significantly from the
    // time it is at now, and reset the partition.
    private class TimeShiftChecker implements Runnable {
        private boolean _shutdown = false;

        public TimeShiftChecker() {
        }

        public void stopChecks() {
            _shutdown = true;
        }

        /**
         * Every minute it compares the wall-clock time that passed with the one-minute sleep. A
         * change of more than TIME_SHIFT_THRESHOLD either way resets the partition: a 15-minute
         * jump ahead during a sleep shows about 16 minutes elapsed and resets, while a 5-minute
         * jump does not.
         */
        public void run() {
            long expectedMilliSecondsElapsed = ONE_MINUTE_IN_MILLISECONDS;
            long actualMilliSecondsElapsed = 0;

            long earlierSystemTime = 0;
            long currentSystemTime = 0;

            // Interrupts and other exceptions are logged and the loop continues, so the thread
            // ends only once stopChecks has set _shutdown. stop() sets the flag before
            // interrupting, so the next pass returns.
            while (true) {
                try {
                    if (_shutdown) {
                        logger.info("Timeshift Check thread: shutdown requested, exiting run method");
                        return;
                    }

                    earlierSystemTime = System.currentTimeMillis();
                    Thread.sleep(ONE_MINUTE_IN_MILLISECONDS);
                    currentSystemTime = System.currentTimeMillis();

                    actualMilliSecondsElapsed = currentSystemTime
                            - earlierSystemTime;
                    if ((actualMilliSecondsElapsed > 0 && actualMilliSecondsElapsed > TIME_SHIFT_THRESHOLD)
                            || (actualMilliSecondsElapsed < 0 && ((-actualMilliSecondsElapsed) > TIME_SHIFT_THRESHOLD))) {

                        logger
                                .warn(" Expected elapsed time: "
                                        + expectedMilliSecondsElapsed
                                        + " milli-seconds; \t Actual elapsed time: "
                                        + actualMilliSecondsElapsed
                                        + " milli-seconds. ");
                        logger
                                .warn(" System time changed significantly, resetting event store partition ");
                        // resetPartition stops and rebuilds the rotator; this thread is started
                        // only when scheduled rotation exists.
                        Store.this.resetPartition();
                    }

                } catch (InterruptedException ie) {
                    logger.info("Store::TimeShiftChecker " + ie.getMessage());
                } catch (Exception e) {
                    logger.warn("Store::TimeShiftChecker " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds an archive partition's directory name as <time>-edev<id> or <time>-sdev<id>, the
     * optional suffix that TIME_DIRECTORY_NAME_PATTERN accepts; a system-event archive from device
     * 7 gets the suffix -sdev7.
     */
    static String buildNameForArchivePartition(
            BacklogArchiveFilenameTokenizer t) {
        StringBuilder partitionNameBuilder = new StringBuilder(30);
        partitionNameBuilder.append(t.getTime());
        partitionNameBuilder.append('-');
        partitionNameBuilder.append(t.isSystemEventArchive() ? 's' : 'e');
        partitionNameBuilder.append("dev");
        partitionNameBuilder.append(t.getDeviceId());

        return partitionNameBuilder.toString();
    }

    /**
     * Moves an unpacked backlog archive directory to <location>/<date>/<time>-[es]dev<id>, taking
     * the date, time, type and device from the archive filename. An existing target counts as
     * failure and nothing moves, and File.renameTo reports failure by returning false rather than
     * throwing. On success the day cache is invalidated so queries see the partition, and an
     * integration system event is logged.
     */
    public boolean integrateBacklogPartition(File directory, String archiveFilename) {
        BacklogArchiveFilenameTokenizer t =
            new BacklogArchiveFilenameTokenizer(archiveFilename);
        String partitionName = buildNameForArchivePartition(t);
        StringBuilder pathNameBuilder = new StringBuilder(100);
        pathNameBuilder.append(_location);
        pathNameBuilder.append(File.separatorChar);
        pathNameBuilder.append(t.getDate());
        pathNameBuilder.append(File.separatorChar);
        pathNameBuilder.append(partitionName);
        String newPath = pathNameBuilder.toString();

        // try to move the archive's temp directory to a new directory
        // within this store.
        File newDir = new File(newPath);
        boolean result;

        if (newDir.exists()) {
            // this must-be-unique name unexpectedly already exists
            logger.error(_clazz, "Store directory " + newPath + " unexpectedly already exists");
            result = false;
        } else {
            result = directory.renameTo(newDir);
            if (result) {
                // successfully moved this archive
                updateCacheForDay(t.getDate());
                logger.debug(_clazz, "Successfully moved ", directory.getPath(),
                        " to ", newPath, null);
                logSystemEventForIntegratedPartition(
                        new Partition(_location, t.getDate(), partitionName),
                        t.getDeviceId());
            } else {
                logger.error(_clazz, "Failed to move "
                        + directory.getPath() + " to " + newPath, null);
            }
        }
        return result;
    }

    /**
     * The start comes from earliestReceivedTime or else createdAt, and the end from
     * latestReceivedTime; missing or non-numeric values stay <unknown>. The event type depends on
     * whether the partition holds only system events, and unlike the deletion event it is logged
     * even when both times are unknown.
     */
    private void logSystemEventForIntegratedPartition(Partition partition,
            long deviceId) {
        SystemEventHandler sysEventHandler = SystemEventHandler.getInstance();
        Map<Integer, Object> fields = new TreeMap<Integer, Object>();
        Properties partitionProps = partition.getProperties();
        String startTimestamp = partitionProps.getProperty("earliestReceivedTime");
        if (startTimestamp == null) {
            startTimestamp = partitionProps.getProperty("createdAt");
        }
        String endTimestamp = partitionProps.getProperty("latestReceivedTime");
        String startDateAndTime = UNKNOWN;
        String endDateAndTime = UNKNOWN;
        if (startTimestamp != null) {
            try {
                startDateAndTime =
                    Util.getDateAndTimeFromTimestamp(Long.parseLong(
                            startTimestamp));
            } catch (NumberFormatException e) {}
        }
        if (endTimestamp != null) {
            try {
                endDateAndTime =
                    Util.getDateAndTimeFromTimestamp(Long.parseLong(
                            endTimestamp));
            } catch (NumberFormatException e) {}
        }

        fields.put(EvFieldCatalogConsts.Device_Name,
                DeviceUtils.getTextDescriptionForDevice(deviceId));
        fields.put(EvFieldCatalogConsts.Start_Date_And_Time,
                startDateAndTime);
        fields.put(EvFieldCatalogConsts.End_Date_And_Time,
                endDateAndTime);
        int systemEventType = partition.isSystemEventOnlyPartition()
                ? SystemEventTypeEnum.BACKLOG_SYS_EVENTS_INTEGRATED.getId()
                : SystemEventTypeEnum.BACKLOG_EVENTS_INTEGRATED.getId();
        sysEventHandler.logSysEvent(systemEventType, fields);
    }

    /**
     * This method will attempt to remove expired date subdirectories in the store.
     * It only looks at date directories (which contain time directories), it doesn't look at
     * time directories or the files under them.
     * 
     * This aims to use a publicly accessible method
     * ({@link Store#freeUpDiskSpace(long, List)})
     * in conjunction with a call to {@link Store#getDates(boolean)}.
     * 
     */
    public long removeExpiredSubdirectories() {
        // Budget passed to freeUpDiskSpace for each expired day. That method stops deleting
        // partitions once the budget is used up, so a day holding more than 4096 MB is only partly
        // removed in one pass and the rest waits for the next check.
        final long FOUR_GB_IN_MB = 4096;

        long totalMBFreed = 0;
        // only remove directories/files if we are told to
        if (this.getRetentionDays() > 0) {
            logger.info(_clazz, "Checking " + this.get_name()
                    + " for expired subdirectories. Retention period is "
                    + this.getRetentionDays() + " days.");

            // Sorted oldest first, which is what makes the early break below correct.
            List<String> dayDirectories = this.getDates(false);
            ExpiryChecker expiryChecker = new ExpiryChecker(
                    System.currentTimeMillis(), this.getRetentionDays());
            for (String directoryDateStr : dayDirectories) {
                boolean shouldDelete = false;
                try {
                    // don't check for expiry on directory if it's not a date
                    shouldDelete = expiryChecker.isExpiredDate(directoryDateStr);
                } catch (ParseException ex) {
                    logger.debug(_clazz,
                            "In store " + this.get_name()
                            + ": found unexpected subdirectory named \""
                            + directoryDateStr + "\"");
                    // ignore this subdirectory as this isn't a date
                    continue;
                }
                // this is a date
                if (shouldDelete) {
                    // this directory is expired
                    logger.info(_clazz, "Directory ", directoryDateStr,
                            " has expired in store ", this.get_name(), null);

                    // remove this directory
                    List<String> toBeRemoved = new LinkedList<String>();
                    toBeRemoved.add(directoryDateStr);
                    long tmp = this.freeUpDiskSpace(FOUR_GB_IN_MB, toBeRemoved);
                    // freeUpDiskSpace returns what is left of the budget, so the amount freed is
                    // 4096 minus that; a 1000 MB day returns 3096 and adds 1000 here.
                    totalMBFreed += FOUR_GB_IN_MB - tmp;
                } else {
                    logger.trace(_clazz, "Directory ", directoryDateStr,
                            " has not expired in store ", this.get_name(), null);
                    // once a directory is not expired, all following
                    // directories will not be expired as well (because it is an
                    // ascending sort)
                    logger
                            .trace(_clazz,
                                    "Exiting the loop that looks for expired directories in store ",
                                    this.get_name(), null);
                    break;
                }
            } // end for
        }
        return totalMBFreed;
    } // end removeExpiredSubdirectories

    public static class StorePriorityComparator implements Comparator<Store> {
        /**
         * Orders stores by ascending transfer priority. Comparing rather than subtracting avoids
         * int overflow, so Integer.MIN_VALUE against 1 still gives -1.
         */
        public int compare(Store store1, Store store2) {
            int priority1 = store1.getBacklogStoreTransferPriority();
            int priority2 = store2.getBacklogStoreTransferPriority();

            return (priority1 < priority2 ? -1 :
                    (priority1 > priority2 ? 1 : 0));
        }
    }

    // time constants, in milli-seconds
    public static final long ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;
    public static final long ONE_DAY_IN_MILLISECONDS = 24 * 60
            * ONE_MINUTE_IN_MILLISECONDS;
    /**
     * A clock jump larger than 11 minutes in either direction triggers a partition reset in
     * TimeShiftChecker and an immediate commit in checkElapsedTimeAndCommit.
     */
    public static final long TIME_SHIFT_THRESHOLD = 11 * ONE_MINUTE_IN_MILLISECONDS;
    /**
     * 1048576 bytes; space figures are divided by this and truncated to whole MB.
     */
    public static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    /**
     * A single instance shared by all stores in the process.
     */
    public static final LuceneThreadLocalContext luceneContext = new LuceneThreadLocalContext();

    /**
     * Set only when a rotation list is given, which is why stop() tests both for null.
     */
    private TimeShiftChecker _timeShiftChecker = null;
    private Thread _timeShiftCheckThread = null;
    private Vector<Long> _rotationList = null;
    private Vector<Long> _offsetList = null;

    /**
     * Kept so that stop() can cancel this store's tasks without stopping the shared timer.
     */
    private TimerTask _spaceCheckTask = null;
    private TimerTask _backlogArchiverTask = null;

    // this pattern is for backlog archive directory name. It is as follows,
    // for example, e_1353099300600_2012-11-16_14-35-00.tar
    static String ARCHIVE_FILENAME_REGEX =
        "[es]_\\d+_\\d\\d\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.\\S+";
    /**
     * Archive names: e or s, an underscore and a run of digits, a yyyy-MM-dd date, an HH-mm-ss
     * time, then a dot and an extension without whitespace.
     */
    public static final Pattern ARCHIVE_FILENAME_PATTERN =
        Pattern.compile(ARCHIVE_FILENAME_REGEX);

    // Compression type used on backlog archive files.
    public static final CompressionType ARCHIVE_FILE_COMPRESSION_TYPE =
        CompressionType.GZIP;

    /**
     * Daemon timer shared by every Store, so it does not keep the JVM alive; its single thread
     * runs all stores' space checks and archiver tasks one after another.
     */
    private static final Timer _backgroundTaskTimer = new Timer(true);

    // Maximum field catalog version supported by this release of the system.
    // Partitions with a higher field catalog version are ignored.
    static final int MAX_SUPPORTED_FIELD_CATALOG_VERSION = 5;

    /**
     * Text written into system event fields when a timestamp cannot be read.
     */
    static final String UNKNOWN = "<unknown>";

    protected PartitionWriter getCurrentPartitionWriter() {
        return _curWriter;
    }

    protected PartitionQuarantine getPartitionQuarantine() {
        return _pQuarantine;
    }

    /**
     * Accepts a partition whose field catalog version is missing or at most
     * MAX_SUPPORTED_FIELD_CATALOG_VERSION, and rejects a null partition. When no properties are
     * passed, they are loaded from the partition.
     */
    static boolean isSupportedPartition(Partition partition,
            Properties partitionProperties) {
        boolean result = false;
        if (partition != null) {
            if (partitionProperties == null) {
                partitionProperties = partition.getProperties();
            }
            Integer fieldCatalogVersion = Partition.getFieldCatalogVersion(partitionProperties);
            if (fieldCatalogVersion == null) {
                logger.debug("Could not get the field catalog version for partition "
                        + partition.getFullPath());
            }
            result = isFieldCatalogVersionSupported(fieldCatalogVersion);
            if (!result) {
                logger.debug("Ignoring partition " + partition.getFullPath()
                        + " with unsupported field catalog version: "
                        + fieldCatalogVersion);
            }
        }
        return result;
    }

    public static boolean isFieldCatalogVersionSupported(Integer fieldCatalogVersion) {
        // A null version counts as supported; version 5 passes and 6 is rejected.
        return fieldCatalogVersion == null ? true : (fieldCatalogVersion.intValue() <= MAX_SUPPORTED_FIELD_CATALOG_VERSION);
    }
}
