package com.cisco.ngfw.cd.api;

import com.cisco.ngfw.messages.MessageType;

/**
 * Interface for processing LINA events. This interface must be implemented by any class that is a client of Event
 * processor. Client is supposed to register with the event processor first.
 *
 */
public interface EventListener {

    void handleFtdEvent(MessageType msg);

    /**
     * Defaults to accepting every event; override to filter.
     */
    default boolean canPhaseProcessEvent(MessageType msg) {
        return true;
    }

    void handleAbortHaDeployment(MessageType msg);

    /**
     * Defaults to ignoring info events.
     */
    default void handleInfoEvent(MessageType msg) {

    }

    /*
     * Update deployment status on FTD event.
     */
    default void updateDeploymentStatusMsgOnFTDEvent(MessageType msg) {

    }

}
