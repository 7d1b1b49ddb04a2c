/*
 * Keeps the shared, mutable state of a clustered or HA deployment in one eagerly built instance
 * that every caller reaches through getClusteringDeploymentGlobalVars. Deployment code stores its
 * inputs here (file path, type, StartDeployment, master node id, failure text), along with the
 * message ids of pending inter-node requests and many phase flags, then reads them back to decide
 * later steps. checkIfCommunicationToPeerIsSuccess folds file copy status, master presence and two
 * node counts into one answer. resetClusteringVariables returns most of this state to its defaults
 * between deployments, partly through setClusterDeploymentVarsForClustering.
 */
package com.cisco.ngfw.configdispatcher.states;

import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The accessors of filePathName, deploymentType, startDeployment, masterNodeId,
 * policyBundlePathInSlave and deploymentFailureMessages, plus getZipFilePath, isMasterPresent and
 * setNoActiveMaster, lock this instance; the remaining methods read and write fields without
 * locking, some of them volatile.
 */
public class ClusteringDeploymentGlobalVars
{
    private static final Logger logger = Logger.getLogger(ClusteringDeploymentGlobalVars.class);

    /** The file path name. */
    private volatile String filePathName = null;

    /** The deployment type. */
    private volatile String deploymentType = null;

    /**
     * Set and read only under this instance's lock; resetClusteringVariables does not clear it.
     */
    private volatile String policyBundlePathInSlave = null;

    /** The messages to be sent in case of failure during deployment User Interface */
    private volatile String deploymentFailureMessages = null;

    /** The start deployment message */
    private volatile StartDeployment startDeployment = null;

    /**
     * Starts at 0, which isMasterPresent counts as a present master; -1 is the no-master marker,
     * written only by setNoActiveMaster. resetClusteringVariables does not change it.
     */
    private volatile Integer masterNodeId = Integer.valueOf(0);

    private volatile String masterDeviceVersion = null;

    /**
     * Defaults to 2; only the value 1 makes checkIfCommunicationToPeerIsSuccess fail, so 0, 2 or 5
     * all pass that term. setClusterDeploymentVarsForClustering puts 2 back.
     */
    private volatile int nodeCountFromMessageDeliveryFailure = 2;

    /**
     * Starts true and is put back to true on reset; false makes
     * checkIfCommunicationToPeerIsSuccess return false.
     */
    private volatile boolean fileCopyStatus = true;

    /**
     * Defaults to 90; only its own setter changes it, and reset leaves it as it is.
     */
    private int clusterHeartbeatWaitSeconds = 90;

    private boolean isConfigSyncDuringNodeRejoin = false;

    private String kpStandbyDeployTrId = null;

    private volatile boolean isClusterAppFinalizeSuccessOnStandby = false;

    private volatile boolean isHaUnpairingOnActiveIsSuccess = false;

    private volatile boolean isHAUnparingOnStandbyAppFinalizeSucess = false;

    /**
     * Starts true and is reset to true, unlike the other flags here, which are reset to false.
     */
    private volatile boolean wantToSendRollbackResponseFromSlave = true;

    private volatile boolean clusterAppRollbackNeededFromActiveAppRollbackStateFlag = false;

    private volatile boolean clusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag = false;

    private volatile boolean clusterAppSyncSkipped = false;

    private volatile boolean wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA = false;

    private volatile boolean wantToDoRollbackLinaSensorConfigsForMasterSwitch = false;

    private volatile boolean isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby = false;

    private volatile boolean wantToGoToColdState = false;

    private volatile boolean isStartUpChecksumDuringSlavePrepare = false;

    /**
     * Each of these five ids starts at -1, and resetClusteringVariables sets all five back to -1,
     * so -1 reads as no request id recorded since the last reset.
     */
    private final AtomicInteger appConfApplyRequestInterNodeMsgId = new AtomicInteger(-1);

    private final AtomicInteger appConfFinalizeRequestInterNodeMsgId = new AtomicInteger(-1);

    private final AtomicInteger appConfRollbackRequestInterNodeMsgId = new AtomicInteger(-1);

    private final AtomicInteger sspDeployRequestInterNodeMsgId = new AtomicInteger(-1);

    private final AtomicInteger sspStandbyRollbackReqInterNodeMsgId = new AtomicInteger(-1);

    /**
     * resetClusteringVariables assigns a new empty map instead of clearing this one, so a map
     * obtained earlier from the getter keeps its old entries and no longer reflects this object.
     */
    private volatile HashMap<String, String> clusterRequestMessageMapReceivedFromMasterOnSlaves = new HashMap<String, String>();

    private boolean isLinaCliChunkSent = false;

    private boolean isLinaHoldTimeoutAbortAndAppSync = false;

    private String linaHoldAbortErrorMessage = null;

    private boolean isExpulsionForSelf = false;

    private DeploymentStatus deploymentStatus = null;

    /**
     * Handed out by getLockObject so callers can synchronize on a common monitor; the shown code
     * never reassigns it. It is a different monitor from the instance that the synchronized
     * methods lock.
     */
    private volatile Object lockObject = new Object();

    private boolean skipLinaRollback = false;

    private boolean activeLeftBeforeFinalize = false;

    private boolean isSSPRollbackOnStandByOrSlaveAlreadyDone = false;

    private boolean isAppConfApplyOnStandByOrSlaveAlreadyDone = false;

    private boolean isLinaFailureOnActive = false;

    private ClusteringMessage appSyncClusteringMsg = null;

    private boolean clusterTimeoutorAbortReceived = false;

    private boolean clusterHoldFailed = false;

    /**
     * Read once when the instance is built, through NgfwMgrPropUtil with key cluster.hold.timeout
     * and 1800 given as the default argument; reset does not reload it.
     */
    private int clusterholdtimeout = NgfwMgrPropUtil.getInt("cluster.hold.timeout", 1800);

    /**
     * Loaded the same way with key appsync.timeout and 1200 as the default argument, and likewise
     * not reloaded on reset.
     */
    private int appSynchTimeout = NgfwMgrPropUtil.getInt("appsync.timeout", 1200);

    private boolean appRollBackInProgress = false;

    private boolean finalizeSuccess = false;

    private String appConfFailureMsg = null;

    /**
     * Reset clears whichever list is current in place, so a list passed to setLinaFilesToBeRemoved
     * is itself emptied.
     */
    private List<LinaFileInfo> linaFilesToBeRemoved = new ArrayList<LinaFileInfo>();

    /**
     * One LinuxSystemCommand instance shared by every caller of getPerlCommandExecutor for the
     * life of the process.
     */
    private LinuxSystemCommand perlCall = new LinuxSystemCommand();

    private boolean appSyncSkippedOnStandby = false;

    private String cclTapNLPIPOfMaster = null;

    /**
     * Boxed Long holding the largest value passed to setFileTransferTime since the last reset.
     */
    private Long fileTransferTime = 0L;

    /**
     * Created during class initialization, so the instance exists before the first call to the
     * getter and is never replaced.
     */
    private static final ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = new ClusteringDeploymentGlobalVars();

    /**
     * Private so no second instance can be created outside this class.
     */
    private ClusteringDeploymentGlobalVars()
    {
    }

    /**
     * Always returns the same instance built at class initialization.
     */
    public synchronized static ClusteringDeploymentGlobalVars getClusteringDeploymentGlobalVars()
    {
        return clusteringDeploymentGlobalVars;
    }

    /**
     * Gets the filePathName
     *
     * @return the filePathName
     */
    public synchronized String getFilePathName()
    {
        return filePathName;
    }

    /**
     * Sets the filePathName
     *
     * @param filePathName
     *            the filePathName to set
     */
    public synchronized void setFilePathName(String filePathName)
    {
        this.filePathName = filePathName;
    }

    /**
     * Gets the deploymentType
     *
     * @return the deploymentType
     */
    public synchronized String getDeploymentType()
    {
        return deploymentType;
    }

    /**
     * Sets the deploymentType
     *
     * @param deploymentType
     *            the deploymentType to set
     */
    public synchronized void setDeploymentType(String deploymentType)
    {
        this.deploymentType = deploymentType;
    }

    /**
     * Gets the startDeployment
     *
     * @return the startDeployment
     */
    public synchronized StartDeployment getStartDeployment()
    {
        return startDeployment;
    }

    /**
     * Sets the startDeployment
     *
     * @param startDeployment
     *            the startDeployment to set
     */
    public synchronized void setStartDeployment(StartDeployment startDeployment)
    {
        this.startDeployment = startDeployment;
    }

    /**
     * Gets the masterNodeId
     *
     * @return the masterNodeId
     */
    public synchronized Integer getMasterNodeId()
    {
        return masterNodeId;
    }

    /**
     * Sets the masterNodeId
     *
     * @param masterNodeId
     *            the masterNodeId to set
     */
    public synchronized void setMasterNodeId(Integer masterNodeId)
    {
        // With assertions enabled, passing -1 fails here, so the no-master marker is set through
        // setNoActiveMaster instead; with assertions disabled the value is stored unchecked.
        assert masterNodeId.intValue() != -1;

        this.masterNodeId = masterNodeId;
    }

    public synchronized String getZipFilePath()
    {
        // Requires setStartDeployment to have been called; if startDeployment is null and
        // assertions are off, the next line throws NullPointerException.
        assert null != startDeployment;

        // Transaction id 0 selects SUCCESS_ARCHIVE_NAME; any other id, for example 17 or -3,
        // selects ARCHIVE_NAME.
        if (startDeployment.getTransactionId() == 0)
        {
            return Constants.SUCCESS_ARCHIVE_NAME;
        }
        else
        {
            return Constants.ARCHIVE_NAME;
        }
    }

    /**
     * Not synchronized; it relies on the field being volatile. Reset puts the value back to 2.
     */
    public void setNodeCountFromMessageDeliveryFailure(int nodeCount)
    {
        nodeCountFromMessageDeliveryFailure = nodeCount;
    }

    public void setFileCopyStatus(boolean status)
    {
        fileCopyStatus = status;
    }

    public boolean checkIfCommunicationToPeerIsSuccess()
    {

       // Logs each input of the check below; the literal 1 is the value each node count is
       // compared against.
       logger.debug("File CopyStatus = " + fileCopyStatus +
           "Master Present = " + isMasterPresent() + "NodeCountFromMessageDeliveryFailue =" +
           nodeCountFromMessageDeliveryFailure + " Should Not be equal to:" + 1 + "DeploymentInfo.numNodes = " +
            DeploymentInfo.getDeploymentInfo().getNumberOfNodes()
           + " Should Not be equal to:" + 1 );
        // All four terms must hold. Example: copy status true, master id 3, delivery-failure count
        // 2 and DeploymentInfo reporting 4 nodes gives true; the same state with DeploymentInfo
        // reporting 1 node, or with master id -1, gives false. isMasterPresent takes this object's
        // lock; the other reads do not.
        return (fileCopyStatus && isMasterPresent() &&
            (nodeCountFromMessageDeliveryFailure != 1) &&
            (DeploymentInfo.getDeploymentInfo().getNumberOfNodes() != 1));

    }

    /**
     * Also set to false by setClusterDeploymentVarsForClustering, and resetClusteringVariables
     * sets it to false a second time.
     */
    public void setClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag(boolean statusFlag)
    {
        clusterAppRollbackNeededFromActiveAppRollbackStateFlag = statusFlag;
    }

    public boolean getClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag()
    {
        return clusterAppRollbackNeededFromActiveAppRollbackStateFlag;
    }

    public void setClusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag(boolean statusFlag)
    {
        clusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag = statusFlag;
    }

    public boolean getClusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag()
    {
        return clusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag;
    }
    /**
     * Is cluster app sync skipped
     * @return
     */
    public boolean isClusterAppSyncSkipped()
    {
        return clusterAppSyncSkipped;
    }

    /**
     * set cluster app sync skipped
     * @param clusterAppSyncSkipped
     */
    public void setClusterAppSyncSkipped(boolean clusterAppSyncSkipped)
    {
        this.clusterAppSyncSkipped = clusterAppSyncSkipped;
    }

    /**
     * Resets seven fields to their defaults and leaves all others untouched;
     * resetClusteringVariables calls it first and then resets the rest.
     */
    public void setClusterDeploymentVarsForClustering()
    {
        // Set to 2 rather than 1 so the delivery-failure term of
        // checkIfCommunicationToPeerIsSuccess passes until a real count is recorded.
        nodeCountFromMessageDeliveryFailure = 2;
        fileCopyStatus = true;
        clusterAppRollbackNeededFromActiveAppRollbackStateFlag = false;
        clusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag = false;
        wantToDoRollbackLinaSensorConfigsForMasterSwitch = false;
        isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby = false;
        wantToGoToColdState = false;

    }

    public synchronized boolean isMasterPresent()
    {
        // Only -1 means absent; the initial 0 and any other id, negative ones such as -5 included,
        // count as present.
        return (masterNodeId.intValue() != -1);
    }

    public synchronized void setNoActiveMaster()
    {
        // Writes the field directly, which bypasses the assertion in setMasterNodeId that rejects
        // -1.
        masterNodeId = -1;
    }

    public boolean isClusterAppFinalizeSuccessOnStandby()
    {
        return isClusterAppFinalizeSuccessOnStandby;
    }

    public void setClusterAppFinalizeSuccessOnStandby(boolean status)
    {
        // Cleared by resetClusteringVariables.
        isClusterAppFinalizeSuccessOnStandby = status;
    }

    public boolean isHAUnparingOnStandbyAppFinalizeSucess()
    {
        return isHAUnparingOnStandbyAppFinalizeSucess;
    }

    public void setHAUnparingOnStandbyAppFinalizeSucess(boolean status)
    {
        // resetClusteringVariables touches neither HA unpairing flag, so each keeps its value
        // until it is set again.
        isHAUnparingOnStandbyAppFinalizeSucess = status;
    }

    public boolean isHaUnpairingOnActiveIsSuccess()
    {
        return isHaUnpairingOnActiveIsSuccess;
    }

    public void setHaUnpairingOnActiveIsSuccess(boolean status)
    {
        isHaUnpairingOnActiveIsSuccess = status;
    }


    public boolean isWantToSendRollbackResponseFromSlave()
    {
        return wantToSendRollbackResponseFromSlave;
    }

    public void setWantToSendRollbackResponseFromSlave(boolean status)
    {
        // resetClusteringVariables restores this to true.
        wantToSendRollbackResponseFromSlave = status;
    }

    public String getAppConfFailureMsg()
    {
        return appConfFailureMsg;
    }

    public void setAppConfFailureMsg(String appConfFailureMsgs)
    {
        this.appConfFailureMsg = appConfFailureMsgs;
    }

    /**
     * Resets per-deployment state. It leaves untouched filePathName, startDeployment,
     * masterNodeId, masterDeviceVersion, policyBundlePathInSlave, kpStandbyDeployTrId, the two HA
     * unpairing flags, the show-failover, lina chunk, lina hold, expulsion, skipLinaRollback and
     * activeLeftBeforeFinalize values, the heartbeat wait, and both timeouts.
     */
    public void resetClusteringVariables()
    {
        setClusterDeploymentVarsForClustering();
        setClusterAppSyncSkipped(false);
        setClusterAppFinalizeSuccessOnStandby(false);
        setWantToSendRollbackResponseFromSlave(true);
        // Passing null takes the clearing branch of the setter instead of appending.
        setDeploymentFailureMessages(null);
        appConfApplyRequestInterNodeMsgId.set(-1);
        appConfFinalizeRequestInterNodeMsgId.set(-1);
        appConfRollbackRequestInterNodeMsgId.set(-1);
        sspDeployRequestInterNodeMsgId.set(-1);
        sspStandbyRollbackReqInterNodeMsgId.set(-1);
        setConfigSyncDuringNodeRejoin(false);
        isStartUpChecksumDuringSlavePrepare = false;
        // Logs the old map before it is replaced on the next line, so its last contents appear in
        // trace output.
        logger.trace("ClusterRequestMessageMapReceivedFromMasterOnSlaves:-" + getClusterRequestMessageMapReceivedFromMasterOnSlaves());
        clusterRequestMessageMapReceivedFromMasterOnSlaves = new HashMap<String, String>();
        setSSPRollbackOnStandByOrSlaveAlreadyDone(false);
        setAppConfApplyOnStandByOrSlaveAlreadyDone(false);
        setLinaFailureOnActive(false);
        setClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag(false);
        setAppSyncClusteringMsg(null);
        setClusterTimeoutorAbortReceived(false);
        setClusterHoldFailed(false);
        setAppRollBackInProgress(false);
        setDeploymentType(null);
        setDeploymentStatusForSlaveTransition(null);
        setFinalizeSuccess(false);
        setAppConfFailureMsg(null);
        // Empties the current list in place rather than assigning a new one.
        linaFilesToBeRemoved.clear();
        setAppSyncSkippedOnStandby(false);
        setCclTapNLPIPOfMaster(null);
        // Assigned directly because setFileTransferTime only raises the value, so calling it with
        // 0 would not lower a stored time.
        fileTransferTime = 0L;

    }

    /**
     * Returns -1 when no id has been stored since construction or the last reset.
     */
    public int getAppConfApplyRequestInterNodeMsgId()
    {
        return appConfApplyRequestInterNodeMsgId.get();
    }

    public int getAppConfFinalizeRequestInterNodeMsgId()
    {
        return appConfFinalizeRequestInterNodeMsgId.get();
    }

    public int getAppConfRollbackRequestInterNodeMsgId()
    {
        return appConfRollbackRequestInterNodeMsgId.get();
    }

    public int getSspDeployRequestInterNodeMsgId()
    {
        return sspDeployRequestInterNodeMsgId.get();
    }

    public int getSspStandbyRollbackReqInterNodeMsgId()
    {
        return sspStandbyRollbackReqInterNodeMsgId.get();
    }

    /**
     * A plain atomic set with no check; any int, including -1, is accepted.
     */
    public void setAppConfApplyRequestInterNodeMsgId(int msgId)
    {
        this.appConfApplyRequestInterNodeMsgId.set(msgId);
    }

    public void setAppConfFinalizeRequestInterNodeMsgId(int msgId)
    {
        this.appConfFinalizeRequestInterNodeMsgId.set(msgId);
    }

    public void setAppConfRollbackRequestInterNodeMsgId(int msgId)
    {
        this.appConfRollbackRequestInterNodeMsgId.set(msgId);
    }

    public void setSspDeployRequestInterNodeMsgId(int msgId)
    {
        this.sspDeployRequestInterNodeMsgId.set(msgId);
    }

    public void setSspStandbyRollbackReqInterNodeMsgId(int msgId)
    {
        this.sspStandbyRollbackReqInterNodeMsgId.set(msgId);
    }

    /**
     * Gets the policy bundle path in slave
     * @return
     */
    public synchronized String getPolicyBundlePathInSlave()
    {
        return policyBundlePathInSlave;
    }

    /**
     * Sets the policy bundle path in slave
     * @param policyBundleArchivePath
     */
    public synchronized void setPolicyBundlePathInSlave(String policyBundleArchivePath)
    {
        policyBundlePathInSlave = policyBundleArchivePath;
    }

    /**
     * Gets the failure messages
     * @return
     */
    public synchronized String getDeploymentFailureMessages()
    {
        return deploymentFailureMessages;
    }

    /**
     * Sets the failure messages
     * @param failureMessages
     */
    public synchronized void setDeploymentFailureMessages(String failureMessages)
    {
        // Null clears the accumulated text instead of appending to it.
        if(failureMessages == null)
        {
            deploymentFailureMessages = null;
            return;
        }
        // Calls the synchronized getter re-entrantly; the instance lock is already held here.
        if (getDeploymentFailureMessages() != null)
        {
            // Appends with a space, a newline and a space between entries: storing A and then B
            // gives A, separator, B, and a third call adds another separator and C.
            deploymentFailureMessages = deploymentFailureMessages + " \n " + failureMessages;
        }
        else
        {
            deploymentFailureMessages = failureMessages;
        }
    }

    public int getClusterHeartbeatWaitSeconds()
    {
        return clusterHeartbeatWaitSeconds;
    }

    public void setClusterHeartbeatWaitSeconds(int clusterHeartbeatWaitSeconds)
    {
        this.clusterHeartbeatWaitSeconds = clusterHeartbeatWaitSeconds;
    }

    /**
     * Gets the lock object
     *
     * @return
     */
    public Object getLockObject()
    {
        // Callers synchronize on this object themselves; the methods of this class never lock it.
        return lockObject;
    }

    /**
     * Gets cluster request message map received on slave from master
     *
     * @return
     */
    public HashMap<String, String> getClusterRequestMessageMapReceivedFromMasterOnSlaves()
    {
        // Returns the live map, not a copy; writes by callers change the stored state until the
        // next reset swaps in a new map.
        return clusterRequestMessageMapReceivedFromMasterOnSlaves;
    }


    /**
     * Is it want to do show failover on AAC
     *
     * @return
     */
    public boolean isWantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA()
    {
        return wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA;
    }

    /**
     * Sets want to do show failover after AAC
     *
     * @param wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA
     */
    public void setWantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA(boolean wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA)
    {
        this.wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA = wantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA;
    }

    /**
     * Gets the master device version
     * @return
     */
    public String getMasterDeviceVersion()
    {
        return masterDeviceVersion;
    }

    /**
     * Sets the master device version
     * @param masterDeviceVersion
     */
    public void setMasterDeviceVersion(String masterDeviceVersion)
    {
        this.masterDeviceVersion = masterDeviceVersion;
    }

    /**
     * Is want to config rollback for master switch
     * @return
     */
    public boolean isWantToDoRollbackLinaSensorConfigsForMasterSwitch()
    {
        return wantToDoRollbackLinaSensorConfigsForMasterSwitch;
    }

    /**
     * Set want to do config rollback for master switch
     * @param wantToDoRollbackLinaSensorConfigsForMasterSwitch
     */
    public void setWantToDoRollbackLinaSensorConfigsForMasterSwitch(boolean wantToDoRollbackLinaSensorConfigsForMasterSwitch)
    {
        // Also cleared by setClusterDeploymentVarsForClustering.
        this.wantToDoRollbackLinaSensorConfigsForMasterSwitch = wantToDoRollbackLinaSensorConfigsForMasterSwitch;
    }

    /**
     * Is something failed on AAC and received EndConfigSequence on Standby
     * @return
     */
   public boolean isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby()
   {
       return isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby;
   }

   /**
    * Sets flag
    * @param isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby
    */
   public void setIsSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby(boolean isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby)
   {
       this.isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby = isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby;
   }

   /**
    * Is it want to go to cold state
    * @return
    */
   public boolean isWantToGoToColdState()
   {
       return wantToGoToColdState;
   }

   /**
    * Sets cold state variable
    * @param wantToGoToColdState
    */
   public void setWantToGoToColdState(boolean wantToGoToColdState)
   {
       // Reset to false by setClusterDeploymentVarsForClustering.
       this.wantToGoToColdState = wantToGoToColdState;
   }

   /**
    * Sets lina cli chunk is sent
    * @param isLinaCliChunkSent
    */
   public void setLinaCliChunkSent(boolean isLinaCliChunkSent)
   {
       // Not reset by resetClusteringVariables.
       this.isLinaCliChunkSent = isLinaCliChunkSent;
   }

   /**
    * Is lina cli chunk sent
    * @return
    */
   public boolean isLinaCliChunkSent()
   {
       return isLinaCliChunkSent;
   }

   /**
    * Sets lina hold timeout and abort, app sync needed
    * @param isLinaHoldTimeoutAbortAndAppSync
    */
   public void setLinaHoldTimeoutAbortAndAppSync(boolean isLinaHoldTimeoutAbortAndAppSync)
   {
       // This flag and linaHoldAbortErrorMessage survive resetClusteringVariables.
       this.isLinaHoldTimeoutAbortAndAppSync = isLinaHoldTimeoutAbortAndAppSync;
   }

   /**
    * Is lina hold abort and app sync needed
    * @return
    */
   public boolean isLinaHoldTimeoutAbortAndAppSync()
   {
       return isLinaHoldTimeoutAbortAndAppSync;
   }

   /**
    * Sets lina hold abort error message
    * @param linaHoldAbortErrorMessage
    */
   public void setLinaHoldAbortErrorMessage(String linaHoldAbortErrorMessage)
   {
       this.linaHoldAbortErrorMessage = linaHoldAbortErrorMessage;
   }

   /**
    * Gets lina hold abort error message
    * @return
    */
   public String getLinaHoldAbortErrorMessage()
   {
       return linaHoldAbortErrorMessage;
   }


	/**
	 * @param isExpulsionForSelf
	 *            the isExpulsionForSelf to set
	 */
	public void setExpulsionForSelf(boolean isExpulsionForSelf)
	{
	    // Logs every change of this flag at debug level.
	    logger.debug("Setting isExpulsionForSelf as: " +
	                 isExpulsionForSelf);
		this.isExpulsionForSelf = isExpulsionForSelf;
	}

	/**
	 * @return the isExpulsionForSelf
	 */
	public boolean isExpulsionForSelf()
	{
	    // Each read is logged too, so every call adds one debug line.
	    logger.debug("isExpulsionForSelf is: " +
	                 isExpulsionForSelf);
		return isExpulsionForSelf;
	}

    /**
     * Set deploymentStatus
     * @param deploymentStatus
     */
	public void setDeploymentStatusForSlaveTransition(DeploymentStatus deploymentStatus)
	{
	    // resetClusteringVariables clears it by passing null here.
	    this.deploymentStatus =  deploymentStatus;
	}

	/**
	 * Get deploymentStatus
	 * @return
	 */
	public DeploymentStatus getDeploymentStatusForSlaveTransition()
	{
		return deploymentStatus;
	}

	public boolean isSkipLinaRollback()
    {
        return skipLinaRollback;
    }

    public void setSkipLinaRollback(boolean skipLinaRollback)
    {
        // Left unchanged by resetClusteringVariables.
        this.skipLinaRollback = skipLinaRollback;
    }

    /**
     * Set active left before finalize
     *
     * @param activeLeftBeforeFinalize
     */
    public void setActiveLeftBeforeFinalize(boolean activeLeftBeforeFinalize)
    {
        // Like skipLinaRollback, not cleared by resetClusteringVariables.
        this.activeLeftBeforeFinalize = activeLeftBeforeFinalize;
    }

    /**
     * Check if active left before finalize
     *
     * @return
     */
    public boolean hasActiveLeftBeforeFinalize()
    {
        return activeLeftBeforeFinalize;
    }

    public void setConfigSyncDuringNodeRejoin(boolean isConfigSyncDuringNodeRejoin)
    {
        // Cleared on reset.
        this.isConfigSyncDuringNodeRejoin = isConfigSyncDuringNodeRejoin;
    }

    public boolean isConfigSyncDuringNodeRejoin()
    {
        return isConfigSyncDuringNodeRejoin;
    }

    public String getKpStandbyDeployTrId()
    {
        return kpStandbyDeployTrId;
    }

    public void setKpStandbyDeployTrId(String kpStandbyDeployTrId)
    {
        // Kept across resetClusteringVariables.
        this.kpStandbyDeployTrId = kpStandbyDeployTrId;
    }

    /**
     * Is slave requested for start up checksum during prepare request
     *
     * @return
     */
    public boolean isStartUpChecksumDuringSlavePrepare()
    {
        return isStartUpChecksumDuringSlavePrepare;
    }

    /**
     * Set while slave is requested for start up checksums in prepare msg
     *
     * @param isStartUpChecksumDuringSlavePrepare
     */
    public void setStartUpChecksumDuringSlavePrepare(boolean isStartUpChecksumDuringSlavePrepare)
    {
        // Reset writes the field directly to false rather than going through this setter.
        this.isStartUpChecksumDuringSlavePrepare = isStartUpChecksumDuringSlavePrepare;
    }

    /**
     * Is SSP rollback done on standby or slave
     *
     * @return
     */
    public boolean isSSPRollbackOnStandByOrSlaveAlreadyDone()
    {
        return isSSPRollbackOnStandByOrSlaveAlreadyDone;
    }

    /**
     * Set for SSP rollback on standby or slave
     *
     * @param isSSPRollbackOnStandByOrSlaveAlreadyDone
     */
    public void setSSPRollbackOnStandByOrSlaveAlreadyDone(boolean isSSPRollbackOnStandByOrSlaveAlreadyDone)
    {
        this.isSSPRollbackOnStandByOrSlaveAlreadyDone = isSSPRollbackOnStandByOrSlaveAlreadyDone;
    }

    /**
     * Is lina failure on AAC
     *
     * @return
     */
    public boolean isLinaFailureOnActive()
    {
        return isLinaFailureOnActive;
    }

    /**
     * Set while AAC lina failure occurs
     *
     * @param isLinaFailureOnActive
     */
    public void setLinaFailureOnActive(boolean isLinaFailureOnActive)
    {
        this.isLinaFailureOnActive = isLinaFailureOnActive;
    }

    /**
     * Is app conf apply done on standby or slave
     *
     * @return
     */
    public boolean isAppConfApplyOnStandByOrSlaveAlreadyDone()
    {
        return isAppConfApplyOnStandByOrSlaveAlreadyDone;
    }

    /**
     * Set while app conf apply done on standby or slave
     *
     * @param isAppConfApplyOnStandByOrSlaveAlreadyDone
     */
    public void setAppConfApplyOnStandByOrSlaveAlreadyDone(boolean isAppConfApplyOnStandByOrSlaveAlreadyDone)
    {
        this.isAppConfApplyOnStandByOrSlaveAlreadyDone = isAppConfApplyOnStandByOrSlaveAlreadyDone;
    }

    /**
     * Gets the app sync ClusteringMessage
     *
     * @return
     */
    public ClusteringMessage getAppSyncClusteringMsg()
    {
        return appSyncClusteringMsg;
    }

    /**
     * Sets the app sync ClusteringMessage
     *
     * @param appSyncClusteringMsg
     */
    public void setAppSyncClusteringMsg(ClusteringMessage appSyncClusteringMsg)
    {
        // Stores the reference as given; reset sets it to null.
        this.appSyncClusteringMsg = appSyncClusteringMsg;
    }

    /**
     * Is cluster time out or abort received
     *
     * @return
     */
    public boolean isClusterTimeoutorAbortReceived()
    {
        return clusterTimeoutorAbortReceived;
    }

    /**
     * Sets while cluster timeout or abort received
     *
     * @param clusterTimeoutorAbortReceived
     */
    public void setClusterTimeoutorAbortReceived(boolean clusterTimeoutorAbortReceived)
    {
        this.clusterTimeoutorAbortReceived = clusterTimeoutorAbortReceived;
    }

    /**
     * Sets while cluster hold failed
     *
     * @param clusterHoldFailed
     */
    public void setClusterHoldFailed(boolean clusterHoldFailed)
    {
        this.clusterHoldFailed = clusterHoldFailed;
    }

    /**
     * Is cluster hold failed
     *
     * @return
     */
    public boolean isClusterHoldFailed()
    {
        return clusterHoldFailed;
    }

    /**
     * Gets the cluster hold timeout
     *
     * @return
     */
    public int getClusterholdtimeout()
    {
        return clusterholdtimeout;
    }

    /**
     * Sets the cluster hold timeout
     *
     * @param clusterholdtimeout
     */
    public void setClusterholdtimeout(int clusterholdtimeout)
    {
        // Overrides the value loaded from the property for the life of the process; reset does not
        // restore it.
        this.clusterholdtimeout = clusterholdtimeout;
    }

    /**
     * Sets while app roll back in progress
     *
     * @param appRollBackInProgress
     */
    public void setAppRollBackInProgress(boolean appRollBackInProgress)
    {
        this.appRollBackInProgress = appRollBackInProgress;
    }

    /**
     * Is app roll back in progress
     *
     * @return
     */
    public boolean isAppRollBackInProgress()
    {
        return appRollBackInProgress;
    }

    /**
     * Sets while finalize success
     *
     * @param b
     */
    public void setFinalizeSuccess(boolean b)
    {
        finalizeSuccess = b;
    }

    /**
     * Is finalize success received
     *
     * @return
     */
    public boolean isFinalizeSuccess()
    {
        return finalizeSuccess;
    }

    public List<LinaFileInfo> getLinaFilesToBeRemoved()
    {
        // Returns the live list; callers' additions and removals change the stored state directly.
        return linaFilesToBeRemoved;
    }

    public void setLinaFilesToBeRemoved(List<LinaFileInfo> linaFilesToBeRemoved)
    {
        // Replaces the list reference; a later reset empties this new list in place.
        this.linaFilesToBeRemoved = linaFilesToBeRemoved;
    }

    public LinuxSystemCommand getPerlCommandExecutor()
    {
        // Returns the same shared executor on every call; it is never replaced.
        return perlCall;
    }

    public boolean isAppSyncSkippedOnStandby()
    {
        return appSyncSkippedOnStandby;
    }

    public void setAppSyncSkippedOnStandby(boolean appSyncSkippedOnStandby)
    {
        this.appSyncSkippedOnStandby = appSyncSkippedOnStandby;
    }

    /**
     * Sets cluster tap NLP IP
     * @param cclTapNLPIP
     */
    public void setCclTapNLPIPOfMaster(String cclTapNLPIP)
    {
        // Reset sets it to null.
        this.cclTapNLPIPOfMaster = cclTapNLPIP;
    }

    /**
     * Get cluster tap NLP IP
     *
     * @return
     */
    public String getCclTapNLPIPOfMaster()
    {
        return cclTapNLPIPOfMaster;
    }

    public int getAppSynchTimeout()
    {
        return appSynchTimeout;
    }

    public void setAppSynchTimeout(int appSynchTimeout)
    {
        // Like the hold timeout, this overrides the property value and is not restored on reset.
        this.appSynchTimeout = appSynchTimeout;
    }

    public long getFileTransferTime()
    {
        // Unboxes the stored Long into the long return value.
        return fileTransferTime;
    }

    public void setFileTransferTime(long fileTransferTime)
    {
        // Keeps the maximum: starting from 0, calls with 500, 300 and 800 leave 500, then 500,
        // then 800. A value equal to or below the current one, negatives included, is ignored.
        if (this.fileTransferTime < fileTransferTime)
            this.fileTransferTime = fileTransferTime;
    }
}
