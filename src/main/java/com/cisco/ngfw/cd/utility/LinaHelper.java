/*
 * Builds and sends configuration requests for LINA, reads flash-file listings from the database,
 * tracks the HA node state that LINA reports, and decides whether a failed deployment needs a
 * rollback. prepareConfigurationMsg turns a list of CLI strings into a marshalled
 * CONFIG_XML_REQUEST message. sendConfigXML sends the request held by a DeploymentContext and
 * passes the reply to DeploymentHelper. Node-state messages are parsed through DeploymentHelper.
 * updateLinaStatusandHAStore maps the state through getDeploymentModeFromNodeState and writes it
 * into the HaState kept by the StateStore singleton. isRollbackRequired reads the policy database
 * using the chunk and error indexes held in the context, and answers true whenever that lookup
 * cannot be completed.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.data.PolicyRollbackInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Helper class for LINA configuration related methods
 */
public class LinaHelper {
    private static Logger logger = Logger.getLogger(LinaHelper.class);

    /**
     * Passes processResponse as true and delegates, so the request ends up with the "merge" config
     * action.
     */
    public static MessageType prepareConfigurationMsg(final List<String> config_clis, boolean purgeHitCount) {
        return prepareConfigurationMsg(config_clis, true, purgeHitCount);
    }

    /**
     * Delegates with the config action fixed to "merge".
     */
    public static MessageType prepareConfigurationMsg(final List<String> config_clis, boolean processResponse,
            boolean purgeHitCount) {
        return prepareConfigurationMsg(config_clis, "merge", processResponse, purgeHitCount);
    }

    /**
     * Each command becomes a CliType whose id is its position as a string, so ["a","b"] gives ids
     * "0" and "1". An empty list yields a request with an empty CLI list. The request always
     * carries errors set to "continue" and the given config action.
     */
    public static MessageType prepareConfigurationMsg(final List<String> config_clis, String configAction,
            boolean processResponse, boolean purgeHitCount) {
        ConfigDataType configDataType = new ConfigDataType();
        int cli_id = 0;
        ArrayList<CliType> clis = new ArrayList<CliType>();
        for (String command : config_clis) {
            CliType cli = new CliType();
            // Post-increment makes the first id "0" and keeps the ids in list order.
            cli.setId(Integer.toString(cli_id++));
            cli.setString(command);
            clis.add(cli);
        }
        // The purge flag is only set when requested; otherwise the attribute is left unset rather
        // than set to "false".
        if (purgeHitCount)
            configDataType.setPurgeHitcount("true");
        configDataType.setCliList(clis);
        configDataType.setConfigAction(configAction);
        configDataType.setErrors("continue");

        MessageType configurationMsg = new MessageType();
        // The content is the JiBX-marshalled XML of configDataType, and the name
        // CONFIG_XML_REQUEST labels the message type.
        configurationMsg.setContent(JibxXMLUtility.marshallMessage(configDataType));
        configurationMsg.setName("CONFIG_XML_REQUEST");
        logger.debug(StringUtils.getPrintableMessage(configurationMsg,
                "Configuration Message to LINA from ConfigDispatcher:"));

        return configurationMsg;
    }

    /**
     * Sends through the handler for LINA_CONFIGURATION_REQ_MESSAGE, using the context as its only
     * input. It returns whatever DeploymentHelper.handleConfigResponse derives from the
     * CONFIG_XML_RESPONSE entry of the reply map. Every exception is logged and rethrown
     * unchanged, so callers still see the original type. A null reply map ends up in the generic
     * Exception branch as a NullPointerException.
     */
    public static String sendConfigXML(final DeploymentContext context)
            throws InterruptedException, MessageHandlerException, Exception {

        try {
            CdMessageHandler cdMessageHandler = CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();

            Map<String, Object> configXMLResponseMap = null;
            // -1: wait for the response without a timeout
            configXMLResponseMap = cdMessageHandler.sendCommandAndGetResponse(context, -1);

            // Extract response
            MessageType messageType = (MessageType) configXMLResponseMap
                    .get("CONFIG_XML_RESPONSE");
            // If the map has no CONFIG_XML_RESPONSE entry, null is passed on to
            // handleConfigResponse.
            return DeploymentHelper.handleConfigResponse(context, messageType);
        } catch (MessageHandlerException mhe) {
            logger.error("Exception occurred in sendConfigXML due to", mhe);
            throw mhe;
        } catch (InterruptedException ie) {
            logger.error("Exception occured in sendConfigXML due to ", ie);
            throw ie;
        } catch (Exception e) {
            logger.error("Exception occurred in sendConfigXML due to ", e);
            throw e;
        }
    }

    /**
     * Method to get files from Running config
     * 
     * @return
     */
    public static List<LinaFileInfo> getFilesFromCurrentFlash() {
        // Each call opens its own session, and the finally block closes it whether the query
        // succeeds or fails.
        Session session = AppLauncher.getSessionFactory().openSession();
        List<LinaFileInfo> filesFromCurentFlash = null;
        try {
            session.beginTransaction();

            // HQL over the CurrentFlashContents entity; the raw result list is assigned to
            // List<LinaFileInfo> without a type check.
            Query query = session.createQuery("from CurrentFlashContents");
            filesFromCurentFlash = query.list();
            session.disconnect();

        } catch (Throwable ex) {
            // Any Throwable is logged and swallowed, so the method returns null instead of
            // throwing; callers must handle a null list.
            logger.error(ex);
        } finally {
            session.close();
        }
        return filesFromCurentFlash;
    }

    /**
     * Method to get files from Startup config
     * 
     * @return
     */
    public static List<LinaFileInfo> getFilesFromStartupFlash() {
        // Same flow as getFilesFromCurrentFlash, but queries the StartupFlashContents entity. It
        // returns null on any error.
        Session session = AppLauncher.getSessionFactory().openSession();
        List<LinaFileInfo> filesFromCurentFlash = null;
        try {
            session.beginTransaction();

            Query query = session.createQuery("from StartupFlashContents");
            filesFromCurentFlash = query.list();
            session.disconnect();

        } catch (Throwable ex) {
            logger.error(ex);
        } finally {
            session.close();
        }
        return filesFromCurentFlash;
    }

    /**
     * Forwards the node-state event to CCM when it is addressed to this node, or when it reports
     * the standby state even if it is addressed elsewhere. Other messages are only debug-logged.
     * Parse and send failures are logged, never thrown.
     */
    public static void sendNodeStatusToCCM(MessageType msg) {
        ClusteringMessage clusteringMessage = null;
        try {
            clusteringMessage = DeploymentHelper.parseclusteringMessage(msg);
            if (DeploymentHelper.isMessageForMe(clusteringMessage)
                    || clusteringMessage.getState() == HaNodeState.HA_STATE_STANDBY.getStatusValue()) {
                DeploymentHelper.getMsgRouter().getCcmCommunicator().sendNodeStateEventMessage(clusteringMessage, true);
            } else {
                logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage,
                        "NodeStatus message not meant for this node"));
            }
        } catch (Exception e) {
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }

    }

    /**
     * Method to parse and update the lina status
     * 
     * @param clusteringMessage
     *            - CCM NodeStatus response from LINA
     * @param context
     */
    public static void updateLinaStatusandHAStore(ClusteringMessage clusteringMessage, DeploymentContext context) {
        // Acts only on messages addressed to this node. The runtime CD mode is replaced only when
        // the state maps to a mode. The LINA FSM state is always recorded, and the HaState is
        // saved before the context is touched. With a non-null context, node id 0 sets
        // LINA_HA_PRIMARY_SUCCESS and node id 1 sets LINA_HA_SECONDARY_SUCCESS; any other id
        // leaves the status unchanged.
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        if (DeploymentHelper.isMessageForMe(clusteringMessage)) {
            logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage,
                    "NodeStatus msg is meant for this node. Updating HaStateFile"));
            EnumeratedDeploymentModes dMode = LinaHelper
                    .getDeploymentModeFromNodeState(clusteringMessage.getState());
            // States other than active, standby and disabled map to null, and the previously
            // stored runtime mode is kept.
            if (dMode != null) {
                haState.setRuntimeCdMode(dMode);
            }
            haState.setLinaFsmState(HaNodeState.getHaNodeStateEnumFromState(clusteringMessage.getState()));
            stateStore.saveHaState(haState);
            if (context != null) {
                if (haState.getNodeId() == 0) {
                    context.setLinaConfigStatus("LINA_HA_PRIMARY_SUCCESS");
                } else if (haState.getNodeId() == 1) {
                    context.setLinaConfigStatus("LINA_HA_SECONDARY_SUCCESS");
                }
            }
        } else {
            logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage,
                    "NodeStatus msg is not meant for this node. Not updating HaStateFile"));
        }
    }

    /**
     * Method to get Enumerated deployment mode from the node state
     * 
     * @param NodeState
     * @return
     */
    public static EnumeratedDeploymentModes getDeploymentModeFromNodeState(int NodeState) {
        // Loads the persisted HaState on each call to read the bootstrap state. Active maps to
        // CLUSTER_MASTER when the bootstrap state is CLUSTER_PAIRED, and to HA_ACTIVE otherwise.
        // Standby maps to CLUSTER_SLAVE or HA_STANDBY in the same way. Disabled maps to
        // SINGLE_DEVICE_MODE, and any other state returns null.
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        HaState.HA_BOOTSTRAP_STATE bootstrapState = haState.getHaBootstrapState();
        EnumeratedDeploymentModes dMode = null;
        if (HaNodeState.HA_STATE_ACTIVE == HaNodeState.getHaNodeStateEnumFromState(NodeState)) {
            if (bootstrapState == HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED) {
                dMode = EnumeratedDeploymentModes.CLUSTER_MASTER;
            } else {
                dMode = EnumeratedDeploymentModes.HA_ACTIVE;
            }
        } else if (HaNodeState.HA_STATE_STANDBY == HaNodeState.getHaNodeStateEnumFromState(NodeState)) {
            if (bootstrapState == HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED) {
                dMode = EnumeratedDeploymentModes.CLUSTER_SLAVE;
            } else {
                dMode = EnumeratedDeploymentModes.HA_STANDBY;
            }
        } else if (HaNodeState.HA_STATE_DISABLED == HaNodeState.getHaNodeStateEnumFromState(NodeState)) {
            dMode = EnumeratedDeploymentModes.SINGLE_DEVICE_MODE;
        }
        return dMode;
    }

    /**
     * Returns UNINITIALIZED if the message cannot be parsed or its state cannot be converted. The
     * inner try keeps a failed conversion apart from a failed parse; the conversion failure is
     * logged without its stack trace.
     */
    public static HaNodeState getHaNodeState(MessageType message) {
        ClusteringMessage clusteringMessage = null;
        HaNodeState nodeStateInMessage = HaNodeState.UNINITIALIZED;
        try {
            clusteringMessage = DeploymentHelper.parseclusteringMessage(message);
            try {
                nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(clusteringMessage.getState());
            } catch (Exception e) {
                logger.error("Exception while getting the state");
            }

        } catch (Exception e) {
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }

        return nodeStateInMessage;
    }

    /**
     * Looks up the PolicyRollbackInfo row for the current chunk and error in the policy database
     * at the relocated path, and returns its flag. A null context, a failed connect, a failed
     * lookup or a null row all fall through to return true.
     */
    public static boolean isRollbackRequired(DeploymentContext context) {
        logger.info("Checking whether rollback is required or not");
        if (context != null) {
            DeploymentDbHandler deploymentDbHandler = new DeploymentDbHandler();
            String dbName = Util.relocate(context.getPolicyDbPath());
            try {
                deploymentDbHandler.connect(dbName);
                int errorIndex = context.getLinaErrorIndex();
                // Uses the chunk before the current index; for example, current index 3 with error
                // index 5 looks up (2, 5).
                int chunkIndex = context.getLinaCurrentIndex() - 1;

                PolicyRollbackInfo policyRollbackInfo = deploymentDbHandler
                        .getPolicyRollbackInfoTableContent(chunkIndex, errorIndex);
                // A null row makes toString throw here; the catch turns that into the default true
                // result.
                logger.debug("PolicyRollbackInfo : " + policyRollbackInfo.toString());
                return policyRollbackInfo.isRollbackRequired();
            } catch (Exception e) {
                logger.error("Exception", e);
            } finally {
                // Runs on both the return path and the exception path, so the connection is
                // released either way.
                deploymentDbHandler.disconnect();
            }
        }
        // If any exception/error condition happens then return true(We
        // will rollback before proceeding)
        logger.debug("Returning roolback required as true due to db connection issue");
        // Reached only when no row was read, so the default is to roll back.
        return true;
    }
}
