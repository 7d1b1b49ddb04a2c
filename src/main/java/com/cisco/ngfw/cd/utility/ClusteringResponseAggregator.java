/*
 * Collects the responses that cluster nodes send back for four configuration message types, on the
 * node whose deployment mode is CLUSTER_MASTER. A caller first sets the deployment context and
 * then registers a type with the expected message id and node count. That stores a
 * ClusteringResponseContainer in the context under "AGGREGATE_" plus the type. Incoming responses
 * are routed to it, and waiters then read its success and failure maps. A listener stored under
 * "LISTENER_" plus the type is told about each failed node once, tracked in a set under
 * "INVOKED_LISTENER_" plus the type.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusteringResponseAggregator
{
	private static Logger logger =  Logger.getLogger(ClusteringResponseAggregator.class);
	/**
	 * Only these types can be registered, aggregated or given a listener. The set is filled once
	 * in the static block below and is only read afterwards.
	 */
	private static final Set<String> supportedMessageTypes = new HashSet<String>();
	/**
	 * All per-type state lives in this context, so replacing it with setDeploymentContext leaves
	 * earlier containers and listeners behind in the old context.
	 */
	private DeploymentContext deploymentContext = null;
	
	static
	{
		supportedMessageTypes.add("Cluster-App-Conf-Apply-Response");
		supportedMessageTypes.add("Cluster-App-Conf-Finalize-Response");
		supportedMessageTypes.add("Cluster-App-Conf-Rollback-Response");
		supportedMessageTypes.add("Cluster-App-UnArchive-Response");
	}
	
	/**
	 * Declared after the static block, so the supported types are already filled when this
	 * instance is created.
	 */
	private static final ClusteringResponseAggregator aggregator=new ClusteringResponseAggregator();
	
	
	private ClusteringResponseAggregator()
	{
		
		
	}
	public  static ClusteringResponseAggregator getInstance() 
	{
		return aggregator;
	}
	
	public DeploymentContext getDeploymentContext() {
		return deploymentContext;
	}
	public void setDeploymentContext(DeploymentContext deploymentContext) {
		this.deploymentContext = deploymentContext;
	}
	
	/**
	 * Silently ignores the call when no context is set, the type is unsupported or this node is
	 * not master, so non-master nodes never get a container. Example: registering the apply
	 * response with message id 7 and 3 nodes makes a container that counts down from 3 as
	 * responses carrying id 7 arrive.
	 */
	public void registerForAggregation(String type, int interNodeMessageId, int numNodes)
	{
		// Check if the current deployment context has been initialized. 
		if( deploymentContext == null)
		{
			return;
		}
		// Check if the type to set is valid. 
		if(!supportedMessageTypes.contains(type))
		{
			return;
		}
		if(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER))
		{
			return;
		}
		logger.info(String.format("Registering %s with msgId %d for numNodes %d", type, interNodeMessageId, numNodes));
		
		// If we reach here, current node is definitely the master. 
		// Any container already registered for the same type is replaced.
		ClusteringResponseContainer container = new ClusteringResponseContainer(interNodeMessageId, numNodes);
		deploymentContext.put("AGGREGATE_"+type, container);
	}
	
	public static boolean isTypeSupportedForAggregation(String type)
	{
		boolean isSupported = false;
		if( supportedMessageTypes.contains(type))
		{
			isSupported = true;
		}
		return isSupported;
	}
	
	/**
	 * Returns IN-PROGRESS, ABORT or COMPLETE. Unlike the other lookups it checks neither the
	 * context nor the deployment mode, so it expects a set context and a registered type.
	 */
	public String getStatus(String type)
	{
		ClusteringResponseContainer container = (ClusteringResponseContainer )deploymentContext.get("AGGREGATE_"+type);
		return container.getStatus();
		
	}
	/**
	 * Returns the container's count of nodes that have neither answered nor been removed, or 0
	 * when the type has no container.
	 */
	public int getNumOfNodesNotResponded(String type)
	{
		ClusteringResponseContainer container = (ClusteringResponseContainer )deploymentContext.get("AGGREGATE_"+type);
		if(null != container)
			return container.getNumNodes();
		
		logger.debug("ClusteringResponseContainer is null");
		return 0;
	}
	
	/**
	 * Returns false for an unsupported type or when this node is not master. It returns true for
	 * any supported type on master, even when the response is dropped for lack of a container.
	 */
	public boolean aggregateClusteringResponse(String type, ClusteringMessage response, int nodeId)
	{
		// If the type is valid, check if we are in master, do the processing.
		// Look up to see if a container is present. If so, set it. If not, log and forget.
		// If the current node is not a master, then drop this message. log and cry.
		boolean isAggregated = false;
		
		if(supportedMessageTypes.contains(type))
		{
			isAggregated = false;
			
			if((deploymentContext == null) || (!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
			{
				return false;
			}
			// Un-archive responses are aggregated together with apply responses.
			if (type.equals("Cluster-App-UnArchive-Response".toString())) {
                // The rewritten type also selects the apply listener in invokeListener. Inside
                // addResponse it appears only in log text.
                type = "Cluster-App-Conf-Apply-Response".toString();
            }
			ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
			if( container != null)
			{
			    container.addResponse(type, nodeId, response);
			    // Notify the listener after storing the response
			    invokeListener( type );
			}
			else
			{
				logger.error("Dropping message as no container" + StringUtils.getPrintableClusteringMessage(response, ""));
			}
			
			isAggregated = true;
		}
		
		return isAggregated;
	}
    
    /**
     * Passes a node's departure to the container of every supported type, so each one stops
     * waiting for that node and discards any response it already sent.
     */
    public void removeNodeId(int nodeId) 
    {
        if ((deploymentContext == null)
                || (!deploymentContext.getDeploymentMode().equals(
                        EnumeratedDeploymentModes.CLUSTER_MASTER))) 
        {
            return;
        }
        for (String type : supportedMessageTypes) {
            ClusteringResponseContainer container = (ClusteringResponseContainer) deploymentContext.get("AGGREGATE_"
                            + type);
            if (container != null) {
                container.removeNodeId(nodeId);
            }
        }
    }
    
    /**
     * Calls abort on every registered container, which calls signalAllDone on its waiter and makes
     * later addResponse and removeNodeId calls on it return without effect.
     */
    public void abortDeployment()
    {
    	if ((deploymentContext == null)
                || (!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER))) 
        {
            return;
        }
        for (String type : supportedMessageTypes) 
        {
            ClusteringResponseContainer container = (ClusteringResponseContainer) deploymentContext.get("AGGREGATE_" + type);
            if (container != null) 
            {
                container.abort();
            }
        }
    }
	/**
	 * Stores the listener only when a container is already registered, so registerForAggregation
	 * must come first. It then runs invokeListener at once, so failures that arrived before the
	 * listener was added are still reported.
	 */
	public void addClusteringResponseListener(
			String type,
			ClusteringResponseListener listener)
	{
		if(!supportedMessageTypes.contains(type))
		{
			return;
		}
		if(listener == null)
		{
			return;
		}
		if((deploymentContext == null) || 
				(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
		{
			return;
		}
		ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
		if(container == null)
		{
			return;
		}
		deploymentContext.put("LISTENER_"+type, listener);
		invokeListener(type);
	}
	/**
	 * Removes the container, the listener and the set of notified nodes, so a later registration
	 * of the same type starts with an empty notified set.
	 */
	public void clearClusteringResponseAggregator(String type)
	{
		if((deploymentContext == null) || 
				(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
		{
			return;
		}
		deploymentContext.remove("AGGREGATE_"+type);
		deploymentContext.remove("LISTENER_"+type);
		deploymentContext.remove("INVOKED_LISTENER_"+type);
	}
	/**
	 * Returns at once when not master or when the type has no container. Otherwise it waits on the
	 * container's waiter.
	 */
	public void waitForAllResponses(String type)
			throws InterruptedException {
		if((deploymentContext == null) || 
				(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
		{
			return;
		}
		ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
		if(container != null)
		{
			container.waitForAllResponses();
		}
	}
	/**
	 * Waits first, so the map is a copy taken after waitForAllResponses returns. It never returns
	 * null.
	 */
	public Map<Integer, ClusteringMessage> getSuccessNodeMessages(String type) 
			throws InterruptedException 
	{
		if((deploymentContext == null) || 
				(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
		{
			return new HashMap<Integer, ClusteringMessage>();
		}
		waitForAllResponses(type);
		ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
		if(container != null)
		{
			return container.getSuccessNodes();
		}
		return new HashMap<Integer, ClusteringMessage>();
	}
	/**
	 * Same flow as getSuccessNodeMessages, for responses whose status was not 1.
	 */
	public Map<Integer, ClusteringMessage> getFailureNodeMessages(String type) 
			throws InterruptedException
	{
		if((deploymentContext == null) || 
				(!deploymentContext.getDeploymentMode().equals(EnumeratedDeploymentModes.CLUSTER_MASTER)))
		{
			return new HashMap<Integer, ClusteringMessage>();
		}
		waitForAllResponses(type);
		ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
		if(container != null)
		{
			return container.getFailedNodes();
		}
		return new HashMap<Integer, ClusteringMessage>();
	}


	/**
	 * Runs on the thread that stored a response or added the listener. Locking on the listener
	 * stops two such threads from both treating a node as not yet notified. A node is marked
	 * notified even when the callback throws, so that callback is not retried. Example: failures
	 * from nodes 2 and 4, with 2 already notified, call the listener only for node 4.
	 */
	private void invokeListener(String type)
	{
		ClusteringResponseListener listener = (ClusteringResponseListener)deploymentContext.get("LISTENER_"+type);
		if(listener == null)
		{
			return;
		}
		// Call handleFailedResponseForCluster only once for each failed node.
		synchronized (listener) 
		{
			ClusteringResponseContainer container = (ClusteringResponseContainer)deploymentContext.get("AGGREGATE_"+type);
			Map<Integer, ClusteringMessage> failedMap = container.getFailedNodes();
			Set<Integer> failedNodeIds = new HashSet<Integer>(failedMap.keySet());
			Set<Integer> invokedFailedNodeIds = (Set<Integer>)deploymentContext.get("INVOKED_LISTENER_"+type);
			if( invokedFailedNodeIds == null)
			{
				invokedFailedNodeIds = new HashSet<Integer>();
				deploymentContext.put("INVOKED_LISTENER_"+type, invokedFailedNodeIds);
			}
			Iterator<Integer> failedNodeIdsIterator = failedNodeIds.iterator();
			while( failedNodeIdsIterator.hasNext() )
			{
				Integer failedNodeId = failedNodeIdsIterator.next();
    			if( !invokedFailedNodeIds.contains( failedNodeId))
    			{
    				try
					{
    					listener.handleFailedResponseForCluster(failedNodeId, failedMap.get(failedNodeId));
					}
					catch(Exception ex)
					{
						logger.error(ex);
					}
    				invokedFailedNodeIds.add(failedNodeId);
    			}
    		}
		}
		
	}
}
