/*
 * Runs a background thread that connects a ZeroMQ SUB socket to a publisher and receives two-frame
 * messages: a topic, then a serialized MessageProto.Message. It passes each message's type and its
 * payload, decoded as a string, to the supplied MessagingEvent. Callers queue topics with
 * subscribeEvent, and the receiving thread applies them itself because it alone uses the socket. A
 * static running flag, shared by all instances, keeps the loop going until stopSubscriber clears
 * it.
 */
package com.cisco.ngfw.onbox.messaging.pubsub;

import com.cisco.ngfw.onbox.messaging.ZContextFactory;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Messaging Subscriber
 * 
 */
public class MsgSubscriber {

    private MessagingEvent messagingEvent;
    private SubscriberThread subscriberThread;

    public MsgSubscriber(MessagingEvent messagingEvent) {
        this.messagingEvent = messagingEvent;
    }

    /**
     * Set true by the run thread, not by startSubcriber, so it reads false until that thread has
     * begun running.
     */
    private static AtomicBoolean isSubscriberUp = new AtomicBoolean(false);

    /**
     * Receive timeout in milliseconds; it bounds how long a stop request or a queued subscription
     * waits before the loop sees it.
     */
    private static final int POLL_TIME = 20000; // 20 Secs
    private static Logger logger = LoggerFactory.getLogger(MsgSubscriber.class);

    /**
     * start the subscriber
     * 
     * @param ipAddress
     * @param portNo
     */
    public void startSubcriber(String ipAddress, int portNo) {

        if (isSubscriberUp.get())
            return;

        subscriberThread = new SubscriberThread(ipAddress, portNo);
        subscriberThread.start();
    }

    /**
     * Subscribe for particular event
     * 
     * @param eventType
     */
    public void subscribeEvent(String eventType) {
        // Before startSubcriber there is no thread, so the topic is logged and dropped rather than
        // queued.
        if (subscriberThread != null) {
            subscriberThread.subscribeEvent(eventType);
        } else {
            logger.error("couldn't subscribe for events of type: " + eventType);
        }
    }

    /* inner class to handle the SubscriberThread run operations */
    class SubscriberThread extends Thread {

        private ZContext context = ZContextFactory.getContext();
        private ZMQ.Socket subscriberSocket = context.createSocket(ZMQ.SUB);

        /**
         * Event types waiting to be subscribed by the run thread, which alone uses the socket.
         */
        private final ConcurrentLinkedQueue<String> pendingSubscriptions = new ConcurrentLinkedQueue<String>();

        public SubscriberThread(String ipAddress, int portNo) {

            subscriberSocket.setReceiveTimeOut(POLL_TIME);
            subscriberSocket.setLinger(0L);
            // The connect happens on the constructing thread; after that, only run touches the
            // socket.
            subscriberSocket.connect("tcp://" + ipAddress + ":" + portNo);
        }

        @Override
        public void run() {
            isSubscriberUp.set(true);
            try {
                while (isSubscriberUp.get()) {
                    try {
                        String pending;
                        // A SUB socket receives nothing until it has a subscription, so queued
                        // topics are applied before every receive.
                        while ((pending = pendingSubscriptions.poll()) != null) {
                            subscriberSocket.subscribe(pending.getBytes());
                        }
                        // The first frame is the topic; null means the 20 s timeout passed with no
                        // message.
                        String key = subscriberSocket.recvStr();

                        if (key == null) {
                            continue;
                        }
                        byte[] receivedBytes = subscriberSocket.recv();

                        MessageProto.Message messageProto = MessageProto.Message.parseFrom(receivedBytes);
                        logger.info("received " + messageProto.getMessageType() + " message");

                        // The key handed to the handler is the type inside the message, not the
                        // topic frame; the payload bytes become a String in the platform default
                        // charset.
                        messagingEvent.handleEvent(messageProto.getMessageType(), new String(messageProto.getData()
                                .toByteArray()));
                    } catch (Exception e) {
                        // A parse or handler failure is logged, and the loop goes on to the next
                        // message.
                        logger.error("Exception occured", e);
                    }

                }
            } finally {
                context.destroySocket(subscriberSocket);
            }
            logger.info("subscriber thread closed successfully ");
        }

        /**
         * Subscribe for particular event
         * 
         * @param eventType
         */
        public void subscribeEvent(String eventType) {
            pendingSubscriptions.add(eventType);
        }
    }

    /**
     * Stop the subscriber
     */
    public void stopSubscriber() {
        isSubscriberUp.set(false);
    }
}
