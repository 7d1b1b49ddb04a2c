package com.cisco.ngfw.onbox.utils.cd;

/**
 * Receiver of a kind of config dispatcher message, registered with
 * {@link com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator#registerConfigDispatcherMessagehandler}.
 */
public interface ConfigDispatcherMessageHandler {

    /**
     * Called on the communicator's receiving thread.
     *
     * @param messageType       the kind of message
     * @param rawMessageContent the message's content as sent (JSON)
     */
    void onReceivingConfigDispatcherMessage(ConfigDispatcherMessages messageType, String rawMessageContent);
}
