/*
 * Runs a thread that binds a ZeroMQ ROUTER socket and answers each request. It parses the body as
 * a MessageProto.Message, passes it to the MessageHandler chosen by its message type, and sends
 * the handler's serialized reply back to the sender. A failure in parsing or handling becomes an
 * error Message reply, so each request with a body still gets a reply. startServer records the
 * settings and starts the thread; stopServer clears a static flag, shared by all instances, which
 * the loop checks after each receive or 20 s timeout.
 */
package com.cisco.ngfw.onbox.messaging.server;

import com.cisco.ngfw.onbox.messaging.ZContextFactory;
import com.cisco.ngfw.onbox.messaging.api.MessagingServer;
import com.cisco.ngfw.onbox.messaging.handlers.MessageHandler;
import com.cisco.ngfw.onbox.messaging.models.messaging.ResponseStatus;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * Delegates the client's request to the appropriate MessageHandler based on the message type
 * 
 */
public class NGFWMessagingServer extends Thread implements MessagingServer {

    private String ipAddress;
    private int port;
    private int numberOfThreads;
    private int highWaterMark;

    private static final int POLL_TIME = 20000; // 20 Secs
    /**
     * Static, so stopServer on any instance ends the loop of every running server.
     */
    private static AtomicBoolean serverStatus = new AtomicBoolean(false);
    private static Logger logger = LoggerFactory.getLogger(NGFWMessagingServer.class);

    @Override
    public void run() {

        // prepare the socket
        ZContext context = ZContextFactory.getContext();

        ZMQ.Socket frontend = context.createSocket(ZMQ.ROUTER);
        // The water marks cap the messages queued per peer in each direction.
        frontend.setSndHWM(this.highWaterMark);
        frontend.setRcvHWM(this.highWaterMark);
        frontend.setReceiveTimeOut(POLL_TIME);
        frontend.bind("tcp://" + ipAddress + ":" + port);

        setServerStatus(true);
        try {
            while (serverStatus.get()) {

                ZMsg requestMessage = ZMsg.recvMsg(frontend);
                // receive timed out, poll again
                if (requestMessage == null) {
                    continue;
                }
                // ROUTER puts the sender's identity frame first; it is kept so the reply can be
                // routed back.
                ZFrame address = requestMessage.pop();
                ZFrame content = requestMessage.pop();

                // A message with no frame after the identity gets no reply.
                if (content == null) {
                    continue;
                }
                // Sent as it is only if building the error reply itself throws.
                byte[] replyBytes = ("").getBytes();
                MessageProto.Message messageProto = null;
                try {
                    messageProto = MessageProto.Message.parseFrom(content.getData());
                    logger.debug("Received Message ID {}", messageProto.getMessageId());
                    /* read & delegate */
                    replyBytes = delegateToHandler(messageProto);
                } catch (Exception e) {
                    logger.error("unable to process messaging request:" + e);
                    logger.debug("messaging request failure details: {}", ExceptionUtils.getStackTrace(e));

                    // fill error details
                    MessageProto.Error error = MessageProto.Error.newBuilder().setErrorCode(ResponseStatus.FAILURE.toString())
                            .setErrorMessage(String.valueOf(e)).build();

                    // The error reply carries the code FAILURE and the exception's toString as its
                    // message.
                    MessageProto.Message errorResponseProto = MessageProto.Message.newBuilder().setError(error).build();
                    replyBytes = errorResponseProto.toByteArray();
                } finally {
                    // send the results
                    address.send(frontend, ZFrame.REUSE + ZFrame.MORE);
                    // The identity frame went first with MORE, and REUSE kept it alive for the
                    // destroy calls below; this frame completes the reply and is sent without
                    // blocking.
                    ZFrame reply = new ZFrame(replyBytes);
                    reply.send(frontend, ZFrame.DONTWAIT);

                    // Frees the message and both popped frames, which no longer belong to it.
                    requestMessage.destroy();
                    address.destroy();
                    content.destroy();
                }
            }
        } finally {

        	setServerStatus(false);
            context.destroySocket(frontend);
            logger.info("messaging server thread exited");
        }
    }

    @Override
    public void startServer(String ipAddress, int portNo, int numberOfThreads, int highWaterMark) {
        this.ipAddress = ipAddress;
        this.port = portNo;
        this.numberOfThreads = numberOfThreads;
        this.highWaterMark = highWaterMark;
        // Thread.start works only once per instance, so calling this after the thread has run
        // throws IllegalThreadStateException.
        if (!getServerStatus()) {
            this.start();
        }
    }
    
    @Override
    public void stopServer() {
        setServerStatus(false);
    }

    /**
     * Exceptions from handler lookup or handling propagate to run, which turns them into an error
     * reply.
     */
    public byte[] delegateToHandler(MessageProto.Message messageProto) throws IOException {

        /* delegate to the appropriate handler */
        MessageHandler messageHandler = MessageHandler.getHandler(messageProto.getMessageType());
        return messageHandler.handleMessage(messageProto).toByteArray();
    }

    public boolean getServerStatus() {
        return serverStatus.get();
    }

    public void setServerStatus(boolean status) {
        serverStatus.set(status);
    }

}
