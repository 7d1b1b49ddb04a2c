/*
 * Runs the incoming thread. Each pass polls every receive channel once, unmarshals each non-empty
 * payload from XML into a MessageType that keeps the channel's handle, and queues it. It then
 * drains the queue to the handler registered under the message name. The channel map, handler map
 * and queue come from CommunicationHandler by reference, and a handler's false result ends the
 * thread after the current pass.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messagelayer.Message;
import com.cisco.ngfw.messagelayer.MsgLayerChannel;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class InQueueHandler implements QueueHandler, Runnable
{
    /**
     * These defaults apply only when the constructor gets null; otherwise the caller's objects are
     * kept by reference.
     */
    private Map<String, MsgLayerChannel> m_endpoints       = new HashMap<String, MsgLayerChannel>(); 
    private BlockingQueue<MessageType>   m_msgQ            = new LinkedBlockingQueue<MessageType>(10);
    private Map<String, MsgHandler>      m_msgHandlers     = new HashMap<String, MsgHandler>(10);
    private static final Logger logger = Logger.getLogger(InQueueHandler.class);
    
    public InQueueHandler (Map<String, MsgLayerChannel> receiveChannels, 
                           BlockingQueue<MessageType>   inQueue, 
                           Map<String, MsgHandler> msgHandlers)
    {
        if (receiveChannels != null)
        {
        	// dump the receive channels to the debug log
        	Set<String> endPointsSet = receiveChannels.keySet();
			for (String key : endPointsSet) {
				logger.debug("The endPoint name is "+key);
				MsgLayerChannel msgChannel = receiveChannels.get(key);
				logger.debug("The MsgLayerChannel is "+msgChannel);
				if(msgChannel!=null){
					logger.debug("The channel type is "+msgChannel.getClass().getName());
				}
			}        	
            m_endpoints = receiveChannels;
        }
        
        if (inQueue != null)
        {
            m_msgQ = inQueue;
        }
        if (msgHandlers != null)
        {
            m_msgHandlers = msgHandlers;
        }
    }
    
    @Override
    public boolean processQueue(BlockingQueue<MessageType> mq)
    {
        for (Map.Entry<String, MsgLayerChannel> entry : m_endpoints.entrySet())
        {
            MsgLayerChannel recvChannel = entry.getValue();
            // Channels are polled in turn with a wait of 1L each; a null result skips that channel
            // for this pass.
            Message msg = recvChannel.receive(1L);
            
            if (msg != null)
            {
	            String m = msg.toString();
	            // Empty or unparseable payloads are logged and dropped, and the remaining channels
	            // are still polled.
	            if (m.isEmpty())
	            {
	            	logger.error("Message received is Empty");	
	            	continue;
	            }
	            logger.trace("Message received for unmarshalling ["+m+"]");
	            MessageType msgType = (MessageType)JibxXMLUtility.unmarshallMessage(m, MessageType.class);
	            if(null == msgType)
	            {
	            	logger.error("Null message after unmarshalling ["+m+"]");
	            	continue;
	            }
                // Keeps the channel-level handle on the message; OutQueueHandler copies a
                // message's handle onto the channel message it sends.
                msgType.setMsgHandle(msg.getHandle());
	            mq.add(msgType);
            }
        }
        
        boolean ret = true;
        // peek guards take, so take never waits here; only this thread takes from the queue, so a
        // peeked message is still there.
        while (null != mq.peek())
        {
            try
            {
                MessageType msg = mq.take();
                String clazzName = msg.getName();
                MsgHandler mh = m_msgHandlers.get(clazzName);
                // Messages with no registered handler are logged and discarded.
                if (null == mh)
                {
                    logger.error("No message handler for message [" + clazzName + "]");
                    continue;
                }
                // The &= lets the drain go on after a handler returns false, but the pass then
                // returns false and run stops the thread.
                ret &= mh.handle(msg);
            }
            catch (InterruptedException e)
            {
            	logger.error("InterruptedException", e);
                return false;
            }
            catch(SecurityException e)
            {
            	logger.error("SecurityException", e);
            }
            catch (Exception e)
            {
            	logger.error("Exception", e);
            }
            catch (OutOfMemoryError e)
            {
            	logger.error("OutOfMemoryError", e);
            }
        }
        return ret;
    }

    @Override
    public void run()
    {
        boolean run = true;
        
        try
        {
	        // Repeats passes 100 ms apart until a pass returns false; an interrupt during the
	        // sleep ends the thread through the outer catch.
	        while (run)
	        {
	            run = processQueue(m_msgQ);
	            if (!run)
	            {
	                logger.error("InQueueHandler thread stopping ");
	            }
	            Thread.sleep(100);
	        }
        }
        catch (InterruptedException ex)
        {
        	logger.error("InterruptedException", ex);
        }
    }
}
