/*
 * Holds the state of one deployment: configuration statuses, deployment type and mode, node state,
 * transaction and sequence ids, the phases already run, progress through chunked CLI requests, and
 * parsed interface output. It extends Context and carries its key/value entries, which
 * ClusteringResponseAggregator uses through put, get and remove for its per-type containers and
 * listeners. toString writes the inherited contextMap out as JSON alongside the fields.
 * saveContext logs that text and passes the whole object to DeploymentContextDBHandler.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.parsers.ShowIpAddrOutput;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfOutput;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentContext extends Context
{
	static final Logger logger = LogUtil.getLogger( DeploymentContext.class.getName() );
  	/* store deployment status 	*/
	private String linaConfigStatus;
	private String remoteAppConfigStatus;
	private EnumeratedDeploymentTypes deploymentType = null;
	/**
	 * ClusteringResponseAggregator calls equals on this value, so it needs to be set before this
	 * context is given to the aggregator.
	 */
	private EnumeratedDeploymentModes deploymentMode = null;
    private HaNodeState linaNodeState = null;
    /**
     * Both rejoin values are -1 until set and are only stored and printed here.
     */
    private int nodeRejoinRetryCount = -1 ;
    private int nodeRejoinRetryWaitTime = -1 ;
	/* this will store all the executed phase */
    private List<String> executedPhases = new LinkedList<String>();
    private int sequenceId = 0 ;
    /**
     * Created with the context and never replaced, so toString can use it without a null check.
     */
    private DeploymentStatus deploymentStatusMsg = new DeploymentStatus();
	protected long transactionId ;
	protected String deploymentStatus;
	protected String dbFilePathName;
	protected String policyDbPath ;
	private MessageType currentEventBeingHandled = null ;
	private boolean isLinaEventFailure = false;
    private Map<String, String> applierInfoMap = new HashMap<String, String>() ;
	private ShowIpAddrOutput showIpAddrOutput;
	private ShowRunMonitorIntfOutput showRunMonitorIntfOutput;
	private List<String> unmonitoredInterfaceList;

	/*  lina cli request chunk variable */
	private int linaCliChunkCount = -1;
	/**
	 * 1-based once setNumOfCliChunks runs. The chunk count on the line above stays -1 until then,
	 * and isInitialized tests it.
	 */
	private Integer linaCurrentIndex = 0 ;
	/**
	 * -1 until setLinaErrorIndex is called; only stored and printed here.
	 */
	private Integer linaErrorIndex = -1;

	/**
	 * Returns the live list, so a caller's changes affect this context.
	 */
	public List<String> getExecutedPhases() {
		return executedPhases;
	}

	/**
	 * Appends the given phases to the current list instead of replacing it.
	 */
	public void setExecutedPhases(String[] phases) {

		for(String phase : phases)
		{
			executedPhases.add(phase);
		}
	}
	
	public void addPhaseToExecutedList (String phase)
	{
		executedPhases.add( phase);
	}
	
	public void removeExecutedPhases (String phase)
	{
		executedPhases.remove( phase);
	}
	public void removeAllExecutedPhases ()
	{
		executedPhases.clear();
	}

	public String getPolicyDbPath() 
	{
		return policyDbPath;
	}

	public void setPolicyDbPath(String policyDbPath) 
	{
		this.policyDbPath = policyDbPath;
	}
	

	public EnumeratedDeploymentTypes getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(EnumeratedDeploymentTypes deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getLinaConfigStatus() {
		return linaConfigStatus;
	}

	public void setLinaConfigStatus(String linaConfigStatus) {
		this.linaConfigStatus = linaConfigStatus;
	}

	public String getRemoteAppConfigStatus()
	{
		return remoteAppConfigStatus;
	}

	public void setRemoteAppConfigStatus(String remoteAppConfigStatus) {
		this.remoteAppConfigStatus = remoteAppConfigStatus;
	}

	public String getDeploymentStatus() 
	{
		return deploymentStatus;
	}
	
	public void setDeploymentStatus(String deploymentStatus)
	{
		this.deploymentStatus = deploymentStatus;
	}

    /**
     * Keeps the caller's list itself, so later add and remove calls change that list.
     */
    public void setExecutedPhases(List<String> executedPhases) 
    {
        this.executedPhases = executedPhases;
    }

    public String getDbFilePathName() 
    {
        return dbFilePathName;
    }
    
    public void setDbFilePathName(String dbFilePathName) 
    {
        this.dbFilePathName = dbFilePathName;
    }

	/**
	 * True once setNumOfCliChunks has been called with any value, including 0.
	 */
	public boolean isInitialized()
	{
		if(linaCliChunkCount == -1)
			return false;
		else
			return true;
	}
	/**
	 * Resets the index to 1 on every call, so calling it again restarts the chunk sequence.
	 */
	public void setNumOfCliChunks(int numChunks)
	{
		linaCliChunkCount = numChunks;
		linaCurrentIndex = 1;
	}

	public Integer getLinaCurrentIndex()
	{
		return linaCurrentIndex;
	}
	public void setLinaCurrentIndex(Integer linaCurrentIndex)
	{
		this.linaCurrentIndex = linaCurrentIndex;
	}

	/**
	 * Example: after setNumOfCliChunks(3), indexes 1, 2 and 3 report chunks remaining. The third
	 * incrementIndex makes the index 4, and this returns false. With 0 chunks it is false at once.
	 */
	public boolean areChunksRemaining() {
		return isInitialized() && (linaCurrentIndex <= linaCliChunkCount);
		}
	public void incrementIndex() {
		linaCurrentIndex++;
	}

	public Integer getLinaErrorIndex()
	{
		return linaErrorIndex;
	}
	public void setLinaErrorIndex(Integer linaErrorIndex)
	{
		this.linaErrorIndex = linaErrorIndex;
	}

	public EnumeratedDeploymentModes getDeploymentMode() 
	{
		return deploymentMode;
	}

	public void setDeploymentMode(EnumeratedDeploymentModes deploymentMode) 
	{
		this.deploymentMode = deploymentMode;
	}

    public HaNodeState getLinaNodeState() 
	{
		return linaNodeState;
	}
	public void setLinaNodeState(HaNodeState linaNodeState) 
	{
		this.linaNodeState = linaNodeState;
	}
	
	public long getTransactionId() 
	{
		return transactionId;
	}

	public void setTransactionId(long transactionId) 
	{
		this.transactionId = transactionId;
	}
	
	public int getSequenceId() 
    {
		return sequenceId;
	}

    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

	/**
	 * @return the applierInfoMap
	 */
	public Map<String, String> getApplierInfoMap() 
	{
		return applierInfoMap;
	}

	/**
	 * @param applierInfoMap the applierInfoMap to set
	 */
	public void setApplierInfoMap(Map<String, String> applierInfoMap) {
		this.applierInfoMap = applierInfoMap;
	}

	public MessageType getCurrentEventBeingHandled() {
		return currentEventBeingHandled;
	}

	public void setCurrentEventBeingHandled(MessageType currentEventBeingHandled) {
		this.currentEventBeingHandled = currentEventBeingHandled;
	}
	
	public boolean isLinaEventFailure()
	{
		return isLinaEventFailure;
	}

	public DeploymentStatus getDeploymentStatusMsg()
    {
	    return deploymentStatusMsg;
    }
	
	public void setLinaEventFailure(boolean isLinaEventFailure) 
	{
		this.isLinaEventFailure = isLinaEventFailure;
	}

    public int getNodeRejoinRetryCount() {
        return nodeRejoinRetryCount;
    }

    public void setNodeRejoinRetryCount(int nodeRejoinRetryCount) {
        this.nodeRejoinRetryCount = nodeRejoinRetryCount;
    }

    public int getNodeRejoinRetryWaitTime() {
        return nodeRejoinRetryWaitTime;
    }

    public void setNodeRejoinRetryWaitTime(int nodeRejoinRetryWaitTime) {
        this.nodeRejoinRetryWaitTime = nodeRejoinRetryWaitTime;
    }
    
    public ShowIpAddrOutput getShowIpAddrOutput() 
    {
    	return showIpAddrOutput;
    }
    
    public void setShowIpAddrOutput(ShowIpAddrOutput showIpAddrOutput) 
    {
    	this.showIpAddrOutput = showIpAddrOutput;
    }

	public ShowRunMonitorIntfOutput getShowRunMonitorIntfOutput() {
		return showRunMonitorIntfOutput;
	}

	public void setShowRunMonitorIntfOutput(ShowRunMonitorIntfOutput showRunMonitorIntfOutput) {
		this.showRunMonitorIntfOutput = showRunMonitorIntfOutput;
	}

	public List<String> getUnmonitoredInterfaceList() {
		return unmonitoredInterfaceList;
	}

	public void setUnmonitoredInterfaceList(List<String> unmonitoredInterfaceList) {
		this.unmonitoredInterfaceList = unmonitoredInterfaceList;
	}

	/**
	 * Serializes the inherited contextMap with Jackson. If serialization fails, the map part of
	 * the text is left blank while the fields are still printed.
	 */
	@Override
	public String toString()
    {
        ObjectMapper mapper = new ObjectMapper();
        String contextMapContext = "" ;
        try
        {
            contextMapContext = mapper.writeValueAsString( contextMap ) ;
        }
		catch ( JsonProcessingException e )
        {
            ; //logging skipped intentionally. 
        }
        
        return "DeploymentContext [" 
                + "transactionId=" + transactionId 
                + ", sequenceId=" + sequenceId 
                + ", linaConfigStatus="
                + linaConfigStatus + ", remoteAppConfigStatus="
                + remoteAppConfigStatus + ", deploymentType=" + deploymentType
                + ", deploymentMode=" + deploymentMode + ", linaNodeState="
                + linaNodeState
                + ", deploymentStatus=" + deploymentStatus
                + ", dbFilePathName=" + dbFilePathName
                + ", nodeRejoinRetryWaitTime=" + nodeRejoinRetryWaitTime
                + ", nodeRejoinRetryCount=" + nodeRejoinRetryCount
                + ", contextMapContext=" + contextMapContext
                + ", policyDbPath=" + policyDbPath
                + ", linaCurrentIndex=" + linaCurrentIndex
                + ", linaErrorIndex=" + linaErrorIndex
                + "deploymentStatusMsg=" + deploymentStatusMsg.toString()
                + "]";
    }

    /**
     * The debug line builds the full toString text, including the map's JSON, before the context
     * is handed to the database handler.
     */
    public void saveContext()
    {
        logger.debug("Saving DeploymentContext to DB = "  + toString()); 
        DeploymentContextDBHandler.getInstance().saveDeploymentContext(this);
    }

	
}
