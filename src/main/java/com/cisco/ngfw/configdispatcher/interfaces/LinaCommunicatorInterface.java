package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.List;

/**
 * Contract for driving LINA: CLI execution, config apply/save, cluster and HA messaging, and
 * tracking of request/response entries.
 */
public interface LinaCommunicatorInterface extends CommunicatorInterface {

    /**
     * Used to execute the given Lina CLI command.
     * @param cliToExecute the CLI command to be executed in LINA!
     */
    public void executeLinaCommand(String cliToExecute);

    /**
     * Used to return the type/syntax of the deployment configuration
     * @return returns the HASH or FULL Deployment
     */
    public MessageType getDeploymentMode();

    /**
     * Used to prepare the lina deployment message
     * @param startDepl the start deployment message
     * @return true/false
     */
    public boolean initializeStartDeployment(StartDeployment startDepl);

    /**
     * Used to Apply configurations to Lina
     * @param startDepl the start deployment message
     */
    public void applyLinaConfig(StartDeployment startDepl);

    /**
     * Asks LINA for the config checksum; the result is not returned here.
     */
    public void getLinaConfigChecksum();

    /**
     * Used to Load configurations from startup-config into Running-config via Lina
     */
    public void loadLinaStartupConfig();

    /**
     * Used to clear failover on the standby
     */
    public void clearFailoverOnStandby();

    /**
     * Used to Save current Running-Config from Lina as the Startup-config
     */
    public void saveLinaConfigAsStartupConfig();

    /**
     * Used to send a cluster registration request to LINA Process
     * also updates the last request sent to DS
     */
    public void sendClusterRegistrationRequest();

    /**
     * Used to send a cluster register hold request to LINA Process
     * also updates the last request sent to DS
     */
    public void sendClusterNodeStatusHoldRequest(boolean itsMasterInterfaceConfiguredCondition,
                                                                     boolean clusterInterfaceReadyCondition);

    /**
     * Used to send a cluster register hold request to LINA Process
     * also updates the last request sent to DS
     */
    public void sendClusterNodeStatusHoldRequest();

    /**
     * Used to send a cluster register release request to LINA Process
     * also updates the last request sent to DS
     */
    public void sendClusterNodeStatusReleaseRequest();

    /**
    ** Used to send expulsion request for the given node to LINA.
    ** It will also send the reason for expulsion request from CD to
    ** LINA so that the normal expulsion behavior is same.
    */
    void sendClusterNodeExpulsionRequest(String expellingReason);

    /**
     * Requests a copy of the named file.
     */
    void sendFileCopyRequest(String fileName);

    /**
     * Used to send app-agent sync for this node(Standby) to LINA process
     */
    public void startConfigurationSequence();

    /**
     * Used to send App-Config apply request to Slave units as part of configuration sync
     * also updates the last request sent to DS
     */
    void sendClusterAppConfigApplyRequest(String configFile, AddressType applySource, AddressType applyDestination,
            Long plusOneTime);

    /**
     * Finalize step of the cluster app-config sequence that follows apply; src and dest are given
     * in the opposite order to the rollback request.
     */
    void sendClusterAppConfigFinalizeRequest(String transactionDesc, AddressType dest, AddressType src);

    /**
     * Reports app sync completion with a status and application id.
     */
    void sendClusterAppSyncDone(int status, int appId);

    /**
     * Closes a cluster configuration sequence from src to dest.
     */
    public void sendClusterEndConfigSequence(AddressType src, AddressType dest);

    /**
     * Rolls back an app-config transaction; plusOneTime is passed through as given.
     */
    void sendClusterAppConfigRollbackRequest(String transactionDesc, AddressType src, AddressType dest, Long plusOneTime);

    /**
     * Used to send App-Config apply response indicating application
     * of app config files succeeded or failed to LINA process
     * also updates the last request sent to DS
     */
    void sendClusterSlaveAppConfigApplyResponse(boolean successFailure);

    /**
     * Slave's finalize response; true reports success.
     */
    void sendClusterSlaveAppConfigFinalizeResponse(boolean successFailure);

    /**
     * Slave's rollback response; true reports success.
     */
    void sendClusterSlaveAppConfigRollbackResponse(boolean successFailure);

    /**
     * Slave's unarchive response; true reports success.
     */
    void sendClusterSlaveAppUnArchiveResponse(boolean successFailure);

    /**
     * Used to get the checksum of current Running-config from Lina
     */
    public void getCurrentStartupAndRunningChecksum();

    /**
     * Used to send a Query to LINA to query for interface changes.
     */
    public void sendLinaInterfaceChangesQueryToLina();

    /**
     * Heartbeat sent while cluster registration is in progress.
     */
    void sendClusterRegistrationHeartbeat();

    /**
     * Heartbeat addressed to one node by its id.
     */
    void sendHeartBeatToNodeId(int nodeId);

    /**
     * Used for debugging to print the requestResponseMap
     * Prints contents of the requestResponseMap
     */
    public void printMsgMap();

    /**
     * Used to register the receiver count of unicast message so that all
     * responses for the same can be tracked.
     * @param msgKey
     * @param unicastMsgReceiverCount
     */
    public void setExpectedResponseCountFromMsgDelivery(String msgKey, int unicastMsgReceiverCount);

    /**
     * Used by Response Timeout Checker thread to mark the receiver count
     * to zero for the timeout entry.
     * @param msgKey
     */
    public void updateMsgMapOnMsgDeliveryFailure(String msgKey);

    /**
     * Calls msgRequestResponseMapCdToLina.remove(messageKey) for the given key
     * @param messageKey string to used as key
     */
    public void removeEntry(String messageKey);

    /**
     * Checks whether the entry for "messageKey" in msgRequestResponseMapCdToLina
     * indicates a unicast message or not.
     * @return true if entry indicates unicast message else false
     */
    public boolean isMessageUnicast(String messageKey);

    /**
     * If a DS request is made for message delivery confirmation, register it
     * in MapCdToLina else drop it
     * @param messageKey
     */
    public void removeRequestForMsgDeliveryConfirmation(String messageKey);

    /**
     * Used as workaround to avoid the issue of lastFailoverState not getting
     * handled in LINA resulting in HA reverse config sync.
     * LINA has no provision to clear this state except through this command.
     * Current command will reset this state and ensure that post any full config
     * deploy, HA up or similar config sync, HA does not happen. Post to this, we
     * will also immediately turn back on failover if the nodes are part of HA.
     */
    public void avoidHAReverseConfigSyncByIssuingNoFailoverActive();

    /**
     * Asks for this node itself to be expelled from the cluster, with a status string and a
     * reason.
     */
    void sendClusterNodeExpulsionRequestForSelf(String registrationFailed, String reason);

    /**
     * Asks for the HA standby to be expelled.
     */
    void sendHaNodeExpulsionRequestForStandby(String registrationFailed);

    /**
     * Requests chassis details.
     */
    void requestChassisDetail();

    /**
     * Sends SSP deploy-start to the cluster for the given deployment.
     */
    void sendClusterSspDeployStartMessage(StartDeployment startDepl);

    /**
     * Sends SSP deploy status to the cluster.
     */
    void sendClusterSspDeployStatusMessage(DeploymentStatus ds);

    /**
     * HA active side asks the standby to roll back SSP.
     */
    void sendSspRollbackRequestToHAStandby(DeploymentStatus ds);

    /**
     * HA standby answers the active side's SSP rollback request.
     */
    void sendSspRollbackResponseToHAActive(ClusterSspRollbackInfo clusterSspRollbackInfo);

    /**
     * wrapper for cleanup in lina dir
     * @param sd
     */
    public void cleanupLinaFlash(StartDeployment sd);

    /**
     * Queues a clustering message on the LINA event queue.
     */
    void putMessageToLinaEventQueue(ClusteringMessage clusteringMessage);

    /**
     * @param msg
     * @return true if the msg was put in LINA_EVENTS_TO_CD successfully
     */
    boolean sendResponseMessageToOtherCD(MessageType msg);

    /**
     *
     * @param isMsgDelDeploymentTypeConfirmationTriggeredByCCM
     * @param shouldUpdateRequestResponseMap
     */
    void saveLinaConfigAsStartupConfig(boolean isMsgDelDeploymentTypeConfirmationTriggeredByCCM,
            boolean shouldUpdateRequestResponseMap);

    /**
     *
     * @param msg
     * @return true if the msg was put in LINA_EVENTS_FROM_CD successfully or if it was
     * passed on to size limiter messageHandler
     */
    boolean sendMsg(MessageType msg);

    /**
     * Enables the registration of a cd message handler to provide message specific
     * processing. The handlers are strictly internal to linacommunicator.
     * The handler class is derived as per processMsg parameter passed to registerhandler
     * @param messageType
     * @param messageHandler
     */
    public void registerHandler(String messageType, CdMessageHandler messageHandler);

    /**
     * Removes a handler
     * @param messageType
     */
    public void removeHandler(String messageType);

    /* Builds a configuration message from the given lines. */
    MessageType prepareConfigurationMsg(List<String> arrayList, boolean isBequeath, boolean isFlattenedMessage);

    /**
     * Does nothing by default; implementations that track request/response entries override it.
     */
    public default void updateRequestResponseMapForOutgoingMessage(MessageType request) {
    }
}
