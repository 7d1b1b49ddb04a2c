package com.cisco.ngfw.onbox.messaging.api;

import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;

/**
 * Client side of the peer messaging link; VERSION is stamped on every outgoing message.
 */
public interface MessagingClient {

    public static final int VERSION = 1;

    void connect(String ipAddress, int serverPortNo, int highWaterMark);

    /*
    This method blocks till a response is received or the response timeout expires
     */
    MessageProto.Message sendSyncRequest(MessageType messageType, MessageProto.ContentType contentType, byte[] requestData, int responseTimeout);

    /**
     * Ends the link opened by connect.
     */
    void disconnect();
}
