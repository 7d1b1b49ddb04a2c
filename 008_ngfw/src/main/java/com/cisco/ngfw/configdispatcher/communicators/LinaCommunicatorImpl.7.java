package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.parsers.ShowChassisDetailOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl
        extends AbstractCommunicatorImpl
        implements LinaCommunicatorInterface, MsgHandler {
    /**
     * Shared and compiled once; a compiled Pattern is immutable and can serve several threads,
     * each using its own Matcher.
     */
    public static final Pattern IN_STATE_MASTER_PATTERN = Pattern.compile("in state MASTER\\s*$", Pattern.MULTILINE);

    private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();
    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);

    /**
     * Parses the output of a Lina CLI command into a key/value map.
     * Returns null for "show chassis detail", whose result is sent on directly.
     *
     * @param command  the CLI command that was executed
     * @param response the output of the command
     */
    public HashMap<String, String> interpretResponse(String command, String response) {
        Pattern pattern;
        Matcher matcher;
        HashMap<String, String> returnDict = new HashMap<String, String>();
        String matchedString; // Temp variable to hold matched string from regex
        switch (command) {
            case "show mode":
                pattern = Pattern.compile("Security context mode: (\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("mode", matcher.group(1));
                }
                break;
            case "show failover":
                pattern = Pattern.compile("Failover (\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("HA status", matcher.group(1));
                }
                pattern = Pattern.compile("Failover unit (\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("HA unit", matcher.group(1));
                }

                // When "show failover" has no "Failover Mode:" line, LEGACY_HA is assumed.
                pattern = Pattern.compile("Failover Mode\\:\\s+(\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("Failover Mode", matcher.group(1));
                } else {
                    // Default should be LEGACY_HA unless otherwise specified
                    returnDict.put("Failover Mode", "LEGACY_HA");
                }
                pattern = Pattern.compile("This host:\\s+([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    matchedString = matcher.group(1);
                    // Order matters because the tests are substring checks: Active is tested
                    // first, and plain "Standby" is tested only after "Standby Ready" and "Bulk
                    // Sync", excluding "Cold Standby".
                    if (matchedString.contains("Active")) {
                        returnDict.put("ACTIVE_STANDBY", "Active");
                    } else if (matchedString.contains("App Sync")) {
                        returnDict.put("ACTIVE_STANDBY", "App Sync");
                    } else if (matchedString.contains("Sync Config")) {
                        returnDict.put("ACTIVE_STANDBY", "Sync Config");
                    } else if (matchedString.contains("Standby Ready")
                            || matchedString.contains("Bulk Sync")) {
                        returnDict.put("ACTIVE_STANDBY", "Standby Ready");
                    } else if (matchedString.contains("Standby")
                            && !matchedString.contains("Cold Standby")) {
                        returnDict.put("ACTIVE_STANDBY", "Standby");
                    } else if (matchedString.contains("Negotiation")) {
                        returnDict.put("ACTIVE_STANDBY", "Negotiation");
                    } else {
                        // Set to App Sync state for now if other state is encountered
                        logger.error("Unable to match Active/Standby in string ="
                                + matchedString + "\nSetting State to "
                                + "App Sync");
                        returnDict.put("ACTIVE_STANDBY",
                                "App Sync");
                        // Only the unmatched-state fallback sets IS_NODE_REJOIN, and it always
                        // sets it to "false"; NEED_TO_SEND_SLAVE_FAILED is set only when that host
                        // string also contains "Failed".
                        returnDict.put("IS_NODE_REJOIN", "false");
                        if (matchedString.contains("Failed")) {
                            returnDict.put("NEED_TO_SEND_SLAVE_FAILED",
                                    "true");
                        }
                    }
                    // If the text names neither role, NODE_ID and HA_NODE_ROLE stay unset, which
                    // the serial-number mapping below depends on.
                    if (matchedString.contains("Primary")) {
                        returnDict.put("NODE_ID", "0");
                        returnDict.put("HA_NODE_ROLE", "Primary");
                    }
                    if (matchedString.contains("Secondary")) {
                        returnDict.put("NODE_ID", "1");
                        returnDict.put("HA_NODE_ROLE", "Secondary");
                    }
                    // This runs with the partly filled map, before the other-host and
                    // serial-number sections add to it.
                    updateDeploymentInfoForHaDeployment(returnDict);
                }

                pattern = Pattern.compile("Other host:\\s+([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    matchedString = matcher.group(1);
                    if (matchedString.contains("App Sync")) {
                        // The mate's node id stays -1 when its line names neither Primary nor
                        // Secondary, and that -1 is passed on in the App Sync message.
                        int nodeId = -1;
                        if (matchedString.contains("Primary")) {
                            nodeId = 0;
                        }
                        if (matchedString.contains("Secondary")) {
                            nodeId = 1;
                        }
                        ClusteringMessage appSyncMsg = HelperUtils
                                .getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC, nodeId);
                        putMessageToLinaEventQueue(appSyncMsg);
                    } else {
                        logger.debug("Other host is not in App sync. "
                                + "Clearing App sync clustering message");
                        // Once other node is not in "App Sync" state, reset the App Sync
                        // clustering message
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                                .setAppSyncClusteringMsg(null);

                        String thisHostStatus = returnDict.get("ACTIVE_STANDBY");
                        logger.debug("Node Status is: This Host :" + thisHostStatus
                                + " Other Host Status:" + matchedString);
                        // thisHostStatus is null when the response has no "This host:" line, and
                        // then this equals call throws; the paired-state branch needs this host
                        // Active with the mate Standby Ready, or the reverse.
                        if ((thisHostStatus.equals("Active")
                                && matchedString.contains("Standby Ready"))
                                ||
                                (thisHostStatus.equals("Standby Ready")
                                        && matchedString.contains("Active"))) {
                            logger.debug("Hence resetting HA Sync in Progress related flags");
                            DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
                            HelperUtils.updateHaStateToPairedState();
                        } else if (matchedString.contains("Failed")
                                || matchedString.contains("Cold Standby")
                                || matchedString.contains("Active")
                                || matchedString.contains("Negotiation")) {
                            logger.debug("Resetting HA Sync in Progress flag when the other node is"
                                    + " in one of the pre-app-synch states");
                            DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
                        }
                    }

                }

                // Map the node ids of this host and its mate to their serial numbers and roles
                pattern = Pattern.compile("Serial Number:\\s+([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    matchedString = matcher.group(1);
                    // The serial line is expected as "Ours <serial>, Mate <serial>"; with no comma
                    // the split has one element and reading index 1 below throws
                    // ArrayIndexOutOfBoundsException.
                    String[] serialNumbersOfPeers = matchedString.split(",");
                    pattern = Pattern.compile("Ours\\s+([^\\n]*)");
                    // The ours/mate split assumes "Ours" comes before the comma and "Mate" after
                    // it.
                    Matcher serialNumberMatcher = pattern.matcher(serialNumbersOfPeers[0]);
                    DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
                    if (serialNumberMatcher.find()) {
                        logger.trace("Found This Host's serial number");
                        deploymentInfo
                                .setClusteringMapNodeIdToAttribs(
                                        returnDict.get("NODE_ID"),
                                        serialNumberMatcher.group(1),
                                        returnDict.get("HA_NODE_ROLE"));
                    }
                    pattern = Pattern.compile("Mate\\s+([^\n]*)");
                    serialNumberMatcher = pattern.matcher(serialNumbersOfPeers[1]);
                    if (serialNumberMatcher.find()) {
                        logger.trace("Found Mate's serial number");
                        // NODE_ID and HA_NODE_ROLE are set only when "This host:" named Primary or
                        // Secondary, and are null otherwise, so these equals calls throw; the mate
                        // always gets the opposite id and role, e.g. our "0"/Primary makes the
                        // mate "1"/Secondary.
                        String mateNodeId = returnDict.get("NODE_ID")
                                .equals("0") ? "1" : "0";
                        String mateHaNodeRole = returnDict
                                .get("HA_NODE_ROLE").equals("Primary")
                                        ? "Secondary"
                                        : "Primary";
                        deploymentInfo.setClusteringMapNodeIdToAttribs(mateNodeId, serialNumberMatcher.group(1),
                                mateHaNodeRole);
                    }
                    logger.debug("HA Node Id to SerialNumber and NodeName Pair mapping: "
                            + deploymentInfo.printClusteringMapNodeIdToAttribs());
                }

                break;
            case "show cluster info":
                // An explicit "not configured" message short-circuits the full cluster parse.
                pattern = Pattern.compile("Clustering is not configured");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    // Hence return false
                    returnDict.put("Clustering Status", "false");
                } else {
                    parseShowClusteringInfo(response, returnDict);
                }
                break;
            case "show checksum":
            case "show startup-config":
            case "sh checksum | include Cryptochecksum":
                pattern = Pattern.compile("Cryptochecksum:\\s*([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    // The result is keyed by the command text itself, so callers read it back
                    // using the exact command they sent.
                    returnDict.put(command, matcher.group(1));
                }
                break;

            case "show chassis detail":
                ShowParser chassisDetailParser;
                ShowChassisDetailOutput showChassisDetailOutput = null;
                try {
                    chassisDetailParser =
                            ShowParser.getParser("show chassis detail");
                    showChassisDetailOutput = (ShowChassisDetailOutput) chassisDetailParser
                            .parse(response);
                    // The parsed chassis URL is sent on directly; a parse failure is only logged.
                    // Either way null is returned rather than a map, so callers must handle null.
                    String chassisURLData = showChassisDetailOutput.getChassisUrl();
                    processAndSendShowChassisReponse(chassisURLData);
                } catch (ShowParserException e) {
                    logger.error("Error while parsing show chassis detail response", e);
                }
                return null;
            default:
                // Unknown commands yield an empty map, not null.
                logger.error("Unable to interpret command " + command);
                break;
        }
        return returnDict;
    }

    public void parseShowClusteringInfo(String response,
                                        HashMap<String, String> returnDict) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        // MULTILINE makes "$" match at each line end, so a unit reported "in state MASTER"
        // anywhere in the output satisfies this check, not only on the last line.
        Matcher isStateMasterMatcher = IN_STATE_MASTER_PATTERN.matcher(response);
        boolean validInfo = true;

        /*
         * Node id to node name mapping that is persisted only once the parsing
         * has not been found invalid.
         */
        Map<String, String> peerNodeInfoMap = new HashMap<String, String>();

        /*
         * This map is used to hold any intermediate results that might need to be stored until the
         * success of the parsing is confirmed.
         */
        Map<String, String> resultMap = new HashMap<String, String>();

        /*
         * Without a unit in state MASTER the device is treated as a single device
         */
        if (!isStateMasterMatcher.find()) {
            logger.trace("There is no master information in clustering info treating device as single device mode");
            returnDict.put("Clustering Status", "false");
            return;
        }

        int nodeCountInCluster = 0;
        Pattern pattern = Pattern.compile("Cluster\\s+([^\\n]*)");
        Matcher matcher = pattern.matcher(response);
        if (matcher.find()) {
            // Takes the text after the first colon with all whitespace removed, e.g. "Cluster cl1:
            // On" gives name "cl1" and status "On"; a line without a colon makes index 1 throw.
            String clusteringStatus = matcher.group(1).split(":")[1].replaceAll("\\s+", "");
            resultMap.put("Cluster Name", matcher.group(1).split(":")[0]);
            resultMap.put("Clustering Status", clusteringStatus);
        }
        // Each match spans one unit block: group 1 is "This is" or "Unit", then name, state, ID,
        // serial number and CCL IP. DOTALL lets ".*?" cross line breaks, and the lazy quantifiers
        // keep a match from running into the next unit's fields.
        pattern = Pattern.compile(
                "(This is|Unit)\\s+\"(.*?)\"\\s+in\\s+state\\s+(\\w+?)\\n.*?" + "ID\\s+\\:\\s+"
                        + "(\\d+).*?" + "Serial No.\\s*\\:\\s+(\\w+)\\n.*?" + "CCL IP\\s+\\:\\s+"
                        + "(\\S+)",
                Pattern.DOTALL);

        matcher = pattern.matcher(response);
        while (matcher.find()) {
            String unitName = StringUtils.sanitize(matcher.group(2));
            String unitState = StringUtils.sanitize(matcher.group(3));
            String unitId = StringUtils.sanitize(matcher.group(4));
            String selfOrPeerCapture = StringUtils.sanitize(matcher.group(1));
            String serialNumber = StringUtils.sanitize(matcher.group(5));
            String cclIP = StringUtils.sanitize(matcher.group(6));
            logger.debug("Cluster Matcher Information:" + matcher);
            logger.debug("UnitName:" + unitName + " UnitState:" + unitState + " unitId:" + unitId
                    + " SelfOrPeerCapture:" + selfOrPeerCapture + " cclIP:" + cclIP);

            // Only the local unit's block starts with "This is"; peer blocks start with "Unit", so
            // NODE_ID and Clustering Mode come only from the local unit.
            if (selfOrPeerCapture.equalsIgnoreCase(StringUtils.sanitize("This is"))) {
                // If the unit Id is 255 this is a bad response.
                if (unitId.equalsIgnoreCase("255")) {
                    validInfo = false;
                    break;
                }
                resultMap.put("Clustering Mode", unitState);
                resultMap.put("NODE_ID", unitId);
            }

            /*
             * Ignore any unit id's of 255, otherwise record the node and check whether it is
             * the master.
             */
            if (!unitId.equalsIgnoreCase("255")) {
                nodeCountInCluster++;
                peerNodeInfoMap.put(unitId, unitName);

                deploymentInfo.setClusteringMapNodeIdToAttribs(unitId, serialNumber, unitName, cclIP);

                if (unitState.equalsIgnoreCase("MASTER")) {
                    resultMap.put("Cluster Masters Node Name", unitName);
                }
            }
        }

        if (validInfo) {
            deploymentInfo.setClusterShowClusterInfoVariables("Cluster Name",
                    resultMap.get("Cluster Name"));

            deploymentInfo.setClusterShowClusterInfoVariables("Clustering Status",
                    resultMap.get("Clustering Status"));

            // Only the exact status "On" counts as clustered. If no "Cluster" line matched, the
            // status is null and this equals call throws.
            returnDict.put("Clustering Status",
                    resultMap.get("Clustering Status").equals("On")
                            ? "true"
                            : "false");

            String nodeId = resultMap.get("NODE_ID");
            deploymentInfo.setClusterShowClusterInfoVariables("Cluster Host Node ID",
                    nodeId);
            returnDict.put("NODE_ID", nodeId);

            String nodeState = resultMap.get("Clustering Mode");
            deploymentInfo.setClusterShowClusterInfoVariables("Cluster Host Node Mode",
                    nodeState);
            returnDict.put("Clustering Mode", nodeState);

            // Node ids and names are written in both directions only after the parse has proved
            // valid.
            for (Map.Entry<String, String> entry : peerNodeInfoMap.entrySet()) {
                String peerId = entry.getKey();
                String peerName = entry.getValue();

                deploymentInfo.setClusteringMapNodeIdToNodeName(peerId, peerName);
                deploymentInfo.setClusteringMapNodeNameToNodeId(peerName, peerId);
            }

            deploymentInfo.setClusterShowClusterInfoVariables(
                    "Cluster Masters Node Name",
                    resultMap.get("Cluster Masters Node Name"));

            deploymentInfo.setClusterShowClusterInfoVariables(
                    "Cluster Total Node Count",
                    Integer.toString(nodeCountInCluster));

            // The count of non-master nodes assumes exactly one master among the counted units,
            // e.g. 4 units give 3.
            deploymentInfo.setClusterShowClusterInfoVariables(
                    "Cluster Slave Node Count",
                    Integer.toString(nodeCountInCluster - 1));

            // The total includes the local unit.
            deploymentInfo.setNumberOfNodes(nodeCountInCluster);

            logger.debug("Cluster Show Cluster Info Variables" + ":"
                    + deploymentInfo.getClusterShowClusterInfoVariables());

            logger.debug("Cluster Node Id to Node Name mapping" + ":"
                    + deploymentInfo.getClusteringMapNodeIdToNodeName());

            logger.debug("Cluster Name to NodeId mapping" + ":"
                    + deploymentInfo.getClusteringMapNodeNameToNodeId());

            logger.debug("Cluster Node Id to SerialNumber and NodeName Pair mapping" + ":"
                    + deploymentInfo.printClusteringMapNodeIdToAttribs());
        }
    }

    @Override
    public void executeLinaCommand(String command) {
        // This only logs the command; nothing is executed, and the status is always true.
        boolean status = true;
        String message = "Output of executing lina command" + command;
        logger.info("LinaCommunicator: on executing command:" + message + ": returning value =" + status);
    }

    @Override
    public boolean connectToModule() {
        return connect();
    }

    public void clean() {
        // Drops every pending request/response pairing held by this communicator.
        requestResponseMessageMap.clear();
    }

    /**
     * Every message type below is routed to this object's MsgHandler callback, including the
     * cluster request and event types, not only responses.
     */
    public void registerHandlers() {
        CommunicationInterface cm = getMessageLayerCommunicationHandler();
        cm.registerHandler("SHOW_XML_RESPONSE", this);
        cm.registerHandler("CONFIG_XML_RESPONSE", this);
        cm.registerHandler("Cluster-Register-Response", this);
        cm.registerHandler("Cluster-Register-Heartbeat", this);
        cm.registerHandler("Cluster-Hold-Response", this);
        cm.registerHandler("Cluster-Release-Response", this);
        cm.registerHandler("Cluster-File-Copy-Response", this);
        cm.registerHandler("Cluster-App-UnArchive-Response", this);
        cm.registerHandler("Cluster-App-Conf-Apply-Response", this);
        cm.registerHandler("Cluster-App-Conf-Finalize-Response", this);
        cm.registerHandler("Cluster-App-Conf-Rollback-Response", this);
        cm.registerHandler("Cluster-Msg-Delivery-Confirmation", this);
        cm.registerHandler("Cluster-App-Conf-Apply-Request", this);
        cm.registerHandler("Cluster-App-Conf-Apply-Status", this);
        cm.registerHandler("Cluster-App-Conf-Finalize-Request", this);
        cm.registerHandler("Cluster-App-Conf-Rollback-Request", this);
        cm.registerHandler("Start-Config-Sequence", this);
        cm.registerHandler("End-Config-Sequence", this);
        cm.registerHandler("Cluster-Node-State-Event", this);
        cm.registerHandler("Cluster-Hold-Request-Timeout", this);
        cm.registerHandler("Cluster-Hold-Request-Abort", this);
        cm.registerHandler("Cluster-App-Sync-Timeout", this);
        cm.registerHandler("Cluster-App-Sync-Done-Response", this);
        cm.registerHandler("Cluster-Node-Info-Request", this);
        cm.registerHandler("Cluster-Node-Info-Response", this);
        cm.registerHandler("Configure-Manager-Info-Request", this);
        cm.registerHandler("Configure-Manager-Info-Response", this);
        cm.registerHandler("Cluster-Ssp-Deploy-Request", this);
        cm.registerHandler("Cluster-Ssp-Deploy-Response", this);
        cm.registerHandler("Cluster-Ssp-Rollback-Request", this);
        cm.registerHandler("Cluster-Ssp-Rollback-Response", this);
        cm.registerHandler("Node-Cert-Event", this);
    }

    /**
     * Reads the number of CLI chunks from the deployment DB unless the deployment
     * is already initialized.
     *
     * @param startDeployment the deployment to initialize
     */
    @Override
    public boolean initializeStartDeployment(StartDeployment startDeployment) {
        // An initialized deployment skips the DB read and always returns true.
        boolean isInitialized = startDeployment.isInitialized();
        if (!isInitialized) {
            // Connect to the deployment DB, retrieve the number of chunks from the
            // db and set it here.
            DeploymentDbHandler ddb = new DeploymentDbHandler();
            // The DB path comes from the deployment and is passed through Util.relocate before
            // connecting.
            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));
            try {
                ddb.connect(dbName);
                startDeployment.setNumOfCliChunks(ddb.getNumberOfCliChunks());
            } catch (SQLException e) {
                logger.error("Could not connect to dB: " + dbName + " ", e);
                String errorContent =
                        "DB Connection Failure DbPath / Connection Error - Check your dB path and make sure the dB exists";
                ResponseTrigger trigger =
                        populateFailedDeploymentStatus(startDeployment, errorContent);
                putIntoDeque(trigger);
                return false;
            } catch (Exception e) {
                logger.error("Unexpected exception", e);
                String errorContent = "Unknown error " + e.getMessage();
                ResponseTrigger trigger =
                        populateFailedDeploymentStatus(startDeployment, errorContent);
                putIntoDeque(trigger);
                return false;
            } finally {
                // Runs on success and on both failure paths, so a failed connect still calls
                // disconnect.
                ddb.disconnect();
            }

        }
        return true;
    }
}
