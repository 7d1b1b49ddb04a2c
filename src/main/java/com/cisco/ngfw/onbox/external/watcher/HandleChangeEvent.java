package com.cisco.ngfw.onbox.external.watcher;

import java.io.File;

/**
 * Strategy for responding to changes of a watched file.
 */
public interface HandleChangeEvent {
    /**
     * Invoked by the event listener that is currently waiting for the
     * determined event. The respondtoEvent method may get invoked for
     * events that are a part of a change operation:
     * a) create operation 
     * b) modify operation and 
     * c) delete operation
     *
     * @param fullFilePath the file the event refers to
     * @return whether the event was handled
     */
    boolean respondtoEvent(File fullFilePath);

    /**
     *
     * @return the parent directory of the file that's to be watched
     */
    String getPathOfFileToBeWatched();

    /**
     * true = file isn't present when the class first starts, notify on
     * creation
     *
     * @return whether creation of the file is monitored
     */
    boolean isMonitoringForCreation();
}
