/*
 * One pass of queue work; a false result tells the calling thread loop to stop.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messages.MessageType;

import java.util.concurrent.BlockingQueue;

public interface QueueHandler
{

    boolean processQueue(BlockingQueue<MessageType> mq);
}
