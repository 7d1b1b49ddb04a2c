/*
 * Runs partition removal and archival queued by other threads on one loop. deleteDate and
 * archiveDate append Tasks to a synchronized list. run takes the head task, sleeping two seconds
 * whenever the list is empty, and dispatches it until setStop clears the volatile flag. The query
 * methods scan the list under its lock, so a task counts as pending only until run removes it.
 * Archiving tars the time directory into its day directory, wipes the time directory except
 * partition.properties, moves the archive in, and marks the partition's archive as available.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.common.util.CompressionType;
import com.cisco.smx.common.util.TarFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Background thread that removes or archives queued partition directories
 */

public class PartitionQuarantine extends Thread
{

    public enum ActionType {REMOVE, ARCHIVE};
    private static final String _clazz=PartitionQuarantine.class.getName();
	private static Logger logger = LoggerFactory.getLogger(PartitionQuarantine.class);
    /**
     * A queued action with its day directory and its time (partition) directory.
     */
    public class Task
    {
        ActionType _type;
        File _day;
        File _time;

        public Task(ActionType type, File day, File time)
        {
            _type=type; _day=day; _time=time;
        }
    }

    /**
     * Each add and remove is locked individually; iteration must hold the list's own lock, as the
     * query methods do.
     */
    private List<Task> _tasks =
            Collections.synchronizedList(new LinkedList<Task>());
    /**
     * Volatile so setStop from another thread is seen by run; the loop exits after the current
     * task or sleep.
     */
    private volatile boolean _running = true;
    private Store _store;

    public PartitionQuarantine(final Store store) {
        _store = store;
    }
    /**
     * Stop the thread.
     */
    public void setStop(){
        this._running = false;
    }

    /**
     * File.equals compares abstract pathnames, so the caller's path must be built the same way as
     * the task's time file.
     */
    boolean isTimeDirInTaskListForAction(File fullPath,ActionType action)
    {
        if (fullPath==null) return false;
        synchronized(_tasks)
        {
            for(Task task : _tasks)
            {
                if (task._type == action)
                {
                    if (task._time.equals(fullPath)){
                        return true;}
                }
            }
        }
        return false;
    }
    public boolean isDateInDeletion(String date)
    {
        // Matches REMOVE tasks by day directory name only; null or empty input is never pending.
        if (date==null || date.length()==0) return false;

        synchronized(_tasks)
        {
            for(Task task : _tasks)
            {
                if (task._type == ActionType.REMOVE)
                {
                    if (task._day.getName().equals(date)) return true;
                }
            }
        }
        return false;
    }

    public boolean	isTimeDirPendingDeletion(File fullPath){
        return isTimeDirInTaskListForAction(fullPath,ActionType.REMOVE);
    }
    public boolean isTimeDirPendingArchival(File fullPath){
        return isTimeDirInTaskListForAction(fullPath,ActionType.ARCHIVE);
    }

    /**
     * Queue a partition for removal.
     */
    public void deleteDate(File day, File time)
    {
        _tasks.add(new Task(ActionType.REMOVE,day,time));
    }

    public void archiveDate(File day, File time)
    {
        _tasks.add(new Task(ActionType.ARCHIVE,day,time));
    }

    void removeFile(String filename){
        try
        {
            File f = new File(filename);
            // A missing file is not an error; a failed delete is only logged.
            if( f.exists() && !f.delete())
            {
            	logger.info(_clazz, "Could not delete ", filename, null);
            }
        } catch (Exception ex)
        {
        	logger.info(_clazz, "Could not remove ", filename, " : ", ex.getMessage(), null);
        }
    }

    /**
     * Removes all partition content except the partition properties file.
     */
    protected void wipeEventDataFromPartitionDirectory(String partitionPath)
    {
        File partitionDir = new File(partitionPath);
        // Missing or non-directory paths throw IllegalArgumentException, which doArchive does not
        // catch, so it reaches run's catch.
        if ((false == partitionDir.exists()) || (false == partitionDir.isDirectory()))
        {
            throw new IllegalArgumentException("Invalid file directory " + partitionPath);
        }
        String[] contents = partitionDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return !name.equals("partition.properties");
            }
        });
        for(String name : contents)
        {
            String fullPathname = partitionPath + File.separatorChar + name;
            //partition properties file won't be deleted
            logger.trace(_clazz, "Attempting to remove ", fullPathname, null);

            File f = new File(fullPathname);
            // Subdirectories go through the store's system command rmDir; plain files go through
            // removeFile.
            if(f.isDirectory())
            {
                // remove sub directory
                _store.getSystemCommand().rmDir(fullPathname);
            }
            else
            {
                removeFile(fullPathname);
            }
        }
    }

    void doArchive(Task task){
        if(task._type != ActionType.ARCHIVE)
        {
            return;
        }

        CompressionType compression = Store.ARCHIVE_FILE_COMPRESSION_TYPE;
        Partition partition = new Partition(_store.getLocation(), task._day.getName(), task._time.getName());
        // The archive is written into the day directory, outside the time directory being
        // archived, so the tar does not include itself.
        String archiveFilename =
                task._day.getPath() + File.separatorChar +
                partition.buildArchiveFilename(_store.isForSystemEventsOnly(), compression);

        File archiveFile = new File(archiveFilename);

        // A leftover archive of the same name is deleted first; if deletion fails, this is logged
        // and archiving proceeds.
        if(true == archiveFile.exists()) {
            if(archiveFile.delete()){
            	logger.debug(_clazz, "Existing archive file ", archiveFilename, " has been deleted", null);
            } else {
            	logger.warn(_clazz, "Existing archive file ", archiveFilename, " could not be deleted", null);
            }
        }

        try
        {
            // Order matters: archive, then wipe, then move. Wiping first would lose the event
            // data, and moving before the wipe would let the wipe delete the archive.
            TarFileUtils.createArchive(task._time.getPath(), archiveFilename, compression);
            wipeEventDataFromPartitionDirectory(task._time.getPath());

            logger.debug(_clazz, "Moving ", archiveFilename, " to ", task._time.getPath(),null);

            _store.getSystemCommand().moveFile(archiveFilename, task._time.getPath());
        }
        catch(IOException ex)
        {
        	logger.warn(_clazz, "Failed to create archive file ", archiveFilename, " for event backlog partition ", task._time.getPath(), ex);
            // On failure the partial archive is deleted and the partition state is left unchanged.
            removeFile(archiveFilename);
            return;
        }

        //Update partition state
        partition.setBacklogArchiveFileState(Partition.BacklogArchiveFileState.ARCHIVE_AVAILABLE);

        logger.info(_clazz, "Archive file ", archiveFilename, " successfully created for partition: ", task._time.getPath(), null);
    }

    void doRemove(Task task){
        if(task._type != ActionType.REMOVE)
            return;
        _store.getSystemCommand().rmDir(task._time.getPath());
     }

    @Override
    public void run()
    {
        while(_running) {
            try {
                Task task;
                try {
                    // remove(0) on an empty list throws IndexOutOfBoundsException, which serves as
                    // the empty-queue signal.
                    task = _tasks.remove(0);
                } catch(IndexOutOfBoundsException e) {// wait 2 seconds
                    sleep(2000);
                    continue;
                }

                switch(task._type) {
                    case REMOVE:
                        doRemove(task);
                        break;
                    case ARCHIVE:
                        doArchive(task);
                        break;
                }
            } catch(Exception e) {
                logger.error(_clazz, "error executing partition task", e);
            }
        }
    }
}
