package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Startup hook that says "if we just restored the database from a backup
 * and the application context is now ready, do something". Subclass
 * RestoreHandler and implement handleRestore.
 */
public abstract class RestoreHandler implements NgfwApplicationStartupListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreHandler.class);
    private final BackupRestoreUtils backupRestoreUtils;

    protected RestoreHandler(final BackupRestoreUtils backupRestoreUtils) {
        this.backupRestoreUtils = backupRestoreUtils;
    }

    /**
     * Runs the restore handling only when the database was restored from a backup.
     * @param contextRefreshedEvent the startup event
     */
    public void onSystemStartup(final ContextRefreshedEvent contextRefreshedEvent) {
        // Subclasses run handleRestore only after a restore from backup; a normal startup does
        // nothing.
        if (backupRestoreUtils.isDatabaseRestoredFromBackup()) {
            handleRestore();
            LOGGER.info("Finished restore handling.");
        }
    }

    /**
     * Called once per context refresh on a restored database, on the startup thread.
     */
    protected abstract void handleRestore();
}
