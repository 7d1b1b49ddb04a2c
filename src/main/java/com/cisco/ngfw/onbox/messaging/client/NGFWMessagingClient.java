/*
 * Sends protobuf request messages to a peer over ZeroMQ and blocks each caller until the matching
 * reply arrives or its timeout passes. A caller registers its message id in a shared map and
 * pushes the bytes to an IPC PUSH socket. A background thread pulls those bytes, forwards them on
 * a DEALER socket to the peer, and stores each reply in the map under its id. The map's own
 * monitor guards every access and is also what wakes waiting callers. connect must run before
 * sendSyncRequest, and requests are refused until a PeerStatusEvent marks the peer running.
 */
package com.cisco.ngfw.onbox.messaging.client;

import com.cisco.ngfw.onbox.messaging.ZContextFactory;
import com.cisco.ngfw.onbox.messaging.api.MessagingClient;
import com.cisco.ngfw.onbox.messaging.events.PeerStatusEvent;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.google.common.eventbus.Subscribe;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

public class NGFWMessagingClient extends Thread implements MessagingClient {

    private ZContext context;
    private ZMQ.Socket internal;

    /**
     * Starts false, so sendSyncRequest returns null until updatePeerStatus receives an event
     * reporting the peer running.
     */
    private boolean isPeerUp = false;

    /**
     * The caller-side PUSH socket connects to this address, and the background thread's PULL
     * socket binds to it.
     */
    private static final String MESSAGING_IPC_INTERNAL = "ipc:///tmp/fdm-ha-internal";
    private static Logger logger = LoggerFactory.getLogger(NGFWMessagingClient.class);

    /**
     * Pre-incremented by generateMessageId, so the first id issued is 1.
     */
    private int messageId = 0;
    /**
     * A key mapped to null means a caller is still waiting; handleMsg fills in the reply, and
     * recvMsg removes the key once it stops waiting, so any reply whose id is absent is dropped.
     */
    private Map<Integer, MessageProto.Message> responseMap = new HashMap<>();

    MessageSenderReciever messageSenderReceiverThread;

    @Override
    public void connect(String ipAddress, int serverPortNo, int highWaterMark) {
        // These null checks make repeated connect calls reuse the running thread and the existing
        // socket instead of opening new ones.
        if (null == messageSenderReceiverThread) {
            messageSenderReceiverThread = new MessageSenderReciever(ipAddress, serverPortNo, highWaterMark);
            messageSenderReceiverThread.start();
        }
        if (null == internal) {
            context = ZContextFactory.getContext();
            internal = context.createSocket(ZMQ.PUSH);
            internal.connect(MESSAGING_IPC_INTERNAL);
        }
    }

    /***
     * To send any message to the peer, use this method.
     * Message sending call is synchronous where it blocks either till message is processed by the server or response timeout ensues
     * whichever occurs first.
     * @param messageType: Type of message being sent. This value should be one of the pre-defined entries in {MessageType} enum.
     *                  value passed should not be null.
     * @param contentType Type of data being sent in request.
     * @param requestData: message body being sent to the peer. This value can be null.
     * @param responseTimeout: User has to specify timeout value till which waits for the response.
     * @return: Response from the peer. If the peer is not up or doesn't respond before the time-out period, this value will be null.
     */
    @Override
    public MessageProto.Message sendSyncRequest(MessageType messageType,
                                   MessageProto.ContentType contentType,
                                   byte[] requestData,
                                   int responseTimeout) {

        // Returns before any id is generated, so a refused request consumes no message id.
        if (!isPeerUp) {
            logger.info("Messaging peer is not up, hence not querying the peer for MessageType : " + messageType);
            return null;
        }

        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();
        messageBuilder.setMessageId(generateMessageId());
        messageBuilder.setVersion(VERSION);
        messageBuilder.setContentType(contentType);
        messageBuilder.setMessageType(messageType.toString());
        // A null requestData leaves the data field unset rather than setting empty bytes.
        if (requestData != null) {
            messageBuilder.setData(ByteString.copyFrom(requestData));
        }
        MessageProto.Message message = messageBuilder.build();

        int msgId = message.getMessageId();
        logger.debug("Sending message of messageType {} msgID {} to peer.", messageType.toString(), msgId);
        // The id is registered before sending, so a reply that arrives before recvMsg starts
        // waiting is still stored by handleMsg rather than dropped.
        synchronized (responseMap) {
            responseMap.put(msgId, null);
        }

        sendMsg(message.toByteArray());

        // The timeout is taken as milliseconds and added to the current clock inside recvMsg.
        MessageProto.Message responseMessage = recvMsg(msgId, (long)responseTimeout);

        return responseMessage;
    }

    @Override
    public void disconnect() {
        // Setting the interrupt flag ends the background loop at its next check, after which that
        // thread destroys its DEALER and PULL sockets itself.
        messageSenderReceiverThread.interrupt();
        // Clearing the reference lets a later connect start a fresh background thread.
        messageSenderReceiverThread = null;
        try {
            if (context != null) {
                context.destroySocket(internal);
                internal = null;
            }
        } catch (ZMQException ze) {
            logger.error("caught exception while stopping messaging client:"+ze.getMessage(), ze);
        }
    }

    /**
     * Synchronized so concurrent callers never receive the same id.
     */
    private synchronized int generateMessageId() {
        return ++messageId;
    }

    @Subscribe
    public void updatePeerStatus(PeerStatusEvent peerStatusEvent){
        // Writes and logs only when the reported status differs from the current one.
        if(isPeerUp != peerStatusEvent.isPeerRunning()){
            logger.info("updating peer presence to : "+peerStatusEvent.isPeerRunning());
            isPeerUp = peerStatusEvent.isPeerRunning();
        }
    }

    public static MessagingClient getNewInstance(){
        return new NGFWMessagingClient();
    }


    /**
     * Synchronized because ZeroMQ sockets are not thread-safe, and every caller thread shares this
     * one PUSH socket.
     */
    private synchronized void sendMsg(byte[] msg) {
        internal.send(msg, ZMQ.DONTWAIT);
    }

    /**
     * Waits on the map monitor and recomputes the remaining time after each wake, because
     * notifyAll wakes every waiter for any reply. For example, a 5000 ms timeout starting at clock
     * 1000 expires at 6000. If the caller is woken at 3000 for another id, it waits 3000 ms more.
     * The sleepTime > 0 test also keeps wait(0), which would wait forever, from ever running.
     */
    private MessageProto.Message recvMsg(int msgId, Long timeout) {
        Long timeoutExpiry = System.currentTimeMillis() + timeout;
        MessageProto.Message response;
        InterruptedException exception = null;

        synchronized (responseMap) {
            response = responseMap.get(msgId);
            for (Long sleepTime = timeout; (sleepTime > 0 && null == response); sleepTime = timeoutExpiry - System.currentTimeMillis()) {
                try {
                    responseMap.wait(sleepTime);
                    response = responseMap.get(msgId);
                } catch (InterruptedException e) {
                    exception = e;
                    break;
                }
            }
            // The id is removed whether or not a reply came, so a late reply is logged and
            // discarded by handleMsg.
            responseMap.remove(msgId);
        }

        // Both interruption and timeout end with a null return; only the log message differs.
        if (null != exception) {
            logger.error("Thread interrupted", exception);
        } else if (null == response) {
            logger.info("Client timed out for message Id {}", msgId);
        }
        return response;
    }

    /**
     * Background thread that owns the DEALER and PULL sockets; no other thread touches them.
     */
    private class MessageSenderReciever extends Thread {

        private ZContext context;

        private ZMQ.Socket client;
        private ZMQ.Socket internal;

        String ipAddress;
        int serverPortNo;
        int highWaterMark;

        public MessageSenderReciever(String ipAddress, int serverPortNo, int highWaterMark) {

            this.ipAddress = ipAddress;
            this.serverPortNo = serverPortNo;
            this.highWaterMark = highWaterMark;
        }

        @Override
        public void run() {
            context = ZContextFactory.getContext();

            // The high water mark caps queued messages in each direction. Linger 0 makes
            // destroySocket discard unsent messages instead of waiting to deliver them.
            client = context.createSocket(ZMQ.DEALER);
            client.setSndHWM(highWaterMark);
            client.setRcvHWM(highWaterMark);
            client.setLinger(0);
            client.connect("tcp://" + ipAddress + ":" + serverPortNo);

            internal = context.createSocket(ZMQ.PULL);
            internal.bind(MESSAGING_IPC_INTERNAL);

            // Index 0 is the internal PULL socket and index 1 the peer socket; the pollin checks
            // below rely on this order.
            ZMQ.Poller poller = new ZMQ.Poller(2);
            poller.register(internal, ZMQ.Poller.POLLIN);
            poller.register(client, ZMQ.Poller.POLLIN);

            while (!Thread.currentThread().isInterrupted()) {

                try {

                    // poll() with no timeout blocks until at least one registered socket is
                    // readable.
                    if (poller.poll() > 0) {

                        if (poller.pollin(0)) {
                            byte[] msg = internal.recv();
                            client.send(msg, ZMQ.DONTWAIT);
                        }

                        if (poller.pollin(1)) {

                            // Only the first frame is parsed as the protobuf payload; any further
                            // frames are discarded by destroy.
                            ZMsg response = ZMsg.recvMsg(client);
                            byte[] responseData = response.pop().getData();
                            response.destroy();

                            if (responseData != null) {
                                MessageProto.Message responseMessage = MessageProto.Message.parseFrom(responseData);
                                handleMsg(responseMessage);
                            } else {
                                logger.error("Corrupted response from peer. Ignoring...");
                            }
                        }
                    } else {
                        logger.info("Nothing in poller.poll()");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both the internal and the peer sockets are destroyed here.
            context.destroySocket(internal);
            context.destroySocket(client);
            logger.info("Thread interrupted. Quitting...");
        }

        /**
         * Stores the reply only if its id is still pending, then wakes all waiters; each waiter
         * rechecks the map for its own id.
         */
        private void handleMsg(MessageProto.Message msg) {
            int msgId = msg.getMessageId();
            boolean msgHandled = false;

            logger.debug("Received Message ID {}", msgId);
            synchronized (responseMap) {
                if (responseMap.containsKey(msgId)) {
                    responseMap.put(msgId, msg);
                    responseMap.notifyAll();
                    msgHandled = true;
                }
            }
            if (false == msgHandled) {
                logger.info("Client timed out for Message Id: {}", msgId);
            }
        }
    }
}
