/*
 * Receives messages from a ZeroMQ PUB endpoint on a background thread and hands each message's
 * type and data text to the MessagingEvent given at construction. startSubcriber connects a SUB
 * socket and starts SubscriberThread. subscribeEvent only queues topics, and that thread applies
 * them to the socket before each receive, so only one thread uses the socket. stopSubscriber sets
 * a flag that the loop checks between receives; the thread then closes the socket and destroys the
 * context.
 */
package com.cisco.ngfw.onbox.messaging.pubsub;

import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * PubSubClient used to subscribe for the published messages matching a configured MessageType. The MessageSubscriber
 * receives the message asynchronously and passes it to the messagingEvent handler.
 */

public class MessageSubscriber {

    public MessageSubscriber(MessagingEvent messagingEvent) {
        this.messagingEvent = messagingEvent;
    }

    private static AtomicBoolean quitSubscriber = new AtomicBoolean(false);

    private ZContext context;

    private MessagingEvent messagingEvent;

    private ZMQ.Socket subscriberSocket;

    private SubscriberThread subscriberThread;

    /**
     * Carries topics from caller threads to the subscriber thread, so subscribeEvent can run on
     * any thread without touching the socket.
     */
    private final ConcurrentLinkedQueue<String> pendingSubscriptions = new ConcurrentLinkedQueue<>();

    private static Logger logger = LoggerFactory.getLogger(MessageSubscriber.class);

    public void startSubcriber(String ipAddress, int portNo) {

        context = new ZContext();
        subscriberSocket = context.createSocket(ZMQ.SUB);
        subscriberSocket.setLinger(0L);
        // The 30000 ms timeout makes recvStr return null when no message arrives. The loop then
        // rechecks the quit flag and the pending topics at least every 30 seconds, so a stop can
        // take up to that long to take effect.
        subscriberSocket.setReceiveTimeOut(30000);

        subscriberSocket.connect("tcp://" + ipAddress + ':' + portNo);

        quitSubscriber.set(false);
        subscriberThread = new SubscriberThread();
        subscriberThread.start();
    }

    /**
     * Matching is by prefix. The subscription is applied by the subscriber thread, which owns
     * the socket, before its next receive; one queued before startSubcriber is applied before
     * the first receive.
     */
    public void subscribeEvent(String messageType) {
        pendingSubscriptions.add(messageType);
    }

    class SubscriberThread extends Thread {

        public void run() {
            while (!quitSubscriber.get()) {
                try {
                    String topic;
                    while ((topic = pendingSubscriptions.poll()) != null) {
                        subscriberSocket.subscribe(topic.getBytes());
                    }
                    // This first frame is the topic frame written by MessagePublisher; null means
                    // the receive timed out.
                    String messageType = subscriberSocket.recvStr();
                    if (messageType == null) {
                        continue;
                    }
                    byte[] messageBytes = subscriberSocket.recv();
                    MessageProto.Message message = MessageProto.Message.parseFrom(messageBytes);
                    logger.info("received " + message.getMessageType() + " message");
                    // The data bytes are decoded with the platform default charset before they are
                    // passed to the handler.
                    messagingEvent.handleEvent(message.getMessageType(), new String(message.getData().toByteArray()));
                } catch (Exception e) {
                    // Any failure, including a parse error or an exception from the handler, is
                    // logged and the loop keeps running.
                    logger.error("Exception occured", e);
                }
            }
            subscriberSocket.close();
            try {
                if (context != null) {
                    context.destroy();
                    context = null;
                }
            } catch (ZMQException e) {
                logger.error("caught exception while stopping messaging subscriber:" + e.getMessage());
            }
            logger.info("subscriber thread closed successfully ");
        }
    }

    public void stopSubscriber() {
        // Only signals the thread and returns at once; the thread closes the socket after its
        // current receive returns or times out.
        quitSubscriber.set(true);
    }
}
