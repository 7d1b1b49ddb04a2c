/*
 * Turns a file appearing in the watched directory into an "ngfw.sru.update" event posted on the
 * application event bus, with the file's full path as the event data. It reports success
 * unconditionally and deletes nothing itself.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.data.NGFWApplicationEvent;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("sru")
public class HandleCLISyncSRUEvent implements HandleChangeEvent {

    private static Logger logger = LoggerFactory.getLogger(HandleCLISyncSRUEvent.class);

    /**
     * Only the parent directory of this configured path is used to locate event files.
     */
    @Value("${sruCLISyncNotify.location}")
    public String fileToBeWatched;

    @Autowired
    NGFWEventBus eventBus;

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }

    @Override
    public boolean isMonitoringForCreation() {
        return true;
    }

    /*
     * Posts an SRU update event for the file that appeared in the watched directory.
     */
    @Override
    public boolean respondtoEvent(File f) {
        // Rebuilds the path from the configured parent directory plus the event file's name. For
        // example, a configured path of /a/notify and an event file named rules gives /a/rules.
        String locatedPath = new File(fileToBeWatched).getParent() + "/" + f.getName();
        eventBus.post(new NGFWApplicationEvent("ngfw.sru.update", locatedPath));
        logger.info("OOB Rule Update was initiated " + locatedPath);
        // Always true, since posting to the bus is not checked for failure here.
        return true;
    }
}
