/*
 * Runs as a thread that watches directories for out-of-band file changes and dispatches each
 * matching file name to its change handler. run() creates a WatchService, then for each configured
 * entry ensures the directory (and, for modify-watched entries, the file) exists and registers it
 * for create or modify events. It then calls creation-monitored handlers once for files already
 * present, and loops taking watch keys, waiting while an HA standby import flag is set in the
 * cache, auditing and dispatching each event whose name matches a configured pattern. The handler
 * list drives only that startup pass, while the property map drives registration and dispatch.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.audit.AuditOutOfBandChangeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Out Of Band Change detection Class
 * Monitors the file system for changes made to it and then performs actions accordingly.
 * Handle files which require to be watched for changes.
 */

public class NGFWDirectoryWatcher implements Runnable {

    // in case if HA import is happening, OOB thread
    // will sleep for 15 seconds and re-check
    // about HA import and then process 
    // out of band change event
    private static final long HA_IMPORT_SLEEP_TIME = 15000;

    private static Logger logger = LoggerFactory.getLogger(NGFWDirectoryWatcher.class);

    /**
     * Only the values are used, for registration and dispatch; the keys are never read here.
     */
    private Map<String, DirectoryWatcherProperties> watcherProperties =
        new HashMap<String, DirectoryWatcherProperties>();

    /**
     * Cleared by terminate(); the loop checks it only after take() returns or throws.
     */
    private boolean running = true;
    
    /**
     * Created at the start of run() and closed by terminate().
     */
    private WatchService watchService  = null;
    
    private List<HandleChangeEvent> handlers = new ArrayList<HandleChangeEvent>();

    private final AuditService auditService;
    
    private final AuditEventsComposer auditEventsComposer;
    
    private final NGFWCache ngfwCache;

    /**
     * Map-based constructor: no handlers, audit service or cache, so the startup pass does
     * nothing, audit logging only logs an error, and HA waiting is skipped.
     */
    public NGFWDirectoryWatcher(Map<String, DirectoryWatcherProperties> watcherProperties) {
        this();
        this.watcherProperties = watcherProperties;
    }

    public NGFWDirectoryWatcher() {
        this.auditService = null;
        this.auditEventsComposer = null;
        this.ngfwCache = null;
    }

    /**
     * Handler-based constructor: the property map stays empty until setWatcherProperties is
     * called, so nothing is registered or dispatched before then.
     */
    public NGFWDirectoryWatcher(List<HandleChangeEvent> handlers, AuditService auditService, AuditEventsComposer auditEventsComposer, NGFWCache ngfwCache) {
        this.handlers = handlers;
        this.auditService = auditService;
        this.auditEventsComposer = auditEventsComposer;
        this.ngfwCache = ngfwCache;
    }

    @Override
    public void run() {

        logger.info("NGFWDirectoryWatcher.run() - Starts, watchProperties size is {}, handlers size is {}",
            watcherProperties.size(), handlers.size());
        
        File file = null;
        Path path = null;
        StringBuilder filePath = null;

        // 1. create a watch service using WatchService
        try {
            // Without a watch service nothing can be watched, so run() returns and the thread
            // ends.
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException ioe) {
            logger.error("Unable to instantiate new watch service", ioe);
            return;
        }

        // 2. register the list of directories with the watch service.
        for (DirectoryWatcherProperties w : watcherProperties.values()) {

            // For example, directory /var/x and file name a.run give /var/x/a.run on Unix.
            filePath = new StringBuilder(w.getDirToBeWatched()).append(File.separator).append(w.getFileName());
            file = new File(filePath.toString());

            // ENTRY_MODIFY fires only for an existing file, so an empty one is created first; if
            // creating it fails, this directory is not registered.
            if (!w.isMonitoringForCreation()) {
                if (!file.exists()) {
                    file.getParentFile().mkdirs(); // create directories if
                                                   // missing.
                    try {
                        file.createNewFile();
                    } catch (IOException ioe) {
                        logger.error("Unable to create file {}", filePath.toString(), ioe);
                        continue;
                    }
                }
            } else {
                // Creation-watched entries need only the directory, since the file's arrival is
                // itself the event.
                file.getParentFile().mkdirs();
            }

            // The directory, not the file, is registered; events then carry only the file name
            // relative to it.
            path = FileSystems.getDefault().getPath(w.getDirToBeWatched());
            try {
                if (w.isMonitoringForCreation()) {
                    path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
                } else {
                    path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                }
            } catch (IOException ioe) {
                // A registration failure is logged and the remaining entries are still processed.
                logger.error("unable to register watch service to watch directory: {}", w.getDirToBeWatched(), ioe);
            }
        }

        /**
         * Run respondToEvent() once before entering the watch loop for
         * files that already exist in the directories monitored for creation.
         */
        for (HandleChangeEvent handler : handlers) {
            if (!handler.isMonitoringForCreation()) {
                continue;
            }
            String watchDir = handler.getPathOfFileToBeWatched();
            File dir = (new File(watchDir)).getParentFile();
            // listFiles returns null if the directory is absent or unreadable; such a directory
            // is skipped.
            File fileList[] = dir.listFiles();
            if (fileList == null) {
                logger.error("Unable to list directory {}", dir);
                continue;
            }

            for (File f : fileList) {
                // The last path segment is compiled as a regex: ./logreload.* yields logreload.*,
                // which matches logreload.1 but not xlogreload.
                String fileName = watchDir.substring(watchDir.lastIndexOf(File.separator) + 1, watchDir.length());
                Pattern pattern = Pattern.compile(fileName);
                /**
                 * If file being monitored only for creation, respondToEvent()
                 * is executed
                 */
                if (f.exists() && pattern.matcher(f.getName()).matches()) {
                    logger.info("Calling respondToEvent() {}", handler.getClass().getSimpleName());
                    // A failure is only logged; the pass moves on to the next file and handler.
                    if (!handler.respondtoEvent(f)) {
                        logger.error("Call to respondToEvent() for {} handler is not successful", handler);
                    }
                }
            }
        }

        WatchKey watchKey = null;

        Path changed = null;
        String fileChanged = "";

        /* Major watch loop */
        while (running) {
            try {
                // Blocks until at least one registered directory has pending events.
                watchKey = watchService.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                logger.error("could not take next event from watch service", e);
                // Once terminate() has closed the service, take() throws here and continue returns
                // to the running check, which ends the loop.
                continue; // for checking whether the thread is terminated
            }

            // wait until any HA standby import has finished
            boolean isHAImporting = isHAImportHappening();
            // Events stay queued on the key while waiting, so changes made during an import are
            // handled after it ends; an interrupt abandons the wait and processes them at once.
            while (isHAImporting) {
                logger.info("OOB thread is sleeping until HA import is complete");
                try {
                    Thread.sleep(HA_IMPORT_SLEEP_TIME);
                } catch (InterruptedException ie) {
                    logger.error("OOB thread interrupted while waiting for HA Import to finish");
                    break;
                }
                isHAImporting = isHAImportHappening();
            }

            for (WatchEvent<?> event : watchKey.pollEvents()) {
                boolean haveFound = false;
                // OVERFLOW events carry no file-name context, so they cannot be matched to a
                // handler.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    logger.warn("watch service reported overflow, some events may have been lost");
                    continue;
                }
                // The context is relative to the registered directory, so changed.toFile() below
                // yields a relative File, not one under the watched directory.
                changed = (Path) event.context();
                fileChanged = changed.getFileName().toString();

                // Every matching entry is handled, so a name that matches several patterns
                // triggers several handlers; the directory that produced the event is not
                // compared.
                for (DirectoryWatcherProperties directoryWatcherProperties : watcherProperties.values()) {
                    Pattern pattern = directoryWatcherProperties.getFileNamePattern();

                    if (pattern.matcher(fileChanged).matches()) {
                        HandleChangeEvent handleChangeEvent = directoryWatcherProperties.getHandleChangeEvent();
                        // log the OOB change in the audit DB
                        logChangeInAudit(handleChangeEvent);
                        if (!handleChangeEvent.respondtoEvent(changed.toFile())) {
                            logger.error("respond to event call is not successfull");
                        }
                        haveFound = true;
                    }
                }
                if (!haveFound) {
                    logger.trace("could not find key {} in watchers list", fileChanged);
                }
            }

            // reset() is needed for this key to report further events; false means its directory
            // is no longer watched, while the loop keeps serving other keys.
            boolean isValid = watchKey.reset();
            if (!isValid) {
                logger.info("Key has been unregistered");
            }
        }
    }

    /**
     * Called from another thread to stop run(): the flag is cleared before closing, so the
     * exception from the closed service leads straight to loop exit.
     */
    public void terminate() {
        logger.info("NGFWDirectoryWatcher.run() - terminates");

        running = false;
        try {
            watchService.close();
        } catch (IOException ioe) {
            logger.error("Unable to close  watch service", ioe);
        }
    }

    public Map<String, DirectoryWatcherProperties> getWatcherProperties() {
        return watcherProperties;
    }

    /**
     * run() reads this map at registration and again on every event, so a replacement during the
     * loop changes dispatch but not which directories are registered.
     */
    public void setWatcherProperties(Map<String, DirectoryWatcherProperties> watcherProperties) {
        this.watcherProperties = watcherProperties;
    }
    
    /**
     * The audit entry is named after the handler's simple class name, for example
     * HandleVDBChangedEvent.
     */
    private void logChangeInAudit(HandleChangeEvent handleChangeEvent) {
        if( auditService != null) {
            String outOfBandType = handleChangeEvent.getClass().getSimpleName();
            AuditOutOfBandChangeEvent eventToSend = new AuditOutOfBandChangeEvent(outOfBandType);
            auditService.log(eventToSend);
        } else {
            logger.error("Audit services are not initialized");
        }         
    }
    
    /**
     * Reads two cache flags; a missing key counts as false, and either flag being true means an
     * import is in progress.
     */
    private boolean isHAImportHappening() {
        // watchers built without a cache cannot see HA imports
        if (ngfwCache == null) {
            return false;
        }
        Object fullImportCache =
                ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS");
            Object deltaImportCache =
                ngfwCache.getKey("HA_STANDBY_DELTA_IMPORT_IN_PROGRESS");
            
            boolean fullImportFlag = fullImportCache == null ? false : (boolean) fullImportCache;
            boolean deltaImportFlag = deltaImportCache == null ? false : (boolean) deltaImportCache;
            
            return fullImportFlag || deltaImportFlag;
    }
}
