/*
 * Declares the commands a communicator implementation must accept for its module. These cover
 * config apply, checksums, loading and saving startup config, cluster and HA node control, and
 * per-application apply, finalize and rollback requests. They also cover heartbeats and tracking
 * of messages by String id. Of the methods declared here, only initializeStartDeployment,
 * isMessageUnicast and sendResponseMessageToOtherCD return boolean; all others return void, so
 * their outcome does not come back through the call.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;

public interface LinaCommunicatorInterface extends CommunicatorInterface {

    void executeLinaCommand(String linaCommand);

    void getDeploymentMode();

    boolean initializeStartDeployment(StartDeployment startDeploymentMessage);

    void applyLinaConfig(StartDeployment startDeploymentMessage);

    void getLinaConfigChecksum();

    void loadLinaStartupConfig();

    void clearFailoverOnStandby(String [] linaSecondaryContexts);

    void saveLinaConfigAsStartupConfig();

    void sendClusterRegistrationRequest();

    /**
     * This overload and the no-argument one below must both be implemented; the two boolean flags
     * are the only input that separates them.
     */
    void sendClusterNodeStatusHoldRequest(boolean atLeastOneValidCCMParamInStartDeploymentMsg, boolean isDeploymentInProgress);

    void sendClusterNodeStatusHoldRequest();

    void sendClusterNodeStatusReleaseRequest();

    void sendClusterNodeExpulsionRequest(String nodeId);

    void sendFileCopyRequest(String tarBallName);

    void startConfigurationSequence();

    /**
     * The payload bitmap is a boxed Long, as in the rollback request below, so the type admits
     * null as well as a number. Apply and rollback take the same four parameter types, while
     * finalize leaves out the bitmap.
     */
    void sendClusterAppConfigApplyRequest(String appName,
                                          AddressType masterAddress,
                                          AddressType myAddress,
                                          Long ccmPayloadBitmap);

    void sendClusterAppConfigFinalizeRequest(String appName, AddressType masterAddress, AddressType myAddress);

    /**
     * Takes two ints, the first named i and the second appId; unlike the apply, finalize and
     * rollback requests, it takes no application name or addresses.
     */
    void sendClusterAppSyncDone(int i, int appId);

    void sendClusterEndConfigSequence(AddressType masterAddress, AddressType myAddress);

    void sendClusterAppConfigRollbackRequest(String appName, AddressType masterAddress, AddressType myAddress,
                                             Long ccmPayloadBitmap);

    /**
     * Each of the four slave responses carries only a boolean operation status, so no failure
     * detail passes through this interface.
     */
    void sendClusterSlaveAppConfigApplyResponse(boolean isOperationStatusSuccess);

    void sendClusterSlaveAppConfigFinalizeResponse(boolean isOperationStatusSuccess);

    void sendClusterSlaveAppConfigRollbackResponse(boolean isOperationStatusSuccess);

    void sendClusterSlaveAppUnArchiveResponse(boolean isOperationStatusSuccess);

    void getCurrentStartupAndRunningChecksum();

    void sendLinaInterfaceChangesQueryToLina();

    void sendClusterRegistrationHeartbeat();

    void sendHeartBeatToNodeId(int nodeId);

    void printMsgMap();

    /**
     * These message-map methods all key entries by a String id; removeEntry's parameter is named
     * for a deployment id but has the same String type.
     */
    void setExpectedResponseCountFromMsgDelivery(String msgId, int expectedNoOfResponse);

    void updateMsgMapOnMsgDeliveryFailure(String msgID);

    void removeEntry(String depId);

    boolean isMessageUnicast(String msgId);

    void removeRequestForMsgDeliveryConfirmation(String msgId);

    void avoidHAReverseConfigSyncByIssuingNoFailoverActive();

    void sendClusterNodeExpulsionRequestForSelf(String nodeId, String trigger);

    void sendHaNodeExpulsionRequestForStandby(String nodeId);

    void requestChassisDetail();

    void sendClusterSspDeployStartMessage(StartDeployment startDeployment);

    void sendClusterSspDeployStatusMessage(DeploymentStatus deploymentStatus);

    void sendSspRollbackRequestToHAStandby(DeploymentStatus response);

    void sendSspRollbackResponseToHAActive(ClusterSspRollbackInfo response);

    void cleanupLinaFlash(StartDeployment startDeployment);

    void putMessageToLinaEventQueue(ClusteringMessage clusteringMessage);

    boolean sendResponseMessageToOtherCD(MessageType message);

    /**
     * Overload of the no-argument save above, taking two flags that the no-argument form cannot
     * pass.
     */
    void saveLinaConfigAsStartupConfig(boolean saveConfig, boolean copyToFlashAndStandby);
}
