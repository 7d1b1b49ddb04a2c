/*
 * Reloads the Log4j configuration whenever a trigger file appears in the watched directory, then
 * deletes that trigger file so the same name can be created again. The watched path defaults to
 * ./logreload.*, whose last segment the directory watcher treats as a file-name pattern.
 */
package com.cisco.ngfw.onbox.external.watcher;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("loggingconf")
public class ReloadLoggingConfEvent implements HandleChangeEvent {
    private static Logger logger = LoggerFactory.getLogger(ReloadLoggingConfEvent.class);

    @Value("${loggingConfReloadNotify.location:./logreload.*}")
    String loggingConfWatchFilePath;

    @Override
    public String getPathOfFileToBeWatched() {
        return loggingConfWatchFilePath;
    }

    @Override
    public boolean isMonitoringForCreation() {
        // Creation-monitored, so trigger files left over from before startup are also processed
        // once and removed.
        return true;
    }

    @Override
    public boolean respondtoEvent(File f) {
        logger.info("reconfiguring logging settings");
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        logger.info("reconfigured logging settings");
        
        // The event file may be relative, so its name is resolved against the watched directory:
        // ./logreload.* and logreload.1 give ./logreload.1.
        File targetFile = new File(new File(loggingConfWatchFilePath).getParentFile(), f.getName());
        if(targetFile.exists()) {
            FileUtils.deleteQuietly(targetFile);
        } else {
            logger.warn("watch file at " + targetFile.getAbsolutePath() + " already removed???");
        }
        // Always true, even when the trigger file was already gone.
        return true;
    }
}
