/*
 * Publishes protobuf-wrapped messages over a ZeroMQ PUB socket bound to a TCP address.
 * startPublisher must be called first to create the context and bind the socket. publishMessage
 * then sends each message as two frames: the message type text as a topic frame, followed by the
 * serialized Message, so subscribers can filter on the type. stopPublisher destroys the context,
 * which also closes the socket.
 */
package com.cisco.ngfw.onbox.messaging.pubsub;

import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.google.protobuf.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * MessagePublisher is used to publish the messages to the subscribers based on the message type pattern. Devices
 * which intend to receive these messages subscribes to interested MessageType.
 */

public class MessagePublisher {

    private ZContext context = null;
    private ZMQ.Socket publisherSocket = null;
    private static Logger logger = LoggerFactory.getLogger(MessagePublisher.class);

    public void startPublisher(String ipAddress, int portNo) {
        context = new ZContext();
        publisherSocket = context.createSocket(ZMQ.PUB);
        // Linger 0 drops any unsent messages when the context is destroyed, so stopPublisher does
        // not wait on them.
        publisherSocket.setLinger(0L);
        publisherSocket.bind("tcp://" + ipAddress + ':' + portNo);
    }

    public void publishMessage(PubSubMessageType messageType, MessageProto.ContentType contentType,
            byte[] messageData) {

        // Before startPublisher has run, the call only logs an error and the message is discarded.
        if (publisherSocket == null) {
            logger.error("message cannot be published without starting the MessagePublisher");
            return;
        }
        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();
        // The version is fixed at 1 for every message sent here.
        messageBuilder.setVersion(1);
        messageBuilder.setContentType(contentType);
        messageBuilder.setMessageType(messageType.toString());
        // With null data the data field is left unset rather than set to empty bytes.
        if (messageData != null) {
            messageBuilder.setData(ByteString.copyFrom(messageData));
        }
        MessageProto.Message message = messageBuilder.build();
        // SUB sockets match their subscriptions against this first frame, which repeats the body's
        // messageType text.
        publisherSocket.sendMore(messageType.toString());
        publisherSocket.send(message.toByteArray(), ZMQ.DONTWAIT);
        logger.info("published " + messageBuilder.getMessageType() + " message");
    }

    public void stopPublisher() {
        try {
            if (context != null) {
                context.destroy();
                context = null;
            }
        } catch (ZMQException e) {
            logger.error("caught exception while stopping messaging publisher:" + e.getMessage());
        }
    }
}
