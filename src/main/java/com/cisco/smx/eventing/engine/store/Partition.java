package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.common.util.CompressionType;
import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.google.gson.JsonParseException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A partition is the directory location/date/name; most state lives in its partition.properties
 * file, which is re-read on every getter call.
 */
public class Partition
{
    private final String _location;
    private final String _date;
    private final String _name;
    private final String _fullPath;
    private final String _propertyFileName;
    private final long   mPartitionTimeStamp;
    static final String PROPERTY_FILE = "partition.properties";

    public static final String  CREATION_TIME = "createdAt";
    public static final String  DATE = "date";
    public static final String  REC_COUNT = "recCount";

    public static final String  TS_PREFIX = "ts_";
    public static final String  TS_OVERALL = "overall";

    public static final String  COMPRESSED = "compressed";

    public static final String  STARTEVENTID = "startEventID";
    public static final String  ENDEVENTID = "endEventID";

    public static final String  INDEX_DIRS = "indexDirs";
    public static final String  EARLIEST_RECEIVE_TIME = "earliestReceivedTime";
    public static final String  LATEST_RECEIVE_TIME = "latestReceivedTime";

    /**
     * Flag used to indicate if the Partition is a backlog partition.
     */
    public static final String  IS_BACKLOG_PARTITION = "isBacklogPartition";

    /**
     * The state of the archive file - only used for backlog partitions.
     */
    public static final String BACKLOG_ARCHIVE_FILE_STATE = "backlogArchiveFileState";

    /**
     * Flag used to indicate if the Partition is a system event partition.
     */
    public static final String  IS_SYSTEM_EVENT_ONLY_PARTITION = "systemEventsOnly";

    /**
     * Property key for the filtered-by-properties flag.
     */
    public static final String  FILTERED_BY_PROPS = "filteredByProp";

    /**
     * Backlog Archive Filestates, only used for backlog archive partitions.
     */
    public enum BacklogArchiveFileState
    {
        NONE,
        /** Partition has been closed and us ready to be archived. */
        PARTITION_CLOSED,
        /** A completed archive file is available for service. */
        ARCHIVE_AVAILABLE
    };
    public static final String FOLDER_INDEX  = "index";
    public static final String FOLDER_DATA   = "data";
    public static final String DATA_FIELD    = "data";
    public static final Integer DATA_FIELD_ID = 0;
    public static final String EV_DOC_NUM_ID = "evDocID";
    public static final int MAX_DATA_BUFFER = 8192000; // record containers cannot be more than 8 megs
    public static final String OBJECT_TYPE = "OBJECT_TYPE";

    static final String clazz = Partition.class.getName();
    private static Logger logger = LoggerFactory.getLogger(Partition.class);

    public Partition(final String location, final String date, final String name)
    {
        _location = location;
        _date = date;
        _name = name;
        _fullPath = _location + File.separator + _date + File.separator + _name;
        _propertyFileName =  _fullPath + File.separator + PROPERTY_FILE;

        long timestamp = -1;

        try
        {
            // The name is treated as the time part of "date name"; if parsing fails, the current
            // time is used instead, so such a partition looks newest.
            timestamp = Util.getTimestampFromDate(getDate() + " " + getName());
        }
        catch (ParseException ex)
        {
            logger.error(clazz, "Cannot convert partition name to timestamp : " +
                       "\"" +
                       getDate() +
                       " " +
                       getName() +
                       "\" : " +
                       ex.getMessage());
        }

        // A parsed value below zero also falls back to the current time.
        mPartitionTimeStamp = timestamp < 0 ? System.currentTimeMillis(): timestamp;
    }

    public String getName()
    {
        return _name;
    }

    public String getDate()
    {
        return _date;
    }

    public String getLocation()
    {
        return _location;
    }

    public String getFullPath()
    {
        return _fullPath;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        return getFullPath();
    }

    protected String getPropFileName()
    {
        return _propertyFileName;
    }
    /**
     * @see Object#equals(Object obj)
     */
    @Override
    public final boolean equals(final Object other)
    {
        if (other == null) return false;
        if (other == this) return true;
        if (other instanceof Partition)
        {
            return ((Partition) other).getFullPath().equals(getFullPath());
        }

        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        return getFullPath().hashCode();
    }

    // Reads the EPS samples stored in the partition's "eps" file.
    public List<EPS> loadEPS()
    {
        final String epsFilename = getFullPath()
                                   + File.separator
                                   + "eps";

        List<EPS> eps = new ArrayList<EPS>();
        // Each EPS sample is 16 bytes: an 8-byte timestamp, then total and high-priority counts as
        // 4-byte ints, big-endian as ByteBuffer defaults to.
        byte [] buf = new byte[16 ];
        DataInputStream epsFile = null;

        try
        {
            epsFile = new DataInputStream(new FileInputStream(epsFilename));

            for (;;)
            {
                // Reading ends at EOFException; a trailing partial record of under 16 bytes is
                // dropped the same way.
                epsFile.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);

                eps.add(
                    new EPS(bb.getLong(),     // Timestamp
                            bb.getInt(),      // Total Events/sec
                            bb.getInt()      // High Priority Events/sec
                            )
                    );
            }
        }
        catch (EOFException e)
        {
            // expected
        }
        catch (Exception e)
        {
            logger.error(clazz, "Error while reading EPS file.", e);
        }
        finally

        {
            if (epsFile != null)
            {
                try
                {
                    epsFile.close();
                }
                catch (IOException e)
                {
                    logger.error(clazz, "Failed while closing EPS file", e);
                }
            }
        }

        return eps;
    }

    public Properties getProperties()
    {
        // A load failure is logged and whatever was read so far is returned.
        Properties props = new Properties();
        readProperties(props);
        return props;
    }

    // Reads the properties file for an update; null when it cannot be read in full, so that
    // partial properties are never saved back.
    private Properties loadProperties()
    {
        Properties props = new Properties();
        return readProperties(props) ? props : null;
    }

    // Loads the properties file into props; false (logged) when the read fails partway. A missing
    // file yields empty properties rather than an error, so callers see absent keys as defaults.
    private boolean readProperties(Properties props)
    {
        File file = new File(getPropFileName());
        if (!file.exists())
        {
            return true;
        }

        try (FileInputStream in = new FileInputStream(file))
        {
            props.load(in);
            return true;
        }
        catch (Exception e)
        {
            logger.error("cannot load partition properties", e);
            return false;
        }
    }

    public static boolean isPartition(final String location,
                                      final String date, final String name)
    {
        File file = new File(location + File.separator + date + File.separator + name);

        if (file.exists() && file.isDirectory())
        {
            File pFile = new File(file, PROPERTY_FILE);

            return (pFile.exists() && pFile.isFile());
        }

        return false;
    }

    public void saveProperties(final Properties props)
    {
        if (props != null)
        {
            FileOutputStream out = null;

            try
            {
                // The file is overwritten in place; other writers are not locked out, so
                // concurrent read-modify-write calls can lose updates.
                out = new FileOutputStream(getPropFileName());
                props.store(out, "partition properties");
            }
            catch (Exception e)
            {
                logger.error(clazz, "error when save partition props ", e);
            }
            finally
            {
                try
                {
                    if (out != null) out.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public void setProperty(final String propName, final String propValue)
    {
        if ((propName != null) && (propValue != null))
        {
            // Read-modify-write of the whole file; null names or values are ignored silently.
            Properties props = loadProperties();
            if (props == null) return;
            props.setProperty(propName, propValue);
            saveProperties(props);
        }
    }

    protected void setRecCount(final int recCount)
    {
        Properties props = loadProperties();
        if (props == null) return;
        props.setProperty(REC_COUNT, String.valueOf(recCount));
        saveProperties(props);
    }

    public void setProperties(final Properties newProps)
    {
        if (newProps != null)
        {
            Properties props = loadProperties();
            if (props == null) return;
            props.putAll(newProps);
            saveProperties(props);
        }
    }

    // Records the event id range and receive times of the closed partition
    protected void closePartition(final Long startID,
                                  final Long endID,
                                  final Long earliestTime,
                                  final Long latestTime)
    {
        Properties props = loadProperties();
        if (props == null) return;
        boolean needToSave = false;

        // A start id alone does not set needToSave, so it is written only when another value or
        // the backlog flag also triggers a save.
        if (startID != null)
        {
            props.setProperty(STARTEVENTID, startID.toString());
        }

        if (endID != null)
        {
            props.setProperty(ENDEVENTID, endID.toString());
            needToSave = true;
        }

        if (earliestTime != null)
        {
            props.setProperty(EARLIEST_RECEIVE_TIME, earliestTime.toString());
            needToSave = true;
        }

        if (latestTime != null)
        {
            props.setProperty(LATEST_RECEIVE_TIME, latestTime.toString());
            needToSave = true;
        }

        // If this is a backlog partition then update the archive-file-state.
        if (Boolean.parseBoolean(props.getProperty(IS_BACKLOG_PARTITION)))
        {
            // Marking a backlog partition PARTITION_CLOSED makes it eligible for the archiver
            // task.
            props.setProperty(BACKLOG_ARCHIVE_FILE_STATE, BacklogArchiveFileState.PARTITION_CLOSED.toString());
            needToSave=true;
        }

        if (needToSave)
        {
            saveProperties(props);
        }
    }

    public boolean isCompressed()
    {
        Properties props = getProperties();

        return Boolean.parseBoolean(props.getProperty(COMPRESSED));
    }

    /**
     * Determines if the partition is a backlog partition.
     * @returns true if it is a backlog partition.
     */
    public boolean isBacklogPartition()
    {
        return Boolean.parseBoolean(getProperties().getProperty(IS_BACKLOG_PARTITION));
    }

    /**
     * Determines if the partition is only for system events.
     * @returns true if it is for system events only; false otherwise.
     */
    public boolean isSystemEventOnlyPartition()
    {
        return Boolean.parseBoolean(getProperties().getProperty(IS_SYSTEM_EVENT_ONLY_PARTITION));
    }


    /**
     * @return the filestate of this partition, or NONE if it is not a backlog partition.
     */
    public BacklogArchiveFileState getBacklogArchiveFileState()
    {
        final String value = getProperties().getProperty(BACKLOG_ARCHIVE_FILE_STATE);
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return  (value != null) ? BacklogArchiveFileState.valueOf(value) : BacklogArchiveFileState.NONE;
    }

    /**
     * Update the backlog archive file-state.
     * @param state is only valid for backlog partitions.
     */
    public void setBacklogArchiveFileState(final BacklogArchiveFileState state)
    {
        final Properties props = loadProperties();
        if (props == null) return;
        props.setProperty(BACKLOG_ARCHIVE_FILE_STATE, state.toString());
        saveProperties(props);
    }

    /**
     * @return the time stamp rep resented by the partition name.
     */
    public long getPartitionTimeStamp()
    {
        return mPartitionTimeStamp;
    }

    /**
     * @return the number of records in this partition (Integer.MIN_VALUE if unknown or unparsable).
     */
    public int getRecCount()
    {
        // Integer.MIN_VALUE marks an unknown count, distinct from a real count of 0.
        int ret = Integer.MIN_VALUE;
        Properties props = getProperties();

        if (props != null)
        {
            String val = props.getProperty(REC_COUNT);
            if (val != null)
            {
                try
                {
                    ret = Integer.parseInt(val);
                }
                catch (NumberFormatException e)
                {
                    logger.error(clazz, "Could not parse partition record count", e);
                }
            }
        }
        return ret;
    }

    /**
     * @return the PartitionStaticMetaData, or null if absent or unparsable.
     * @see PartitionStaticMetaData.
     */
    public PartitionStaticMetaData getPartitionStaticMetaData()
    {
        Properties props = getProperties();
        return (props != null) ? getPartitionStaticMetaData(props) : null;
    }

    static PartitionStaticMetaData getPartitionStaticMetaData(final Properties partitionProperties)
    {
        String json = partitionProperties.getProperty("partitionMetaData");
        if (json != null)
        {
            try
            {
                return PartitionMetaDataHandler.constructPartitionMetaDataFromJson(json);
            }
            catch(JsonParseException e)
            {
                String partitionDate = partitionProperties.getProperty(DATE);
                // Bad JSON is logged and treated as absent metadata.
                logger.error(clazz, "Error parsing partition static meta-data in partition "+partitionDate+": "+e.getMessage());
                return null;
            }
        }
        // this is expected if this partition is older than the properties file
        return null;
    }

    /**
     * Get the schema version at the time of partition creation.
     *
     * @param partitionProperties Cannot be null
     * @return older partition do not have a schema version
     */
    public static Integer getFieldCatalogVersion(final Properties partitionProperties)
    {
        Integer fieldCatalogVersion = null;

        PartitionStaticMetaData metaData = getPartitionStaticMetaData(partitionProperties);
        if (metaData != null)
        {
            try
            {
                // Non-numeric versions are treated as no version.
                fieldCatalogVersion = Integer.valueOf(metaData.getEvFieldCatalogVersion());
            }
            catch (final NumberFormatException e)
            {
                // Deliberately swallowed
                fieldCatalogVersion = null;
            }
        }

        return fieldCatalogVersion;
    }

    /**
     * @return the filename for backlog archive files: {s|e}_<deviceid>_<date>_<name><suffix> where
     * 's' indicates system-event-archive and 'e' indicates non-system-event-archive.
     */
    public String buildArchiveFilename(final boolean isSystemEventPartition, final CompressionType compressionType)
    {
        final StringBuilder sb = new StringBuilder(128);

        // 1st step
        sb.append(isSystemEventPartition ? 's' : 'e');
        sb.append('_');

        // 2nd step
        sb.append(DeviceInventory.getInstance().getLocalDeviceUid());
        sb.append('_');

        // 3rd step
        sb.append(getDate());
        sb.append('_');

        // last step
        sb.append(getName());

        // The suffix must keep the layout that BacklogArchiveFilenameTokenizer splits on '_' and
        // '.', so name and date must not contain those characters.
        sb.append(compressionType.getLinuxTarFilenameSuffix());

        return sb.toString();
    }

    public static class EPS
    {
        public long _timestamp;
        public int _highPriorityEPS;
        public int _totalEPS;

        /**
         * Argument order is total then high-priority, matching the order read from the EPS file.
         */
        public EPS (final long timestamp, final int totalEPS, final int hpEPS)
        {
            _timestamp = timestamp;
            _highPriorityEPS = hpEPS;
            _totalEPS = totalEPS;
        }
    }
}
