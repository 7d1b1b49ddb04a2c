/*
 * Builds message-layer channels for a list of peer endpoints and a list of own endpoints, then
 * moves typed messages between application code and those channels through two queues, each served
 * by a background thread. sendMsg adds a message to the outgoing queue; the OutQueueHandler thread
 * marshals it and sends it on the channel picked through the message-name-to-endpoint map. The
 * InQueueHandler thread polls the receive channels, unmarshals what arrives and passes each
 * message to the MsgHandler registered for its name. The channel maps, the handler map and both
 * queues are shared by reference with those threads. Endpoint properties and the message-channel
 * map take effect only when they are set before connect.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messagelayer.AsyncRouterDealerMsgChannel;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;
import com.cisco.ngfw.messagelayer.MsgLayer.ROLE;
import com.cisco.ngfw.messagelayer.MsgLayerChannel;
import com.cisco.ngfw.messagelayer.PublishSubscribeMsgChannel;
import com.cisco.ngfw.messagelayer.RequestReplyMsgChannel;
import com.cisco.ngfw.messages.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class CommunicationHandler implements CommunicationInterface
{
    /**
     * Endpoints this side connects to as a client; connectAsClient opens one channel per entry.
     */
    private List<Endpoint> m_peerEndpoints;
    /**
     * Endpoints this side serves; connectAsServer opens one channel per entry.
     */
    private List<Endpoint> m_ownEndpoints;
    /**
     * Channels the outgoing thread sends on, keyed by endpoint string, or by the worker endpoint
     * for async dealer server entries.
     */
    private Map<String, MsgLayerChannel> m_sendChannels;
    /**
     * Channels the incoming thread polls, keyed the same way; request-reply and dealer channels
     * sit in both this map and the send map.
     */
    private Map<String, MsgLayerChannel> m_receiveChannels;
    /**
     * Handlers keyed by message name; the incoming thread gets this same map, so it also sees
     * handlers registered after connect.
     */
    private Map<String, MsgHandler> m_msgHandlers;
    /**
     * Unbounded queue of unmarshalled incoming messages, filled and drained by the incoming thread
     * within each pass.
     */
    private BlockingQueue<MessageType> m_inQueue;
    /**
     * Unbounded queue that sendMsg fills and the outgoing thread drains, so add never fails for
     * lack of room.
     */
    private BlockingQueue<MessageType> m_outQueue;
    private OutQueueHandler m_outQHandler;
    private InQueueHandler  m_inQHandler;
    /**
     * Threads started by connect; a non-empty list tells connect that an earlier attempt left
     * threads and channels behind.
     */
    private List<Thread> m_qThreads;
    /**
     * Maps message name to the endpoint key it is sent on; connect passes this map to the outgoing
     * thread by reference.
     */
    private Map<String, String> m_msgChannelMap;
    private boolean m_isConnectedAsClient;
    private boolean m_isConnectedAsServer;
    /**
     * Suffix added to an async dealer server endpoint to form its worker endpoint when none is
     * given; OutQueueHandler also tries it when the plain endpoint key finds no channel.
     */
    public static final String WORKER_ENDPOINT_EXT = "-worker";
    private static final Logger logger = Logger.getLogger(CommunicationHandler.class);

	/**
	 * Extra channel properties per endpoint string, applied during connect to the channel built
	 * for that endpoint; ConcurrentHashMap rejects null keys and values.
	 */
	private Map<String, Map<CHANNEL_PROPERTY, String>> endPointProperties = new ConcurrentHashMap<>();

	/**
	 * Returns null when nothing was stored for the endpoint; a null endpoint makes
	 * ConcurrentHashMap throw NullPointerException.
	 */
	public Map<CHANNEL_PROPERTY, String> getEndPointPropertiesfor(String endPoint) 
	{
		return endPointProperties.get(endPoint);
	}

	/**
	 * @param endPoint
	 *            this is a key for the property map, should not be null
	 * @param properties
	 *            this is the property map which contains all property need to
	 *            be set for a channel
	 */
	public void setEndPointProperties(String endPoint, Map<CHANNEL_PROPERTY, String> properties) 
	{
		// Null or empty maps are ignored, so an earlier entry for the endpoint stays; a non-empty
		// map replaces the earlier one instead of merging with it.
		if ((null == properties) || (properties.isEmpty())
				|| (null == endPoint)) 
		{
			return;
		}
		endPointProperties.put(endPoint, properties);
	}


    public Map<String, String> getMsgChannelMap()
    {
        return m_msgChannelMap;
    }
    /**
     * Only the reference is replaced; the outgoing thread keeps the map it got at connect, so a
     * call made after connect reaches it only on the next connect.
     */
    public void setMsgChannelMap(HashMap<String, String> msgChannelMap)
    {
        m_msgChannelMap = msgChannelMap;
    }

    /**
     * Starts with no endpoints, an empty thread-name prefix and normal priority for the outgoing
     * thread.
     */
    public CommunicationHandler()
    {
        m_peerEndpoints = new ArrayList<Endpoint>();
        m_ownEndpoints  = new ArrayList<Endpoint>();
        m_sendChannels  = new HashMap<String, MsgLayerChannel>();
        m_receiveChannels = new HashMap<String, MsgLayerChannel>();
        m_msgHandlers   = new HashMap<String, MsgHandler>();
        m_msgChannelMap = new HashMap<String, String>();
        m_inQueue  = new LinkedBlockingQueue<MessageType>();
        m_outQueue = new LinkedBlockingQueue<MessageType>();
        m_qThreads = new ArrayList<Thread>(2);
        m_isConnectedAsClient = false;
        m_isConnectedAsServer = false;
        threadPrefix = "";
        maxPriorityForOutGoingMessages = false;
    }
    /**
     * The given lists become the endpoint lists themselves; a null list leaves the empty default
     * in place.
     */
    public CommunicationHandler(ArrayList<Endpoint> client, ArrayList<Endpoint> server)
    {
        this();
        if (client != null)
            m_peerEndpoints = client;
        if (server != null)
            m_ownEndpoints = server;
    }

    /**
     * Prepended to the names of the two queue threads, for example "X" gives XInQHandlerTh and
     * XOutQHandlerTh.
     */
    private  String threadPrefix;
    /**
     * When true, connect starts the outgoing thread at Thread.MAX_PRIORITY.
     */
    private  boolean maxPriorityForOutGoingMessages;
	public CommunicationHandler (ArrayList<Endpoint> client, ArrayList<Endpoint> server, String ThreadPrefix,
			boolean MaxPriorityForOutGoingMessages)
	{
		this ();

		threadPrefix = ThreadPrefix;
		maxPriorityForOutGoingMessages = MaxPriorityForOutGoingMessages;

		if (client != null)
			m_peerEndpoints = client;
		if (server != null)
			m_ownEndpoints = server;
	}


    /**
     * Builds one Endpoint per map entry, so each side holds at most one endpoint per channel
     * property and none has a worker endpoint; neither map may be null.
     */
    public CommunicationHandler(
          Map<CHANNEL_PROPERTY, String> client,
          Map<CHANNEL_PROPERTY, String> server)
    {
        this();
        Entry<CHANNEL_PROPERTY, String> entry;
        CHANNEL_PROPERTY ch;
        String endpoint;
        Iterator<Entry<CHANNEL_PROPERTY, String>> it = client.entrySet().iterator();
        while (it.hasNext())
        {
            entry = it.next();
            ch = entry.getKey();
            endpoint = entry.getValue();
            m_peerEndpoints.add(new Endpoint(ch, endpoint));
        }
        it = server.entrySet().iterator();
        while (it.hasNext())
        {
            entry = it.next();
            ch = entry.getKey();
            endpoint = entry.getValue();
            m_ownEndpoints.add(new Endpoint(ch, endpoint));
        }
    }

	/**
	 * Same as the two-map constructor plus a thread-name prefix; the outgoing thread keeps normal
	 * priority.
	 */
	public CommunicationHandler (Map<CHANNEL_PROPERTY, String> client, Map<CHANNEL_PROPERTY, String> server,
			String ThreadPrefix)
	{
		this ();

		threadPrefix = ThreadPrefix;

		Entry<CHANNEL_PROPERTY, String> entry;
		CHANNEL_PROPERTY ch;
		String endpoint;
		Iterator<Entry<CHANNEL_PROPERTY, String>> it = client.entrySet ().iterator ();
		while (it.hasNext ())
		{
			entry = it.next ();
			ch = entry.getKey ();
			endpoint = entry.getValue ();
			m_peerEndpoints.add (new Endpoint (ch, endpoint));
		}
		it = server.entrySet ().iterator ();
		while (it.hasNext ())
		{
			entry = it.next ();
			ch = entry.getKey ();
			endpoint = entry.getValue ();
			m_ownEndpoints.add (new Endpoint (ch, endpoint));
		}
	}

    /**
     * True only when both the client and the server side succeeded in the last connect.
     */
    public boolean isConnected()
    {
        return m_isConnectedAsClient && m_isConnectedAsServer;
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.messageinterface.CommunicationInterface#connect()
     */
    @Override
    public boolean connect()
    {
        if (isConnected())
        {
            return true;
        }
        // A retry after a failed connect first releases the channels and threads of that try.
        if (!m_qThreads.isEmpty())
        {
            disconnect();
        }
        boolean success = false;

        // Client channels open first; connectAsClient throws on a bad endpoint, which skips the
        // server side, leaves both flags unchanged and starts no threads.
        m_isConnectedAsClient = connectAsClient();
        m_isConnectedAsServer = connectAsServer();
        success = m_isConnectedAsServer && m_isConnectedAsClient;

        // The queue threads start even when one side failed, so whichever channels did open still
        // carry traffic; the return value reports the failure.
        m_inQHandler  = new InQueueHandler(m_receiveChannels, m_inQueue, m_msgHandlers);
        Thread inqThread  = new Thread(m_inQHandler, threadPrefix + "InQHandlerTh");
		inqThread.start();
        m_qThreads.add(inqThread);

        m_outQHandler = new OutQueueHandler(m_sendChannels, m_outQueue);
        m_outQHandler.setMsgChannelMap(m_msgChannelMap);
        Thread outqThread = new Thread(m_outQHandler, threadPrefix + "OutQHandlerTh");

		if (maxPriorityForOutGoingMessages)
			outqThread.setPriority (Thread.MAX_PRIORITY);

		outqThread.start();
        m_qThreads.add(outqThread);

        return success;
    }

    /**
     * Failures for one endpoint are logged and skipped, so one bad endpoint does not stop the
     * others; any such failure makes this return false.
     */
    public boolean connectAsServer() throws IllegalArgumentException
    {
        boolean ret = true;
        String endpoint;
        String name;
        MsgLayer.CHANNEL_PROPERTY ch;

        for (Endpoint entry : m_ownEndpoints)
        {
        	try
        	{
	            ch = entry.getChannelProperty();
	            endpoint = entry.getEndpointSocket();
	            name = null;
	            // An empty socket string is rejected here and a null one fails with
	            // NullPointerException; either way the catch below logs it and moves on to the
	            // next entry.
	            if (endpoint.isEmpty())
	            {
	                throw new IllegalArgumentException("Invalid Endpoint type specified " + ch + " " + endpoint);
	            }

	            switch (ch)
	            {
	                case REQ_REP_SERVER_ENDPOINT:
	                    name = "REQ_REP-Channel-" + endpoint;
	                    // A request-reply server receives requests and sends replies on one
	                    // channel, so the channel goes into both maps under the same key.
	                    RequestReplyMsgChannel reqRepServerChannel = new RequestReplyMsgChannel(name, ROLE.REP_SERVER);
	                    reqRepServerChannel.setProperty(ch, endpoint);

		                setPropertiesForMsgChannel(reqRepServerChannel, endpoint);

	                    reqRepServerChannel.connectEndpoint();
	                    m_sendChannels.put(endpoint,    reqRepServerChannel);
	                    m_receiveChannels.put(endpoint, reqRepServerChannel);
	                    break;

	                case PUB_SUB_PUBLISHER_ENDPOINT:
	                    name = "PUB_SUB-Channel-" + endpoint;
	                    // A publisher only sends, so the incoming thread never polls it.
	                    PublishSubscribeMsgChannel pubMsgChannel = new PublishSubscribeMsgChannel(name, ROLE.PUBLISHER);
	                    pubMsgChannel.setProperty(ch, endpoint);

		                setPropertiesForMsgChannel(pubMsgChannel, endpoint);

	                    pubMsgChannel.connectEndpoint();
	                    m_sendChannels.put(endpoint, pubMsgChannel);
	                    break;

	                case ASYNC_DEALER_CLIENT_ENDPOINT:
	                    // The async dealer entry binds as a worker: the channel gets the endpoint
	                    // as its server endpoint plus a worker endpoint, and both maps are keyed
	                    // by the worker endpoint; for endpoint E with no worker endpoint the key
	                    // is E-worker.
	                    name = "ASYNC_ROUTER_DEALER-Channel-" + endpoint;
	                    AsyncRouterDealerMsgChannel dealerServerChannel =
	                            new AsyncRouterDealerMsgChannel(name, ROLE.ASYNC_DEALER_WORKER);
	                    dealerServerChannel.setServerEndPoint(endpoint);
	                    String workerEndpoint = null;
	                    if (null != entry.getWorkerEndpoint() && !entry.getWorkerEndpoint().isEmpty())
	                    {
	                        workerEndpoint = entry.getWorkerEndpoint();
	                    }
	                    else
	                    {
	                        workerEndpoint = endpoint + WORKER_ENDPOINT_EXT;
	                    }
	                    dealerServerChannel.setWorkerEndPoint(workerEndpoint);

	                    // Extra properties are looked up by the server endpoint, not by the worker
	                    // endpoint.
	                    setPropertiesForMsgChannel(dealerServerChannel, endpoint);

		                dealerServerChannel.connectEndpoint();
	                    m_sendChannels.put(workerEndpoint,    dealerServerChannel);
	                    m_receiveChannels.put(workerEndpoint, dealerServerChannel);
	                    break;

	                // Any other channel property is rejected for the own-endpoint list; the catch
	                // logs it and the return value becomes false.
	                default:
	                    throw new IllegalArgumentException("Invalid Endpoint type specified " + ch);
	            }
        	}
        	catch (Throwable t)
        	{
        		logger.error ("Exception in message-interface",t);
        		ret = false;
        	}
        }
        return ret;
    }

	/**
	 * Applies the stored properties for the endpoint to the channel; callers run it after setting
	 * the channel's own endpoint and before connectEndpoint, so the stored properties are applied
	 * last and are in place when the channel connects.
	 */
	private void setPropertiesForMsgChannel(MsgLayerChannel channel,
			String endPoint) {
		if ((null == channel) || (null == endPoint)) {
			return;
		}

		Map<CHANNEL_PROPERTY, String> properties = getEndPointPropertiesfor(endPoint);
		if ((null != properties) && (!properties.isEmpty())) {
			Iterator<Entry<CHANNEL_PROPERTY, String>> it = properties
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<CHANNEL_PROPERTY, String> property = it.next();
				channel.setProperty(property.getKey(), property.getValue());
			}
		}
	}
	
    /**
     * Unlike connectAsServer, this catches nothing: the first bad endpoint throws out of the loop,
     * channels from earlier entries stay open in the maps, later entries are never opened, and any
     * return is true.
     */
    public boolean connectAsClient() throws IllegalArgumentException
    {
        boolean ret = true;
        String endpoint;
        String name;
        MsgLayer.CHANNEL_PROPERTY ch;

        for (Endpoint entry : m_peerEndpoints)
        {
            ch = entry.getChannelProperty();
            endpoint = entry.getEndpointSocket();
            name = null;
            if (endpoint.isEmpty())
            {
                throw new IllegalArgumentException("Invalid Endpoint type specified " + ch + " " + endpoint);
            }

            switch (ch)
            {
                // A request-reply client sends requests and receives replies on one channel, so
                // the channel is put in both maps.
                case REQ_REP_SERVER_ENDPOINT:
                    name = "REQ_REP-Channel-" + endpoint;
                    RequestReplyMsgChannel reqRepClientChannel = new RequestReplyMsgChannel(name, ROLE.REQ_CLIENT);
                    reqRepClientChannel.setProperty(ch, endpoint);

	                setPropertiesForMsgChannel(reqRepClientChannel, endpoint);

                    reqRepClientChannel.connectEndpoint();
                    m_sendChannels.put(endpoint,    reqRepClientChannel);
                    m_receiveChannels.put(endpoint, reqRepClientChannel);
                    break;

                case PUB_SUB_PUBLISHER_ENDPOINT:
                    name = "PUB_SUB-Channel-" + endpoint;
                    // On the peer side a publisher endpoint is subscribed to, so its channel only
                    // feeds the incoming thread.
                    PublishSubscribeMsgChannel subMsgChannel = new PublishSubscribeMsgChannel(name, ROLE.SUBSCRIBER);
                    subMsgChannel.setProperty(ch, endpoint);

	                setPropertiesForMsgChannel(subMsgChannel, endpoint);

                    subMsgChannel.connectEndpoint();
                    m_receiveChannels.put(endpoint, subMsgChannel);
                    break;

                // The dealer client sends and receives on one channel keyed by the plain endpoint,
                // which OutQueueHandler looks up before it tries the worker suffix.
                case ASYNC_DEALER_CLIENT_ENDPOINT:
                    name = "ASYNC_ROUTER_DEALER-Channel-" + endpoint;
                    AsyncRouterDealerMsgChannel dealerClientChannel =
                            new AsyncRouterDealerMsgChannel(name, ROLE.ASYNC_DEALER_CLIENT);
                    dealerClientChannel.setProperty(ch, endpoint);

	                setPropertiesForMsgChannel(dealerClientChannel, endpoint);

                    dealerClientChannel.connectEndpoint();
                    m_sendChannels.put(endpoint, dealerClientChannel);
                    m_receiveChannels.put(endpoint, dealerClientChannel);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid Endpoint type specified " + ch);
            }
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.messageinterface.CommunicationInterface#sendMsg(com.cisco.ngfw.messages.MessageType)
     */
    @Override
    public boolean sendMsg(MessageType message)
    {
        // Only queues the message: the result is true because the queue is unbounded, and delivery
        // happens later on the outgoing thread, which reports failures only in the log; a null
        // message throws NullPointerException.
        return m_outQueue.add(message);
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.messageinterface.CommunicationInterface#registerHandler(java.lang.String, com.cisco.ngfw.messageinterface.MsgHandler)
     */
    @Override
    public boolean registerHandler(String messageName, MsgHandler handler)
    {
        // One handler per message name; a second registration throws instead of replacing the
        // first.
        if (m_msgHandlers.containsKey(messageName))
        {
            throw new IllegalArgumentException("Message handler already registered for message " + messageName);
        }
        m_msgHandlers.put(messageName, handler);
        return true;
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.messageinterface.CommunicationInterface#disconnect()
     */
    @Override
    public boolean disconnect()
    {
        // Each thread is interrupted and joined for at most 10 ms, so this can return while a
        // thread is still finishing; the channels are closed either way.
        for (Thread thr : m_qThreads)
        {
            thr.interrupt();
            try
            {
                thr.join(10L);
            }
            catch (InterruptedException e)
            {
                logger.error(e);
            }
        }
        // The channel maps are not cleared, so on the next connect new channels replace old ones
        // that have the same key.
        for (MsgLayerChannel ch : m_receiveChannels.values())
        {
            ch.disconnectEndpoint();
        }
        for (MsgLayerChannel ch : m_sendChannels.values())
        {
            ch.disconnectEndpoint();
        }

        m_isConnectedAsClient = false;
        m_isConnectedAsServer = false;
        // Clearing the list lets the next connect start fresh threads without calling disconnect
        // again.
        m_qThreads.clear();

        return true;
    }
}
