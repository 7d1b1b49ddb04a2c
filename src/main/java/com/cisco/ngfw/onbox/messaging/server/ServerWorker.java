/*
 * Runs a worker thread that answers requests arriving on a ZeroMQ DEALER socket connected to the
 * server's IPC path. Each request is an address frame followed by a content frame. The content is
 * parsed as a protobuf Message and handled by the handler for its type, and the reply goes back
 * behind the same address. The loop ends when the shared runWorkers flag clears or a ZMQException
 * occurs.
 */
package com.cisco.ngfw.onbox.messaging.server;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.messaging.handlers.MessageHandler;
import com.cisco.ngfw.onbox.messaging.models.messaging.ResponseStatus;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

public class ServerWorker extends Thread {

    private ZContext context;
    private ZMQ.Socket worker;
    private static Logger logger = LoggerFactory.getLogger(ServerWorker.class);

    public ServerWorker(ZContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        worker = context.createSocket(ZMQ.DEALER);
        worker.connect(NGFWMessagingServer.MESSAGING_IPC_PATH);
        try {
            // The flag is read only between messages, because recvMsg blocks, so an idle worker
            // stops only after one more request arrives.
            while (NGFWMessagingServer.runWorkers.get()) {
                ZMsg requestMessage = ZMsg.recvMsg(worker);
                // The address frame is echoed first so the reply is routed back to the sender of
                // this request.
                ZFrame address = requestMessage.pop();
                ZFrame content = requestMessage.pop();
                byte[] responseBytes = null;
                try {
                    responseBytes = delegateToHandler(content.getData());
                } catch (Exception e) {
                    String exceptionStackTrace = ExceptionUtils.getStackTrace(e);
                    logger.error("unable to process messaging request : " + exceptionStackTrace);
                    MessageProto.Error error = MessageProto.Error.newBuilder()
                            .setErrorCode(ResponseStatus.FAILURE.toString())
                            .setErrorMessage(ExceptionUtils.getMessage(e))
                            .build();
                    responseBytes = MessageProto.Message.newBuilder().setError(error).build().toByteArray();
                } finally {
                    // keep the address frame after sending, it is destroyed below
                    address.send(worker, ZFrame.REUSE | ZFrame.MORE);
                    ZFrame responseMessage = new ZFrame(responseBytes);
                    responseMessage.send(worker, 1);
                }
                requestMessage.destroy();
                address.destroy();
                content.destroy();
            }
        } catch (ZMQException e) {
            logger.error(e.getLocalizedMessage());
        } finally {
            // The thread destroys the context it was given, which also closes the worker socket
            // made from it.
            context.destroy();
        }
    }

    public byte[] delegateToHandler(byte[] requestData) throws InvalidProtocolBufferException, JsonProcessingException, NGFWApplicationException {
        MessageProto.Message message = MessageProto.Message.parseFrom(requestData);
        MessageHandler messageHandler = MessageHandler.getHandler(message.getMessageType());
        byte[] responseBytes = messageHandler.handleMessage(message).toByteArray();
        return responseBytes;
    }
}
