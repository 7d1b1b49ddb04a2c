/*
 * Relays syslog datagrams received on a local UDP port to every known manager, each at its own
 * loopback address. start() maps the manager uuids from SFDB to addresses and opens both sockets.
 * It then starts three threads: a reader that queues each received datagram's text, a forwarder
 * that takes queued messages and sends a copy to each mapped address, and a watcher that rebuilds
 * the map when the manager list changes. The forwarder and the watcher share mgrPublishAddressMap,
 * which is a ConcurrentHashMap. stop() interrupts the threads and closes both sockets.
 */
package com.cisco.syslog;

import com.cisco.ccm.util.SFDB;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class acts as the proxy in passing the syslog messages from Lina to NGFW Manager.
 *
 */
public class SyslogForwardHandler implements NgfwApplication {

	static final Logger logger = LogManager.getLogger( SyslogForwardHandler.class.getName());
	/**
	 * With capacity 5, put() in the reader blocks while five messages are waiting, so reading
	 * pauses until the forwarder takes one.
	 */
	BlockingQueue<String> messageQueue = new LinkedBlockingQueue<String>(5);
	DatagramSocket listenerSocket;
	DatagramSocket publisherSocket;
	//holds the list of active manager uuids and it's correponsing publish address
	Map<String,InetAddress> mgrPublishAddressMap = new ConcurrentHashMap<String,InetAddress>();
	private static final int PORT=8514;
	private static final String NON_KP_ADDRESS="127.0.0.2";
	private static final String KP_ADDRESS="203.0.113.1";
	/**
	 * The prefix is completed with the manager's list index plus 3. For example, the second uuid
	 * (index 1) maps to 127.0.0.4.
	 */
	private static final String PUBLISH_HOST = "127.0.0.";
	
	Thread readMessgThread;
	ReadMessageWorker readMessgWorker;
	Thread frwdMessgThread;
	ForwardMessageWorker frwdMessgWorker;
	Thread mgrChangeThread;
	ManagerChangeWatcher mgrChangeWatcher;
	
	private static final String MANAGER_UPDATE_INTERVAL="ccm_syslog_forward_manager_update_interval"; //in minutes
	private static final int DEFAULT_INTERVAL=5; //in minutes;
	/**
	 * The value 0 means the interval has not been loaded yet. getManagerUpdateInterval reads the
	 * property on first use and caches it.
	 */
	private int managerUpdateInterval=0; //in minutes
	
	
	
	@Override
	public void start()  {
		
		logger.debug("Starting SyslogForwardHandler...");
		try {
			//map the manager uuid to publish address
			mgrPublishAddressMap = new ConcurrentHashMap<String, InetAddress>();
			List<String> mgrUuids = SFDB.getManagerUUIDs();
			// With no managers, start returns before any socket is opened or any thread is
			// started, and that includes the watcher.
			if(mgrUuids==null || mgrUuids.size()==0)
			{
				return;
			}
			for(int i=0;i<mgrUuids.size();i++)
			{
				// assuming the local host address starts with 127.0.0. and it will be continuous till all the clients connecting from same host/peers
				mgrPublishAddressMap.put(mgrUuids.get(i), InetAddress.getByName("127.0.0."+String.valueOf(i+3)));
			}
			
			
			// This socket has no bound port and is used only for sending.
			publisherSocket = new DatagramSocket();
			String address = NON_KP_ADDRESS;
			// Model 77 listens on KP_ADDRESS. Every other model listens on 127.0.0.2.
			if(Util.getDeviceModel() == 77) 
			{
				address=KP_ADDRESS;
			}
			InetAddress intAddress = InetAddress.getByName(address);
			// Only datagrams sent to this address on port 8514 are received.
			listenerSocket = new DatagramSocket(PORT,intAddress);
			frwdMessgWorker = new ForwardMessageWorker();
			frwdMessgThread = new Thread(frwdMessgWorker,"SysLogFwdMsgTh");
			frwdMessgThread.start();
			readMessgWorker = new ReadMessageWorker();
			readMessgThread = new Thread(readMessgWorker,"SysLogReadMsgTh");
			readMessgThread.start();
			mgrChangeWatcher = new ManagerChangeWatcher();
			mgrChangeThread = new Thread(mgrChangeWatcher,"SysLogWatcherTh");
			mgrChangeThread.start();
		} catch (Throwable e) {
			logger.error("Error in starting SyslogForwardHandler",e);
		}		
	}
	
	private class ReadMessageWorker implements Runnable
	{

		@Override
		public void run() {
			logger.debug ("Starting Read message from Lina...");
			try
			{
				    // A 65536-byte buffer is larger than any UDP payload, so an incoming datagram
				    // is not cut short.
				    byte[] buffer = new byte[65536]; 	
			        DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
			        while(true)
			        {
			        // receive() blocks and does not return on a thread interrupt. This loop ends
			        // when stop() closes listenerSocket, which makes receive() throw.
			        listenerSocket.receive(incoming);
			        byte[] data = incoming.getData(); 
			        if(data == null || data.length == 0) continue; 
			        // The packet reuses one buffer, so getLength() limits decoding to this
			        // datagram's bytes. The bytes are decoded with the platform default charset.
			        String message = new String(data,0,incoming.getLength());
			        // If the thread is interrupted while put() is blocked, the exception ends the
			        // loop and the finally block closes the listener.
			        messageQueue.put(message);
			       
			        }
			        
				
			}
			catch(Exception e)
			{
				logger.error("Error in Reading message from Lina ",e);
			}
			finally
			{
				try
				{
					if(listenerSocket != null)
					{
						listenerSocket.close();
					}
				}catch(Exception e)
				{
					logger.error("Error in closing the socket ",e);
				}
			}
		}
		
	}
	
	private class ForwardMessageWorker implements Runnable
	{
		@Override
		public void run() {
			logger.debug ("Starting ForwardMessageWorker to forward the message to FMC");
			try
			{
				while(true)
				{
				// take() blocks until a message arrives. An interrupt throws, which is caught
				// below and ends the thread.
				String returnMessage = messageQueue.take();  
				// Iterating a ConcurrentHashMap does not throw if the watcher clears or refills it
				// mid-loop. In that case, one message may reach only some of the managers.
				for(InetAddress address : mgrPublishAddressMap.values())
					{
					try
					{
					// A failed send is logged for that address only, and the message still goes to
					// the remaining addresses.
					DatagramPacket dp = new DatagramPacket(returnMessage.getBytes() , returnMessage.getBytes().length , address , PORT);
					publisherSocket.send(dp);					
					}
					catch(Exception exception)
					{
						logger.error("Error in sending message to : "+address.getHostAddress(),exception);
					}
				}
				returnMessage = null ; 
				}
				
			}
			catch(Exception e)
			{
				logger.error("Error in forwardMessageToFMC : ",e);
			}
			finally
			{
				try
				{
					if(publisherSocket != null)
					{
						publisherSocket.close();
					}
				}catch(Exception e)
				{
					logger.error("Error in closing the socket ",e);
				}
			}
		}
		
	}
	
	/**
	 * This task checks for the changes in manager uuids at configured interval
	 * If any change is found, then mgrPublishAddressMap is updated
	 */
	private class ManagerChangeWatcher implements Runnable
	{

		@Override
		public void run() {
			logger.info ("Starting ManagerChangeWatcher to check the manager change");
			
			while(true)
			{
				try
				{
					List<String> mgrUuids=SFDB.getManagerUUIDs();
					if(mgrUuids==null || mgrUuids.size()==0)
					{
						logger.info("No managers found. Clearing the publish address map");
						mgrPublishAddressMap.clear();	
						
					}
					else if(!mgrPublishAddressMap.keySet().containsAll(mgrUuids) || !mgrUuids.containsAll(mgrPublishAddressMap.keySet()))
					{
						logger.info("Found change in the manager list. Updating the address for "+ mgrUuids);
						// Between clear() and the refill, the forwarder can see an empty or
						// partial map.
						mgrPublishAddressMap.clear();	
						for(int i=0;i<mgrUuids.size();i++)
						{
							// assuming the local host address starts with 127.0.0. and it will be continuous till all the clients connecting from same host/peers
							mgrPublishAddressMap.put(mgrUuids.get(i), InetAddress.getByName(PUBLISH_HOST+String.valueOf(i+3)));
						}
					}
				}catch(Exception e)
				{
					logger.error("Error in ManagerChangeWatcher : ",e);
				}
				
				try
				{
					// The interval is converted from minutes to milliseconds; for example, the
					// default of 5 gives 300000 ms. An interrupt during the sleep ends the
					// watcher.
					Thread.sleep(getManagerUpdateInterval()*60*1000);
				}catch(InterruptedException e)
				{
					logger.error("Error: Sleep interrrupted  ",e);	
					return;
				}
			}
		}
	}
	
	private int getManagerUpdateInterval()
	{
		// The property is read only once, so later changes are not seen. A value of 0 or less
		// falls back to 5 minutes.
		if(managerUpdateInterval==0)
		{
			managerUpdateInterval=NgfwMgrPropUtil.getInt(MANAGER_UPDATE_INTERVAL,DEFAULT_INTERVAL);
			if(managerUpdateInterval <= 0 )
			{
				managerUpdateInterval = DEFAULT_INTERVAL;
			}
		}
		return managerUpdateInterval;
	}
	
	
	@Override
	public void stop() {

		if(readMessgThread!=null && readMessgThread.isAlive())
		{
			try
			{
				logger.debug("stopping Read Message...");
				readMessgThread.interrupt();
			}catch(Exception e)
			{
				logger.error("Error in Stopping Read message Thred : ", e);	
			}
		}
		
		if(frwdMessgThread!=null && frwdMessgThread.isAlive())
		{
			try
			{
				logger.debug("stopping Forward Message...");
				frwdMessgThread.interrupt();
			}catch(Exception e)
			{
				logger.error("Error in Stopping Forward message Thred : ", e);	
			}
		}
		
		if(mgrChangeThread!=null && mgrChangeThread.isAlive())
		{
			try
			{
				logger.debug("Stopping Manager Change Watcher...");
				mgrChangeThread.interrupt();
			}catch(Exception e)
			{
				logger.error("Error in Stopping Manager Change Watcher : ", e);	
			}
		}
		// The worker threads also close their own socket in finally, so a socket may be closed
		// twice. DatagramSocket.close() does nothing on an already closed socket.
		synchronized (this) {
		if(listenerSocket != null)
		{
			try
			{
				logger.debug("Closing listenerSocket");
				listenerSocket.close();
			}catch(Exception e)
			{
				logger.error("Error in Closing listener socket: ",e);
			}
		}
		
		if(publisherSocket != null)
		{
		try
		{
			logger.debug("Closing publisherSocket");
			publisherSocket.close();
		}catch(Exception e)
		{
			logger.error("Error in Closing Publish socket: ",e);
		}
		}
		}

	}

	@Override
	public List<String> getHbmFiles() {
		return null;
	}

}
