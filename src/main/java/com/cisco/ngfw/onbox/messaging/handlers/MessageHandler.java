package com.cisco.ngfw.onbox.messaging.handlers;

import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a delegate handler class used to delegate a certain type of messages
 * to another class instance to handle them
 *
 */
public abstract class MessageHandler {

    /**
     *Map to store different handlers against a message type
     */
    public static Map<String,MessageHandler> handlerMap = new HashMap<String,MessageHandler>();


    private static Logger logger = LoggerFactory.getLogger(MessageHandler.class);


    /**
     * registers the handlers when the respective handler objects are created
     */
    public MessageHandler() {
        String messageType = getMessageType();
        if (handlerMap.get(messageType) == null) {
            handlerMap.put(getMessageType(), this);
        } else {
            logger.error("Message handler of type "+ messageType +" is already present in handlerMap and couldn't register new one");
        }
    }

    /**
     * Returns null when no handler is registered for the type.
     */
    public static MessageHandler getHandler(String messageType){
        return handlerMap.get(messageType);
    }

    public abstract String getMessageType();

    public abstract MessageProto.Message handleMessage(MessageProto.Message message) throws JsonProcessingException;
}
