/*
 * Tracks the responses to one inter-node message from a set number of cluster nodes. The
 * constructor sizes a PhaseWaitNotify to that number, and waitForAllResponses calls its
 * holdTillDone. Each accepted response, and each removal of a node that had not answered, lowers
 * the pending count and calls signalDone once. Responses are split by status into success and
 * failure maps, and the status becomes COMPLETE when the count reaches zero. abort sets ABORT and
 * calls signalAllDone.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusteringResponseContainer 
{
	private static Logger logger =  Logger.getLogger(ClusteringResponseContainer.class);
	public static final String STATUS_INPROGRESS = "IN-PROGRESS";
	public static final String STATUS_ABORT = "ABORT";
	public static final String STATUS_COMPLETE = "COMPLETE";
	
	private PhaseWaitNotify responseWaitObj = null;
	
	private int interNodeMessageId = -1;
	/**
	 * Nodes still expected to answer. It starts at the constructor value and only goes down.
	 */
	private int numNodes = 0;
	
	// TODO: Use the concurrent Map.
	private Map<Integer, ClusteringMessage> successNodes = new HashMap<Integer, ClusteringMessage>();
	private Map<Integer, ClusteringMessage> failureNodes = new HashMap<Integer, ClusteringMessage>();
	/**
	 * Nodes that left the cluster. Later responses from them are dropped.
	 */
	private Set<Integer> removedNodes = new HashSet<Integer>();
	
	private String status;
	private int receivedMsgCount = 0;
	public ClusteringResponseContainer(int interNodeMessageId, int numNodes)
	{
		
		this.interNodeMessageId = interNodeMessageId;
		this.responseWaitObj = new PhaseWaitNotify( numNodes );
		this.status = STATUS_INPROGRESS;
		this.numNodes = numNodes ;
	}
	public void waitForAllResponses() throws InterruptedException
	{
		this.responseWaitObj.holdTillDone();
	}
	/**
	 * Checks run in order: null message, aborted container, wrong message id, removed node. A
	 * dropped message leaves the count unchanged. Status 1 means success. A second response from
	 * the same node replaces its map entry but lowers the count again. Example: with 3 nodes,
	 * three accepted responses take the count 3, 2, 1, 0 and set COMPLETE.
	 */
	public synchronized void addResponse( String type, int nodeId, ClusteringMessage message)
	{
		if ( message == null ) 
		{
			logger.error( "dropping message as it is null " );
			return;
		}
		String marshallMessage = JibxXMLUtility.marshallMessage( message );
		//==================
		// Check message inter-node id.
		// Check node Id
		//======================
		if( status.equals( STATUS_ABORT) )
		{
			return;
		}
		
		int messageId = message.getInterNodeMsgId() ;
		if (   interNodeMessageId != messageId  ) 
		{
			logger.error( String.format("dropping message %s as it does not " +
					" have correct inter-node-message-id %d",marshallMessage, interNodeMessageId));
			return;
		}
		
		if ( removedNodes.contains(nodeId)  ) 
		{
			logger.error( String.format("dropping message %s as it for node %d as node is out of cluster",
					marshallMessage, nodeId));
			return;
		}
		logger.info(String.format("adding message %s for nodeId %d", marshallMessage, nodeId));
		
		if( message.getStatus() ==  1 ) 
		{
			successNodes.put(nodeId, message );
		}
		else
		{
			failureNodes.put(nodeId, message );
		}
		this.responseWaitObj.signalDone();
		numNodes--;
		receivedMsgCount++;
		logger.info(String.format("Received %s from %d nodes and waiting for %d nodes more to respond", type, 
				receivedMsgCount, numNodes));

		if( numNodes <= 0)
		{
			status = STATUS_COMPLETE;
		}
	}
	public synchronized void abort()
	{
		
		responseWaitObj.signalAllDone();
		status = STATUS_ABORT;
	}
	public String getStatus()
	{
		return status;
	}
	
	public int getNumNodes()
	{
		return numNodes;
	}
	
	/**
	 * Returns a copy, so responses added later do not show up in the returned map.
	 */
	public Map<Integer, ClusteringMessage>  getFailedNodes()
	{
		return new HashMap<Integer, ClusteringMessage>(failureNodes);
	}
	public Map<Integer, ClusteringMessage> getSuccessNodes()
	{
		return new HashMap<Integer, ClusteringMessage>(successNodes);
	}
	

	/**
	 * A node that already answered has its response discarded without changing the count, since
	 * that answer was already counted. A silent node is counted as if it had answered. Example:
	 * with 3 nodes, node 2 answers (count 2). Removing node 2 keeps the count at 2, and then
	 * removing silent node 5 makes it 1.
	 */
	public synchronized void removeNodeId( int nodeId)
	{
		logger.error( "removing nodeId "+ nodeId);
		if ( status.equals( STATUS_ABORT ) ) 
		{
			return ;
		}
		
		if ( successNodes.containsKey(nodeId) ) 
		{
			logger.error( "response already received "+ nodeId);
			successNodes.remove(nodeId);
			
		} 
		else if ( failureNodes.containsKey( nodeId )) 
		{
			logger.error( "failure response was already received "+ nodeId);
			failureNodes.remove(nodeId);
		}
		else
		{	// not received, fake a receive
			logger.error( "response not  received "+ nodeId);
			responseWaitObj.signalDone();
			numNodes--;
			logger.error( "decremented Nodes " + nodeId + ". Number of pending responses : " + numNodes );
		}		
		removedNodes.add( nodeId );
		
	
		if( numNodes <= 0)
		{
			status = STATUS_COMPLETE;
		}
	}
	
}
