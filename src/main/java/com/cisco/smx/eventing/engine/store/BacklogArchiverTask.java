/*
 * Runs on each timer tick, walking every partition of every day directory the store reports and
 * reading each partition's backlog archive file state from its properties. Closed partitions with
 * zero records go to the store's partition quarantine for deletion, while closed non-empty ones,
 * and partitions with no state that are older than the store's current writer partition, go to the
 * quarantine for archival. Any other state is only traced. The task holds no state between runs
 * beyond the store reference, so each run re-reads properties and relies on the quarantine to
 * remember pending archive requests.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.engine.store.Partition.BacklogArchiveFileState;

import java.io.File;
import java.util.List;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routinely called by a Timer to look for data store
 * partitions that can be archived.
 */
public class BacklogArchiverTask
extends TimerTask
{
    private static final String _clazz = BacklogArchiverTask.class.getName();
    private static Logger logger = LoggerFactory.getLogger(BacklogArchiverTask.class);

    private Store _store;

    public BacklogArchiverTask(final Store store)
    {
        _store = store;
    }

    @Override
    public void run()
    {
        logger.info(_clazz,
                    "Looking for partitions in ",
                    _store.get_name(),
                    " to be archived",
                    null);

        List<String> dayDirectories = _store.getDates(false);
        File storeRoot = new File(_store.getLocation());

        for (String dayDirectory : dayDirectories)
        {
            List<Partition> partitions = _store.getPartitionInADay(dayDirectory);

            // The quarantine takes both the day directory and the partition directory.
            File dateDir = new File(storeRoot, dayDirectory);
            for (Partition timePartition : partitions)
            {
                BacklogArchiveFileState state = timePartition.getBacklogArchiveFileState();
                String  fullPath = timePartition.getFullPath();
                File timeDir = new File(fullPath);


                if (state == BacklogArchiveFileState.PARTITION_CLOSED)
                {
                    // We only archive non-empty closed partitions
                    if ( timePartition.getRecCount() == 0)
                    {
                        logger.info(_clazz, "Marking empty partition to be purged: ", fullPath, null);
                        _store.getPartitionQuarantine().deleteDate(dateDir, timeDir);
                        // Skips the archival step so a purged partition is not also queued for
                        // archiving.
                        continue;
                    }

                    // A partition whose recCount is missing or unparsable reports
                    // Integer.MIN_VALUE rather than zero, so it reaches this point and is archived
                    // instead of purged.
                    markPartitionForArchival(dateDir, timeDir, state);
                }
                else if (state == BacklogArchiveFileState.NONE)
                {
                    Partition activePartition = _store.getCurrentPartitionWriter();
                    // A partition with no state that is older than the one being written is
                    // treated as incomplete. For example, with the active partition at 10:00, a
                    // 09:00 partition in state NONE is archived, while the active partition itself
                    // is left alone.
                    if (activePartition.getPartitionTimeStamp() > timePartition.getPartitionTimeStamp())
                    {
                        markPartitionForArchival(dateDir, timeDir, state);
                    }
                }
                else
                {
                    logger.trace(_clazz,
                                 "Partition ",
                                 fullPath,
                                 " is in state ",
                                 state,
                                 null);
                }
            }
        }
    }

    /**
     * Checking the quarantine first keeps repeated timer runs from queueing the same directory
     * twice. The log says "closed" for PARTITION_CLOSED and "incomplete" for any other state
     * passed in.
     */
    void markPartitionForArchival(final File dateDir,
                                  final File timeDir,
                                  final BacklogArchiveFileState partitionState)
    {
        if (!_store.getPartitionQuarantine().isTimeDirPendingArchival(timeDir))
        {
            _store.getPartitionQuarantine().archiveDate(dateDir, timeDir);
            String adjective = (partitionState == BacklogArchiveFileState.PARTITION_CLOSED) ? "closed" : "incomplete";
            logger.info(_clazz,
                        "Marking ",
                        adjective,
                        " partition to be archived: ",
                        timeDir.getPath(),
                        null);
        }
        else
        {
            logger.debug(_clazz,
                       "Parition already has a pending archive request: ",
                       timeDir.getPath(),
                       null);
        }
    }
}
