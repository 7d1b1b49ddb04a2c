package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ClusterNodeInfo;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoOutput;
import com.cisco.ngfw.cd.parsers.ShowFailoverOutput;
import com.cisco.ngfw.cd.parsers.ShowIpAddrOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfOutput;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.utils.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentHelper {

    private static Logger logger = Logger.getLogger(DeploymentHelper.class);

    /**
     * Sends only show running-config failover to lina.
     *
     * @param context
     * @throws MessageHandlerException
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public static Map<String, Object> determineBreakLinaApplyFailure(Context context) throws MessageHandlerException,
            TimeoutException, InterruptedException {
        // The failover configuration is the only command sent, so the response map holds at most
        // that one command's output.
        CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();
        Map<String, Object> showResponseMap = null;
        String[] SHOW_RUNNING_CONFIG_COMMANDS = { Constants.SHOW_RUNNING_CONFIG_FAILOVER };
        boolean flag = false;

        // save copy of any previous commands in context object
        Object linaShowCommandHelperShowCommands = context.get("SHOW_COMMANDS");
        // Remember whether the context already held show commands, so they can be put back after
        // this call.
        if (null != linaShowCommandHelperShowCommands) {
            flag = true;
        }
        // This overwrites SHOW_COMMANDS for the duration of the send. The failover list is also
        // kept under its own key.
        context.put("SHOW_COMMANDS", SHOW_RUNNING_CONFIG_COMMANDS);
        context.put("SHOW_RUNNING_CONFIG_FAILOVER_COMMANDS", SHOW_RUNNING_CONFIG_COMMANDS);

        try {
            showResponseMap = msgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);

            // set back to old commands
            if (flag) {
                // The old value is restored only when one existed and only after a successful
                // send. If there was no earlier value, SHOW_COMMANDS keeps the single failover
                // command. If the send throws, the replaced value stays in place.
                context.put("SHOW_COMMANDS", linaShowCommandHelperShowCommands);
            }
        } catch (MessageHandlerException | InterruptedException e) {
            logger.error("Error while sending show commands", e);
            throw e;
        }

        return showResponseMap;
    }

    /**
     * Each response is parsed by the parser chosen from its own command text, so the output map
     * uses the same keys as the response map.
     */
    private static Map<String, ParseOutput> parseshowResponseMap(Map<String, Object> showResponseMap, Context context)
            throws ShowParserException {
        Map<String, ParseOutput> parseOutputMap = new HashMap<>();
        for (Map.Entry<String, Object> eachCliEntry : showResponseMap.entrySet()) {
            String cli = eachCliEntry.getKey();
            ShowParser showParser = ShowParser.getParser(cli);
            parseOutputMap.put(cli, showParser.parse((String) eachCliEntry.getValue()));
        }
        return parseOutputMap;
    }

    /**
     * Populates and updates HA-state file and context.
     *
     * @param parseOutputMap
     *            map containing result of "show failover" and "show cluster info" or one of them
     * @param context
     * @throws TimeoutException
     * @throws InterruptedException
     */
    @SuppressWarnings("boxing")
    public static boolean updateHaStateFileAndContextObject(Map<String, ParseOutput> parseOutputMap,
            Context context) throws MessageHandlerException, TimeoutException, InterruptedException {
        if (null == parseOutputMap) {
            logger.error("COMMANDS RESPONSE MAP is null");
            return false;
        }

        // The stored HA state is reused so that values set once, such as the pair name and serial
        // number, carry over between refreshes. A new empty state is used only when none is
        // stored.
        HaState haState = refreshAndGetHAStateInfo();
        if (null == haState) {
            haState = new HaState();
        }

        ShowFailoverOutput showFailoverOutput = (ShowFailoverOutput) parseOutputMap.get("show failover");
        ShowClusterInfoOutput showClusterInfoOutput = (ShowClusterInfoOutput) parseOutputMap
                .get("show cluster info");

        // Failover takes precedence. When both failover and clustering report on, only the HA
        // branch runs and the cluster output is ignored.
        if (showFailoverOutput.getFailoverStatus().equals("On")
                || showClusterInfoOutput.isClusteringOn()) {
            if (showFailoverOutput.getFailoverStatus().equals("On")) {
                logger.info("Updating HA-statefile and DeploymentContext for this HA-setup");

                String thisNodeStatus = "", otherNodeStatus = "";
                NodeDetails thisNodeDetails = new NodeDetails();
                NodeDetails mateNodeDetails = new NodeDetails();

                if (showFailoverOutput.getThisNodeInfo() != null) {
                    thisNodeStatus = showFailoverOutput.getThisNodeInfo().getNodeStatus();
                }
                logger.info("HA Node state : this Node Status:" + thisNodeStatus);

                if (showFailoverOutput.getMateNodeInfo() != null) {
                    otherNodeStatus = showFailoverOutput.getMateNodeInfo().getNodeStatus();
                }
                logger.info("HA Node state : other Node Status:" + otherNodeStatus);

                // The default pair name is applied only when the stored name is null or empty. Any
                // existing name is kept.
                if ((null == haState.getPairName()) || (haState.getPairName().equals(""))) {
                    haState.setPairName("NGFW_HA_PAIR");
                }
                if (showFailoverOutput.getThisNodeInfo().getNodeSerialNum() != null) {
                    logger.info("Node serialnumber is[" + showFailoverOutput.getThisNodeInfo().getNodeSerialNum()
                            + "]");
                    // The serial number from the failover output is always put into the context
                    // and the node record. The stored HA state gets it only the first time.
                    context.put("NODE_SERIAL_NUMBER", showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    thisNodeDetails.setNodeSerialNum(showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    // update the serial number only once
                    if (null == haState.getSerialNumber()) {
                        haState.setSerialNumber(showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    }
                }
                if (showFailoverOutput.getMateNodeInfo().getNodeSerialNum() != null) {
                    mateNodeDetails.setNodeSerialNum(showFailoverOutput.getMateNodeInfo().getNodeSerialNum());
                }
                // Any status other than exactly "Active", including an empty one, is treated as
                // standby.
                if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                    /* this node is active */
                    haState.setLinaFsmState(HaNodeState.HA_STATE_ACTIVE);
                    haState.setRuntimeCdMode(EnumeratedDeploymentModes.HA_ACTIVE);
                    thisNodeDetails.setMaster(true);
                    thisNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_ACTIVE.toString());
                } else {
                    haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                    haState.setRuntimeCdMode(EnumeratedDeploymentModes.HA_STANDBY);
                    thisNodeDetails.setMaster(false);
                    thisNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_STANDBY.toString());
                }

                // The mate's state is decided by its own reported status, independently of this
                // node's status.
                if (showFailoverOutput.getMateNodeInfo().getNodeStatus().equals("Active")) {
                    mateNodeDetails.setMaster(true);
                    mateNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_ACTIVE.toString());
                } else {
                    mateNodeDetails.setMaster(false);
                    mateNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_STANDBY.toString());
                }

                /* update node id and cclIp */
                if (showFailoverOutput.getThisNodeInfo().getNodeRole()
                        .equals("Primary")) {
                    // The HA role fixes the node id: Primary is 0 and every other role is 1. The
                    // CCL address is looked up by role name.
                    haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
                    haState.setNodeId(0);
                    thisNodeDetails.setNodeId(0);
                    thisNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP
                            .get(HaState.HA_NODE_ROLE.PRIMARY.toString()));
                    thisNodeDetails.setNodeName(HaState.HA_NODE_ROLE.PRIMARY.toString());

                    // Save the node id of the node that is active/master
                    if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                        // The master id is derived from this node's role and status. For example,
                        // a Primary that is not Active means the mate, node 1, is master. A
                        // Secondary that is Active means node 1 is master.
                        context.put("DC_MASTER_NODE_ID", 0);
                    } else {
                        context.put("DC_MASTER_NODE_ID", 1);
                    }
                } else {
                    haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                    haState.setNodeId(1);
                    thisNodeDetails.setNodeId(1);
                    thisNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(HaState.HA_NODE_ROLE.SECONDARY
                            .toString()));
                    thisNodeDetails.setNodeName(HaState.HA_NODE_ROLE.SECONDARY.toString());

                    // Save the node id of the node that is active/master
                    if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                        context.put("DC_MASTER_NODE_ID", 1);
                    } else {
                        context.put("DC_MASTER_NODE_ID", 0);
                    }
                }

                if (showFailoverOutput.getMateNodeInfo().getNodeRole()
                        .equals("Primary")) {
                    mateNodeDetails.setNodeId(0);
                    mateNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP
                            .get(HaState.HA_NODE_ROLE.PRIMARY.toString()));
                    mateNodeDetails.setNodeName(HaState.HA_NODE_ROLE.PRIMARY.toString());
                } else {
                    mateNodeDetails.setNodeId(1);
                    mateNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(HaState.HA_NODE_ROLE.SECONDARY
                            .toString()));
                    mateNodeDetails.setNodeName(HaState.HA_NODE_ROLE.SECONDARY.toString());
                }

                // The peer app-sync event is recorded before the node records are written.
                updateContextWithPeerAppSyncEvent(context, showFailoverOutput);

                thisNodeDetails.setClusterName(haState.getPairName());
                mateNodeDetails.setClusterName(haState.getPairName());

                try {
                    // If the version read fails, this node's record is saved without a device
                    // version rather than aborting the update.
                    thisNodeDetails.setDeviceVersion(Util.getDeviceSoftwareVersion());
                } catch (IOException e) {
                    logger.error("Failed to fetch current device software version");
                }
                // The mate's version cannot be read locally, so it is taken from the stored node
                // table, keyed by the mate's node id of 0 or 1. If no entry exists, the mate's
                // version is left unset.
                Map<Integer, String> nodeIdToDevVerMap = NodeDetailsDBHandler.getInstance().fetchNodeIdToDevVerMap();
                if (nodeIdToDevVerMap != null && nodeIdToDevVerMap.get(mateNodeDetails.getNodeId()) != null) {
                    mateNodeDetails.setDeviceVersion(nodeIdToDevVerMap.get(mateNodeDetails.getNodeId()));
                }

                // Both HA node records are written together, this node first.
                saveNodeDetailsForHa(context, thisNodeDetails, mateNodeDetails);

            } else {
                /*
                 * When there is no valid information about cluster nodes from "show cluster info",
                 * keep retrying it until it is valid.
                 */
                while (!showClusterInfoOutput.isValidInfo()) {
                    // This loop polls every 30 seconds with no upper bound and blocks the caller
                    // until the cluster output is valid. An interrupted sleep is logged and the
                    // loop keeps polling.
                    logger.info("Checking if show cluster info output is valid : " + showClusterInfoOutput.isValidInfo());
                    try {
                        logger.info("Waiting to re-trigger show cluster info");
                        Thread.sleep(30000);
                    } catch (Exception e) {
                        logger.error("Unable to wait for valid show cluster info");
                    }

                    // A null result keeps the previous, invalid output, so the loop simply tries
                    // again.
                    Map<String, ParseOutput> updatedParseOutputMap = determineDeviceVariables(context);
                    if (null != updatedParseOutputMap) {
                        showClusterInfoOutput = (ShowClusterInfoOutput) updatedParseOutputMap
                                .get("show cluster info");
                    } else {
                        logger.info("Retrying for valid show cluster info");
                    }
                }

                logger.info("Updating HA_STATE file and DeploymentContext for this Cluster-setup");
                // Node records are written from the validated cluster output before the HA state
                // fields are updated from it.
                saveNodeDetailsForCluster(context, showClusterInfoOutput);

                updateHaStateForCluster(haState, showClusterInfoOutput);
                // The master node id arrives as text and is parsed here. Non-numeric text throws
                // NumberFormatException and stops the update before the state is saved.
                context.put("DC_MASTER_NODE_ID", Integer.parseInt(showClusterInfoOutput.getMasterNodeId()));
                // The master's CCL address is converted to its tap NLP form before it is stored in
                // the context.
                updateContextWithCclTapNLPIPOfMaster(context, showClusterInfoOutput.getMasterCclIp());
                updateContextWithPeerAppSyncEvent(context, showClusterInfoOutput);
            }
        } else {
            /* standalone device */
            logger.info("Updating HA-statefile and DeploymentContext for this standalone device");
            // With neither failover nor clustering on, the device is recorded as standalone, and
            // node id 255 marks it in the context.
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
            haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
            haState.setPairName("NGFW_STANDALONE");
            haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);
            context.put("NODE_ID", 255);
        }

        // The context holds the same state object that is saved below, so later changes to either
        // show up in both.
        context.put(StateStore.HA_STATE, haState);
        // Interface details are copied only for a DeploymentContext. Other context types get only
        // the HA fields.
        if (context instanceof DeploymentContext) {
            populateInterfaceDetailsInDeploymentContext(context, parseOutputMap);
        }

        // The return value reflects only whether the HA state was saved. Node-table writes above
        // do not affect it.
        return StateStore.getStateStoreInstance().saveHaState(haState);
    }

    private static void populateInterfaceDetailsInDeploymentContext(Context context,
            Map<String, ParseOutput> parseOutputMap) {
        DeploymentContext deploymentContext = (DeploymentContext) context;
        // Both interface outputs must be present. If either is missing, neither is set, so the two
        // always come from the same run.
        if (parseOutputMap.containsKey("show running-config all monitor-interface")
                && parseOutputMap.containsKey("show interface | include ^Interface")) {
            deploymentContext.setShowIpAddrOutput((ShowIpAddrOutput) parseOutputMap
                    .get("show interface | include ^Interface"));
            deploymentContext.setShowRunMonitorIntfOutput((ShowRunMonitorIntfOutput) parseOutputMap
                    .get("show running-config all monitor-interface"));
        }
    }

    private static void updateContextWithCclTapNLPIPOfMaster(Context ctx, String masterCclIp) {
        String CclTapNlpIpOfMaster = HelperUtils.frameCclTapNLPIP(masterCclIp);
        ctx.put("DC_MASTER_CCL_IP", CclTapNlpIpOfMaster);
    }

    /**
     * Updates the HA state from the unit state of this node in the cluster.
     *
     * @param haState
     * @param showClusterInfoOutput
     */
    private static void updateHaStateForCluster(HaState haState, ShowClusterInfoOutput showClusterInfoOutput) {
        // Unlike the HA path, an empty pair name counts as set here. Only null is replaced by the
        // cluster name.
        if (null == haState.getPairName()) {
            haState.setPairName(showClusterInfoOutput.getClusterName());
        }
        // The node id is always taken from the cluster output, even when this node is missing from
        // the node map.
        haState.setNodeId(Integer.parseInt(showClusterInfoOutput.getThisNodeId()));
        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);

        Map<String, ClusterNodeInfo> clusterNodeInfoMap = showClusterInfoOutput.getNodeIdToInfoMap();
        if (null != clusterNodeInfoMap && clusterNodeInfoMap.containsKey(showClusterInfoOutput.getThisNodeId())) {
            ClusterNodeInfo thisNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getThisNodeId());
            String thisUnitState = thisNodeInfo.getUnitState();
            // @formatter:off
            if (thisUnitState.equalsIgnoreCase("MASTER")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_ACTIVE);
                haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_MASTER);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE_COLD")
                    || thisUnitState.equalsIgnoreCase("SLAVE_APP_SYNC")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY_APPSYNC);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE_CONFIG")
                    || thisUnitState.equalsIgnoreCase("SLAVE_FILESYS")
                    || thisUnitState.equalsIgnoreCase("SLAVE_BULK_SYNC")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY_CONFIG);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            }
            // @formatter:on
            haState.setSerialNumber(thisNodeInfo.getNodeSerialNumber());
        }
    }

    /**
     * Saves the records to nodeDetails table
     *
     * @param context
     * @param thisNodeDetails
     * @param mateNodeDetails
     */

    public static void saveNodeDetailsForHa(Context context, NodeDetails thisNodeDetails, NodeDetails mateNodeDetails) {
        // The list order is this node first, then the mate.
        List<NodeDetails> nodeDetailsList = new ArrayList<>();
        nodeDetailsList.add(thisNodeDetails);
        nodeDetailsList.add(mateNodeDetails);
        NodeDetailsDBHandler.getInstance().updateNodeDetailsTbl(nodeDetailsList);
    }

    public static void saveNodeDetailsForCluster(Context context, ShowClusterInfoOutput showClusterInfoOutput) {
        Map<Integer, String> nodeIdToDevVerMap = NodeDetailsDBHandler.getInstance().fetchNodeIdToDevVerMap();
        // A null context or output clears every row in the node table instead of writing new
        // records.
        if (null == context || null == showClusterInfoOutput) {
            logger.info("updateNodeDetailsForClusterNodes is invoked with context : " + context
                    + " and showClusterInfoOutput : " + showClusterInfoOutput);
            logger.info("Purging old records in nodeDetails tbl");
            NodeDetailsDBHandler.getInstance().deleteAllNodeDetails();
        } else {
            List<NodeDetails> allNodeDetails = getNodeDetailsOfCluster(showClusterInfoOutput, nodeIdToDevVerMap);
            NodeDetailsDBHandler.getInstance().updateNodeDetailsTbl(allNodeDetails);
        }
    }

    private static List<NodeDetails> getNodeDetailsOfCluster(ShowClusterInfoOutput showClusterInfoOutput,
            Map<Integer, String> nodeIdToDevVerMap) {
        List<NodeDetails> nodeDetailsList = new ArrayList<>();
        if (null != showClusterInfoOutput.getNodeIdToInfoMap()
                && !showClusterInfoOutput.getNodeIdToInfoMap().isEmpty()) {
            for (Map.Entry<String, ClusterNodeInfo> nodeInfoMapEntry : showClusterInfoOutput.getNodeIdToInfoMap()
                    .entrySet()) {
                ClusterNodeInfo eachNodeInfo = nodeInfoMapEntry.getValue();
                NodeDetails eachNodeDetails = new NodeDetails();

                // Unit ids must be numeric. A non-numeric id throws NumberFormatException and no
                // records are written.
                Integer nodeId = Integer.parseInt(eachNodeInfo.getUnitId());
                eachNodeDetails.setNodeId(nodeId);
                eachNodeDetails.setNodeName(eachNodeInfo.getUnitName());
                eachNodeDetails.setNodeState(eachNodeInfo.getUnitState());
                eachNodeDetails.setNodeSerialNum(eachNodeInfo.getNodeSerialNumber());
                eachNodeDetails.setCclIp(HelperUtils.frameCclTapNLPIP((eachNodeInfo.getNodeCclIP())));
                // The master flag compares unit id text without regard to case, with no numeric
                // parsing.
                eachNodeDetails.setMaster(eachNodeInfo.getUnitId()
                        .equalsIgnoreCase(showClusterInfoOutput.getMasterNodeId()));
                eachNodeDetails.setClusterName(showClusterInfoOutput.getClusterName());
                // This node's version is read from the device, and every other node's version
                // comes from the stored table. A node with no stored entry keeps no version.
                if (nodeId == Integer.parseInt(showClusterInfoOutput.getThisNodeId())) {
                    try {
                        eachNodeDetails.setDeviceVersion(Util.getDeviceSoftwareVersion());
                    } catch (IOException e) {
                        logger.error("Failed to fetch current device software version");
                    }
                } else if (nodeIdToDevVerMap != null && nodeIdToDevVerMap.get(nodeId) != null) {
                    eachNodeDetails.setDeviceVersion(nodeIdToDevVerMap.get(nodeId));
                }
                nodeDetailsList.add(eachNodeDetails);
            }
        }
        return nodeDetailsList;
    }

    /**
     * Marks this device as standalone in the HA state and the context, then saves the HA state.
     */
    public static boolean updateHaStateFileOnBreak(DeploymentContext context) {
        HaState haState = refreshAndGetHAStateInfo();
        // These are the same standalone values as the non-HA path above. The deployment mode is
        // also updated on the context here.
        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
        haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
        haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
        haState.setPairName("NGFW_STANDALONE");
        haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);

        context.put("NODE_ID", 255);
        context.put(StateStore.HA_STATE, haState);
        context.setDeploymentMode(haState.getRuntimeCdMode());

        return StateStore.getStateStoreInstance().saveHaState(haState);
    }

}
