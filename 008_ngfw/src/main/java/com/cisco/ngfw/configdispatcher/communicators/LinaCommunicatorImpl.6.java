package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl
        implements LinaCommunicatorInterface, MsgHandler {
    protected StartDeployment startDeploymentMessage = null;

    private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();

    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);

    /**
     * Parses a LINA config response into a response map and an error map, then turns them into a
     * single FSM trigger. An empty errorDict together with a "success" entry means the deployment
     * succeeded.
     */
    private ResponseTrigger handleConfigResponse(MessageType response) {
        HashMap<String, String> responseDict = new HashMap<String, String>();
        HashMap<String, String> errorDict = new HashMap<String, String>();

        // The original request is looked up through the map, so the matching request must have
        // been registered before this response comes in; the request is parsed once here so the
        // error branch can check it for a cluster node expulsion.
        String marshalledConfigRequest = requestResponseMessageMap
                .getRequestMessage(response).getContent();
        ConfigDataType configRequest = (ConfigDataType) JibxXMLUtility
                .unmarshallMessage(marshalledConfigRequest,
                        ConfigDataType.class);

        try {
            // A response that is not config data shows up as a ClassCastException from this cast,
            // and that exception is what sends control into the error-list branch.
            ConfigDataType configResponse = (ConfigDataType) JibxXMLUtility
                    .unmarshallMessage(response.getContent(),
                            ConfigDataType.class);
            if (configResponse == null) {
                logger.error("Unparseable response from LINA: "
                        + response.getContent());
                errorDict.put("Unparseable response from LINA",
                        response.getContent());
            } else {
                responseDict.put("success",
                        configResponse.getDescription().getString());
                logger.info("LINA Config reponse interpreted correctly");
            }
        } catch (ClassCastException e2) {
            logger.trace("Control reached in ErrorList Block");
            if (configRequest != null) {
                logger.trace("Config Request not NULL");
                responseDict.put("CLUSTER_NODE_EXPULSION_REQUEST",
                        checkIfConfigRequestIsClusterNodeExpulsion(configRequest));
            }

            // The response is not config data, so read it as an error list.
            ErrorListType errorList = (ErrorListType) JibxXMLUtility
                    .unmarshallMessage(response.getContent(),
                            ErrorListType.class);

            // A non-empty error-type list counts as a system error and skips the per-CLI
            // error-info check.
            if (errorList.getErrorTypeList() != null
                    && errorList.getErrorTypeList().size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (ErrorType error : errorList.getErrorTypeList()) {
                    sb.append(error.getCode()
                            + "\n"
                            + error.getDescription().getString() + "\n");
                }
                logger.error("Config System Error reponse from LINA: "
                        + response.getContent());
                errorDict.put("System error ", sb.toString());

            } else {
                logger.debug("LINA error-info response received. Checking if they are actual errors.");

                // Only entries of type "error" with non-empty text are recorded; other error-info
                // entries are not counted as failures.
                for (int i = 0; i < errorList.getConfigFailure()
                        .getErrorInfoList().size(); i++) {
                    CliType responseCliType = (CliType) errorList.getConfigFailure()
                            .getErrorInfoList().get(i);

                    if ((responseCliType.getType().compareTo("error") == 0)
                            && (responseCliType.getString() != null)
                            && !responseCliType.getString().isEmpty()) {
                        // Remember the index of the first failing CLI.
                        if (startDeploymentMessage.getErrorIndex() == -1) {
                            // The error index stays at the first failing CLI id. It is set only
                            // while it still holds -1, so later errors in the same response do not
                            // overwrite it. The CLI id must be a decimal integer, or parseInt
                            // throws NumberFormatException.
                            startDeploymentMessage.setErrorIndex(Integer
                                    .parseInt(responseCliType.getId()));
                            StateStore.getStateStoreInstance()
                                    .saveCurrentDeploy(
                                            startDeploymentMessage);
                        }
                        // Error entries are keyed by their position in the error-info list. For
                        // example, failures at positions 2 and 5 produce the keys "2" and "5".
                        errorDict.put(String.valueOf(i),
                                responseCliType.getString());
                        // An ignored command asks for a switch to the slave state.
                        if (responseCliType
                                .toString()
                                .contains(
                                        "Command ignored, please try again in a few moments")) {
                            // This flag goes into errorDict, but interpretDeploymentResponseDict
                            // checks for SWITCH_TO_SLAVE only in responseDict.
                            errorDict.put("SWITCH_TO_SLAVE", "true");
                        }
                    }
                }
                // An error-info response with no real errors in it is treated as success, and the
                // raw response becomes the success payload.
                if (errorDict.size() == 0) {
                    logger.info("No errors detected in LINA Config response.");
                    responseDict.put("success", response.getContent());
                }

            }
        }
        if (startDeploymentMessage != null) {
            logger.debug("Lina Configuration Successful for "
                    + startDeploymentMessage.getTransactionId());
        }

        logger.trace(StringUtils.serializeStringMap(errorDict));
        logger.trace(StringUtils.serializeStringMap(responseDict));

        return interpretDeploymentResponseDict(responseDict, errorDict,
                response.getContent());
    }

    /**
     * Interprets the response dictionary to convert it into a simple trigger.
     *
     * @param responseDict
     *            The dict with the LINA response.
     * @param errorDict
     *            The dict with any LINA error responses.
     * @param messageContent
     *            The content of the message that will populate the response
     *            trigger.
     *
     * @return A ResponseTrigger, which is the interpretation of the responseDict
     */
    private ResponseTrigger interpretDeploymentResponseDict(
            HashMap<String, String> responseDict,
            HashMap<String, String> errorDict, String messageContent) {
        logger.trace("Response Dict:\n"
                + StringUtils.serializeStringMap(responseDict));
        logger.trace("Error Dict:\n" + StringUtils.serializeStringMap(errorDict));
        logger.trace("Message Content:\n" + messageContent);

        // Each later check replaces the trigger chosen before it, so the order sets priority. From
        // lowest to highest it is: failure or success, then cluster node expulsion, then
        // self-expulsion, then SWITCH_TO_SLAVE. If no check matches, the result is null.
        ResponseTrigger trigger = null;
        // Whenever errors are present, the rollback flag is cleared, so a failed rollback is
        // reported once and is not retried as a rollback.
        if (errorDict.size() > 0) {
            if (isLinaRollbackInProgress()) {
                setLinaRollbackInProgress(false);
                trigger = populateFailedRollbackStatus(
                        startDeploymentMessage, messageContent);
            } else {
                trigger = populateFailedDeploymentStatus(
                        startDeploymentMessage, messageContent);
            }
        } else if (responseDict.containsKey("success")) {
            // On success the rollback flag is cleared as well, so the next response is not read as
            // part of the rollback.
            if (isLinaRollbackInProgress()) {
                setLinaRollbackInProgress(false);
            }

            // Create a SUCCESS trigger.
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.SUCCESS),
                    String.class, messageContent);
        }

        if (responseDict.containsKey("CLUSTER_NODE_EXPULSION_REQUEST")
                && responseDict.get("CLUSTER_NODE_EXPULSION_REQUEST")
                        .compareToIgnoreCase("true") == 0) {
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.CLUSTER_NODE_EXPULSION_RESPONSE));

        }

        // Self-expulsion is consumed once: the flag is reset here before the clean-state trigger
        // is built. The failure message tells whether disabling this unit worked, based on which
        // map has entries.
        if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .isExpulsionForSelf()) {
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .setExpulsionForSelf(false);
            String errorResponseMessage = "";
            if (errorDict.size() > 0) {
                errorResponseMessage += " current unit could not be disabled.";
            } else if (responseDict.containsKey("success")) {
                errorResponseMessage += " current unit is disabled.";
            }
            errorResponseMessage += "Lina Config application was incomplete as unit transitioned to standby. "
                    + "The deployment has to be retried as device has a partial config applied.";
            // The hold-timeout abort flag is cleared before the transition to the clean state.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .setLinaHoldTimeoutAbortAndAppSync(false);
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .setDeploymentFailureMessages(errorResponseMessage);
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                    DeploymentStatus.class,
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                            .getDeploymentStatusForSlaveTransition());

        }
        if (responseDict.containsKey("SWITCH_TO_SLAVE")
                && responseDict.get("SWITCH_TO_SLAVE").compareToIgnoreCase(
                        "true") == 0) {
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.GO_TO_COLD_STATE_DURING_LINA_APPLY));
        }

        return trigger;
    }

    /**
     * Maps a show-command response to a trigger. Any error entry produces FAILURE with the error
     * map attached, before any other key is checked.
     */
    private ResponseTrigger interpretShowResponseDict(
            HashMap<String, String> responseDict,
            HashMap<String, String> errorDict, MessageType messageType) {
        String messageContent = messageType.getContent();
        logger.trace("Response Dict:\n"
                + StringUtils.serializeStringMap(responseDict));
        logger.trace("Error Dict:\n" + StringUtils.serializeStringMap(errorDict));
        logger.trace("Message Content:\n" + messageContent);

        ResponseTrigger trigger = null;
        if (errorDict.size() > 0) {
            HashMapStringWrapper mapWrapper = new HashMapStringWrapper(
                    errorDict);
            return new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.FAILURE),
                    HashMapStringWrapper.class, mapWrapper);
        }
        if (responseDict.containsKey("success")) {
            // Create a SUCCESS trigger.
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.SUCCESS),
                    String.class, messageContent);
        } else if (responseDict.containsKey("show checksum")
                && responseDict.size() == 1) {
            /*
             * Response for "show checksum" request: carries the running
             * checksum.
             */
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.GET_LINA_CHECKSUM_SUCCESS),
                    String.class, responseDict.get("show checksum"));
        } else if (responseDict.containsKey("sh checksum | include Cryptochecksum")
                && responseDict.size() == 1) {
            /*
             * Response to "show checksum | include Cryptochecksum": collect the
             * running checksum and the startup-config checksum.
             */
            HashMap<String, String> resultMap = new HashMap<String, String>();
            resultMap.put("show checksum", responseDict
                    .get("sh checksum | include Cryptochecksum"));

            LinuxSystemCommand systemCmd = new LinuxSystemCommand();
            // The startup-config checksum is read from disk. If the grep fails or the pattern does
            // not match, the running checksum is used in its place, so both entries are always
            // present.
            LinuxSystemCommand.CommandResult result = systemCmd
                    .systemCmdWithOutput("grep \"Cryptochecksum:\" /mnt/disk0/.private/startup-config");
            if (result.exitValue == 0) {
                String startupChecksum = result.outputStr;
                Pattern pattern = Pattern
                        .compile("Cryptochecksum:\\s*([^\\n]*)");
                Matcher matcher = pattern.matcher(startupChecksum);
                if (matcher.find()) {
                    resultMap.put("show startup-config", matcher.group(1));
                } else {
                    resultMap.put(
                            "show startup-config",
                            responseDict
                                    .get("sh checksum | include Cryptochecksum"));
                }

            } else {
                resultMap.put("show startup-config", responseDict
                        .get("sh checksum | include Cryptochecksum"));
            }
            // The original response entries are added last, so a key in responseDict overwrites a
            // value already placed in resultMap under the same key.
            resultMap.putAll(responseDict);
            HashMapStringWrapper wrapper = new HashMapStringWrapper(resultMap);
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.STARTUP_CHECKSUM),
                    HashMapStringWrapper.class, wrapper);
        } else {
            /*
             * Response describing the HA / clustering state; the deployment
             * mode is determined from it.
             */
            if (responseDict.containsKey("Failover Mode")
                    && responseDict.get("Failover Mode").equals("LEGACY_HA")
                    && responseDict.containsKey("HA status")
                    && responseDict.get("HA status").equals("On")) {
                // In HA mode ACTIVE_STANDBY must be present, otherwise this call throws
                // NullPointerException. Any state other than Negotiation or Active is treated as
                // standby.
                if (responseDict.get("ACTIVE_STANDBY").equals("Negotiation")) {
                    // in this case creating a trigger that will do a delayed
                    // Reentry into Cold State.
                    logger.debug("Negotiation state encountered. Will re-enter Cold State with a trigger that will do a delayed start");
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.GOTO_COLD_STATE_WITH_DELAY));
                } else if (responseDict.get("ACTIVE_STANDBY").equals("Active")) {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.ACTIVE_HA_MODE));
                } else {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.STANDBY_HA_MODE));
                }
            } else if (responseDict.containsKey("Clustering Status")
                    && responseDict.get("Clustering Status").equals("true")) {
                // When clustering is on, Clustering Mode must be present. Any value other than
                // MASTER is treated as a slave.
                if (responseDict.get("Clustering Mode").equals("MASTER")) {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.CLUSTER_MASTER_MODE));
                } else {
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MODE));
                }
            } else {
                trigger = new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.SINGLE_MANAGED_MODE));
            }
            // Also update the information in DeploymentInfo
            updateDeploymentInfo(responseDict);
        }

        return trigger;
    }

    /*
     * Updates the DeploymentInfo VO from the show response
     */
    private void updateDeploymentInfo(HashMap<String, String> responseDict) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        deploymentInfo.setUpdated(true);

        if (responseDict.containsKey("Failover Mode")
                && responseDict.get("Failover Mode").equals("LEGACY_HA")
                && responseDict.containsKey("HA status")
                && responseDict.get("HA status").equals("On")) {
            // This assert runs only when assertions are enabled. Without them, a missing
            // ACTIVE_STANDBY causes a NullPointerException on the next line.
            assert (null != responseDict.get("ACTIVE_STANDBY"));

            if (responseDict.get("ACTIVE_STANDBY").equals("Active")) {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.HA_ACTIVE);
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_ACTIVE);
                deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                deploymentInfo.setClusterShowClusterInfoVariables(
                        "Cluster Masters Node Name",
                        responseDict.get("HA_NODE_ROLE"));
            } else {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.HA_STANDBY);
                // On a standby unit the active node is the opposite role. For example,
                // HA_NODE_ROLE "Primary" gives "Secondary". HA_NODE_ROLE must be present here.
                String masterNode = responseDict.get("HA_NODE_ROLE").equals(
                        "Primary") ? "Secondary" : "Primary";
                deploymentInfo.setClusterShowClusterInfoVariables(
                        "Cluster Masters Node Name", masterNode);
                switch (responseDict.get("ACTIVE_STANDBY")) {
                case "App Sync":
                    deploymentInfo
                            .setHaNodeState(HaNodeState.HA_STATE_STANDBY_APPSYNC);
                    // A missing IS_NODE_REJOIN is treated the same as "true", which marks HA setup
                    // as in progress.
                    if (responseDict.get("IS_NODE_REJOIN") == null
                            || responseDict.get("IS_NODE_REJOIN").equals("true")) {
                        deploymentInfo.setHaSetupInProgress(true);
                    }

                    if (responseDict.get("NEED_TO_SEND_SLAVE_FAILED") != null
                            && responseDict.get("NEED_TO_SEND_SLAVE_FAILED")
                                    .equals("true")) {
                        deploymentInfo
                                .setNodeStateForFmc(HaNodeState.HA_STATE_PEER_FAILED);
                        break;
                    }
                    deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                    break;
                case "Sync Config":
                    deploymentInfo
                            .setHaNodeState(HaNodeState.HA_STATE_STANDBY_CONFIG);
                    deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                    break;
                case "Standby Ready":
                    /*
                     * Fall-through case - no break statements inBetween. Want
                     * both of these identical.
                     */
                case "Standby":
                    deploymentInfo
                            .setHaNodeState(HaNodeState.HA_STATE_STANDBY);
                    deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                    break;
                default:
                    // HA peer state which we were unable to determine. Using
                    // Standby as default.
                    deploymentInfo
                            .setHaNodeState(HaNodeState.HA_STATE_STANDBY);
                    deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                    break;
                }
            }
            if (responseDict.containsKey("NODE_ID")) {
                // NODE_ID must be a decimal integer, or parseInt throws NumberFormatException.
                int nodeId = Integer
                        .parseInt(responseDict.get("NODE_ID"));
                deploymentInfo.setNodeId(nodeId);
                logger.debug("Setting own nodeId as: " + nodeId);
            } else {
                logger.error("Unable to extract nodeId from show failover\n");
            }
        } else if (responseDict.containsKey("Clustering Status")
                && responseDict.get("Clustering Status").equals("true")) {
            assert (null != responseDict.get("Clustering Mode"));

            if (responseDict.get("Clustering Mode").equals("MASTER")) {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.CLUSTER_MASTER);
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_ACTIVE);
            } else {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_STANDBY);
            }
            if (responseDict.containsKey("NODE_ID")) {
                int nodeId = Integer
                        .parseInt(responseDict.get("NODE_ID"));
                deploymentInfo.setNodeId(nodeId);
                logger.trace("Setting nodeId as:" + nodeId);

            } else {
                logger.error("Unable to extract nodeId from show failover\n");
            }
        } else {
            deploymentInfo
                    .setDeploymentMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);
            deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_DISABLED);
            // A single device is always given node id 255.
            deploymentInfo.setNodeId(255);

        }
    }

    /**
     * Sets up the two-node HA name mapping: id 0 is Primary and id 1 is Secondary. The mapping is
     * written only when the own NODE_ID is 0 or 1, but the node count is set to 2 in every case.
     */
    private void updateDeploymentInfoForHaDeployment(HashMap<String, String> returnDict) {

        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

        deploymentInfo.setNumberOfNodes(2);
        String nodeId = returnDict.get("NODE_ID");

        // With assertions disabled, a missing NODE_ID causes a NullPointerException on the next
        // line.
        assert (nodeId != null);

        if (nodeId.equals("0") || nodeId.equals("1")) {
            deploymentInfo.setClusteringMapNodeIdToNodeName("1", "Secondary");
            deploymentInfo.setClusteringMapNodeNameToNodeId("Secondary", "1");
            deploymentInfo.setClusteringMapNodeIdToNodeName("0", "Primary");
            deploymentInfo.setClusteringMapNodeNameToNodeId("Primary", "0");
        } else {
            logger.error("Node Id is not valid for HA Deployment");
        }
    }
}
