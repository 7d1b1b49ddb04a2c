/*
 * Binds a ZeroMQ PUB socket on a TCP address and sends each message as two frames: the type name
 * as the topic, then a serialized MessageProto.Message wrapping the payload. startPublisher must
 * bind before publishMessage sends anything, and stopPublisher destroys the socket. The running
 * flag is static, so it is shared by every instance in the JVM.
 */
package com.cisco.ngfw.onbox.messaging.pubsub;

import com.cisco.ngfw.onbox.messaging.ZContextFactory;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.google.protobuf.ByteString;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Wrapper class to Publish Message
 * 
 */
public class MsgPublisher {

    private ZContext context = null;
    private ZMQ.Socket publisherSocket = null;

    /**
     * Static and public, so once any instance has started, startPublisher is a no-op on every
     * instance until stopPublisher clears the flag.
     */
    public static AtomicBoolean isPublisherUp = new AtomicBoolean(false);

    private static Logger logger = LoggerFactory.getLogger(MsgPublisher.class);

    /**
     * start the publisher
     * 
     * @param ipAddress
     * @param portNo
     */
    public void startPublisher(String ipAddress, int portNo) {
        if(isPublisherUp.get())
            return;
        context = ZContextFactory.getContext();
        publisherSocket = context.createSocket(ZMQ.PUB);
        // Zero linger lets the socket be destroyed at once, discarding any unsent messages.
        publisherSocket.setLinger(0L);
        try{
            publisherSocket.bind("tcp://" + ipAddress + ":" + portNo);
            // Set only after bind succeeds, so after a bind failure a later call tries again with
            // a new socket.
            isPublisherUp.set(true);
        }
        catch(ZMQException e){
            logger.error("MsgPublisher failed to bind - ", e);
        }
    }

    /**
     * Publish message to all Subscribers
     * 
     * @param messageType
     * @param contentType
     * @param message
     */
    public void publishMessage(PubSubMessageType messageType, MessageProto.ContentType contentType, byte[] message) {
        if (publisherSocket == null) {
            logger.error("message cannot be published without starting the MessagePublisher");
            return;
        }

        /* prep message */
        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();
        messageBuilder.setVersion(1);
        messageBuilder.setContentType(contentType);
        // The type name is also sent as the topic frame below, which subscribers match by prefix.
        messageBuilder.setMessageType(messageType.toString());
        if (message != null) {
            messageBuilder.setData(ByteString.copyFrom(message));
        }
        MessageProto.Message messageProto = messageBuilder.build();

        /* send message */
        publisherSocket.sendMore(messageType.toString());
        // DONTWAIT keeps the call from blocking; a PUB socket drops the message when no subscriber
        // matches or a subscriber's queue is full.
        publisherSocket.send(messageProto.toByteArray(), ZMQ.DONTWAIT);

        logger.info("published " + messageBuilder.getMessageType() + " message");
    }

    /**
     * Stop the publisher
     * 
     */
    public void stopPublisher() {
        if (context == null) {
            isPublisherUp.set(false);
            return;
        }
        try {
            context.destroySocket(publisherSocket);
        } catch (ZMQException e) {
            logger.error("caught exception while stopping messaging publisher:" + e.getMessage());
        } finally {
            isPublisherUp.set(false);
        }
    }
}
