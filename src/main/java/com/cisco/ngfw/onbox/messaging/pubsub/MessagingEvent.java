package com.cisco.ngfw.onbox.messaging.pubsub;

/**
 * Interface to handle messaging events
 * 
 */
public interface MessagingEvent {

    /**
     * Called on the subscriber thread with the message type and the payload decoded as a string.
     */
    public void handleEvent(String key, String message);
}
