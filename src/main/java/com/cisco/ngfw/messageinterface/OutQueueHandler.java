/*
 * Runs the outgoing thread. Each pass waits for one message, marshals it to XML, finds its
 * endpoint in the message-name map and then its channel among the send channels, and sends it as a
 * single-part message with the message's handle. Every failure except an interrupt is logged and
 * the message is dropped, so the thread keeps going and the caller of sendMsg never sees the
 * error.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messagelayer.Message;
import com.cisco.ngfw.messagelayer.MsgHandle;
import com.cisco.ngfw.messagelayer.MsgLayerChannel;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class OutQueueHandler implements QueueHandler, Runnable
{
    /**
     * Used only when the constructor gets null; otherwise the caller's map and queue are kept by
     * reference.
     */
    private Map<String, MsgLayerChannel> m_endpoints  = new HashMap<String, MsgLayerChannel>(); 
    private BlockingQueue<MessageType>   m_msgQ       = new LinkedBlockingQueue<MessageType>(10);
    private Map<String, String>          m_msgChannelMap;
    private static final Logger logger = Logger.getLogger(OutQueueHandler.class);
    
    public OutQueueHandler (Map<String, MsgLayerChannel> sendChannels, BlockingQueue<MessageType> outQueue)
    {
        if (sendChannels != null)
        {
            m_endpoints = sendChannels;
        }
        if (outQueue != null)
        {
            m_msgQ = outQueue;
        }
        // Starts empty, so until setMsgChannelMap supplies names every message is dropped for lack
        // of an endpoint.
        m_msgChannelMap  = new HashMap<String, String>();
    }

    public Map<String, String> getMsgChannelMap()
    {
        return m_msgChannelMap;
    }
    /**
     * A null map is ignored and the current one kept; a non-null map is stored by reference.
     */
    public void setMsgChannelMap(Map<String, String> msgChannelMap) 
    {
        if (null != msgChannelMap) 
        {
            m_msgChannelMap = msgChannelMap;
        }
    }

    @Override
    public boolean processQueue(BlockingQueue<MessageType> mq)
    {
        try
        {
            // Waits until a message arrives; the interrupt from disconnect ends the wait with
            // InterruptedException.
            MessageType msg = mq.take();
            String sMsg = null;
            
            // CONFIG_XML_REQUEST uses its own marshalling call and every other name the general
            // one; marshalling runs before the endpoint lookup, so dropped messages are marshalled
            // as well.
            if(msg.getName().equals("CONFIG_XML_REQUEST"))
            {
            	  sMsg = JibxXMLUtility.marshallConfigDataTypeMessage(msg);
            }
            else
            {
	            sMsg = JibxXMLUtility.marshallMessage(msg);
            }
            
            String endPoint = m_msgChannelMap.get(msg.getName());
            if (null == endPoint)
            {
                logger.error("Message " + msg.getName() + " has no outgoing endpoint configured.");
                // A message with no mapped endpoint is dropped, and the outgoing thread keeps
                // going.
                return true;
            }
            // The plain endpoint key is tried first, then the key with the worker suffix; a name
            // mapped to async dealer server endpoint E thus reaches the channel stored under
            // E-worker.
            MsgLayerChannel ch = m_endpoints.get(endPoint);
            if (null == ch)
            {
                ch = m_endpoints.get(endPoint + CommunicationHandler.WORKER_ENDPOINT_EXT);
            }
            if (null == ch)
            {
                logger.error("Message " + msg.getName() + "on endpoint " + endPoint + " has no outgoing channel initialized.");
                logger.error("Available Endpoints " + m_endpoints.toString());
                return true;
            }
            logger.trace("Message String ["+sMsg+"]");
            Message chMessage = new Message(0);
            // For a message built from a received one, this carries over the handle InQueueHandler
            // stored on it.
            chMessage.setHandle((MsgHandle)msg.getMsgHandle());
            chMessage.insertPart(0, sMsg);
            int ret = ch.send("", chMessage);
            // A negative send result is only logged; the message is not retried.
            if (ret < 0)
            {
                logger.error("Error while sending message");
            }            
            return true;
        }
        catch (InterruptedException e)
        {
        	logger.info("Outqueue handler rcved InterruptedException");
        	logger.trace("InterruptedException", e);
            return false;
        }
        catch (Exception e)
        {
        	logger.error("Exception", e);
            return true;
        }
        
    }

    @Override
    public void run()
    {
        boolean run = true;
        try
        {
	        // Stops only when processQueue returns false, which happens on an interrupt; each pass
	        // handles one message and then sleeps 100 ms, so the thread sends at most about ten
	        // messages per second.
	        while (run)
	        {
	            run = processQueue(m_msgQ);
	            if (!run)
	            {
	                logger.info("Stopping OutQueue Thread");
	            }
	            Thread.sleep(100);
	        }
        }
        catch (InterruptedException ex)
        {
        	logger.info("Outqueue handler received InterruptedException");
        	logger.trace("InterruptedException", ex);
        }
    }
}
