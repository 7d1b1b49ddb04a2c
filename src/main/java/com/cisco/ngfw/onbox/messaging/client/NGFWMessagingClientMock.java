/*
 * Stands in for NGFWMessagingClient without any network: connecting and disconnecting do nothing,
 * and every request gets the same successful JSON reply.
 */
package com.cisco.ngfw.onbox.messaging.client;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.messaging.ResponseStatus;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.google.protobuf.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NGFWMessagingClientMock extends NGFWMessagingClient {
    private static Logger logger = LoggerFactory.getLogger(NGFWMessagingClientMock.class);

    /**
     * Opens no sockets and starts no background thread, so sendSyncRequest never depends on a
     * peer.
     */
    @Override
    public void connect(String ipAddress, int serverPortNo, int highWaterMark) {
    }

    /**
     * Ignores its arguments and the peer status, and builds a new reply on every call.
     */
    @Override
    public synchronized MessageProto.Message sendSyncRequest(MessageType messageType, MessageProto.ContentType contentType, byte[] requestData, int responseTimeout) throws ApplicationException {
        // The same fixed JSON body is returned whatever message type or data was requested.
        String response = "{\"deploymentChecksum\":\"742bfrbgsjdbgs\",\"haimportInProgress\":false}";
        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();

        messageBuilder.setMessageId(1);
        messageBuilder.setMessageType(MessageType.FDM_DEVICE_CONFIG.toString());
        messageBuilder.setContentType(MessageProto.ContentType.JSON);
        messageBuilder.setVersion(1);
        messageBuilder.setData(ByteString.copyFrom(response.getBytes()));
        // The error field always carries the SUCCESS code, so callers see every mocked request as
        // successful.
        messageBuilder.setError(MessageProto.Error.newBuilder().setErrorCode( ResponseStatus.SUCCESS.toString()).build());

        return messageBuilder.build();
    }

    /**
     * Nothing was opened, so this can be called without a prior connect.
     */
    @Override
    public void disconnect() {
    }
}
