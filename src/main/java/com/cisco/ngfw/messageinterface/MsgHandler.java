package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messages.MessageType;

/**
 * Callback called on the incoming queue thread.
 */
public interface MsgHandler
{

    /**
     * Interface: applications which need to handle the received messages
     * have to implement this interface and register with the Communication handler
     * It is expected that the application will not block the message handler in its
     * implementation of the handler method
     * 
     * @param   msg     Message of type MessageType received from peer
     *
     * @return  Indicates if regular processing can be continued (true) or
     *          should be halted (false).
     */

    boolean handle(MessageType msg);

}
