/*
 * Keeps the list of registered change handlers and runs one NGFWDirectoryWatcher over them on a
 * thread named "OOBWatcher". startWatcher splits each handler's watched path into a file name and
 * a parent directory and records them in the watcher's properties, keyed by file name. stopWatcher
 * terminates the watcher and drops the reference, so a later startWatcher builds a new one.
 * Handlers must be registered before startWatcher, since the properties are filled only at that
 * point.
 */
package com.cisco.ngfw.onbox.external.watcher.service;

import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.external.watcher.DirectoryWatcherProperties;
import com.cisco.ngfw.onbox.external.watcher.HandleChangeEvent;
import com.cisco.ngfw.onbox.external.watcher.NGFWDirectoryWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class NGFWDirectoryWatchService {

    private static Logger logger = LoggerFactory.getLogger(NGFWDirectoryWatchService.class);

    /**
     * Non-null while a watcher exists; it serves as the started flag for both startWatcher and
     * stopWatcher.
     */
    private NGFWDirectoryWatcher watcher = null;

    /**
     * Kept in registration order; adding the same handler twice stores two entries.
     */
    private List<HandleChangeEvent> handlers = new ArrayList<>();
    
	@Autowired
	private AuditEventsComposer auditEventsComposer;
	
	@Autowired
	private AuditService auditService;

    @Autowired
	NGFWCache ngfwCache;

    public void startWatcher() {

        // A repeated start is a no-op while a watcher exists.
        if(watcher != null) {
            return;
        }

        watcher = new NGFWDirectoryWatcher(handlers, auditService, auditEventsComposer, ngfwCache);

        // Declared outside the try block so the catch can log the path that failed.
        String filePath = "";
        String fileName = "";

        for(HandleChangeEvent handler : handlers) {

            try {
                filePath = handler.getPathOfFileToBeWatched();

                // A null or empty path skips only this handler; the loop goes on with the rest.
                if (StringUtils.isEmpty(filePath)) {
                    logger.error("could not add watcher as filePath is empty");
                    continue;
                }

                // Example with "/" as separator: "/a/b/c.conf" gives the file name "c.conf" and
                // the directory "/a/b". A path with no separator makes lastIndexOf return -1. The
                // file name is then the whole path, and substring(0, -1) below throws, so the
                // catch skips that handler.
                fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());

                // Entries are keyed by file name alone, not by the full path.
                watcher.getWatcherProperties().put(fileName, new DirectoryWatcherProperties(fileName,
                        filePath.substring(0, filePath.lastIndexOf(File.separator)),
                        handler, handler.isMonitoringForCreation()));
            } catch (IndexOutOfBoundsException ioe) {
                logger.error("could not add watcher for file: {}", filePath, ioe);
            }
        }

        // The thread starts only after the properties are filled, so the watcher sees every entry
        // from the beginning.
        Thread watcherThread = new Thread(watcher, "OOBWatcher");

        watcherThread.start();
        logger.info("started watcher thread");
    }

    public void stopWatcher() {

        if(watcher != null) {
            logger.info("terminating watcher thread");
            // Clearing the reference after terminate lets a later startWatcher create and start a
            // new watcher.
            watcher.terminate();
            watcher = null;
        }
    }
    
    public void registerDirectoryWatchProperties(HandleChangeEvent handler) {

        // The handler must not be null, since getClass is called on it before it is added.
        logger.info("Registering handler: {}", handler.getClass().getSimpleName());
        handlers.add(handler);

    }
}
