package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

/**
 * Common interface for various outgoing message handling modules employed by the Config
 * Dispatcher.
 * 
 * Each instance of this interface will be able to perform additional processing of
 * response by using context information.
 *
 */
public interface CdMessageHandler {

    /**
     * Default for outgoing-only handlers: receiving a message through this entry point is rejected
     * with an exception naming the message.
     */
    public default void handle(MessageType message) throws MessageHandlerException {
        throw new MessageHandlerException("handle cannot be called from CcmCommunicator for message : " +
                                    message.getName());
    }

    /**
     * Triggers a command request in Lina and fetches a response if cmdTimeoutInSeconds is
     * non-null. Response processing is also performed in this method.
     * 
     * This method blocks until a response can be returned or the timeout expires.
     * 
     * @param context
     * @param cmdTimeoutInSeconds if null, response will not be expected/fetched.
     *                            If -1, waits for the response without a timeout.
     * @return
     */
    public Map<String, Object> sendCommandAndGetResponse(Context context, Integer cmdTimeoutInSeconds)
                                    throws InterruptedException, MessageHandlerException, TimeoutException;

    /**
     * 
     * @param commandResponse response message
     */
    public void setCommandResponse(MessageType commandResponse);

    /**
     * Returns the commandRequest sent
     * 
     * @return the commandRequest
     */
    public MessageType getCommandRequest();

    /**
     * Sets an instance of the LinaCommunicatorInterface to perform message transaction via.
     * 
     * @param linaCommunicatorInterface
     */
    public void setLinaCommunicatorInterface(LinaCommunicatorInterface linaCommunicatorInterface);
    
}
