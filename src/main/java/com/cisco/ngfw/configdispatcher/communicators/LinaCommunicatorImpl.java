package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.ClusterNodeDetailsRequestHandler;
import com.cisco.ngfw.configdispatcher.NodeCertEventProcessor;
import com.cisco.ngfw.configdispatcher.data.CDHeartBeatInfo;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.ConfigureManagerUtility;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.ConfigureManagerInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.HealthFault;
import com.cisco.ngfw.messages.HealthFaultList;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.ShowDataType;
import com.fasterxml.jackson.core.JsonParseException;
import java.io.IOException;
import java.util.Date;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ConfigDataType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import java.util.regex.Matcher;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.parsers.ShowChassisDetailOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import java.sql.SQLException;
import com.cisco.ngfw.configdispatcher.data.PolicyRollbackInfo;
import com.cisco.ngfw.utils.MaskUtil;
import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.EndPointMapper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;

/**
 * Lina side of the config dispatcher. It builds configuration and show messages, sends them over
 * the message-layer handler, and routes replies to handlers registered by message id.
 *
 * This class routes messages from LINA and from other CDs. Cluster events go to FTDEventProcessor,
 * show and config responses are matched against the requests sent, and node state events are
 * queued on linaEventQ.
 *
 * Abstract base that turns clustering responses into a response dictionary plus an error
 * dictionary and passes both on to interpretClusteringMessageDict.
 *
 * Sends clustering and HA deploy requests and responses between nodes and tracks outstanding
 * requests and their expected reply counts.
 */
public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface,MsgHandler {

	  /**
	   * Upper limit of the status value validateMessage accepts for hold, delivery-confirmation
	   * and app-sync-done responses; validateMessage writes the bound as the literal 50, so the
	   * two have to be kept equal by hand.
	   */
	  public static final int STATUS_UB_MAX_NUMBER = 50;
	  /**
	   * Lower limit of the same status range; validateMessage uses the literal 1, and a status of
	   * 0 or below is reported under INVALID_BOUNDS.
	   */
	  public static final int STATUS_LB = 1;
	  /**
	   * Unit id that parseShowClusteringInfo treats as undetermined: on this unit's own entry it
	   * makes the whole parse invalid, on any other unit it keeps that unit out of the node count
	   * and the mappings. The parser compares against the literal "255".
	   */
	  public static final String UNDETERMINED_UNIT_ID = "255";
	  public static final String THIS_IS = "This is";
	  public static final String TRUE = "true";
	  public static final String FALSE = "false";
	  public static final String ON = "On";
	  public static final String ZERO = "0";
	  public static final String ONE = "1";
	  public static final String PRIMARY = "Primary";
	  public static final String SECONDARY = "Secondary";
	  /**
	   * Gates applyLinaConfig: only while this is true does it read the deployment database and
	   * send configuration to LINA.
	   */
	  private boolean wantLinaConfigApplicationToBeSuccessful = true;

  /**
   * Names of outgoing config and show requests; the builders below set the same text as literals,
   * and the replies come back under CONFIG_XML_RESPONSE and SHOW_XML_RESPONSE, the names
   * processMessage switches on.
   */
  public static final String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";
  public static final String LINA_SHOW_REQ_MESSAGE = "SHOW_XML_REQUEST";

  /**
   * Phase name that sendDeploymentStatus reports just before a config apply message goes out;
   * applyLinaConfig passes the same text as a literal.
   */
  private static final String LINA_APPLY = "LINA_APPLY";

  public static final int CLUSTER_NODE_HOLD_TIMEOUT = 1800;
  /**
   * Type values carried in Cluster-Hold-Request and echoed in Cluster-Hold-Response: 2 asks LINA
   * to hold, 1 to release. The hold and release senders use the same literals, and
   * interpretClusteringMessageDict treats type 1 as release and every other type as hold.
   */
  public static final int CLUSTER_NODE_HOLD_TYPE = 2;
  public static final int CLUSTER_NODE_RELEASE_TYPE = 1;
  /**
   * Keys of the response map that handleClusteringMessageResponse fills and
   * interpretClusteringMessageDict reads. Both methods spell the keys as literals equal to these
   * constants, so renaming one means changing both switches.
   */
  public static final String CLUSTER_STATE_HOLD_RESPONSE_STATUS = "ClusterStateHoldResponseStatus";
  public static final String CLUSTER_STATE_HOLD_RESPONSE_TYPE = "ClusterStateHoldResponseType";
  /**
   * Delivery-confirmation keys: the node count and the confirmed message id end up together in one
   * StringPair, the same two values setExpectedResponseCountFromMsgDelivery takes.
   */
  public static final String CLUSTER_MSG_DELIVERY_CONFIRMATION_NODE_COUNT = "ClusterMsgDeliveryConfirmationNodeCount";
  public static final String CLUSTER_MSG_DELIVERY_CONFIRMATION_STATUS = "ClusterMsgDeliveryConfirmationStatus";
  /**
   * File copy keys: handleClusteringMessageResponse writes them, interpretClusteringMessageDict
   * and sendFileCopyDelayedEventMessage read them. The file name key is also reused for the file
   * path of finalize, rollback and apply requests.
   */
  private static final String CLUSTER_FILE_COPY_STATUS = "ClusterFileCopyStatus";
  private static final String CLUSTER_FILE_COPY_NODE_COUNT = "ClusterFileCopyNodeCount";
  private static final String CLUSTER_FILE_COPY_FILENAME = "ClusterFileCopyFileName";
  private static final String CLUSTER_DEP_TR_ID = "ClusterDeployTransactionId";
  private static final String CLUSTER_FILE_COPY_FAILURE_NODES = "ClusterFileCopyFailureNodes";
  /**
   * Result keys for app unarchive, apply and finalize responses; each stores the numeric status as
   * text, and interpretClusteringMessageDict reads "1" as success and anything else as failure.
   */
  private static final String CLUSTER_APP_UNARCHIVE_RESPONSE = "ClusterAppUnArchiveReponse";
  private static final String CLUSTER_APP_CONF_APPLY_RESPONSE = "ClusterAppConfApplyReponse";
  private static final String CLUSTER_APP_CONF_FINALIZE_RESPONSE = "ClusterAppConfFinalizeReponse";
  /**
   * Rollback response status key; that response is stored without validateMessage, so any status
   * value reaches interpretClusteringMessageDict.
   */
  private static final String CLUSTER_APP_CONF_ROLLBACK_STATUS = "ClusterAppConfRollbackStatus";

  /**
   * Status key for Cluster-App-Sync-Done-Response; a stored "1" produces no trigger at all, any
   * other value produces CLUSTER_APP_SYNC_DONE_RESPONSE_FAILURE carrying the status text.
   */
  private static final String CLUSTER_APP_SYNC_DONE_RESPONSE_STATUS = "ClusterAppSyncDoneResponseStatus";
  private static final String CLUSTER_CONF_LINA_FILES_RESPONSE_STATUS = "ClusterConfLinaFilesResponseStatus";
  private static final String CLUSTER_LINA_FILES_COMMIT_RESPONSE_STATUS = "ClusterLinaFilesCommitResponseStatus";
  private static final String CLUSTER_LINA_FILES_ROLLBACK_RESPONSE_STATUS = "ClusterLinaFilesRollbackResponseStatus";
  /**
   * Response-map key set by handleConfigResponse when a config request answered with an error list
   * contained a cluster remove unit command; "true" makes interpretDeploymentResponseDict return
   * CLUSTER_NODE_EXPULSION_RESPONSE, which processMessage does not queue.
   */
  private static final String CLUSTER_NODE_EXPULSION_REQUEST = "CLUSTER_NODE_EXPULSION_REQUEST";
  /**
   * Error-map key validateMessage uses for an out-of-range status or type; each failing check
   * writes its text under this one key.
   */
  public static final String INVALID_BOUNDS = "INVALID_BOUNDS";
  /**
   * SSP keys: database name and transaction id come from the JSON payload of a
   * Cluster-Ssp-Deploy-Request, while the response object is the raw JSON text of a
   * Cluster-Ssp-Deploy-Response.
   */
  private static final String CLUSTER_SSP_DEPLOY_RESPONSE_STATUS = "ClusterSspDeployResponseStatus";
  private static final String CLUSTER_SSP_DEPLOY_RESPONSE_OBJECT = "ClusterSspDeployResponseObject";
  private static final String CLUSTER_SSP_DEPLOY_DATABASE_NAME = "ClusterSspDeployDatabaseName";
  private static final String CLUSTER_SSP_DEPLOY_TRANSACTION_ID = "ClusterSspDeployTransactionId";
  private static final String CLUSTER_SSP_ROLLBACK_DEPLOY_STATUS = "ClusterSspRollbackDeployStatus";
  private static final String CLUSTER_SSP_ROLLBACK_DS_LOG = "ClusterSspRollbackDsLog";
  private static final String CLUSTER_SSP_ROLLBACK_DEPLOY_STATUS_TIMESTAMP = "ClusterSspRollbackDeployStatusTimestamp";
  private static final String CLUSTER_SSP_ROLLBACK_RESP_OBJ = "ClusterSspRollbackResponseObject";


  /**
   * MULTILINE lets "$" match at the end of any line of a multi-line show output, and trailing
   * whitespace after MASTER is allowed.
   * Shared and compiled once; a compiled Pattern is immutable and can serve several threads,
   * each using its own Matcher.
   */
  public static final Pattern IN_STATE_MASTER_PATTERN = Pattern.compile("in state MASTER\\s*$",Pattern.MULTILINE);
  /**
   * Prefix of the single CLI createCopyMessage builds; with the file name and RUNNING_CONFIG
   * appended it reads, for DeltaFile_7.txt, copy /noconfirm disk0:/cd-delta/DeltaFile_7.txt
   * running-config.
   */
  public static final String COPY_CMD = "copy /noconfirm disk0:/cd-delta/";
  public static final String RUNNING_CONFIG = " running-config";
  public static final String UTF8 = "UTF-8";
  public static final String DELTA_FILE_SUFFIX = ".txt";
  /**
   * Command text interpretResponse recognises to read the security context mode into the mode key.
   */
  public final String SHOW_MODE = "show mode";
  /**
   * Command whose output interpretResponse parses for HA status, role, state, mate state and
   * serial numbers; it heads DEPLOYMENT_COMMANDS.
   */
  public static final String SHOW_FAILOVER = "show failover";
  /**
   * Command whose output goes to parseShowClusteringInfo unless it says clustering is not
   * configured.
   */
  public static final String SHOW_CLUSTER_INFO = "show cluster info";
  /**
   * Text shared by the response-map code, which spells these as literals:
   * interpretShowResponseDict checks the success key, and getCliRequestResponsePair and
   * convertErrorToInfoForLinaFileCliResponse compare a CLI reply type against error and info.
   */
  private final String SUCCESS = "success";
  private final String ERROR = "error";
  private final String INFO = "info";
  /**
   * Error-map key handleConfigResponse uses for system errors returned by LINA, trailing space
   * included.
   */
  private final String SYSTEM_ERROR = "System error ";
  private final String MODE = "mode";
  /**
   * Keys interpretResponse writes for show failover output: HA status holds the word after
   * Failover, HA unit the word after Failover unit, and Failover Mode defaults to LEGACY_HA when
   * the output has no mode line.
   */
  private final String HA_STATUS = "HA status";
  private final String HA_UNIT = "HA unit";
  private final String FAILOVER_MODE = "Failover Mode";
  private final String LEGACY_HA = "LEGACY_HA";
  /**
   * Key holding this host's classified HA state; its value is one of the state strings below,
   * picked by interpretResponse from the This host line.
   */
  private final String ACTIVE_STANDBY_STATUS = "ACTIVE_STANDBY";
  /**
   * HA state words found in show failover lines. Failed and Cold Standby are never stored as a
   * state; interpretResponse maps such lines to App Sync and uses them only to set flags.
   */
  private final String FAILED = "Failed";
  private final String ACTIVE = "Active";
  private final String STANDBY = "Standby";
  private final String COLD_STANDBY = "Cold Standby";
  /**
   * Standby sub-states: App Sync and Sync Config become HA_STATE_STANDBY_APPSYNC and
   * HA_STATE_STANDBY_CONFIG in updateDeploymentInfo, and Standby Ready is handled exactly like
   * Standby.
   */
  private final String STANDBY_APP_SYNC = "App Sync";
  private final String STANDBY_APP_SYNC_DONE = "Sync Config";
  private final String STANDBY_LINA_SYNC_DONE = "Standby Ready";
  /**
   * Negotiation makes interpretShowResponseDict return GOTO_COLD_STATE_WITH_DELAY instead of an HA
   * mode trigger.
   */
  private final String NEGOTIATION = "Negotiation";
  /**
   * Key for this node's id: "0" for Primary and "1" for Secondary in HA, the unit ID in a cluster;
   * updateDeploymentInfo parses it with Integer.parseInt, so it has to be numeric text.
   */
  public static final String NODE_ID = "NODE_ID";
  /**
   * Key for this node's HA role, Primary or Secondary; the mate's role is always derived as the
   * other of the two.
   */
  public static final String HA_NODE_ROLE = "HA_NODE_ROLE";
  /**
   * Key interpretResponse sets to "false" when the This host state is unrecognised; for App Sync,
   * updateDeploymentInfo marks HA setup in progress unless this key is "false".
   */
  private final String IS_NODE_REJOIN = "IS_NODE_REJOIN";
  /**
   * Key set to "true" when an unrecognised This host state contains Failed; updateDeploymentInfo
   * then sets HA_STATE_PEER_FAILED through setNodeStateForFmc.
   */
  private final String NEED_TO_SEND_SLAVE_FAILED = "NEED_TO_SEND_SLAVE_FAILED";
  /**
   * Key written by interpretResponse and parseShowClusteringInfo; it is "true" only when the
   * cluster line reads On and this unit's entry parsed as valid.
   */
  private static final String CLUSTERING_STATUS = "Clustering Status";
  public final String CLUSTERING_MODE = "Clustering Mode";
  /**
   * State word of the master unit in show cluster info; interpretShowResponseDict and
   * updateDeploymentInfo treat any other Clustering Mode value as slave.
   */
  private static final String MASTER = "MASTER";
  private final String SLAVE = "SLAVE";
  /**
   * Attribute values of outgoing requests: continue is sent as the errors attribute of every
   * request, merge is the default config action, and ha-replace is chosen by loadLinaStartupConfig
   * when the rollback list contains clear configure all.
   */
  private final String CONTINUE = "continue";
  private final String MERGE = "merge";
  private final String HA_REPLACE = "ha-replace";
  /**
   * Default rollback commands, in the order getRollbackCli and loadLinaStartupConfig send them:
   * clear all configuration, clear service-policy, class-map and policy-map, then copy
   * startup-config over running-config.
   */
  private final String COPY_STARTUP_CONFIG_TO_RUNNING_CONFIG = "copy /noconfirm startup-config running-config";
  /**
   * Saves the running config; sent alone by saveLinaConfigAsStartupConfig and as the last command
   * of clearFailoverOnStandby and sendHaNodeExpulsionRequestForStandby.
   */
  private final String WRITE_MEM = "write memory";
  private final String CLEAR_CONFIG_ALL = "clear configure all";
  private final String CLEAR_CONFIG_SERVICE_POLICY = "clear config service-policy";
  private final String CLEAR_CONFIG_POLICY_MAP = "clear config policy-map";
  private final String CLEAR_CONFIG_CLASS_MAP = "clear config class-map";
  /**
   * Prefix of the expulsion CLI; checkIfConfigRequestIsClusterNodeExpulsion looks for this same
   * prefix in a config request that failed.
   */
  private final String CLUSTER_REMOVE_UNIT = "cluster remove unit ";
  /**
   * Sent together, in this order, by avoidHAReverseConfigSyncByIssuingNoFailoverActive in one
   * config message.
   */
  private final String NO_FAILOVER_ACTIVE = "no failover active";
  private final String RELOAD_DEVICE = "reload noconfirm";
  private final String CLEAR_CONFIG_FAILOVER = "clear configure failover";
  private final String CLEAR_CONFIG_INTF = "clear configure interface";
  /**
   * Self expulsion from a cluster: enter the cluster group by name, then send no enable.
   */
  private final String CLUSTER_GROUP_NAME = "cluster group ";
  private final String NO_ENABLE = "no enable";
  /**
   * First command of sendHaNodeExpulsionRequestForStandby, followed by write memory.
   */
  private final String NO_FAILOVER = "no failover";
  /**
   * Text that, found in an error entry of a config response, makes handleConfigResponse set
   * SWITCH_TO_SLAVE, which interpretDeploymentResponseDict turns into
   * GO_TO_COLD_STATE_DURING_LINA_APPLY.
   */
  private final String lina_masterSwitch = "Command ignored, please try again in a few moments";
  private static final String SWITCH_TO_SLAVE = "SWITCH_TO_SLAVE";
  /**
   * Router for UM-bound show replies, node info and configure manager replies, and deployment
   * status. processMessage checks it for null and drops such replies, but sendDeploymentStatus,
   * sendFileCopyDelayedEventMessage and the apply status handler call it directly, so setMsgRouter
   * has to run before a deployment starts.
   */
  private MessageRouter msgRouter;
  /**
   * True from loadLinaStartupConfig sending the rollback commands until
   * interpretDeploymentResponseDict reads the next config result; that method clears it, so
   * exactly one reply is treated as the rollback outcome.
   */
  private boolean linaRollbackInProgress = false;
  /**
   * Queue of node state events for whoever consumes clusteringEventsQ; only the three-argument
   * constructor sets it.
   */
  private BlockingDeque<ClusteringMessage> linaEventQ = null;
  /**
   * Guards the check and set of the remembered app sync message in putMessageToLinaEventQueue, so
   * two threads cannot both find it empty and queue two app sync events.
   */
  private final Object appSyncLockObject = new Object();

  /**
   * Show commands used to learn the deployment state: failover status, cluster info, then the
   * config checksum.
   * These three commands are sent together in one show message by prepareDeploymentMsg.
   */
  public static final String[] DEPLOYMENT_COMMANDS = {SHOW_FAILOVER,SHOW_CLUSTER_INFO,"show checksum"};
  /**
   * Single command sent by getCurrentStartupAndRunningChecksum; interpretShowResponseDict
   * recognises its reply by this exact text and adds the startup-config checksum read from disk.
   */
  public static final String[] CHECKSUM_COMMANDS = {"sh checksum | include Cryptochecksum" };
  /**
   * Deployment whose Lina config is being applied: applyLinaConfig sets it before sending,
   * handleConfigResponse stores the first failing CLI id on it, and isRollbackRequired and
   * getRollbackCli load it from ClusteringDeploymentGlobalVars while it is still null.
   */
  protected StartDeployment startDeploymentMessage = null;
  /**
   * Value toNodeId holds before any Configure-Manager-Info-Request has arrived, so a reply built
   * then is addressed to node -1.
   */
  private int DEFAULT_NODE_ID_VALUE = -1;
  /**
   * Value of NodeId to be filled in outgoing Message. 
   * Starts at -1, the default node id value.
   */
  private int toNodeId = DEFAULT_NODE_ID_VALUE;

  /**
   * Returns the live map itself, so callers see and change the same outstanding request entries
   * this class uses.
   */
  public RequestResponseMessageMap getRequestResponseMessageMap() {
	return requestResponseMessageMap;
}

/* Maintains Map of all incoming and outgoing messages */
  /*
   * This map contains messages originated by this process that are sent to 
   * other devices and their expected response counts and the number of responses 
   * received.
   */
private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();
  private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);
  /**
   * Handlers keyed by message id. processMessage gives a message to its handler when the id is
   * present and the message is not addressed to client 3; the handler stays registered until
   * removeHandler is called.
   */
  private Map<String,CdMessageHandler> responseHelperMap = new HashMap<String,CdMessageHandler>();

  /**
   * Only the trigger queue is set; linaEventQ stays null with this constructor.
   */
  public LinaCommunicatorImpl(BlockingDeque<ResponseTrigger> queue) {
    super(queue);
  }

  /**
   * Triggers go to queue through putIntoDeque; node state events go to clusteringEventsQ through
   * putMessageToLinaEventQueue.
   */
  public LinaCommunicatorImpl(BlockingDeque<ResponseTrigger> queue,
	      CommunicationInterface messageLayerCommunicationHandler,
	      BlockingDeque<ClusteringMessage> clusteringEventsQ) {
    super(queue, messageLayerCommunicationHandler);
    this.linaEventQ = clusteringEventsQ;
  }

  /**
   * Message layer callback for every name listed in registerHandlers; it returns whatever
   * processMessage returns.
   */
  public boolean handle(MessageType message) {

    return processMessage(message);
  }
  /**
   * Builds the deployment-state show request without sending it; createShowMessage has already
   * given it an id and recorded it in requestResponseMessageMap, so the caller only has to send
   * it.
   */
  @Override
  public MessageType getDeploymentMode() {
    MessageType deploymentMsg = prepareDeploymentMsg();
    return deploymentMsg;
  }
  /**
   * A second registration for the same message id replaces the first handler.
   */
  @Override
  public void registerHandler(String messageId, CdMessageHandler showCommandHelper) {
	  responseHelperMap.put(messageId, showCommandHelper);
  }
  /**
   * An id with no handler is ignored.
   */
  @Override
  public void removeHandler(String messageId) {
	  if(responseHelperMap.containsKey(messageId)){
		  responseHelperMap.remove(messageId);
	  }
  }
  /**
   * Sends the request at once; its reply, when passed to handleShowResponse, normally yields
   * GET_LINA_CHECKSUM_SUCCESS with the running checksum.
   */
  @Override
  public void getLinaConfigChecksum() {
	    MessageType checkSumMessage = prepareLinaChecksumMsg();
	    getMessageLayerCommunicationHandler().sendMsg(checkSumMessage);
	  }

  /**
   * Builds the checksum request and, when HelperUtils says MD5 sums of lina files are needed,
   * first refreshes the global list of lina files to be removed. For example two listed files
   * a.pkg and b.pkg give show checksum plus one verify command per file; an empty list sends only
   * show checksum.
   */
  public MessageType prepareLinaChecksumMsg() {
    String[] showChecksumArray = {"show checksum"};
    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
      ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
    if (HelperUtils.isMD5SumRequiredForLinaFiles()) {
      // The lina package files of this deployment's database are the ones to check.
      DeploymentContext deploymentContext = new DeploymentContext();
      // The database path comes from the start message held in ClusteringDeploymentGlobalVars, so
      // that message has to be set before this runs.
      deploymentContext.setPolicyDbPath(StringUtils.getDeploymentDbPath(clusteringDeploymentGlobalVars.getStartDeployment()));
      List<LinaFileInfo> linaFilesToBeRemoved = HelperUtils.getLinaFilesFromLinaFileDeployment(deploymentContext);
      // Stored globally first because populateAnyConnectPackageClis and later
      // parseMD5SumForLinaFileClis read the list from there, not from this local variable.
      clusteringDeploymentGlobalVars.setLinaFilesToBeRemoved(linaFilesToBeRemoved);
      if (linaFilesToBeRemoved.size() > 0) {
    	  // The one-command array is replaced by show checksum followed by verify commands.
    	  showChecksumArray = populateAnyConnectPackageClis();
      }
    } else {
      logger.debug("Clearing lina files list in case if device is not HA_ACTIVE " +
          "and also deployment type is not NORMAL_DEPLOYMENT/LINA_ONLY_DEPLOYMENT/SSP_FTD_HA_DEPLOY");
      // Clearing keeps a list left over from an earlier deployment from driving MD5 checks or file
      // removal in this one.
      clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved().clear();
    }

    logger.debug("Show commands which are sending to lina are : " + Arrays.toString(showChecksumArray));
    // createShowMessage numbers the commands from 0 in array order, which is how each verify reply
    // is paired back with its command and file.
    return createShowMessage(showChecksumArray);
  }

  // Builds "show checksum" followed by MD5 verify commands for the AnyConnect package files,
  // run on the failover mate or across the cluster.
  private String[] populateAnyConnectPackageClis() {
    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
      ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
    List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
    // One slot for show checksum plus one per listed file, so list index i lands at array index
    // i+1.
    String[] showChecksumAndAnyConnectPkgClisArray = new String[(linaFilesToBeRemoved.size()+1)];
    // Slot 0 keeps the plain checksum so the reply still gives the running checksum.
    showChecksumAndAnyConnectPkgClisArray[0] = "show checksum";
    String failoverOrClusterExecCommand = "failover exec mate verify /md5 disk0:/csm/";
    // On a cluster master the verify runs on every unit through cluster exec; on any other mode it
    // runs on the failover mate.
    if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
      failoverOrClusterExecCommand = "cluster exec verify /md5 disk0:/csm/";
    }
    for(int index = 0; index < linaFilesToBeRemoved.size() ; index++) {
      // A file whose name does not end in pkg leaves its slot null; e.g. [a.pkg, b.cfg] gives show
      // checksum, the verify command for a.pkg, then null.
      if(null != linaFilesToBeRemoved.get(index).getName() &&
        linaFilesToBeRemoved.get(index).getName().endsWith("pkg")) {
        showChecksumAndAnyConnectPkgClisArray[(index+1)] =
          (failoverOrClusterExecCommand+linaFilesToBeRemoved.get(index).getName());
      }
    }
    return showChecksumAndAnyConnectPkgClisArray;
  }
  /**
   * Key for the event channel returned in Cluster-Register-Response; validateMessage puts
   * EVENT_CHANNEL_NOT_PRESENT under it in the error map when the channel is missing, which makes
   * the reply CLUSTER_REGISTRATION_FAILED.
   */
  public static final String EVENT_CHANNEL = "EVENT_CHANNEL";
  public static final String EVENT_CHANNEL_NOT_PRESENT = "EVENT_CHANNEL_NOT_PRESENT";

  private String clusterNodeInfoRequestMessageId;
  /**
   * Holds the messageId of the last configure manager info request
   */
  private String configureManagerInfoRequestMessageId;
	/**
	 * Chassis details parsed from the last show chassis detail reply; static, so every instance in
	 * the process shares the one value.
	 */
	public static String sourceCDChassisDetails = null;
	/**
	 * Wall clock milliseconds of the last file copy request and of its response; their difference
	 * is the file transfer time stored globally and compared with the filecopy-delay property.
	 */
	private long FileCopyRequestTime;
	private long FileCopyResponseTime;

	// 5 minutes, in milliseconds.
	private static final int LINA_RESPONSE_DELAY = 5*60*1000;


  /**
   * processResponse false builds the message without an id or request map entry, so processMessage
   * later drops its CONFIG_XML_RESPONSE as unknown; purgeHitCount adds the purge-hitcount flag to
   * the request.
   */
  public void sendConfiguration(List<String> config_clis, boolean processResponse, boolean purgeHitCount) {
    MessageType configurationMsg = prepareConfigurationMsg(config_clis, processResponse,purgeHitCount);
    getMessageLayerCommunicationHandler().sendMsg(configurationMsg);

  }
  /**
   * Same send with the hitcount purge off.
   */
  public void sendConfiguration(List<String> config_clis, boolean processResponse) {
	    MessageType configurationMsg = prepareConfigurationMsg(config_clis, processResponse,false);
	    getMessageLayerCommunicationHandler().sendMsg(configurationMsg);

	  }
  /**
   * Tracked send with no hitcount purge, the form most command senders below use.
   */
  public void sendConfiguration(List<String> config_clis) {
	    sendConfiguration(config_clis,true,false);

	  }


  /**
   * The reply is recognised by its sh checksum command text in interpretShowResponseDict, which
   * then adds the startup checksum.
   */
  @Override
  public void getCurrentStartupAndRunningChecksum(){
	  getMessageLayerCommunicationHandler().sendMsg(createShowMessage(CHECKSUM_COMMANDS));
  }


    /**
     * Routes one incoming message. Messages addressed to client 3, or whose id has no registered
     * handler, go through the switch by name; all others go to their CdMessageHandler. After the
     * switch the request map drops the request if the message is flagged as a LINA reply. The
     * result is true except where a router call decides it.
     */
    public boolean processMessage(MessageType msg) {

        /* <getTo().getClientId().intValue()==3 Indicates this response msg is targeted to UM and not to CD */
        if ((msg.getTo() != null && msg.getTo().getClientId().intValue() == 3) || !responseHelperMap.containsKey(msg.getMessageId())) {

            switch (msg.getName()) {
            case "CONFIG_XML_RESPONSE":

                // Only a reply to a recorded request is interpreted; replies to messages sent with
                // processResponse false end here.
                if (!requestResponseMessageMap.hasRequestMessage(msg)) {
                    logger.error("Dropping Unknown config command resp with msg ID " +
                                                msg.getMessageId());
                    break;
                }

                ResponseTrigger trigger = null;

                trigger = convertXmlToTrigger(msg);
                if (null != trigger) {
                    // An expulsion result is not queued, so the state machine gets no trigger for
                    // it.
                    if (trigger.getTrigger().getTriggerName() == EnumeratedTrigger.CLUSTER_NODE_EXPULSION_RESPONSE) {
                        logger.trace("Not Inserting any trigger for Cluster Node Expulsion Response");
                    } else {
                        // putIntoDeque hands the trigger to the queue given to the constructor.
                        putIntoDeque(trigger);
                    }
                }
                break;

            case "SHOW_XML_RESPONSE":
                /*
                 * Look at the 'to' of the message.
                 * If 'to' is UM then send response directly from here to msgRouter, else dispatch. 
                 */
                AddressType toAddress;
                // A show reply for client 3 goes to the router; this return skips the request map
                // cleanup after the switch.
                if ((toAddress = msg.getTo()) != null) {
                    int toClientId = -1;
                    if ((toClientId = toAddress.getClientId().intValue()) == 3) {
                        logger.debug("Received Show command with UM client ID " +
                                                  toClientId);
                        if (getMsgRouter() != null) {
                            return getMsgRouter().handle(msg);
                        }

                        logger.error("MsgRouter is null. Dropping Show command resp targeted to UM client ID " +
                                     toClientId);
                        // Returning true marks the message as handled even though it is dropped.
                        return true;
                    }
                }

                logger.debug("Received Show command reply from LINA. Treating recipient as CD");


                // From here the show reply is treated as ours and needs its recorded request to
                // pair CLIs by id.
                if (!requestResponseMessageMap.hasRequestMessage(msg)) {
                    logger.error("Dropping Unknown Show command resp with msg ID " +
                                 msg.getMessageId());
                    break;
                }

                /* Get the request Corresponding to response */
                String marshalledShowRequest =
                    requestResponseMessageMap.getRequestMessage(msg).getContent();
                ShowDataType showRequest =
                    (ShowDataType) JibxXMLUtility.unmarshallMessage(marshalledShowRequest,
                                                                    ShowDataType.class);
                ShowDataType showResponse =
                    (ShowDataType) JibxXMLUtility.unmarshallMessage(msg.getContent(),
                                                                    ShowDataType.class);

                // The maps interpretResponse returns are discarded on this path; only its side
                // effects count, such as DeploymentInfo updates, queued app sync events and the
                // stored chassis details.
                if (showRequest != null && showResponse != null) {
                    HashMap<String, String> errorDict =
                        new HashMap<String, String>();
                    Map<String, String> reqRespPairs =
                        getCliRequestResponsePair(showRequest, showResponse,
                                                  errorDict);
                    for (Map.Entry<String, String> i : reqRespPairs.entrySet()) {
                        interpretResponse(i.getKey(), i.getValue());
                    }

                } else {
                    logger.error("LINA Show response: Null object unmarshalling received show response. " +
                                 msg.getContent());
                }
                break;

            // Cluster requests, responses, timeouts, node state events and heartbeats are all
            // handed to the FTDEventProcessor singleton; nothing is interpreted here.
            case "Cluster-Register-Response":
            case "Cluster-Hold-Response":
            case "Cluster-Msg-Delivery-Confirmation":
            case "Cluster-Release-Response":
            case "Cluster-File-Copy-Response":
            case "Cluster-App-UnArchive-Response":
            case "Cluster-App-Conf-Apply-Response":
            case "Cluster-App-Conf-Finalize-Response":
            case "Cluster-App-Conf-Rollback-Response":
            case "Cluster-App-Conf-Apply-Request":
            case "Cluster-App-Conf-Finalize-Request":
            case "Cluster-App-Conf-Rollback-Request":
            case "Start-Config-Sequence":
            case "End-Config-Sequence":
            case "Cluster-App-Sync-Timeout":
            case "Cluster-Hold-Request-Abort":
            case "Cluster-Hold-Request-Timeout":
            case "Cluster-Ssp-Deploy-Request":
            case "Cluster-Ssp-Rollback-Request":
            case "Cluster-Ssp-Deploy-Response":
            case "Cluster-Ssp-Rollback-Response":
            case "Cluster-App-Conf-Apply-Status":
            case "Cluster-App-Sync-Done-Response":
            case "Cluster-Node-State-Event":
            case "Cluster-Register-Heartbeat":
                FTDEventProcessor.getInstance().processEvent(msg);
                break;
            // Node info requests are queued for the ClusterNodeDetailsRequestHandler singleton.
            case "Cluster-Node-Info-Request":
                ClusterNodeDetailsRequestHandler.getInstance().queueMessage(msg);
                break;
            // Replies from another CD go to the router, and the return skips the request map
            // cleanup below.
            case "Cluster-Node-Info-Response":
                logger.info("Received ClusterNofeInfoResponse message from other CD : " +
                                          msg.getFrom().getNodeId());
                if (getMsgRouter() != null) {
                    return getMsgRouter().handle(msg);
                }
                logger.debug("MsgRouter is null. Dropping ClusteringMessageTypes.CLUSTER_NODE_INFO_RESPONSE from NodeId  : " +
                                           msg.getFrom().getNodeId());
                break;
            case "Configure-Manager-Info-Request":
                logger.info("Received ConfigureManagerInfoRequest message from other CD : " +
                                          msg.getFrom().getNodeId());
                // Sender and message id are saved first because processConfigureManagerInfoRequest
                // builds its reply from exactly these two fields.
                toNodeId = msg.getFrom().getNodeId();
                configureManagerInfoRequestMessageId = msg.getMessageId();
                processConfigureManagerInfoRequest(msg);
                break;
            case "Configure-Manager-Info-Response":
                logger.info("Received ConfigureManagerInfoResponse message from other CD : " +
                                          msg.getFrom().getNodeId());
                if (getMsgRouter() != null) {
                    return getMsgRouter().handle(msg);
                }
                logger.debug("MsgRouter is null. Dropping ClusteringMessageTypes.CONFIGURE_MANAGER_INFO_RESPONSE from NodeId  : " +
                                           msg.getFrom().getNodeId());
                break;
            // Node certificate events are acted on only when AppLauncher.isOffBox is set;
            // otherwise they are ignored.
            case "Node-Cert-Event":
                if (AppLauncher.isOffBox) {
                    logger.info("Received NodeCertEvent message from LINA");
                   NodeCertEventProcessor.handleNodeCertEvent(msg);
                }
                break;
            // Unknown names are logged and still reach the request map cleanup below.
            default:
                logger.error("Unknown message received [" + msg.getName() +
                                           ']');
                break;
            }


            /* Always remove the msg from the request map if it is flagged as response 
             * message from LINA */
            requestResponseMessageMap.removeRequestMsgFromMapIfFromLina(msg);
        } /* Else block hands the response to the handler registered for its messageId */
        
        else {
            // A registered handler receives the whole message; no request map cleanup happens on
            // this path.
            CdMessageHandler cdMessageHandler = responseHelperMap.get(msg.getMessageId());
            cdMessageHandler.setCommandResponse(msg);

        }
        return true;
    }


    /**
     * Handles a cluster app config apply status message from a standby/slave node
     * and reports it as an in-progress deployment phase.
     *
     * @param msg
     */
    private void handleClusterAppConfigApplyStatusMsg (MessageType msg) {
        logger.info("Received Cluster App Config Apply Status Message : " + msg.getName() + " from : " +
                      msg.getFrom().getNodeId());
        try {
            DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

            ClusterAppConfApplyStatus clusterAppConfigApplyStatus = ClusterAppConfApplyStatus.fromJson(msg.getContent());
            logger.info("Got the Cluster App Config Apply Status from the Standby/Slave Node " +
                              clusterAppConfigApplyStatus.getNodeId() + "_" + clusterAppConfigApplyStatus.getAppConfApplyStatus());
            
            // Status from a standby or slave is reported only on an HA active or cluster master
            // node: outside HA setup it goes to the CCM communicator, during HA setup to the
            // router's processTimeouts. The phase text joins node id and status with an
            // underscore, e.g. node 1 with status S gives 1_S.
            if (!(deploymentInfo.isHaSetupInProgress()) && (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER)) {
                DeploymentStatus newStatus = new DeploymentStatus();
                // The transaction id comes from the global start message, which has to be set
                // while a deployment runs.
                newStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
                newStatus.setTimestamp(new Date().getTime());
                newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
                newStatus.setPhase(clusterAppConfigApplyStatus.getNodeId() + "_" +
                              clusterAppConfigApplyStatus.getAppConfApplyStatus());
                getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus);
            }

            else if (deploymentInfo.isHaSetupInProgress() && (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER)) {
                DeploymentStatus newStatus = new DeploymentStatus();
                newStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
                newStatus.setTimestamp(new Date().getTime());
                newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
                newStatus.setPhase(clusterAppConfigApplyStatus.getNodeId() + "_" +
                              clusterAppConfigApplyStatus.getAppConfApplyStatus());
                getMsgRouter().processTimeouts(newStatus);
            }
            else {
                logger.info("Not Sending the Node Status from Standby to FMC for now. FMC Changes Pending");
            }
        } catch (JsonParseException e) {
            // Parse failures are only logged; no status is reported for that message.
            logger.error("Json Parsing Error in ClusterAppConfApplyStatus Message ");
        } catch (IOException e) {
            logger.error("IO Error in Parsing the Json ClusterAppConfApplyStatus ");
        }
    }


    /**
     * Send Response message to other CD using message layer.
     *
     * @param message
     * @return True if successful
     */
    @Override
    public boolean sendResponseMessageToOtherCD(MessageType message) {
        logger.info("Before sending Response to Other CD");
        logger.info("Name : " + message.getName());
        logger.info("ToNodeId : " + message.getTo().getNodeId());
        logger.info("Content : " + message.getContent());
        // Only an empty id is replaced, with the next value of the request map's counter; an id
        // copied from the request is kept so the peer can match the reply.
        if (message.getMessageId().isEmpty()) {
            message.setMessageId(String.valueOf(requestResponseMessageMap.incrementNextMessageId()));
        }


        return getMessageLayerCommunicationHandler().sendMsg(message);
    }


    /**
     * Applies a manager add or delete asked for by another CD and answers with the resulting info.
     * The reply goes to toNodeId under configureManagerInfoRequestMessageId, both set by
     * processMessage just before this call, so a direct call answers whoever asked last. Any
     * exception is logged and no reply is sent.
     */
    public void processConfigureManagerInfoRequest(MessageType message) {
        logger.info("Processing ConfigureManagerInfoRequest");
        ConfigureManagerInfo configureManagerInfo = null;

        try {
             logger.debug("LinaCommunicatorImpl : Received ConfigureManagerInfo is : " + message.getContent());
             configureManagerInfo = ConfigureManagerInfo.fromJson(message.getContent());
             if (configureManagerInfo != null) {
                 // The object returned by addOrDeleteManager, not the received one, is what is
                 // sent back.
                 configureManagerInfo = ConfigureManagerUtility.addOrDeleteManager(configureManagerInfo);
                 logger.debug("LinaCommunicatorImpl : configureManagerInfo is : " + configureManagerInfo.toString());
                 MessageType configureManagerInfoResponseMessage = createClusterResponseMessage("Configure-Manager-Info-Response",
                                                                                                configureManagerInfoRequestMessageId, configureManagerInfo
                     .toJson());
                 sendResponseMessageToOtherCD(configureManagerInfoResponseMessage);
             }
        } catch (Exception ex) {
            logger.error("LinaCommunicatorImpl : Exception : " + ex.getMessage());
        }
    }


    /**
     * Records a heartbeat from another CD with its software version and receive time, and answers
     * with this node's own heartbeat while this node is still in its standby or slave init state.
     * If the content cannot be parsed, the sender's heartbeat entry is set to null.
     */
    private void handleCdRegistrationHeartbeat(MessageType msg){
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        
        try {
            // The content arrives with its clustering root tag removed, as
            // prepareAndSendClusteringMessage sends it, so the tag is added back before
            // unmarshalling.
            ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(StringUtils.addClusteringTag(msg.getContent()), ClusteringMessage.class);
            long currentTimeMillis = System.currentTimeMillis();
            clusteringMessage.setMessageReceivedTimestampOnCD(currentTimeMillis);
            // The same timestamp goes on the message and into the sender's heartbeat entry.
            CDHeartBeatInfo cdHeartbeatInfo = new CDHeartBeatInfo(msg.getFrom().getNodeId(),clusteringMessage.getDeviceSoftwareVersion(),currentTimeMillis);
            deploymentInfo.setClusteringMapCdHeartbeat(msg.getFrom().getNodeId(), cdHeartbeatInfo);

            // && binds tighter than ||, so the check reads (HA standby and standby init) or
            // (cluster slave and slave init).
            CdState cdState=StateStore.getStateStoreInstance().loadCdState();
            //forcing a heart beat from slave node to master node

            if(deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY && cdState.getCdstate() == EnumeratedStates.STANDBY_INIT_STATE  ||
                deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE && cdState.getCdstate() == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE){
                logger.info("Sending forced heart beat signal from slave to master");

                sendClusterRegistrationHeartbeat();
            }
            logger.info("CLUSTER_REGISTER_HEARTBEAT received from CD on node: "+msg.getFrom().getNodeId()
                        +"  with deviceVersion: "+clusteringMessage.getDeviceSoftwareVersion()
                        +", with MessageReceivedTimestampOnCD: "+currentTimeMillis
                        );
            }
        catch(Exception e){
            logger.error("CLUSTER_REGISTER_HEARTBEAT received from CD on node: "+msg.getFrom().getNodeId()
                        +" . Exception while parsing device software version"
                        , e);

            // A null entry for the sender marks its heartbeat as unreadable.
            deploymentInfo.setClusteringMapCdHeartbeat(msg.getFrom().getNodeId(), null);
            }
    }


    /**
     * Builds the show message for the deployment commands.
     */
    public MessageType prepareDeploymentMsg() {
        // The reply carries failover, cluster info and checksum output; with several keys present
        // it skips the checksum-only branch of interpretShowResponseDict and decides the
        // deployment mode.
        return createShowMessage(DEPLOYMENT_COMMANDS);
    }


    
     /**
      * Splits the health fault list out of a node state event, turns it into a reason string, and
      * queues the rest as a ClusteringMessage on linaEventQ. Two faults (101, link down) and (202,
      * disk) give the reason 101:link down;202:disk.
      */
     public void handleClusterNodeStateEvent(MessageType message){
        logger.info(StringUtils.getPrintableMessage(message, " HA Node state event received from Lina"));
        //handle content removing the HealthFaultList
        String messageContent=message.getContent();
        String reason = "";
        String startDelimiter="<healthFaultList>";
        String endDelimiter="</healthFaultList>";
        int len=endDelimiter.length();
        int startPosition=messageContent.indexOf(startDelimiter);
        int endPosition=messageContent.indexOf(endDelimiter);
        // Only the first list is taken, and only when both tags are found; otherwise the content
        // is used unchanged and the reason is null.
        if(startPosition !=-1 && endPosition != -1){
            // The extracted part keeps both tags so it unmarshals as a complete HealthFaultList
            // element.
            String faultList=messageContent.substring(startPosition,endPosition+len);
            String temp1=messageContent.substring(0,startPosition);
            String temp2=messageContent.substring(endPosition+len,messageContent.length());
            String content=temp1.concat(temp2);

            // The content is rewritten in place without the list, so the ClusteringMessage
            // unmarshal below never sees it.
            message.setContent(content);

            logger.debug("content: "+   content);
            logger.debug("faultList: "+ faultList);

            HealthFaultList healthFaultList=(HealthFaultList)JibxXMLUtility.unmarshallMessage(faultList,HealthFaultList.class);
            int size=healthFaultList.getHealthFaults().size();
            for(int i=0;i<size;i++){
                // Semicolons go between entries only; an empty list gives an empty string rather
                // than null.
                if(i>0) reason+=";";
                reason+=healthFaultList.getHealthFaults().get(i).getCode()+":"+healthFaultList.getHealthFaults().get(i).getDescription();
            }
        }
        else{
            logger.debug("No HealthFaultList found in Cluster-Node-State-Event");
            // null, not an empty string, marks an event that carried no fault list at all.
            reason=null;
        }

        ClusteringMessage clusteringMessage = null;
        try {
            // If parsing fails the exception is logged and clusteringMessage stays null when it is
            // passed on.
            clusteringMessage=(ClusteringMessage)JibxXMLUtility.unmarshallMessage(StringUtils.addClusteringTag(message.getContent()), ClusteringMessage.class);
            clusteringMessage.setEventReason(reason);
            long curClusterNodeEventTime = System.currentTimeMillis();
            logger.debug("ClusterNodeStateEvent timestamp : " +curClusterNodeEventTime);
            // Receive time on this CD is stamped on the message for the queue's consumer.
            clusteringMessage.setMessageReceivedTimestampOnCD(curClusterNodeEventTime);
        } catch(Exception e){
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }
        putMessageToLinaEventQueue(clusteringMessage);
    }

    
    /**
     * Adds a node state event to linaEventQ. Events about this node are always queued; events
     * about other nodes are queued too, except that an app sync event is dropped while one is
     * already remembered in ClusteringDeploymentGlobalVars or while HA setup is in progress.
     */
    @Override
    public void putMessageToLinaEventQueue(ClusteringMessage clusteringMessage) {
        try{
            HaNodeState nodeStateInMessage = null;
            try {
                // A state that cannot be mapped leaves nodeStateInMessage null, so the event is
                // treated as not app sync.
                nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(clusteringMessage.getState());
            } catch (Exception e) {
                logger.error("Exception while getting the state");
            }
            /*If clusteringMessage event is received from another node then put it in LinaEventQueue*/
            if (clusteringMessage.getNodeId() != DeploymentInfo.getDeploymentInfo().getNodeId()) {
                /* If clusteringMessage state is HA_STATE_STANDBY_APPSYNC and the message is received from another node, then
                   make sure that only one HA_STATE_STANDBY_APPSYNC event is present in the lina event queue
                 */
                synchronized (appSyncLockObject) {
                    // Only the first app sync event is queued and remembered; it is forgotten when
                    // another node's non app sync event arrives or when interpretResponse sees the
                    // other host leave App Sync.
                    if ((null != nodeStateInMessage) && (nodeStateInMessage == HaNodeState.HA_STATE_STANDBY_APPSYNC)) {
                        if ((null == ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppSyncClusteringMsg()) &&
                                (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress())) {
                            logger.debug("App sync event is not present in the lina event queue. Putting " + nodeStateInMessage);
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncClusteringMsg(clusteringMessage);
                            linaEventQ.putLast(clusteringMessage);
                        } else {
                            logger.debug("App sync event is already present in the lina event queue. Ignoring " +
                                                  nodeStateInMessage);
                        }
                    } else {
                        // Any other state from a peer clears the remembered app sync event so a
                        // later one can be queued again.
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncClusteringMsg(null);
                        logger.debug("This Node status is not App sync. Cleared AppSyncClusteringMsg.");
                        linaEventQ.putLast(clusteringMessage);
                    }
                }
            } else{
                // Events about this node bypass the app sync check and the lock.
                linaEventQ.putLast(clusteringMessage);
            }
        }
        catch(Exception e){
            // putLast on a blocking deque can throw InterruptedException; that and any other
            // failure is only logged and the event is lost.
            logger.error("While queuing lina event message thread was interrupted:", e);
        }
    }


	/**
	 * Wraps show commands into a SHOW_XML_REQUEST with CLI ids 0, 1, 2 ... in array order;
	 * getCliRequestResponsePair later matches reply entries to these ids. For DEPLOYMENT_COMMANDS
	 * the ids are 0 show failover, 1 show cluster info, 2 show checksum.
	 */
	protected MessageType createShowMessage(String[] showCommands) {
		ShowDataType showDataType = new ShowDataType();
		ArrayList<CliType> clis = new ArrayList<CliType>();
		int cli_id = 0;

		for (String command : showCommands) {
			CliType cli = new CliType();
			// The counter restarts at 0 for every message, so ids are unique only within one
			// request.
			cli.setId(Integer.toString(cli_id++));
			cli.setString(command);
			clis.add(cli);
		}

		showDataType.setCliList(clis);
		showDataType.setConfigAction("merge");
		showDataType.setErrors("continue");
		showDataType.setCdataRequired("true");

		MessageType messageType = new MessageType();
		messageType.setContent(JibxXMLUtility.marshallMessage(showDataType));
		messageType.setName("SHOW_XML_REQUEST");
		// Assigns the message id and records the request before anyone sends it, so the reply
		// finds its request when it arrives.
		updateRequestResponseMapForOutgoingMessage(messageType);

		logger.debug(StringUtils.getPrintableMessage(messageType, "Show message to LINA from ConfigDispatcher:"));
		return messageType;
	}


	/**
	 * The show chassis detail output is parsed by interpretResponse into sourceCDChassisDetails.
	 */
	@Override
	public void requestChassisDetail() {
		logger.info("Inside requestChassisDetail");
		String[] showCommands = {"show chassis detail"};
		getMessageLayerCommunicationHandler().sendMsg(createShowMessage(showCommands));
	}


	/**
	 * This function creates the CD to Lina Cluster Response Message that needs to be sent to Lina for every CD to Lina for cluster requests
	 * 
	 * @param jsonString : message from CD which is a major key value pair of all the required information
	 * @return clusterResponseMessage: the converted message
	 */
	public MessageType createClusterResponseMessage(String messageName, String messageId, String jsonString) {
		logger.info("LinaCommunicatorImpl : createClusterResponseMessage : Creating cluster response message : " + messageName);
		MessageType clusterResponseMessage = new MessageType();
		clusterResponseMessage.setName(messageName);
		clusterResponseMessage.setMessageId(messageId);
		AddressType fromAddress = new AddressType();
		fromAddress.setClientId(1);
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		fromAddress.setNodeId(haState.getNodeId());
		clusterResponseMessage.setFrom(fromAddress);
		AddressType toAddress = new AddressType();
		toAddress.setClientId(1);
		toAddress.setNodeId(toNodeId);
		clusterResponseMessage.setTo(toAddress);
		clusterResponseMessage.setContent(jsonString);
		logger.debug("LinaCommunicatorImpl : createClusterResponseMessage : Created cluster response message Name : " + clusterResponseMessage.getName());
		logger.debug("LinaCommunicatorImpl : createClusterResponseMessage : Created cluster response message Content: " + clusterResponseMessage.getContent());
		return clusterResponseMessage;
	}


	/**
	 * Keeps the parsed chassis details in the static field; nothing is sent here.
	 */
	private void processAndSendShowChassisReponse(String chassisURLData) {
		sourceCDChassisDetails = HelperUtils.getChassisDetails(chassisURLData);
	}


	public MessageType prepareConfigurationMsg(List<String> config_clis) {
		return prepareConfigurationMsg(config_clis, true, false);
	}


	public MessageType prepareConfigurationMsg(List<String> config_clis, boolean purgeHitCount) {
		return prepareConfigurationMsg(config_clis, true, purgeHitCount);
	}


	@Override
	public MessageType prepareConfigurationMsg(List<String> config_clis,  boolean processResponse, boolean purgeHitCount) {
		return prepareConfigurationMsg(config_clis, "merge", processResponse, purgeHitCount);
	}


	/**
	 * Full builder: CLI ids run 0, 1, 2 ... in list order, errors is always continue, and
	 * configAction is passed through, merge by default and ha-replace for a full rollback.
	 */
	public MessageType prepareConfigurationMsg(List<String> config_clis, String configAction, boolean processResponse, boolean purgeHitCount) {
		ConfigDataType configDataType = new ConfigDataType();
		int cli_id = 0;
		ArrayList<CliType> clis = new ArrayList<CliType>();

		for (String command : config_clis) {
			CliType cli = new CliType();
			cli.setId(Integer.toString(cli_id++));
			cli.setString(command);
			clis.add(cli);
		}
		
		// The purge flag is set only when asked for; otherwise it is left unset.
		if (true == purgeHitCount) {
			configDataType.setPurgeHitcount("true");
		}

		configDataType.setCliList(clis);
		configDataType.setConfigAction(configAction);
		configDataType.setErrors("continue");

		MessageType configurationMsg = new MessageType();
		configurationMsg.setContent(JibxXMLUtility.marshallMessage(configDataType));
		configurationMsg.setName("CONFIG_XML_REQUEST");
		// Without this call the message has no id and no map entry, so its reply is not matched.
		if (processResponse) {
			updateRequestResponseMapForOutgoingMessage(configurationMsg);
		}

		logger.debug(StringUtils.getPrintableMessage(configurationMsg,"Configuration Message to LINA from ConfigDispatcher:"));
		return configurationMsg;
	}


	public MessageType prepareConfigurationMsg(List<String> config_clis, String configAction) {
		return prepareConfigurationMsg(config_clis, configAction, true, false);
	}


	/**
	 * Interprets a show reply against its recorded request: each CLI result is parsed and merged
	 * into one map, errored CLIs go to the error map, and when MD5 checks are needed the verify
	 * outputs also trim the global list of lina files to remove. The two maps then decide the
	 * trigger.
	 */
	public ResponseTrigger handleShowResponse(MessageType response) {
		HashMap<String, String> responseDict = new HashMap<String, String>();
		HashMap<String, String> errorDict = new HashMap<String, String>();
		// The recorded request is needed to pair reply entries with commands, so this relies on
		// the request still being in the map.
		String marshalledShowRequest = requestResponseMessageMap.getRequestMessage(response).getContent();
		ShowDataType showRequest = (ShowDataType) JibxXMLUtility.unmarshallMessage(marshalledShowRequest, ShowDataType.class);
		ShowDataType showResponse = (ShowDataType) JibxXMLUtility.unmarshallMessage(response.getContent(), ShowDataType.class);
		if (showRequest != null && showResponse != null) {
			Map<String, String> reqRespPairs = getCliRequestResponsePair(showRequest, showResponse, errorDict);
			for (Map.Entry<String, String> entry : reqRespPairs.entrySet()) {
				// Keys from a later CLI overwrite equal keys from an earlier one.
				responseDict.putAll(interpretResponse(entry.getKey(), entry.getValue()));
			}
			if (HelperUtils.isMD5SumRequiredForLinaFiles()) {
				parseMD5SumForLinaFileClis(reqRespPairs);
			}
		} else {
			// An unparseable request or reply becomes a single Internal Error entry, which makes
			// interpretShowResponseDict return FAILURE.
			errorDict.put("Internal Error", "LINA Show response: Null object unmarshalling received show response");
			logger.error("LINA Show response: Null object unmarshalling received show response. " + response.getContent());
		}
		return interpretShowResponseDict(responseDict, errorDict, response);
	}


	// Pairs each requested CLI with its response by id; error responses go to errorDict.
	Map<String, String> getCliRequestResponsePair(ShowDataType showRequest, ShowDataType showResponse, HashMap<String, String> errorDict) {
		// Reply entries indexed by id; if two share an id the later one wins.
		Map<String, CliType> responseById = new HashMap<String, CliType>();
		for (CliType resp : showResponse.getCliList()) {
			responseById.put(resp.getId(), resp);
		}
		// Insertion order follows the request, so callers see CLIs in the order sent; a command
		// text sent twice keeps only its last reply.
		Map<String, String> cliReqResponseMap = new LinkedHashMap<String, String>();
		for (CliType request : showRequest.getCliList()) {
			CliType response = responseById.get(request.getId());
			// A CLI with no reply entry is skipped, with all reply ids logged at trace level.
			if (response == null) {
				logger.trace("Request=" + request.getString());
				for (Map.Entry<String, CliType> e : responseById.entrySet()) {
					logger.trace("Key=" + e.getKey() + " Value:" + e.getValue().getString());
				}
				continue;
			}
			// Runs before the error check so HA verify replies are kept as results even when LINA
			// types them as errors.
			convertErrorToInfoForLinaFileCliResponse(request, response);
			// Errored CLIs go to errorDict keyed by command text and are left out of the returned
			// pairs.
			if (response.getType().equals("error")) {
				errorDict.put(request.getString(), response.getString());
				continue;
			}
			cliReqResponseMap.put(request.getString(), response.getString());
		}
		return cliReqResponseMap;
	}


	private void convertErrorToInfoForLinaFileCliResponse(CliType request, CliType response) {
		// Matches the failover form of the verify command built by populateAnyConnectPackageClis
		// and rewrites that reply's type to info in place.
		if (request.getString().contains("failover exec mate verify /md5 disk0:/csm/")) {
			logger.debug("Changing Error type to Info as it is cli response for lina file");
			response.setType("info");
		}
	}


	/**
	 * Turns a LINA or peer message into a ResponseTrigger by name. Cluster responses and most
	 * requests get their clustering root tag added back before parsing; End-Config-Sequence is
	 * passed unchanged. Hold abort and hold timeout also set the timeout-or-abort flag, then they
	 * and app sync timeout leave the switch to build their error trigger. Unknown names return
	 * null.
	 */
	public ResponseTrigger convertXmlToTrigger(MessageType response) {
		switch (response.getName()) {
		case "SHOW_XML_RESPONSE":
			return handleShowResponse(response);
		case "CONFIG_XML_RESPONSE":
			return handleConfigResponse(response);
		case "Cluster-Hold-Request-Timeout":
		case "Cluster-Hold-Request-Abort":
			// The flag stays set until sendClusterEndConfigSequence clears it.
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterTimeoutorAbortReceived(true);
			break;
		case "Cluster-App-Sync-Timeout":
			break;
		case "Cluster-Register-Response":
		case "Cluster-Hold-Response":
		case "Cluster-Msg-Delivery-Confirmation":
		case "Cluster-Release-Response":
		case "Cluster-File-Copy-Response":
		case "Cluster-App-Sync-Done-Response":
		case "Cluster-App-UnArchive-Response":
		case "Cluster-App-Conf-Apply-Response":
		case "Cluster-App-Conf-Finalize-Response":
		case "Cluster-App-Conf-Rollback-Response":
		case "Cluster-Ssp-Rollback-Response":
		case "Cluster-Ssp-Deploy-Response":
			response.setContent(StringUtils.addClusteringTag(response.getContent()));
			return handleClusteringMessageResponse(response);
		case "Cluster-App-Conf-Apply-Request":
		case "Cluster-App-Conf-Finalize-Request":
		case "Cluster-App-Conf-Rollback-Request":
		case "Start-Config-Sequence":
		case "Cluster-Ssp-Deploy-Request":
		case "Cluster-Ssp-Rollback-Request":
			response.setContent(StringUtils.addClusteringTag(response.getContent()));
			return handleClusteringMessageRequest(response);
		// Passed without the tag; sendClusterEndConfigSequence sends this name with no content at
		// all.
		case "End-Config-Sequence":
			return handleClusteringMessageRequest(response);
		default:
			logger.error("Unknown message type received [" + response.getName() + "]");
			return null;
		}
		// Hold abort, hold timeout and app sync timeout messages end up here.
		return handleHoldAbortHoldTimeoutAndAppSyncTimeout(response);
	}


	/**
	 * All three names give the same trigger,
	 * CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT, and differ only in the
	 * error message string it carries; any other name gives null and a fatal log.
	 */
	private ResponseTrigger handleHoldAbortHoldTimeoutAndAppSyncTimeout(MessageType response) {
		String linaMessageName = response.getName();
		logger.debug("Handling clustering message from Lina: " + linaMessageName);
		String errorMessage = null;
		ResponseTrigger trigger = null;
		switch (linaMessageName) {
		case "Cluster-Hold-Request-Abort":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		case "Cluster-Hold-Request-Timeout":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		case "Cluster-App-Sync-Timeout":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_APP_SYNC_TIMEOUT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		default:
			logger.error("Trying to Parse unknown Lina Message:" + linaMessageName);
			break;
		}
		if (trigger == null) {
			logger.fatal("Unable to create trigger for message from Lina:" + linaMessageName);
		}
		return trigger;
	}


	/**
	 * Acts on a request from the master or active node by storing in
	 * ClusteringDeploymentGlobalVars what the later answer needs: the file path, the inter-node id
	 * to echo, the master node id and version, the deployment type, or SSP deploy and rollback
	 * ids.
	 */
	private ResponseTrigger handleClusteringMessageRequest(MessageType request) {
		HashMap<String, String> responseDict = new HashMap<String, String>();
		HashMap<String, String> errorDict = new HashMap<String, String>();
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
		ClusteringMessage clusteringRequest = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(request.getContent(), ClusteringMessage.class);
		StringUtils.getPrintableMessage(request, "Handling clustering message");
		// The request map decides whether this request is new for the current run; a repeat
		// delivered again by LINA is only logged.
		if (requestResponseMessageMap.shouldProcessClusteringMessageRequestFromMaster(request)) {
			logger.trace("This is Unique Request message from Master/Active for this current Deployment run, so processing it.");
			switch (request.getName()) {
			case "Cluster-App-Conf-Apply-Request":
				// nothing to do
				break;
			case "End-Config-Sequence":
				// nothing to do
				break;
			case "Cluster-App-Conf-Finalize-Request":
				// Update clusteringDeploymentGlobalVars on receiving ClusterFinalizeRequest
				clusteringDeploymentGlobalVars.setFilePathName(clusteringRequest.getFilePathName());
				clusteringDeploymentGlobalVars.setAppConfFinalizeRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
				responseDict.put("ClusterFileCopyFileName", clusteringRequest.getFilePathName());
				break;
			case "Cluster-App-Conf-Rollback-Request":
				// Update clusteringDeploymentGlobalVars on receiving ClusterRollbackRequest
				clusteringDeploymentGlobalVars.setFilePathName(clusteringRequest.getFilePathName());
				clusteringDeploymentGlobalVars.setAppConfRollbackRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
				responseDict.put("ClusterFileCopyFileName", clusteringRequest.getFilePathName());
				if (clusteringRequest.getTransactionId() != null) {
					responseDict.put(
							"ClusterDeployTransactionId", clusteringRequest.getTransactionId().toString());
				}
				break;
			case "Start-Config-Sequence":
				// The sender of Start-Config-Sequence becomes the master node id that
				// sendResponseMessage and the SSP answers are addressed to.
				Integer masterNodeId = request.getFrom().getNodeId();
				if (clusteringRequest.getDeploymentTypeFromUM() != null) {
					logger.debug("Getting deployment type:" + clusteringRequest.getDeploymentTypeFromUM() + " from primary");
					// A deployment type from the master replaces the local one; a missing type
					// leaves the local value as it was.
					clusteringDeploymentGlobalVars.setDeploymentType(clusteringRequest.getDeploymentTypeFromUM());
				}
				logger.debug("Based on start config message setting masterNodeId as " + masterNodeId);
				clusteringDeploymentGlobalVars.setMasterNodeId(masterNodeId);
				// We got other node master device version via startConfig request. Store it in mem.
				clusteringDeploymentGlobalVars.setMasterDeviceVersion(clusteringRequest.getDeviceSoftwareVersion());
				break;
			case "Cluster-Ssp-Deploy-Request":
				ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo();
				if (clusteringRequest.getJsonData() != null) {
					try {
						clusterSspDeployInfo = ClusterSspDeployInfo.fromJson(clusteringRequest.getJsonData());
						responseDict.put("ClusterSspDeployDatabaseName", clusterSspDeployInfo.getDbName());
						responseDict.put("ClusterSspDeployTransactionId", String.valueOf(clusterSspDeployInfo.getTransactionId()));
						// sendClusterSspDeployStatusMessage echoes this id in its answer. A parse
						// failure only leaves the switch, so no id is stored.
						clusteringDeploymentGlobalVars.setSspDeployRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
					} catch (Exception ex) {
						logger.error("Exception while parsing : " + ex);
						break;
					}
				} else {
					// A request without JSON data is rejected before anything is stored.
					logger.error("We got null ClusterSspDeployInfo request, So returning");
					return null;
				}
				break;
			case "Cluster-Ssp-Rollback-Request":
				ClusterSspRollbackInfo clusterSspRollbackReq = null;
				if (clusteringRequest.getJsonData() != null) {
					try {
						clusterSspRollbackReq = ClusterSspRollbackInfo.fromJson(clusteringRequest.getJsonData());
						responseDict.put("ClusterSspDeployTransactionId", clusterSspRollbackReq.getTransactionId().toString());
						responseDict.put("ClusterSspRollbackDeployStatusTimestamp", String.valueOf(clusterSspRollbackReq.getTimestamp()));
						// sendSspRollbackResponseToHAActive echoes this id in its answer.
						clusteringDeploymentGlobalVars.setSspStandbyRollbackReqInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
					} catch (Exception ex) {
						logger.error("Exception while parsing : " + ex);
						break;
					}
				} else {
					logger.error("ClusterSspRollbackInfo request was empty, break");
					return null;
				}
				break;
			default:
				logger.error("Trying to parse unknown clustering message request");
				break;
			}
		} else {
			logger.error(StringUtils
					.getPrintableMessage(request, " Not Processing this Request Message. Dropping it Since Slave/Standby CD got this same message couple of times from LINA."));
		}
		return null;
	}


	/**
     * This function validates different clustering messages. It does not do
     * logic checks, it only checks field bounds and presence.
     *
     * @param responseMessage Clustering message object from the response
     * @param response        Response message containing the clustering message
     * @param errorDict       Map containing the details of error
     * @return true if the message is validated, false if the message is a bad
     * message.
     */
    public boolean validateMessage(ClusteringMessage responseMessage, MessageType response, Map<String, String> errorDict) {
        // Starts valid; each case may clear it and add one error entry. Names without a case, such
        // as file copy, rollback and SSP responses, always pass.
        boolean messageValidation = true;
        switch (response.getName()) {
            case "Cluster-Register-Response":
                // A register response must carry an event channel.
                if (null == responseMessage.getEventChannel()) {
                    messageValidation = false;
                    errorDict.put("EVENT_CHANNEL", "EVENT_CHANNEL_NOT_PRESENT");
                }
                break;
            case "Cluster-Hold-Response":
                // Hold status must be within 1..50 and type 1 (release) or 2 (hold); status 0 or
                // type 3 fails with INVALID_BOUNDS.
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1 &&
                        (responseMessage.getType() == 1 || responseMessage.getType() == 2)) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]"+"Type:["+responseMessage.getType()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-Msg-Delivery-Confirmation":
                // Delivery confirmation only checks the status range 1..50.
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Sync-Done-Response":
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-UnArchive-Response":
                // Unarchive, apply and finalize responses accept exactly 1 or 2, the two values
                // sendResponseMessage sends for success and failure.
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Conf-Apply-Response":
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Conf-Finalize-Response":
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            default:
                break;
        }
        // The whole error map, including entries added before this call, is logged once when
        // validation fails.
        if (!messageValidation) {
            logger.error(StringUtils.serializeStringMap(errorDict));
        }
        return messageValidation;
    }


    /**
     * Writes a general-failure health event when a file copy reply came later than filecopy-delay.
     * The reason text lists copy status, total node count and failure nodes, and the event time is
     * the response time rather than the time of writing.
     */
    private void sendFileCopyDelayedEventMessage (HashMap<String, String> responseDict, ClusteringMessage responseMessage) {
        String fileCopyStatus = "failed";
        // getIntValueFromString reads the stored status text; only 1 counts as success.
        if (HelperUtils.getIntValueFromString(responseDict.get("ClusterFileCopyStatus")) == 1) {
            fileCopyStatus = "success";
        }
        Integer nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
        CcmCommunicatorInterface ccmCommunicator = getMsgRouter().getCcmCommunicator();
        NodeStatus nodeStatus = ccmCommunicator.frameNodeStatusBasicInfo(nodeId);
        nodeStatus.setEventReason("Not Applicable:File copy to standby/secondary nodes is slower than expected. "+
                                  "Please check the failover/cluster control link.   " +
                                  "[File_copy_status=" + fileCopyStatus + ".  " +
                                  "Total_node_count=" + String.valueOf(responseMessage.getNodeCount()) + ".  " +
                                  "File_copy_failure_nodes=" + responseMessage.getFailureNodeId() + "]");
        nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE);
        // Uses the response time stamped in handleClusteringMessageResponse, so that method has to
        // set it first.
        nodeStatus.setTimestamp(FileCopyResponseTime);
        ccmCommunicator.writeHealthEventsToFile(nodeStatus);
    }


    /**
     * Parses a clustering response into the response and error maps and hands them to
     * interpretClusteringMessageDict. Replies the request map does not accept return null without
     * a trigger. Most names are validated first; when that fails their result keys stay unset and
     * the error map holds the reason.
     */
    private ResponseTrigger handleClusteringMessageResponse(MessageType response) {

	    HashMap<String, String> responseDict = new HashMap<>();
	    HashMap<String, String> errorDict = new HashMap<>();
	    /* Find the Request message */
	    requestResponseMessageMap.getRequestMessage(response);

		// The message id goes into the map for every response; the delivery confirmation case
		// writes it again.
		responseDict.put("MSG_ID",response.getMessageId());
		/* Get the Sub Message */
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(response.getContent(), ClusteringMessage.class);

        StringUtils.getPrintableMessage(response, "Handling Clustering Message Response ");

		// The request map decides whether a matching request exists and this reply should be
		// processed.
		if (requestResponseMessageMap.shouldProcessClusteringMessage(response)) {
		    logger.trace("Request message found continuing");
			/* Check different fields with switch statement */
		    switch (response.getName()) {
		    case "Cluster-Register-Response":
		        if (validateMessage(responseMessage, response, errorDict)) {
		            // Only a validated channel is stored, so a missing one leaves just the error
		            // entry.
		            responseDict.put("EVENT_CHANNEL",responseMessage.getEventChannel());
		        }
		        break;
		    case "Cluster-Hold-Response":
		        if (validateMessage(responseMessage, response, errorDict)) {
		            // Type and status are kept as text so interpretClusteringMessageDict can
		            // combine them into release or hold success or failure.
		            responseDict.put("ClusterStateHoldResponseType",String.valueOf(responseMessage.getType()));
		            responseDict.put("ClusterStateHoldResponseStatus",String.valueOf(responseMessage.getStatus()));
		        }
		        break;

		    case "Cluster-Msg-Delivery-Confirmation":
                if (validateMessage(responseMessage, response, errorDict)) {
                    responseDict.put("ClusterMsgDeliveryConfirmationStatus",String.valueOf(responseMessage.getStatus()));
					responseDict.put("ClusterMsgDeliveryConfirmationNodeCount",String.valueOf(responseMessage.getNodeCount()));
                    responseDict.put("MSG_ID",String.valueOf(response.getMessageId()));
                }
				break;

            case "Cluster-File-Copy-Response":
                // File copy replies are not validated; status, node count, file name and failed
                // node list are copied as they are.
                responseDict.put("ClusterFileCopyStatus",String.valueOf(responseMessage.getStatus()));
            responseDict.put("ClusterFileCopyNodeCount",String.valueOf(responseMessage.getNodeCount()));
            responseDict.put("ClusterFileCopyFileName",responseMessage.getFilePathName());
			responseDict.put("ClusterFileCopyFailureNodes",responseMessage.getFailureNodeId());

            /* Get the time of the cluster file copy response message */
            FileCopyResponseTime = (new Date()).getTime();
            // The delay is the gap since sendFileCopyRequest stamped FileCopyRequestTime; e.g.
            // request at 1,000,000 ms and reply at 1,400,000 ms give 400,000 ms, above the default
            // 300,000, so a health event is written.
            long FileCopyResponseDelay = FileCopyResponseTime - FileCopyRequestTime;
            logger.debug("Time taken to get cluster file copy response = " + FileCopyResponseDelay + " milliseconds");
            /* If file copy took longer than the configured delay, write a health event */
            int maxDelay = NgfwMgrPropUtil.getInt("filecopy-delay" , 300000);
            if (FileCopyResponseDelay > maxDelay) {
                sendFileCopyDelayedEventMessage(responseDict, responseMessage);
            }

            /* Store time taken for file copy (in milliseconds) in a global */
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setFileTransferTime(FileCopyResponseDelay);
            break;
            case "Cluster-App-UnArchive-Response":
                if (validateMessage(responseMessage, response, errorDict)) {
                    // The transaction id is optional; the failure reason is kept whatever the
                    // status, for sendClusterAppSyncDone and sendResponseMessage to forward.
                    if (null != responseMessage.getTransactionId()) {
                        responseDict.put("ClusterDeployTransactionId", responseMessage.getTransactionId().toString());
                    }
                    responseDict.put("ClusterAppUnArchiveReponse",String.valueOf(responseMessage.getStatus()));
                    /* Keep the failure reason for the cluster post deploy status */
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(responseMessage.getStatusReason());
                }
                break;
            case "Cluster-App-Conf-Apply-Response":

                // Telemetry for the secondary node is keyed by the current deployment's
                // transaction id and the sender's node id.
                int nodeId = response.getFrom().getNodeId();
                long tid = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment()
                        .getTransactionId();

                long snortPrepareStartTimeOnSecondaryNode = responseMessage.getSnortPrepareStartTime();
                long snortPrepareEndTimeOnSecondaryNode = responseMessage.getSnortPrepareEndTime();
                // Each duration is end minus start as reported by the secondary; start 1000 and
                // end 1600 give 600.
                long snortPrepareDurationOnSecondaryNode = snortPrepareEndTimeOnSecondaryNode - snortPrepareStartTimeOnSecondaryNode;
                /**
                 * Update the telemetry object with the snort prepare start and end times and duration
                 */
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_START_TIME_ON_SECONDARY_NODE,
                        snortPrepareStartTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_END_TIME_ON_SECONDARY_NODE,
                        snortPrepareEndTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_DURATION_ON_SECONDARY_NODE,
                        snortPrepareDurationOnSecondaryNode);

                long snortSignalStartTimeOnSecondaryNode = responseMessage.getSnortSignalStartTime();
                long snortSignalEndTimeOnSecondaryNode = responseMessage.getSnortSignalEndTime();
                long snortSignalDurationOnSecondaryNode = snortSignalEndTimeOnSecondaryNode - snortSignalStartTimeOnSecondaryNode;
                /**
                 * Update the telemetry object with the snort signal start and end times and duration
                 */
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_SECONDARY_NODE,
                        snortSignalStartTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_SECONDARY_NODE,
                        snortSignalEndTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE,
                        snortSignalDurationOnSecondaryNode);

                // rsync copy timings are recorded only when both start and end are non-zero.
                if (responseMessage.getRsyncFileCopyStartTime().longValue()!=0L && responseMessage.getRsyncFileCopyEndTime().longValue()!=0L) {

                    long rsyncFileCopyStartTimeOnSecondaryNode = responseMessage.getRsyncFileCopyStartTime();
                    long rsyncFileCopyEndTimeOnSecondaryNode = responseMessage.getRsyncFileCopyEndTime();
                    long rsyncFileCopyDurationOnSecondaryNode = rsyncFileCopyEndTimeOnSecondaryNode -
                            rsyncFileCopyStartTimeOnSecondaryNode;
                    /**
                     * Update the telemetry object with the rsync file copy start and end times and duration
                     */
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_START_TIME,
                            rsyncFileCopyStartTimeOnSecondaryNode);
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_END_TIME,
                            rsyncFileCopyEndTimeOnSecondaryNode);
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_DURATION,
                            rsyncFileCopyDurationOnSecondaryNode);
                }

                // The transaction id is kept even if validation fails, so the failure path can
                // store it for the KP standby reply.
                if (null != responseMessage.getTransactionId()) {
                    responseDict.put("ClusterDeployTransactionId", responseMessage.getTransactionId().toString());
                }

                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppConfApplyReponse",String.valueOf(responseMessage.getStatus()));
                }
                // Any status other than 1, valid or not, keeps the secondary's failure reason.
                if (responseMessage.getStatus() != 1) {
                    /* Keep the failure reason for the cluster post deploy status */
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(responseMessage.getStatusReason());
                }
                break;
            case "Cluster-App-Conf-Finalize-Response":
                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppConfFinalizeReponse",String.valueOf(responseMessage.getStatus()));
                }
                break;
            case "Cluster-App-Conf-Rollback-Response":

				// Rollback results are not validated; sender node id, file name and status travel
				// together in the wrapper built later.
				responseDict.put("NODE_ID",String.valueOf(response.getFrom().getNodeId()));
		        responseDict.put("ClusterFileCopyFileName",responseMessage.getFilePathName());
                responseDict.put("ClusterAppConfRollbackStatus",String.valueOf(responseMessage.getStatus()));
                break;
            case "Cluster-App-Sync-Done-Response":
                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppSyncDoneResponseStatus", String.valueOf(responseMessage.getStatus()));
                }
                break;
                case "Cluster-Ssp-Deploy-Response":
                    // Status and JSON are stored as text; absent JSON becomes the string null
                    // through String.valueOf.
                    responseDict.put("ClusterSspDeployResponseStatus",String.valueOf(responseMessage.getStatus()));
					responseDict.put("ClusterSspDeployResponseObject",String.valueOf(responseMessage.getJsonData()));
                    break;
                case "Cluster-Ssp-Rollback-Response":
                    logger.debug("");
                    // A rollback response without JSON gives no trigger.
                    if (responseMessage.getJsonData() != null) {
                        try {
                            responseDict.put("ClusterSspRollbackResponseObject", responseMessage.getJsonData());
                        }
                        catch (Exception ex) {
                            logger.error("Exception while parsing : "+ex);
                        }
                    } else {
                        logger.error("ClusterSspRollbackInfo request was empty, break");
                        return null;
                    }
			        break;
            default:
                logger.error("Unknown clustering message received");
                // Any other name is recorded as an error entry so the maps logged later show it.
                errorDict.put("unknown clustering message type", "unknown clustering message type");
		        break;
            }
		} else {
	         logger.error(StringUtils.getPrintableMessage(response, " Unable to find the request corresponding to response "));
	         return null;
	    }

		return interpretClusteringMessageDict(responseDict,errorDict,response);
    }


    /**
     * Maps the parsed response for one clustering message to a ResponseTrigger; status 1 reads as
     * success throughout. Failure paths for apply and unarchive also store the transaction id for
     * the KP standby reply, and a hold failure sets the cluster-hold-failed flag. A null result is
     * logged with both maps.
     */
    private ResponseTrigger interpretClusteringMessageDict(HashMap<String, String> responseDict, HashMap<String, String> errorDict, MessageType message){
        final String messageName = message.getName();
        ResponseTrigger responseTrigger = null;
        logger.debug("Handling clustering message " + messageName + " responseDict " + responseDict + " errorDict " + errorDict);
        switch(messageName){
            case "Cluster-Register-Response" :
                // Failure is keyed on the validation error alone; a present channel gives success
                // carrying that channel.
                if(errorDict.containsKey("EVENT_CHANNEL"))
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_FAILED));
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_SUCCESS),
                        String.class, responseDict.get("EVENT_CHANNEL"));
                break;

            case "Cluster-Hold-Response":
                // Status 1 with type 1 gives release success, status 1 with any other type hold
                // success; any other status gives the matching failure, e.g. status 3 with type 2
                // gives hold failure and sets clusterHoldFailed, which
                // sendClusterEndConfigSequence clears.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseStatus")) == 1)
                    if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseType")) == 1)
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_RELEASE_SUCCESS));
                    else
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_HOLD_SUCCESS));
                else
                {
                    if(HelperUtils.getIntValueFromString(responseDict.get("ClusterStateHoldResponseType")) == 1)
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_RELEASE_FAILURE));
                    else
                    {
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_NODE_STATUS_HOLD_FAILURE));
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHoldFailed(true);
                    }
                }
                break;

            case "Cluster-Msg-Delivery-Confirmation":
                // Both outcomes carry the pair (node count, message id).
                StringPair sp = new StringPair(responseDict.get("ClusterMsgDeliveryConfirmationNodeCount"), responseDict.get("MSG_ID"));
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterMsgDeliveryConfirmationStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_SUCCESS),
                            StringPair.class, sp);
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_FAILURE),
                            StringPair.class, sp);
                break;

            case "Cluster-File-Copy-Response":
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterFileCopyStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_FILE_COPY_SUCCESS));
                else
                {
                    // A failed copy carries the whole response map, so the failure nodes and file
                    // name reach the state machine.
                    HashMapStringWrapper failureInfo = new HashMapStringWrapper(responseDict);
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_FILE_COPY_FAILURE),
                            HashMapStringWrapper.class, failureInfo);
                }
                break;

            case "Cluster-App-Sync-Done-Response":
                // A successful app sync done needs no trigger, so null is returned and both maps
                // are logged below.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppSyncDoneResponseStatus")) == 1)
                    responseTrigger = null;
                else
                {
                    responseTrigger =  new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SYNC_DONE_RESPONSE_FAILURE),
                            String.class, responseDict.get("ClusterAppSyncDoneResponseStatus"));
                }
                break;

            case "Cluster-App-UnArchive-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppUnArchiveReponse")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SLAVE_UNARCHIVE_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                else{
                    // Stores the transaction id so sendResponseMessage attaches it when this node
                    // later answers on a KP platform.
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SLAVE_UNARCHIVE_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()) );
                }
                break;

            case "Cluster-App-Conf-Apply-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfApplyReponse")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                else{
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                break;

            case "Cluster-App-Conf-Finalize-Response" :
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfFinalizeReponse")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_SUCCESS),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }
                else{
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_FAILURE),
                            String.class, String.valueOf(message.getFrom().getNodeId()));
                }

                break;

            case "Cluster-App-Conf-Rollback-Response" :
                // The wrapper holds the full map, sender node id included, for both outcomes.
                HashMapStringWrapper wrapper = new HashMapStringWrapper(responseDict);
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterAppConfRollbackStatus")) == 1){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_SUCESS),
                            HashMapStringWrapper.class, wrapper);
                }
                else{
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_FAILURE),
                            HashMapStringWrapper.class, wrapper);
                }

                break;

            case "Cluster-App-Conf-Apply-Request":
                // Decides whether this node applies the peer's app config. During HA setup a
                // missing or empty peer version, or one isAppSyncAllowed rejects against this
                // node's version, skips app sync and reports apply success at once.
                String peerSoftwareVersion = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterDeviceVersion();
                String deviceVersion = "deviceVersionUnAvailable";
                try {
                    deviceVersion = com.cisco.ngfw.utils.Util.getDeviceSoftwareVersion();
                } catch (IOException e) {
                    logger.error("Unable to find the device software version");
                }
                if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() &&
                        (peerSoftwareVersion == null || peerSoftwareVersion.isEmpty() ||
                                !com.cisco.ngfw.configdispatcher.utils.StringUtils.isAppSyncAllowed(peerSoftwareVersion, deviceVersion))) {
                    logger.info("Peer software version mismatch : peerVersion : " + peerSoftwareVersion
                            + ", this node version : " + deviceVersion +". Skipping App sync.");
                    logger.info("Sending Cluster-App-Conf-Apply-Response as success");
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_SUCCESS));
                } else {
                    logger.debug("Allowing App sync : peerVersion : " + peerSoftwareVersion +
                            ", this node version : " + deviceVersion);
                    // On KP with a transaction id, an SSP_FTD_HA_DEPLOY deployment starts an SSP
                    // deploy for the given database and transaction, other types use the KP apply
                    // trigger with file and transaction id; otherwise only the file name is
                    // passed.
                    if(com.cisco.ngfw.utils.Util.isKP() && null != responseDict.get("ClusterDeployTransactionId") && !responseDict.get("ClusterDeployTransactionId").isEmpty()){
                        if(EnumeratedDeploymentTypes.valueOf(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType()) ==
                                EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY){
                            StartDeployment startDeployment = new StartDeployment();
                            startDeployment.setDeploymentDatabase(responseDict.get("ClusterFileCopyFileName"));
                            startDeployment.setTransactionId(Long.parseLong(responseDict.get("ClusterDeployTransactionId")));
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setKpStandbyDeployTrId(responseDict.get("ClusterDeployTransactionId"));
                            responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_REQUEST_RECIEVED),
                                    StartDeployment.class, startDeployment);
                        }
                        else
                            responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP), String.class, responseDict.get("ClusterFileCopyFileName"), String.class, responseDict.get("ClusterDeployTransactionId"));
                    }
                    else
                        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER), String.class, responseDict.get("ClusterFileCopyFileName"));
                }
                break;

            case  "Cluster-App-Conf-Finalize-Request":
                // Finalize carries the file path stored when the request was handled.
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_FINALIZE_TRIGGER),
                        String.class, responseDict.get("ClusterFileCopyFileName"));
                break;

            case "Cluster-App-Conf-Rollback-Request":
                // Same KP split as the apply request: with a transaction id both file and id are
                // passed, otherwise only the file.
                if(com.cisco.ngfw.utils.Util.isKP() && null != responseDict.get("ClusterDeployTransactionId") && !responseDict.get("ClusterDeployTransactionId").isEmpty()){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER_FOR_KP),
                        String.class, responseDict.get("ClusterFileCopyFileName"),
                        String.class, responseDict.get("ClusterDeployTransactionId"));
                }
                else
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER),
                        String.class, responseDict.get("ClusterFileCopyFileName"));
                break;

            case "Start-Config-Sequence":
            	// Start-Config-Sequence carries no data; the master id and version were stored
            	// when the request was handled.
            	responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_START_CONFIG_TRIGGER));
                break;

            case "End-Config-Sequence":
                // On an HA active node the end notification comes from the standby; on other modes
                // the rsync pulls of the policy bundle are stopped first when rsync replication is
                // on.
                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE){
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_HA_ACTIVE_HANDLE_DEPLOYMENT_END_NOTIFICATION_FROM_STANDBY));
                }
                else{
                    // Kill all rsync pulls of the policy bundle when rsync replication is enabled
                    logger.debug("Rsync based File Transfer Enabled:" + NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                    if (NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")) {
                        // Only pulls of policy-bundle.tgz are stopped.
                        RsyncUtil.killAllConfigBundlePulls("policy-bundle.tgz");
                        logger.debug("Rsync: Killed all policy bundle pulls");
                    }
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
                }
                break;

            case "Cluster-Ssp-Deploy-Request":
                StartDeployment startDeployment = new StartDeployment();
                startDeployment.setDeploymentDatabase(responseDict.get("ClusterSspDeployDatabaseName"));
                // Long.parseLong needs the transaction id stored from the request JSON to be
                // numeric text.
                startDeployment.setTransactionId(Long.parseLong(responseDict.get("ClusterSspDeployTransactionId")));
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_REQUEST_RECIEVED),
                        StartDeployment.class, startDeployment);
                break;

            case "Cluster-Ssp-Rollback-Request":
                DeploymentStatus deploymentStatus = new DeploymentStatus();
                // Transaction id and timestamp are read back from the text stored for the rollback
                // request.
                deploymentStatus.setTransactionId(Long.parseLong(responseDict.get("ClusterSspDeployTransactionId")));
                deploymentStatus.setTimestamp(Long.valueOf(responseDict.get("ClusterSspRollbackDeployStatusTimestamp")));
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_ROLLBACK_TRIGGER),
                        DeploymentStatus.class, deploymentStatus);
                break;

            case "Cluster-Ssp-Rollback-Response":
                String responseJson = responseDict.get("ClusterSspRollbackResponseObject");
                responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_ROLLBACK_RESPONSE_RECIEVED),
                        String.class, responseJson);
                break;

            case "Cluster-Ssp-Deploy-Response":
                String clusterSspDeployResponseObject = responseDict.get("ClusterSspDeployResponseObject");

                // Either outcome carries the JSON text from the standby.
                if(HelperUtils.getIntValueFromString(responseDict.get("ClusterSspDeployResponseStatus")) == 1)
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_SUCCESS),
                            String.class, clusterSspDeployResponseObject);
                else
                {
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_FAILURE),
                            String.class, clusterSspDeployResponseObject);
                }
                break;

            default:
                break;
        }
        // Only the null case logs both maps.
        if (responseTrigger == null)
        {
        logger.error(StringUtils.serializeStringMap(errorDict));
        logger.error(StringUtils.serializeStringMap(responseDict));
            logger.info("Unable to create trigger for clustering message");
        }
        return responseTrigger;
    }


    /**
     * Interprets a config reply. A reply that parses as config data is success carrying its
     * description. A reply that is an error list fails the cast and is read again as errors:
     * system errors fill the error map, while per-CLI entries count only when typed error with
     * text, record the first failing CLI id on the start message and may ask for a switch to
     * slave. An error-info list with no real errors is still success.
     */
    private ResponseTrigger handleConfigResponse(MessageType response) {
        HashMap<String, String> responseDict = new HashMap<String, String>();
        HashMap<String, String> errorDict = new HashMap<String, String>();

        // The recorded request is needed to spot an expulsion command in the error path.
        String marshalledConfigRequest = requestResponseMessageMap
                .getRequestMessage(response).getContent();
        ConfigDataType configRequest = (ConfigDataType) JibxXMLUtility
                .unmarshallMessage(marshalledConfigRequest,
                        ConfigDataType.class);

        try {
            ConfigDataType configResponse = (ConfigDataType) JibxXMLUtility
                    .unmarshallMessage(response.getContent(),
                            ConfigDataType.class);
            if (configResponse == null) {
                logger.error("Unparseable response from LINA: "
                        + response.getContent());
                errorDict.put("Unparseable response from LINA",
                        response.getContent());
            } else {
                // Success carries LINA's description text.
                responseDict.put("success",
                        configResponse.getDescription().getString());
                logger.info("LINA Config reponse interpreted correctly");
            }
        } catch (ClassCastException e2) {
            logger.trace("Control reached in ErrorList Block");
            // Expulsion is only checked when LINA answered with an error list.
            if (configRequest != null) {
                logger.trace("Config Request not NULL");
                responseDict.put("CLUSTER_NODE_EXPULSION_REQUEST",
                        checkIfConfigRequestIsClusterNodeExpulsion(configRequest));
            }

            // The response is not config data, so read it as an error list.
            ErrorListType errorList = (ErrorListType) JibxXMLUtility
                    .unmarshallMessage(response.getContent(),
                            ErrorListType.class);

            // System errors are joined as code then description, each followed by a line break,
            // all under the System error key.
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

                // Walks the per-CLI entries of the config failure list.
                for (int i = 0; i < errorList.getConfigFailure()
                        .getErrorInfoList().size(); i++) {
                    CliType responseCliType = errorList.getConfigFailure()
                            .getErrorInfoList().get(i);

                    // Entries typed info, or with empty text, are not errors.
                    if ((responseCliType.getType().compareTo("error") == 0)
                            && (responseCliType.getString() != null)
                            && !responseCliType.getString().isEmpty()) {
                        // Remember the index of the first failing CLI.
                        if (startDeploymentMessage.getErrorIndex() == -1) {
                            // -1 means no error recorded yet, so only the first failing id is
                            // kept, e.g. failures at ids 4 and 9 store 4. The start message is
                            // saved to the state store so the index is there for
                            // isRollbackRequired and getRollbackCli.
                            startDeploymentMessage.setErrorIndex(Integer
                                    .parseInt(responseCliType.getId()));
                            StateStore.getStateStoreInstance()
                                    .saveCurrentDeploy(
                                            startDeploymentMessage);
                        }
                        // Error entries are keyed by their position in the list, not by CLI id.
                        errorDict.put(String.valueOf(i),
                                responseCliType.getString());
                        // An ignored command asks for a switch to the slave state.
                        if (responseCliType
                                .toString()
                                .contains(
                                        "Command ignored, please try again in a few moments")) {
                            // This flag goes into responseDict, where interpretDeploymentResponseDict
                            // checks for SWITCH_TO_SLAVE.
                            responseDict.put("SWITCH_TO_SLAVE", "true");
                        }
                    }
                }
                // An error-info reply with no real errors counts as success with the raw content.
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

        // The raw reply content goes into the resulting DeploymentStatus or trigger.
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

        ResponseTrigger trigger = null;
        // Checks run in order and later ones replace the trigger: errors or success first, then
        // expulsion, expulsion of self, then switch to slave. Side effects of
        // populateFailedDeploymentStatus, such as a queued trigger or a write memory, still happen
        // when a later check replaces its trigger.
        if (errorDict.size() > 0) {
            // The rollback flag set by loadLinaStartupConfig is consumed by this one reply.
            if (isLinaRollbackInProgress()) {
                setLinaRollbackInProgress(false);
                trigger = populateFailedRollbackStatus(
                        startDeploymentMessage, messageContent);
            } else {
                trigger = populateFailedDeploymentStatus(
                        startDeploymentMessage, messageContent);
            }
        } else if (responseDict.containsKey("success")) {
            if (isLinaRollbackInProgress()) {
                setLinaRollbackInProgress(false);
            }

            // Create a SUCCESS trigger.
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.SUCCESS),
                    String.class, messageContent);
        }

        // An expulsion request reply becomes CLUSTER_NODE_EXPULSION_RESPONSE, which processMessage
        // drops instead of queueing.
        if (responseDict.containsKey("CLUSTER_NODE_EXPULSION_REQUEST")
                && responseDict.get("CLUSTER_NODE_EXPULSION_REQUEST")
                        .compareToIgnoreCase("true") == 0) {
            trigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.CLUSTER_NODE_EXPULSION_RESPONSE));

        }

        // Self expulsion is a one-shot flag: it is cleared here, and the failure text says whether
        // the unit was disabled before stating the config is partial.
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
            // Clearing this flag and storing the text lets the clean-state trigger carry the slave
            // transition status.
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
        // Checked last, so a Command ignored reply always ends in
        // GO_TO_COLD_STATE_DURING_LINA_APPLY.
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
     * Chooses a trigger for a show reply. Any errored CLI means FAILURE with the error map.
     * Otherwise a checksum-only reply, the startup checksum reply, or the deployment-state reply
     * decides; only the last updates DeploymentInfo.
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
        // Errors win before any other check, so a mode reply with one errored CLI does not update
        // DeploymentInfo.
        if (errorDict.size() > 0) {
            HashMapStringWrapper mapWrapper = new HashMapStringWrapper(
                    errorDict);
            return new ResponseTrigger(
                    FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.FAILURE),
                    HashMapStringWrapper.class, mapWrapper);
        }
        // The size 1 checks matter: the deployment-state reply also yields a show checksum key but
        // beside failover keys, so it falls to the mode branch. Verify commands add no keys, since
        // interpretResponse returns an empty map for them, so a checksum request with verify
        // commands, none errored, still gives GET_LINA_CHECKSUM_SUCCESS.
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
            // Running checksum from LINA; the startup checksum is read from the startup-config
            // file on disk.
            resultMap.put("show checksum", responseDict
                    .get("sh checksum | include Cryptochecksum"));

            LinuxSystemCommand systemCmd = new LinuxSystemCommand();
            LinuxSystemCommand.CommandResult result = systemCmd
                    .systemCmdWithOutput("grep \"Cryptochecksum:\" /mnt/disk0/.private/startup-config");
            // A failed grep, or output without a Cryptochecksum line, falls back to the running
            // value for startup-config.
            if (result.exitValue == 0) {
                String startupChecksum = result.outputStr;
                // Same checksum pattern interpretResponse uses: the rest of the line after the
                // label.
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
            // The original key is added as well, so the map holds show checksum, show
            // startup-config and sh checksum | include Cryptochecksum.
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
                // Reached when Failover Mode is LEGACY_HA, the value interpretResponse stores when
                // the output has no mode line, and HA status is On. Negotiation retries later
                // through a delayed cold state.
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
                    // Every other state, App Sync, Sync Config and Standby Ready included, gives
                    // STANDBY_HA_MODE.
                    trigger = new ResponseTrigger(
                            FsmTriggerSingletonFactory
                                    .getTrigger(EnumeratedTrigger.STANDBY_HA_MODE));
                }
            } else if (responseDict.containsKey("Clustering Status")
                    && responseDict.get("Clustering Status").equals("true")) {
                // Any clustering mode other than MASTER is treated as slave.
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
                // Neither HA nor clustering active means a single managed device;
                // updateDeploymentInfo then runs for all three outcomes of this branch.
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
        // Marks DeploymentInfo as refreshed, then applies the same HA, cluster and single tests as
        // interpretShowResponseDict so mode and trigger agree.
        deploymentInfo.setUpdated(true);

        if (responseDict.containsKey("Failover Mode")
                && responseDict.get("Failover Mode").equals("LEGACY_HA")
                && responseDict.containsKey("HA status")
                && responseDict.get("HA status").equals("On")) {
            // Checked only when assertions are enabled.
            assert (null != responseDict.get("ACTIVE_STANDBY"));

            if (responseDict.get("ACTIVE_STANDBY").equals("Active")) {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.HA_ACTIVE);
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_ACTIVE);
                deploymentInfo.setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                // On the active unit its own role, Primary or Secondary, is recorded as the master
                // node name.
                deploymentInfo.setClusterShowClusterInfoVariables(
                        "Cluster Masters Node Name",
                        responseDict.get("HA_NODE_ROLE"));
            } else {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.HA_STANDBY);
                // On a standby the master is the other role, e.g. a Secondary standby records
                // Primary.
                String masterNode = responseDict.get("HA_NODE_ROLE").equals(
                        "Primary") ? "Secondary" : "Primary";
                deploymentInfo.setClusterShowClusterInfoVariables(
                        "Cluster Masters Node Name", masterNode);
                switch (responseDict.get("ACTIVE_STANDBY")) {
                case "App Sync":
                    deploymentInfo
                            .setHaNodeState(HaNodeState.HA_STATE_STANDBY_APPSYNC);
                    // A missing rejoin key counts as rejoin, so HA setup is marked in progress
                    // unless interpretResponse set the key to false.
                    if (responseDict.get("IS_NODE_REJOIN") == null
                            || responseDict.get("IS_NODE_REJOIN").equals("true")) {
                        deploymentInfo.setHaSetupInProgress(true);
                    }

                    // Peer-failed wins over the default UNINITIALIZED node state.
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
            // NODE_ID here is "0" or "1" from the Primary or Secondary role.
            if (responseDict.containsKey("NODE_ID")) {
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
                // Master maps to HA_STATE_ACTIVE and slave to HA_STATE_STANDBY, reusing HA node
                // states for clustering.
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_ACTIVE);
            } else {
                deploymentInfo
                        .setDeploymentMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
                deploymentInfo.setHaNodeState(HaNodeState.HA_STATE_STANDBY);
            }
            // NODE_ID here is the unit ID parsed by parseShowClusteringInfo.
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
            // Single device mode uses node id 255.
            deploymentInfo.setNodeId(255);

        }
    }


    /**
     * Records a two-node HA layout with fixed ids: 0 is always Primary and 1 Secondary, whichever
     * of them this host is.
     */
    private void updateDeploymentInfoForHaDeployment(HashMap<String, String> returnDict) {

        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

        // HA always counts exactly two nodes.
        deploymentInfo.setNumberOfNodes(2);
        String nodeId = returnDict.get("NODE_ID");

        assert (nodeId != null);

        // Any other id leaves the mappings untouched.
        if (nodeId.equals("0") || nodeId.equals("1")) {
            deploymentInfo.setClusteringMapNodeIdToNodeName("1", "Secondary");
            deploymentInfo.setClusteringMapNodeNameToNodeId("Secondary", "1");
            deploymentInfo.setClusteringMapNodeIdToNodeName("0", "Primary");
            deploymentInfo.setClusteringMapNodeNameToNodeId("Primary", "0");
        } else {
            logger.error("Node Id is not valid for HA Deployment");
        }
    }


    /**
     * Parses the output of a Lina CLI command into a key/value map.
     * Returns null for "show chassis detail", whose result is sent on directly.
     *
     * @param command  the CLI command that was executed
     * @param response the output of the command
     */
    public HashMap<String, String> interpretResponse(String command, String response) {
        // Parses one CLI's output into keys chosen by command; each case below sets its own keys,
        // and commands with no case return an empty map.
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
                // First word after Failover, e.g. Failover On gives On.
                pattern = Pattern.compile("Failover (\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("HA status", matcher.group(1));
                }
                // e.g. Failover unit Secondary gives Secondary.
                pattern = Pattern.compile("Failover unit (\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("HA unit", matcher.group(1));
                }

                pattern = Pattern.compile("Failover Mode\\:\\s+(\\w+)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put("Failover Mode", matcher.group(1));
                } else {
                    // Default should be LEGACY_HA unless otherwise specified
                    returnDict.put("Failover Mode", "LEGACY_HA");
                }
                // The This host line is classified in this order, so Standby Ready (or Bulk Sync)
                // wins over plain Standby and Cold Standby is kept out of Standby. e.g. Primary -
                // Standby Ready gives Standby Ready; Secondary - Cold Standby falls to the last
                // branch and becomes App Sync with rejoin false.
                pattern = Pattern.compile("This host:\\s+([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    matchedString = matcher.group(1);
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
                        returnDict.put("IS_NODE_REJOIN", "false");
                        // e.g. Primary - Failed becomes App Sync with NEED_TO_SEND_SLAVE_FAILED
                        // set.
                        if (matchedString.contains("Failed")) {
                            returnDict.put("NEED_TO_SEND_SLAVE_FAILED",
                                    "true");
                        }
                    }
                    // Role decides the HA node id; if the line named both roles, Secondary would
                    // win since it is checked last.
                    if (matchedString.contains("Primary")) {
                        returnDict.put("NODE_ID", "0");
                        returnDict.put("HA_NODE_ROLE", "Primary");
                    }
                    if (matchedString.contains("Secondary")) {
                        returnDict.put("NODE_ID", "1");
                        returnDict.put("HA_NODE_ROLE", "Secondary");
                    }
                    // Fills the fixed Primary and Secondary id mapping; the serial number step
                    // below also relies on NODE_ID and HA_NODE_ROLE set here.
                    updateDeploymentInfoForHaDeployment(returnDict);
                }

                // The mate's line decides app sync handling: a mate in App Sync becomes a
                // synthetic app sync event for its node id (0 Primary, 1 Secondary, -1 if
                // neither), queued with the usual de-duplication.
                pattern = Pattern.compile("Other host:\\s+([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    matchedString = matcher.group(1);
                    if (matchedString.contains("App Sync")) {
                        int nodeId = -1;
                        if (matchedString.contains("Primary")) {
                            nodeId = 0;
                        }
                        if (matchedString.contains("Secondary")) {
                            nodeId = 1;
                        }
                        // HelperUtils builds the event with the mate's id, so
                        // putMessageToLinaEventQueue treats it as coming from another node.
                        ClusteringMessage appSyncMsg = HelperUtils
                                .getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC, nodeId);
                        putMessageToLinaEventQueue(appSyncMsg);
                    } else {
                        // Otherwise the remembered app sync event is forgotten so a later one can
                        // be queued.
                        logger.debug("Other host is not in App sync. "
                                + "Clearing App sync clustering message");
                        // Once other node is not in "App Sync" state, reset the App Sync
                        // clustering message
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                                .setAppSyncClusteringMsg(null);

                        String thisHostStatus = returnDict.get("ACTIVE_STANDBY");
                        logger.debug("Node Status is: This Host :" + thisHostStatus
                                + " Other Host Status:" + matchedString);
                        // Active with mate Standby Ready, or Standby Ready with mate Active, means
                        // the pair is synced: HA setup ends and HelperUtils records the paired
                        // state.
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
                            // A mate in Failed, Cold Standby, Active or Negotiation only ends HA
                            // setup.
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
                    // Expects the value to list Ours first and Mate after a comma, e.g. Ours A1,
                    // Mate B2 gives this host A1 and the mate B2.
                    String[] serialNumbersOfPeers = matchedString.split(",");
                    pattern = Pattern.compile("Ours\\s+([^\\n]*)");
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
                        // The mate's node id and role are the opposites of this host's.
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
                // Explicit not configured output means no clustering; anything else is parsed.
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
                // The checksum is the rest of the Cryptochecksum line, stored under the command
                // text itself, e.g. Cryptochecksum: 1a2b 3c4d stores 1a2b 3c4d.
                pattern = Pattern.compile("Cryptochecksum:\\s*([^\\n]*)");
                matcher = pattern.matcher(response);
                if (matcher.find()) {
                    returnDict.put(command, matcher.group(1));
                }
                break;

            case "show chassis detail":
                ShowParser chassisDetailParser;
                ShowChassisDetailOutput showChassisDetailOutput = null;
                try {
                    // Parsed output is stored in sourceCDChassisDetails; null is returned, so
                    // callers get no keys for this command.
                    chassisDetailParser =
                            ShowParser.getParser("show chassis detail");
                    showChassisDetailOutput = (ShowChassisDetailOutput) chassisDetailParser
                            .parse(response);
                    String chassisURLData = showChassisDetailOutput.getChassisUrl();
                    processAndSendShowChassisReponse(chassisURLData);
                } catch (ShowParserException e) {
                    logger.error("Error while parsing show chassis detail response", e);
                }
                return null;
            default:
                // Includes the verify commands, which therefore add no keys.
                logger.error("Unable to interpret command " + command);
                break;
        }
        return returnDict;
    }


    /**
     * Parses show cluster info. Without a unit line ending in state MASTER the device counts as
     * single. Otherwise each unit block is read, and a valid parse publishes cluster name, status,
     * this unit's id and mode, id and name mappings, master name and node counts to
     * DeploymentInfo; a self unit with id 255 publishes nothing and adds nothing to returnDict.
     */
    public void parseShowClusteringInfo(String response,
                                        HashMap<String, String> returnDict) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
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
            // e.g. a first match Cluster c1: On gives name c1 and status On; whitespace is removed
            // from the status only.
            String clusteringStatus = matcher.group(1).split(":")[1].replaceAll("\\s+", "");
            resultMap.put("Cluster Name", matcher.group(1).split(":")[0]);
            resultMap.put("Clustering Status", clusteringStatus);
        }
        // One match per unit block: self or peer marker, quoted name, state, ID, serial number and
        // CCL IP; DOTALL with lazy gaps lets a block span lines.
        pattern = Pattern.compile(
                "(This is|Unit)\\s+\"(.*?)\"\\s+in\\s+state\\s+(\\w+?)\\n.*?" + "ID\\s+\\:\\s+"
                        + "(\\d+).*?" + "Serial No.\\s*\\:\\s+(\\w+)\\n.*?" + "CCL IP\\s+\\:\\s+"
                        + "(\\S+)",
                Pattern.DOTALL);

        matcher = pattern.matcher(response);
        while (matcher.find()) {
            // Every captured field passes through StringUtils.sanitize before use.
            String unitName = StringUtils.sanitize(matcher.group(2));
            String unitState = StringUtils.sanitize(matcher.group(3));
            String unitId = StringUtils.sanitize(matcher.group(4));
            String selfOrPeerCapture = StringUtils.sanitize(matcher.group(1));
            String serialNumber = StringUtils.sanitize(matcher.group(5));
            String cclIP = StringUtils.sanitize(matcher.group(6));
            logger.debug("Cluster Matcher Information:" + matcher);
            logger.debug("UnitName:" + unitName + " UnitState:" + unitState + " unitId:" + unitId
                    + " SelfOrPeerCapture:" + selfOrPeerCapture + " cclIP:" + cclIP);

            // This unit supplies Clustering Mode and NODE_ID; id 255 here stops the loop and marks
            // the whole result invalid.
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
                // Units are counted and mapped only with a real id; their attributes are written
                // to DeploymentInfo at once, before validity is known. e.g. units 0, 1 and 2 give
                // a total of 3 and a slave count of 2.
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

            // Only On counts as clustering enabled.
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

            // Both directions of the id and name mapping are written for every counted unit.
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

            deploymentInfo.setClusterShowClusterInfoVariables(
                    "Cluster Slave Node Count",
                    Integer.toString(nodeCountInCluster - 1));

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
        boolean status = true;
        String message = "Output of executing lina command" + command;
        logger.info("LinaCommunicator: on executing command:" + message + ": returning value =" + status);
    }


    @Override
    public boolean connectToModule() {
        return connect();
    }


    /**
     * Drops all outstanding request entries; processMessage only interprets config and show
     * replies whose request is still recorded.
     */
    public void clean() {
        requestResponseMessageMap.clear();
    }


    /**
     * Subscribes this object to each name processMessage handles; a name missing here never
     * reaches handle.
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
        // An already initialized deployment is left alone and returns true.
        boolean isInitialized = startDeployment.isInitialized();
        if (!isInitialized) {
            // Connect to the deployment DB, retrieve the number of chunks from the
            // db and set it here.
            DeploymentDbHandler ddb = new DeploymentDbHandler();
            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));
            try {
                ddb.connect(dbName);
                // Stores on the start message the number of CLI chunks found in the deployment
                // database.
                startDeployment.setNumOfCliChunks(ddb.getNumberOfCliChunks());
            } catch (SQLException e) {
                // A failure queues a deployment-failure trigger here and returns false, so the
                // caller stops without sending anything.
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
                // Disconnect runs on every path, success or failure.
                ddb.disconnect();
            }

        }
        return true;
    }
      
        
    /**
     * Sends the next piece of Lina config for a deployment. A non-empty delta chunk from the
     * database is sent as is; otherwise a DeltaFile_ entry whose file exists is applied with one
     * copy command; with neither, LINA_CONFIG_APPLICATION_SUCCESS is queued noting nothing was
     * applied. Database errors queue a failure trigger instead.
     */
    @Override
    public void applyLinaConfig(StartDeployment startDeploymentMessage) {
        logger.trace("Trying to apply lina configuration with the information given as:" + startDeploymentMessage.toJson());
        if(wantLinaConfigApplicationToBeSuccessful) {
            boolean isInitialized = startDeploymentMessage.isInitialized();
            DeploymentDbHandler ddb = new DeploymentDbHandler();
            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMessage));
            String configXml = null;
            
            // Lina file info of the current transaction, read from the DB
            List<LinaFileInfo> linaFileInfoList = new ArrayList<>();
            
            try {
                if(!isInitialized) {
                    // Initialization failures have already queued their trigger, so this only
                    // returns.
                    isInitialized = initializeStartDeployment(startDeploymentMessage);
                    if(!isInitialized) {					 
                        return ;
                    }
                }
                
                ddb.connect(dbName);
                int currentIndex = startDeploymentMessage.getCurrentIndex();
                configXml = ddb.getLinaDeltaConfig(currentIndex);
                // The index advances right after reading, so isRollbackRequired and getRollbackCli
                // use currentIndex - 1 for the chunk just sent; e.g. reading chunk 0 leaves the
                // index at 1.
                startDeploymentMessage.incrementIndex();
                
                // Lina file info is read on the same connection, for the delta file path when the
                // chunk is empty.
                linaFileInfoList.addAll(ddb.getLinaFileInfo());
            } catch(SQLException e) {
                logger.error("Could not connect to dB: " + dbName + " ", e);
                String errorContent="DB Connection Failure DbPath / Connection Error - Check your dB path and make sure the dB exists";
                ResponseTrigger trigger = populateFailedDeploymentStatus(startDeploymentMessage,errorContent);
                
                putIntoDeque(trigger);
                return;
            } catch (Exception e) {
                logger.error("Unexpected exception", e);
                String errorContent= "Unknown error " + e.getMessage();
                ResponseTrigger trigger = populateFailedDeploymentStatus(startDeploymentMessage,errorContent);
                
                putIntoDeque(trigger);
                return;
            } finally {
                ddb.disconnect();
            }

            MessageType configurationMsg = null;
            // The stored XML is already a config request body, so it is sent without
            // prepareConfigurationMsg.
            if(configXml != null && !configXml.isEmpty()) {
                logger.trace("Read lina xml as:\n[" + configXml + "]\n");
                configurationMsg = new MessageType();
                configurationMsg.setContent(configXml);
                configurationMsg.setName("CONFIG_XML_REQUEST");
                // Recording the request and setting startDeploymentMessage both happen before
                // sending, because handleConfigResponse needs both when the reply comes.
                updateRequestResponseMapForOutgoingMessage(configurationMsg);
                this.startDeploymentMessage = startDeploymentMessage;
                logger.debug(StringUtils.getPrintableMessage(configurationMsg, "Configuration Message to LINA from ConfigDispatcher:"));
                // The in-progress status goes out before the config itself.
                sendDeploymentStatus("LINA_APPLY", startDeploymentMessage);
                getMessageLayerCommunicationHandler().sendMsg(configurationMsg);
            } else {
                
                String absDeltaFilePath = "";
                String deltaFileStr = "";
                
                LinaFileInfo deltaFileInfo = getDeltaFileInfo(linaFileInfoList);
                if(null != deltaFileInfo) {
                    deltaFileStr = deltaFileInfo.getName();
                    absDeltaFilePath = deltaFileInfo.getLinaPath();
                    
                    logger.trace("Delta file name : " + deltaFileStr + ", delta file path : " + absDeltaFilePath);
                }
                
                // With no DeltaFile_ entry the path stays empty and no such file exists, which
                // leads to the no-config success path.
                File deltaFile = new File(absDeltaFilePath);
                
                if(deltaFile.exists()) {
                	
                    startDeploymentMessage.setNumOfCliChunks(0);
					try {
						// Printing is for debug logging only; any failure reading the file is
						// logged and the apply goes on.
						if(logger.isDebugEnabled()) {
                			logger.debug("Printing delta file for transactionid : " + startDeploymentMessage.getTransactionId());
                    		
                			printDeltaFileContentToLog(absDeltaFilePath);
                			
                    		logger.debug("Finished printing delta file for transactionid : " + startDeploymentMessage.getTransactionId());
                		}
					} catch(Exception e) {
						logger.error("Could not read delta file contents", e); // deliberately want to ignore
					}
                    
                    // Build cli for calling copy API
                    configurationMsg = createCopyMessage(deltaFileStr, "merge");
                    // createCopyMessage does not record the request, so that is done here before
                    // sending.
                    updateRequestResponseMapForOutgoingMessage(configurationMsg);
                    this.startDeploymentMessage = startDeploymentMessage;
                    
                    if(logger.isDebugEnabled()) {
                    	long transactionId = startDeploymentMessage.getTransactionId();
                        logger.debug("transactionid : " + transactionId + ", " + StringUtils.getPrintableMessage(configurationMsg, "Delta file Message to LINA from ConfigDispatcher:"));
                    }
                    sendDeploymentStatus("LINA_APPLY", startDeploymentMessage);
                    getMessageLayerCommunicationHandler().sendMsg(configurationMsg);
                    
                } else {
                    if(logger.isDebugEnabled()) {
                    	long transactionId = startDeploymentMessage.getTransactionId();
                        logger.debug("transactionid : " + transactionId +  ", Lina delta cli is empty. No New lina configs to apply. Skipping Lina Config Apply Stage.");
                    }
                    // Reported as SUCCESS so the deployment moves past the Lina apply stage.
                    DeploymentStatus deploymentStatus = getDeploymentStatus(startDeploymentMessage, "No New Lina Configs were available to apply.", "No New Lina Configs were available to apply. Skipping LINA_CONFIG_APPLY.", DeploymentStatus.Status.SUCCESS);
                    ResponseTrigger responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_CONFIG_APPLICATION_SUCCESS), DeploymentStatus.class, deploymentStatus);
                    putIntoDeque(responseTrigger);
                }
            }
        } else {
            String errrorContent = "Cli0 Failed Cli1 remember that this is a fake map ";
            ResponseTrigger trigger = populateFailedDeploymentStatus(startDeploymentMessage, errrorContent);
            putIntoDeque(trigger);
        }
    }




	/**
	 * Logs the delta file one line at a time with a counter from 1 as the CLI ID, passing each
	 * line through MaskUtil first; read errors are logged here.
	 */
	public void printDeltaFileContentToLog(String absDeltaFilePath) throws IOException {
		Charset charset = Charset.forName("UTF-8");
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(absDeltaFilePath), charset)) {
		    String line = null;
		    int i = 1;
		    while ((line = reader.readLine()) != null) {
		    	logger.debug("CLI ID : " + i++ + ": " + MaskUtil.getMaskedData(line));
		    }
		} catch (IOException ex) {
			logger.error("IOException while printing delta file ", ex);
		}
	}




	/**
	 * Returns the first entry whose name starts with DeltaFile_, or null for a null or empty list
	 * or when no entry matches.
	 */
	public LinaFileInfo getDeltaFileInfo(List<LinaFileInfo> linaFileInfoList){
    	logger.trace("Inside getDeltaFileReqPackageObj");
    	if(null != linaFileInfoList && !linaFileInfoList.isEmpty()) {
    	    logger.trace("Required package list size : " + linaFileInfoList.size());
    	    
            for(LinaFileInfo eachLinaFileInfo:linaFileInfoList) {
                if(eachLinaFileInfo.getName().startsWith("DeltaFile_")) {
                    return eachLinaFileInfo;
                }
            }
    	}
    	return null;
    }


    /**
     * Builds a CONFIG_XML_REQUEST holding one CLI with id 0 that copies the named delta file into
     * running-config. It assigns no id and records no request; the caller does that. The
     * transaction id in the debug log is -1 when no deployment is set.
     */
    public MessageType createCopyMessage(String fileName,String configAction){
    	ConfigDataType configDataType = new ConfigDataType();
        ArrayList<CliType> clis = new ArrayList<>();
        CliType cli = new CliType();
        cli.setId(Integer.toString(0));
        cli.setString("copy /noconfirm disk0:/cd-delta/" + fileName + " running-config");
        clis.add(cli);
        configDataType.setCliList(clis);
        
    	configDataType.setConfigAction(configAction);
    	configDataType.setErrors("continue");
    	
    	MessageType configurationMsg = new MessageType();
    	String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
    	if(logger.isDebugEnabled()) {
    		long transactionId = -1;
    		if( null != startDeploymentMessage) {transactionId = startDeploymentMessage.getTransactionId();}
    		logger.debug("transactionid : " + transactionId + ", CLI content : " + configDataContent);
    	}
    	configurationMsg.setContent(configDataContent);
        configurationMsg.setName("CONFIG_XML_REQUEST");
        return configurationMsg;
    }


    /**
     * Rollback failure is reported with the rollback log text and the fixed LINA ROLLBACK FAILED!
     * message in one ROLLBACK_LINA_FAILURE trigger.
     */
    public ResponseTrigger populateFailedRollbackStatus(StartDeployment startDeployment, String messageContent) {
    	ResponseTrigger responseTrigger;
        DeploymentStatus deploymentStatusMessage = getDeploymentStatus(startDeployment, messageContent,"Lina config ROLLBACK failure log",DeploymentStatus.Status.FAILURE);
        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_LINA_FAILURE),String.class,"LINA ROLLBACK FAILED!", DeploymentStatus.class, deploymentStatusMessage);
       
        return responseTrigger;
    }

    

    /**
     * Builds a DeploymentStatus; with a deployment given, its transaction id is set and its Lina
     * log is placed before the new output, separated by a line break.
     */
    private DeploymentStatus getDeploymentStatus(StartDeployment startDeployment, String linaOutput, String log,DeploymentStatus.Status status) {
        DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
         if (startDeployment!=null) {
        	 deploymentStatusMessage.setTransactionId(startDeployment.getTransactionId());
        	 deploymentStatusMessage.setLinaOutput(startDeployment.getLinaLog()+"\n"+linaOutput);
        } else {
        	 deploymentStatusMessage.setLinaOutput(linaOutput);
        }
        deploymentStatusMessage.setStatus(status);
        deploymentStatusMessage.setLog(log);
        return deploymentStatusMessage;
    }


    /**
     * Chooses the trigger for a failed Lina apply. If rollback is required: on device model 77, HA
     * active or cluster nodes either flag the failure and queue an SSP rollback for the standby or
     * return an SSP rollback chained to FAILURE, while single or standby nodes return an SSP
     * rollback chained to FAILURE; other models return FAILURE. If not required, config is saved
     * with a hitcount purge unless the deployment is LINA_ONLY_DEPLOYMENT, then single devices go
     * to clean state and HA active or cluster master end the deployment.
     */
    private ResponseTrigger populateFailedDeploymentStatus(StartDeployment startDeployment, String messageContent) {
        DeploymentStatus deploymentStatus = getDeploymentStatus(startDeployment, messageContent,"Lina configuration application failure log: ",DeploymentStatus.Status.FAILURE);

        ResponseTrigger responseTrigger = null;
        ResponseTrigger nextTrigger = null;
        try {
            if (isRollbackRequired()) {
                if (Util.getDeviceModel().intValue() == 77) {
                    EnumeratedDeploymentModes deplMode =
                        DeploymentInfo.getDeploymentInfo().getDeploymentMode();
                    //for KP HA pair Active and standby, rollback lina,SSP and app
                    if (deplMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE &&
                        deplMode != EnumeratedDeploymentModes.HA_STANDBY) {
                        // When the peer can be reached the SSP rollback for the standby is queued
                        // here and this method returns null.
                        if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess()) {
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(true);
                            putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_STANDBY),
                            		DeploymentStatus.class, deploymentStatus));
                        } else {
                            logger.debug("Rollback SSP,lina and app config when lina failure happens on Primary-Active in KP platform");
                            nextTrigger =
                                    new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
							                        DeploymentStatus.class, deploymentStatus);
                                        responseTrigger =
                                            new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE),
                                                    DeploymentStatus.class,
                            		        deploymentStatus, ResponseTrigger.class, nextTrigger);
                        }
                    } else {
                        nextTrigger =
                                new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
                                    DeploymentStatus.class, deploymentStatus);
                                responseTrigger =
                                    new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE),
	                                    DeploymentStatus.class, deploymentStatus, ResponseTrigger.class,
										    nextTrigger);

                    }
                } else {
                   responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
                           DeploymentStatus.class, deploymentStatus);
                }
            } else {
                logger.debug("Lina config application failed on either SINGLE_DEVICE_MODE/HA_ACTIVE/CLUSTER_MASTER. As this part of deployment has only lina configuration, not reverting to startup config as traffic will be impacted");
                DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
                if(deploymentInfo.getDeploymentType() != null && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT){
                	/*
                	 * Rollback is skipped here, but a write memory with purgeHitCount=true is still done
                	 * so that LINA loads the deleted rules file.
                	 * */
                	logger.debug("rollback flow not exercised as Lina and SNORT are in sync. However, write mem is done with purgeHitCount=true, to enable LINA to load the deleted rules file");
                	// Sent with processResponse false, so its reply is not tracked and produces no
                	// trigger.
                	saveLinaConfigAsStartupConfig(false,true);
                	if(deploymentStatus != null) {
                		String log = deploymentStatus.getLog();
                		if(log != null) {
                			log = log + "\nRollback skipped as Lina and SNORT are in sync\n write mem executed as Lina and SNORT are in sync\n";
                			deploymentStatus.setLog(log);
                		}
                	}
                }
                // HA standby and cluster slave nodes get no trigger on this path.
                if(deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes. SINGLE_DEVICE_MODE) {
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                            DeploymentStatus.class, deploymentStatus);
                } else if(DeploymentInfo.getDeploymentInfo().getDeploymentMode()==EnumeratedDeploymentModes.HA_ACTIVE
                		|| DeploymentInfo.getDeploymentInfo().getDeploymentMode()==EnumeratedDeploymentModes.CLUSTER_MASTER) {
                	// HelperUtils builds the trigger that ends the cluster deployment with this
                	// status.
                	responseTrigger = HelperUtils.gotoClusterDeploymentEndNotificationState(deploymentStatus);
                }
            }

        } catch (Exception e) {
            // Any exception leaves the trigger null; the message is only logged.
            logger.info("Exception occurred in populateFailedDeploymentStatus " + e.getMessage());
        }
        return responseTrigger;
    }


	/**
	 * Asks the deployment database whether the failed chunk needs rollback, using the chunk just
	 * sent (currentIndex - 1) and the first failing CLI id; e.g. currentIndex 3 and errorIndex 12
	 * look up chunk 2, CLI 12. No deployment or any database error returns true.
	 */
	private boolean isRollbackRequired() {

        logger.info("Checking whether rollback is required or not");

        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        //try to get from cluster deployment global vars
        if (startDeploymentMessage == null) {
            // The fallback is stored in the field, so later calls use the same deployment.
            startDeploymentMessage = clusteringDeploymentGlobalVars.getStartDeployment();
        }
        if (startDeploymentMessage != null) {

            DeploymentDbHandler deploymentDbHandler = new DeploymentDbHandler();

            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMessage));

            try {

                deploymentDbHandler.connect(dbName);
                PolicyRollbackInfo policyRollbackInfo;

                int errorIndex = startDeploymentMessage.getErrorIndex();

                int chunkIndex = startDeploymentMessage.getCurrentIndex() - 1;

                policyRollbackInfo = deploymentDbHandler
                        .getPolicyRollbackInfoTableContent(chunkIndex, errorIndex);
                logger.debug("PolicyRollbackInfo : " + policyRollbackInfo.toString());
                return policyRollbackInfo.isRollbackRequired();
            } catch (Exception e) {
                logger.error("Exception", e);
            } finally {

                deploymentDbHandler.disconnect();
                
            }

        }
        
        logger.debug("Returning roolback required as true due to db connection issue");
        return true;
    }


    /**
     * Returns the rollback CLIs recorded for the failed chunk and CLI; a database error returns
     * null, and with no deployment at all the default clear-and-reload list is returned.
     */
    private List<String> getRollbackCli() {
        logger.info("getting rollback cli from deployment DB");
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        //try to get from cluster deployment global vars
        if(startDeploymentMessage == null) {
            startDeploymentMessage = clusteringDeploymentGlobalVars.getStartDeployment();
        }
        List<String> commands = null;
        if (startDeploymentMessage != null) {
            DeploymentDbHandler deploymentDbHandler = new DeploymentDbHandler();

            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMessage));
            try {
                deploymentDbHandler.connect(dbName);
                PolicyRollbackInfo policyRollbackInfo;

                int errorIndex = startDeploymentMessage.getErrorIndex();

                int chunkIndex = startDeploymentMessage.getCurrentIndex() - 1;
                logger.debug("The cli error index is " + errorIndex);
                policyRollbackInfo = deploymentDbHandler
                        .getPolicyRollbackInfoTableContent(chunkIndex, errorIndex);
                logger.debug("PolicyRollbackInfo : " + policyRollbackInfo.toString());

                commands = policyRollbackInfo.getRollbackCliAsList();
            } catch (Exception e) {
                logger.error("Exception", e);
            } finally {
                deploymentDbHandler.disconnect();
            }  
        } else {
            // Same five commands as the default list in loadLinaStartupConfig.
            logger.debug("Returning default rollback cli as startDeployment is null");
            commands = new ArrayList<>();
            commands.add("clear configure all");
            commands.add("clear config service-policy");
            commands.add("clear config class-map");
            commands.add("clear config policy-map");
            commands.add("copy /noconfirm startup-config running-config");
        }
        logger.debug("Returning cli" + commands);
        return commands;
    }


    /**
     * Sends the rollback list and marks a Lina rollback in progress, so
     * interpretDeploymentResponseDict reports the next config result as the rollback outcome. A
     * list containing clear configure all is sent with ha-replace, other lists with merge; a null
     * or empty list is replaced by the default list with ha-replace.
     */
    @Override
    public void loadLinaStartupConfig() {
        MessageType clearConfigMsg = null;
        List<String> commands = getRollbackCli();
        if (commands != null && !commands.isEmpty()) {
            String action = "merge";
            if (commands.contains("clear configure all")) {
                action = "ha-replace";
            }
            // prepareConfigurationMsg(commands, action) records the request, so the reply reaches
            // handleConfigResponse.
            clearConfigMsg = prepareConfigurationMsg(commands, action);
        } else {
            commands = new ArrayList<>();
            logger.debug("Returning default cli");
            commands.add("clear configure all");
            commands.add("clear config service-policy");
            commands.add("clear config class-map");
            commands.add("clear config policy-map");
            commands.add("copy /noconfirm startup-config running-config");
            clearConfigMsg = prepareConfigurationMsg(commands, "ha-replace");
        }
        getMessageLayerCommunicationHandler().sendMsg(clearConfigMsg);
        // The flag is set only after the message has been handed to the message layer.
        setLinaRollbackInProgress(true);
    }


	/**
	 * Tracked config send; the reply goes through handleConfigResponse.
	 */
	@Override
	public void clearFailoverOnStandby() {
        List<String> commands = new ArrayList<>();
        commands.add("clear configure interface");
        commands.add("clear configure failover");
		commands.add("clear configure interface");
		commands.add("write memory");
        sendConfiguration(commands, true);
	}


	@Override
	public void saveLinaConfigAsStartupConfig(boolean processResponse, boolean purgeHitCount) {
        List<String> commands = new ArrayList<>();
        commands.add("write memory");
        sendConfiguration(commands, processResponse,purgeHitCount);
	}


    /**
     * The default save is tracked and purges hit counts.
     */
    @Override
    public void saveLinaConfigAsStartupConfig() {
        saveLinaConfigAsStartupConfig(true, true);
    }


    /**
     * Both commands go in one tracked config message.
     */
    @Override
    public void avoidHAReverseConfigSyncByIssuingNoFailoverActive() {
        List<String> commands = new ArrayList<>();
        commands.add("no failover active");
        commands.add("reload noconfirm");
        sendConfiguration(commands);
    }


    /**
     * Drops the node from DeploymentInfo before sending; e.g. unit-2 gives cluster remove unit
     * unit-2, which handleConfigResponse recognises as an expulsion if the reply is an error list.
     */
    @Override
    public void sendClusterNodeExpulsionRequest(String nodeName) {
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for the node: " + nodeName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        String comm = "cluster remove unit " + nodeName;
        commands.add(comm);
        sendConfiguration(commands);
    }


    /**
     * Removes the node locally first, then sends cluster group plus no enable; this pair does not
     * match the expulsion prefix check.
     */
    @Override
    public void sendClusterNodeExpulsionRequestForSelf(String clusterName, String nodeName) {
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for self in cluster: " + clusterName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        String comm1 = "cluster group " + clusterName;
        commands.add(comm1);
        String comm2 = "no enable";
        commands.add(comm2);
        sendConfiguration(commands);
    }


    /**
     * Removes the node from DeploymentInfo, then sends no failover followed by write memory.
     */
    @Override
    public void sendHaNodeExpulsionRequestForStandby(String nodeName) {
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for the node: " + nodeName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        String comm1 = "no failover";
        commands.add(comm1);
        String comm2 = "write memory";
        commands.add(comm2);
        sendConfiguration(commands);
    }


    /**
     * Registers with LINA on this node: client id 0 with this node's id, the same address
     * getAddressOfLinaForCurrentNode builds, and this CD's clustering endpoint as the channel
     * name. The answer is Cluster-Register-Response carrying an event channel.
     */
    @Override
    public void sendClusterRegistrationRequest() {
        logger.debug("Trying to send cluster registration request");
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFromLinaChannelName(EndPointMapper.getEndPointMapper()
                .getCdClusteringServerEndpoint());
        AddressType dest = new AddressType();
        dest.setClientId(0);
        dest.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Request", dest);
    }


    /**
     * Sends this node's heartbeat, with its software version or deviceVersionUnAvailable, to the
     * CD (client 1) on the master node. A null or non-numeric master id is logged and nothing is
     * sent; e.g. "2" sends to node 2.
     */
    @Override
    public void sendClusterRegistrationHeartbeat() {
        logger.debug("Trying to send cluster registration heartbeat");
        AddressType dest = new AddressType();
        dest.setClientId(1);
        String masterNodeId = HelperUtils.getClusterMasterNodeId();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        try {
            String deviceVersion = Util.getDeviceSoftwareVersion();
            if (deviceVersion != null) {
                clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
            } else {
                clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
            }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        if (masterNodeId != null) {
            try {
                dest.setNodeId(Integer.parseInt(masterNodeId, 10));
                prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Heartbeat", dest);
                return;
            } catch (NumberFormatException e) {
                logger.error("Number format exception: ", e);
            }
        }
        logger.error("Error trying to send cluster registration heartbeat");
    }


    /**
     * Same heartbeat as sendClusterRegistrationHeartbeat, sent to the given node id instead of the
     * master.
     */
    @Override
    public void sendHeartBeatToNodeId(int nodeId) {
        logger.debug("Trying to send cluster registration heartbeat to " + nodeId);
        AddressType dest = new AddressType();
        dest.setClientId(1);
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        try {
            String deviceVersion = Util.getDeviceSoftwareVersion();
            if (deviceVersion != null) {
                clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
            } else {
                clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
            }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        try {
            dest.setNodeId(nodeId);
            prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Heartbeat", dest);
            return;
        } catch (NumberFormatException e) {
            logger.error("Number format exception: ", e);
        } catch (Exception exp) {
            logger.error("Error trying to send cluster registration heartbeat");
        }
    }


    /**
     * Method to check whether the message is for lina on the same node.
     */
    public boolean isMessageForLinaOnSameNode(AddressType dest, AddressType source) {
        // Same node when the two node ids are equal.
        if(source.getNodeId().equals(dest.getNodeId()))
            return true;
        return false;
    }

    /**
     * When DeploymentInfo asks for unicast and the message leaves this node, the destination is
     * rewritten in place: a cluster master targets the node being synced, a slave targets the
     * master. Other modes keep the given destination.
     */
    private void updateDstAddrIfUnicast(AddressType dest, AddressType source) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        if (deploymentInfo.shouldMsgBeUnicast() && !isMessageForLinaOnSameNode(dest,source)) {
            switch (deploymentInfo.getDeploymentMode()) {
                case CLUSTER_MASTER:
                    dest.setNodeId(deploymentInfo.getSyncInProgressNodeId());
                    break;
                case CLUSTER_SLAVE:
                    try {
                        dest.setNodeId(Integer.valueOf(HelperUtils.getClusterMasterNodeId()));
                    } catch (NumberFormatException e) {
                        logger.error("Unable to parse Integer from String", e);
                    }
                    break;
                default:
                    logger.debug("Unable to update DstAddr for: " +
                            deploymentInfo.getDeploymentMode() + " in case of unicast, running with default");
                    break;
            }
        }
    }


    /**
     * Common send path for clustering messages. The source is this node with client id 1, the
     * destination may be rewritten for unicast, and the content is the marshalled message with its
     * clustering root tag stripped, which receivers add back before parsing. Types that can carry
     * an error also get arguments, code and error text from the error file. The request is then
     * recorded with processResponse and sent.
     */
    private void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
            String clusteringMessageType, AddressType to, boolean processResponse) {
        AddressType from;
        from = getSourceIfNotNull(null);
        MessageType request = new MessageType();
        updateDstAddrIfUnicast(to, from);
        request.setTo(to);
        request.setFrom(from);
        request.setName(clusteringMessageType);
        String msgContent = null;
        if(clusteringMessage != null) {
            logger.trace(
                    StringUtils.getPrintableClusteringMessage(clusteringMessage, "Sending ClusteringMessage "));
            //Serialize the message xml.
            msgContent = JibxXMLUtility.marshallMessage(clusteringMessage);
            logger.trace("Serialized version of message being sent:" + msgContent);
            request.setContent(StringUtils.stripClusteringTags(msgContent));
        }

        // Check if the message type can carry an error. If yes read the Err msg xml and set it.
        // Check if the Err msg xml is valid. then convert it to hash.
        // From the hash take the args list and args string.
        if(StringUtils.isValidMessageTypeForError(clusteringMessageType)) {
            String excep = null;
            // The error file is read for each such message; an empty or missing text adds nothing.
            excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
            if( (null !=  excep) && (!excep.equals(""))) {
                HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
                String error_message   = ((HashMap) hm.get("status")).get("error_message").toString();
                String error_code   = ((HashMap) (((HashMap) hm.get("status")).get("device_error"))).get("error_code").toString();
                List<HashMap<String, Object>> csmArgsList  = (List<HashMap<String, Object>>) (((HashMap) (((HashMap) hm.get("status")).get("device_error"))).get("csmArgsList"));
                String pos_Arguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
                request.setPosArguments(pos_Arguments);
                request.setErrorCode(error_code);
                // Setting the Error String for few errors.
                String errorString = StringUtils.checkAndSetErrorString(pos_Arguments);
                if(null != errorString) {
                    request.setErrorString(null);
                }
                else  request.setErrorString(StringUtils.truncate(error_message,300));
            }
        }
        logger.trace(StringUtils.getPrintableMessage(request, "Sending message to Lina:"));
        logger.trace("Serialized version of message being sent:" + msgContent);
        // Recorded before sending so an early reply finds its request.
        updateRequestResponseMapForOutgoingMessage(request, processResponse);
        logger.debug(StringUtils.getPrintableMessage(request, "Clustering Message sent out of ConfigDispatcher:"));
        getMessageLayerCommunicationHandler().sendMsg(request);
    }

    private void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
                                                String clusteringMessageType, AddressType to) {
        // Default: replies are tracked.
        prepareAndSendClusteringMessage(clusteringMessage, clusteringMessageType, to, true);
    }

    @Override
    public void updateRequestResponseMapForOutgoingMessage(MessageType request) {
        updateRequestResponseMapForOutgoingMessage(request, true);
    }


    /**
     * Records an outgoing request with its expected reply count: node 254 is treated as multicast
     * and expects one reply per node other than this one, anything else expects 1. e.g. 4 nodes in
     * the database give 3 for a multicast; one node or no list gives 0.
     */
    protected void updateRequestResponseMapForOutgoingMessage(MessageType request,
            boolean processResponse) {
        List<NodeDetails> nodeDetailsList = NodeDetailsDBHandler.getInstance().fetchNodeDetails();
        int numberOfSlaveNodes = 0;
        if (null != nodeDetailsList) {
            if (nodeDetailsList.size() > 1) {
                numberOfSlaveNodes = (nodeDetailsList.size() - 1);
            }
        }
        boolean isMulticast;
        // Config and show requests carry no destination, so they always expect 1.
        if (request.getTo() == null)
            isMulticast = false;
        else
            isMulticast = (request.getTo().getNodeId() == 254);
        requestResponseMessageMap.updateMsgIdAndStoreIt(request,
                isMulticast ? numberOfSlaveNodes : 1, processResponse);
    }


    /**
     * Returns the text "true" as soon as any CLI matches the cluster remove unit prefix, else
     * "false", because the value goes straight into the response map.
     */
    public String checkIfConfigRequestIsClusterNodeExpulsion(ConfigDataType configrequest) {
        for (int i = 0; i < configrequest.getCliList().size(); i++) {
            CliType requestCliType = configrequest.getCliList().get(i);
            if ((StringUtils.patternMatch(requestCliType.getString(), "cluster remove unit "))) {
                logger.trace("CliRequest was Cluster Node Expulsion Request");
                return "true";
            }
        }
        return "false";
    }


    @Override
    public void sendFileCopyRequest(String fileName) {
        logger.debug("Trying to send Cluster-File-Copy-Requestrequest to lina for file " + fileName);
        // The request time is stamped first; handleClusteringMessageResponse measures the copy
        // time from it.
        FileCopyRequestTime = new Date().getTime();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFilePathName(fileName);
        AddressType addressTo = new AddressType();
        // The file goes to the node currently being synced.
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-File-Copy-Request", addressTo);
    }


    /**
     * Method to send a message to Lina to indicate config sequence started.
     */
    @Override
    public void startConfigurationSequence() {
        // The receiving node stores the sender as master, the software version for its app sync
        // check, and the deployment type, which defaults here to APP_SYNC_PROCESS when none is
        // set.
        logger.debug("Trying to send Start-Config-Sequencerequest to lina");
        AddressType addressTo = new AddressType();
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        String deploymentType = deploymentInfo.getDeploymentType();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        addressTo.setClientId(1);
        addressTo.setNodeId(deploymentInfo.getSyncInProgressNodeId());
        try {
                String deviceVersion = Util.getDeviceSoftwareVersion();
                if (deviceVersion != null){
                    clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
                }else {
                    clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
                }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        if ((deploymentType != null )) {
            clusteringMessage.setDeploymentTypeFromUM(deploymentType);
        }else {
            clusteringMessage.setDeploymentTypeFromUM("APP_SYNC_PROCESS");
        }
        prepareAndSendClusteringMessage(clusteringMessage, "Start-Config-Sequence", addressTo);
    }


    /**
     * Method to send a message to Lina to indicate that App config is applied.
     *
     * @param filepathName - filepath pointing to the app config applied file
     */
    @Override
    public void sendClusterAppConfigApplyRequest(String filepathName,
            AddressType source, AddressType dest, Long transactionId) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Apply-Request", filepathName, source,
                dest, transactionId);
    }


    /**
     * Method to send a message to Lina to finalize the App config.
     */
    @Override
    public void sendClusterAppConfigFinalizeRequest(String filepathName,
            AddressType source, AddressType dest) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Finalize-Request", filepathName, source, dest,
                null);
    }


    /**
     * Shared builder for apply, finalize and rollback requests. Each gets a fresh inter-node id
     * that the peer stores and echoes, this node's CCL address when known, the transaction id if
     * given, the software version and the deployment type. It always goes to the node being
     * synced.
     */
    private void clusterAppConfApplyAndRollBackRequest(String messageName, String filepathName,
            AddressType source, AddressType dest, Long transactionId) {
        logger.debug("Trying to send " + messageName + " request to lina filepathName = " + filepathName);
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFilePathName(filepathName);
        // A new id per request lets the master tell answers to successive requests apart.
        clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        logger.debug("deploymentInfo.getNodeId():"+deploymentInfo.getNodeId());
        logger.debug("clusterNodeAttribs:"+deploymentInfo.getClusteringMap());
        DeploymentInfo.ClusterNodeAttribs clusterNodeAttribs =
                deploymentInfo.getClusteringMap()
                .get(String.valueOf(deploymentInfo.getNodeId()));
        logger.debug("clusterNodeAttribs:"+clusterNodeAttribs);
        if (clusterNodeAttribs != null) {
            // The CCL address is only added when this node's attributes and CCL IP are known.
            if(clusterNodeAttribs.getCCLIP() != null) {
                clusteringMessage.setCclTapNLPIP(
                        HelperUtils.frameCclTapNLPIP(clusterNodeAttribs.getCCLIP()));
            }
        }
        if (null != transactionId) {
            clusteringMessage.setTransactionId(transactionId);
        }
        String deploymentType = deploymentInfo.getDeploymentType();

        try {
                String deviceVersion = Util.getDeviceSoftwareVersion();
                if (deviceVersion != null){
                    clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
                }else {
                    clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
                }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        if ((deploymentType != null)) {
            clusteringMessage.setDeploymentTypeFromUM(deploymentType);
        }else {
            clusteringMessage.setDeploymentTypeFromUM("APP_SYNC_PROCESS");
        }
        AddressType addressTo = new AddressType();
        addressTo.setClientId(1);
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, messageName, addressTo);
    }


    /**
     * Null means all nodes: client 1 at node 254, which updateRequestResponseMapForOutgoingMessage
     * and isMessageUnicast treat as multicast.
     */
    private AddressType getDestIfNotNull(AddressType dest){
        if (dest == null) {
            dest = new AddressType();
            dest.setClientId(1);
            dest.setNodeId(254);
        }
        return dest;
    }

    /**
     * Null means this node's CD, client 1.
     */
    private AddressType getSourceIfNotNull(AddressType source){
        if (source == null) {
            source = new AddressType();
            source.setClientId(1);
            source.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        }
        return source;
    }

    /**
     * Method to send a message to Lina to indicate that App Sync is done.
     */
    @Override
    public void sendClusterAppSyncDone(int status,int nodeId) {
          // Tells LINA on this node the app sync result for nodeId; the pending failure reason is
          // sent once and then cleared.
          logger.debug("Trying to send Cluster-App-Sync-Done to lina for node ID "+nodeId+ " Status "+status);
          String messageName = "Cluster-App-Sync-Done";
          ClusteringMessage clusteringMessage = new ClusteringMessage();
          clusteringMessage.setStatus(status);
          clusteringMessage.setNodeId(nodeId);
          clusteringMessage.setStatusReason(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                  .getAppConfFailureMsg());
          ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(null);

          AddressType addressTo = getAddressOfLinaForCurrentNode();
          prepareAndSendClusteringMessage(clusteringMessage, messageName, addressTo);
    }


    /**
     * Fetches the address of the Lina module at this node.
     */
    public AddressType getAddressOfLinaForCurrentNode() {
        AddressType addressTo = new AddressType();
        addressTo.setClientId(0);
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        return addressTo;
    }


    @Override
    public void sendClusterEndConfigSequence(AddressType source, AddressType dest) {
        // Defaults to all nodes, then clears the timeout-or-abort and hold-failed flags that
        // earlier replies set, ready for the next deployment.
        logger.debug("Trying to send End-Config-Sequence request to lina");
        dest = getDestIfNotNull(dest);
        prepareAndSendClusteringMessage(null, "End-Config-Sequence", dest);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterTimeoutorAbortReceived(false);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHoldFailed(false);
    }


    /**
     * Sends a hold request to LINA, with default response handling.
     */
    @Override
    public void sendClusterNodeStatusHoldRequest() {
        // Hold with a tracked reply and no app sync extension.
        boolean handleResponse = true;
        boolean extendAppSynch = false;
        sendClusterNodeStatusHoldRequest(handleResponse, extendAppSynch);
    }


    /**
     * Sends a release request to LINA.
     */
    @Override
    public void sendClusterNodeStatusReleaseRequest() {
        // Type 1 is release.
        int type = 1;
        sendHoldOrReleaseRequest(type);
    }


    /**
     * Sends a hold request to LINA, with variable response handling.
     *
     * @param handleResponse handle the LINA response via Config dispatcher
     * or not.
     * @param extendAppSynch also send the App Synch timeout from the global vars.
     */
    @Override
    public void sendClusterNodeStatusHoldRequest(boolean handleResponse,
            boolean extendAppSynch) {
        // Type 2 is hold.
        int type = 2;
        sendHoldOrReleaseRequest(type, handleResponse, extendAppSynch);
    }


    /**
     * Method to send Hold Request to Lina
     *
     * @param type defines whether its a hold or release request to be sent.
     * @param processResponse process MLI response at Config Dispatcher.
     * @param extendAppSynch   extend App Synch timeout.
     */
    public void sendHoldOrReleaseRequest(int type, boolean processResponse,
            boolean extendAppSynch) {
        // Builds the hold or release for LINA on this node: the hold timeout always comes from
        // ClusteringDeploymentGlobalVars, the app sync timeout only when extendAppSynch is true.
        ClusteringMessage clusteringMessage = new ClusteringMessage();

        //Set the AppSynchTimeOut if the Hold is sent with an extended App Sync.
        if (extendAppSynch) {
            clusteringMessage.setAppSyncTimeout(ClusteringDeploymentGlobalVars
                    .getClusteringDeploymentGlobalVars()
                    .getAppSynchTimeout());
        }
        clusteringMessage.setTimeout(ClusteringDeploymentGlobalVars
                .getClusteringDeploymentGlobalVars().getClusterholdtimeout());
        clusteringMessage.setType(type);

        AddressType addressTo = getAddressOfLinaForCurrentNode();
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Hold-Request",
                addressTo, processResponse);
    }

    /**
     * Method to send Hold Request to Lina, with default response handling.
     *
     * @param type defines whether its a hold or release request to be sent.
     */
    public void sendHoldOrReleaseRequest(int type){
        boolean handleResponse = true;
        boolean extendAppSynch = false;
        sendHoldOrReleaseRequest(type, handleResponse, extendAppSynch);
    }


    /**
     * Method to send App UnArchive response from slave/standby to master/active
     *
     * @param success - whether un archive was successful or not
     */
    @Override
    public void sendClusterSlaveAppUnArchiveResponse(boolean success) {
        // Unarchive reuses the apply request's inter-node id, so the master matches it with that
        // apply request.
        logger.debug("Trying to send App Un Archive response from slave/standby to master/active");
        String messageName = "Cluster-App-UnArchive-Response";
        sendResponseMessage(success, messageName,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .getAppConfApplyRequestInterNodeMsgId());
    }


     /**
     * Method to send App Config apply response from slave/standby to master/active
     * @param success
     *      - whether App config was successfully applied or not
     */
    @Override
    public void sendClusterSlaveAppConfigApplyResponse(boolean success) {
        logger.debug("Trying to send App Config apply response from slave/standby to master/active");
        // The apply answer echoes the stored apply request id.
        String messageName = "Cluster-App-Conf-Apply-Response";
        sendResponseMessage(success, messageName,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .getAppConfApplyRequestInterNodeMsgId());
    }



    @Override
    public 
    void sendClusterSlaveAppConfigFinalizeResponse(boolean success) {

        logger.debug("Trying to send App Config Finalize response from slave/standby to master/active");

        String messageName = "Cluster-App-Conf-Finalize-Response";
        sendResponseMessage(success, messageName, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFinalizeRequestInterNodeMsgId());   
    }


    @Override
    public 
    void sendClusterSlaveAppConfigRollbackResponse(boolean success) {

        logger.debug("Trying to send App Config Rollback response from slave/standby to master/active");

        String messageName = "Cluster-App-Conf-Rollback-Response";
        sendResponseMessage(success, messageName, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfRollbackRequestInterNodeMsgId());
    }


    /**
     * Sends a slave or standby answer to the master node stored from Start-Config-Sequence. Status
     * is 1 for success and 2 for failure, the only values validateMessage accepts for these names,
     * and the echoed inter-node id lets the master match it.
     */
    public
    void sendResponseMessage(boolean success, String messageName, int interNodeMsgId) {

        ClusteringMessage clusteringMessage = new ClusteringMessage();
        
        // On KP a stored transaction id is attached; an empty one is skipped.
        String transactionId = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId();
        if (Util.isKP()) {
            if (null != transactionId && !transactionId.isEmpty()) {
                clusteringMessage.setTransactionId(Long.parseLong(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId()));
            }
        }
        
        // Unarchive always carries the stored failure reason, apply only when failing; the reason
        // is cleared once sent.
        if (messageName.equalsIgnoreCase("Cluster-App-UnArchive-Response") || 
                (messageName.equalsIgnoreCase("Cluster-App-Conf-Apply-Response") && !success)) {
            clusteringMessage.setStatusReason(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg());
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(null);
        }

        clusteringMessage.setStatus(success ? 1 : 2);
        clusteringMessage.setInterNodeMsgId(interNodeMsgId);

        // Only the apply answer carries prepare, signal and file copy timings, which the master
        // writes to its telemetry file.
        if (messageName.equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
            // send the time intervals only with this message.
            clusteringMessage.setSnortPrepareStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));
            clusteringMessage.setSnortPrepareEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME));

            clusteringMessage.setSnortSignalStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
            clusteringMessage.setSnortSignalEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));

            clusteringMessage.setRsyncFileCopyStartTime(TimeUtils.getInstance().getStartTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));
            clusteringMessage.setRsyncFileCopyEndTime(TimeUtils.getInstance().getEndTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME));
        }

        AddressType dest = new AddressType();
        dest.setClientId(1);
        // Addressed to the CD (client 1) on the stored master node.
        dest.setNodeId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());

        prepareAndSendClusteringMessage(clusteringMessage, messageName, dest);
    }


    /**
     * Asks the node being synced to roll back SSP config; the JSON carries transaction id and
     * timestamp, and the message a fresh inter-node id that the standby echoes.
     */
    @Override
    public void sendSspRollbackRequestToHAStandby(DeploymentStatus deploymentStatus) {
    	logger.info("About to send SSP_ROLLBACK request to HA standby device");
    	logger.info("Deployment status is : " + deploymentStatus.getStatus().name() + 
    	            " for transaction id : " + deploymentStatus.getTransactionId());
    	
    	// Construct ClusterSspRollbackInfo object and send it in json format
    	ClusterSspRollbackInfo clusterSspRollbackInfo = new ClusterSspRollbackInfo();
        clusterSspRollbackInfo.setTransactionId(deploymentStatus.getTransactionId());
        clusterSspRollbackInfo.setTimestamp(deploymentStatus.getTimestamp());
         
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
    	
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());	
    	clusteringMessage.setJsonData(clusterSspRollbackInfo.toJson());
    	logger.info("sendSspRollbackRequestToHAStandby json string is " + clusteringMessage.getJsonData());

    	prepareAndSendClusteringMessage(clusteringMessage,
    			                        "Cluster-Ssp-Rollback-Request", 
    			                        toAddress);
    }


    /**
     * Asks the node being synced to run an SSP deploy from the given database and transaction,
     * tagged with a fresh inter-node id.
     */
    @Override
    public void sendClusterSspDeployStartMessage(StartDeployment startDeployment) {

    	logger.info("Inside sendClusterSspDeployStartMessage");
    	logger.debug("Database name is : " + startDeployment.getDeploymentDatabase() + 
    			          	                 " and transaction id is : " + 
    			                            startDeployment.getTransactionId());

        //Construct SSP deploy request object and send it in json format

        ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo(startDeployment.getDeploymentDatabase(), 
                startDeployment.getTransactionId());
        //send request to the nodeId from where syncNeeded request came
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());
    	logger.info("Inter clustering message id is : " + clusteringMessage.getInterNodeMsgId());
    	clusteringMessage.setJsonData(clusterSspDeployInfo.toJson());
    	logger.debug("REQUEST : ClusterSspDeployInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage,
    			                           "Cluster-Ssp-Deploy-Request", 
    			                           toAddress);

    }


    /**
     * Answers the master's SSP deploy request with the stored inter-node id: state 1 and SUCCESS,
     * or state 2 and FAILED when the status is FAILURE.
     */
    @Override
    public void sendClusterSspDeployStatusMessage(DeploymentStatus deploymentStatus) {

    	logger.info("Inside sendClusterSspDeployStatusMessage");
    	logger.debug("Deployment status is : " + deploymentStatus.getStatus().name() + " for transaction id : " + deploymentStatus.getTransactionId());
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	clusteringMessage.setInterNodeMsgId(ClusteringDeploymentGlobalVars.
    			getClusteringDeploymentGlobalVars().getSspDeployRequestInterNodeMsgId());
    	clusteringMessage.setState(1);
    	ClusterSspDeployInfo.ClusterSspDeployStatus clusterSspDeployStatus = ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS;
    	if (deploymentStatus.getStatus() == DeploymentStatus.Status.FAILURE) {
    		clusterSspDeployStatus = ClusterSspDeployInfo.ClusterSspDeployStatus.FAILED;
    		clusteringMessage.setState(2);
    	}
    	ClusterSspDeployInfo clusterSspDeployInfo =
    			new ClusterSspDeployInfo(deploymentStatus.getTransactionId(), clusterSspDeployStatus);
    	clusteringMessage.setJsonData(clusterSspDeployInfo.toJson());
    	logger.debug("RESPONSE : ClusterSspDeployInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(ClusteringDeploymentGlobalVars.
    			getClusteringDeploymentGlobalVars().getMasterNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage, 
    			                           "Cluster-Ssp-Deploy-Response", 
    			                           toAddress);
    }


    /**
     * Answers an SSP rollback request with its stored inter-node id; state is always 1 and the
     * outcome travels in the JSON.
     */
    @Override
    public void sendSspRollbackResponseToHAActive(ClusterSspRollbackInfo clusterSspRollbackResponse) {
        logger.info("Inside sendSspRollbackResponseToHAActive");
        logger.debug("Rollback status is : " + clusterSspRollbackResponse.getStatus().name() + " for transaction id : " + clusterSspRollbackResponse.getTransactionId());
    	ClusteringMessage clusteringMessage = new ClusteringMessage();
    	clusteringMessage.setInterNodeMsgId(ClusteringDeploymentGlobalVars.
                    getClusteringDeploymentGlobalVars().getSspStandbyRollbackReqInterNodeMsgId());
    	clusteringMessage.setState(1);
    	clusteringMessage.setJsonData(clusterSspRollbackResponse.toJson());
        logger.debug("RESPONSE : ClusterSspRollbackInfo Json string is : " + clusteringMessage.getJsonData());
    	AddressType toAddress = new AddressType();
    	toAddress.setClientId(1);
    	toAddress.setNodeId(ClusteringDeploymentGlobalVars.
                    getClusteringDeploymentGlobalVars().getMasterNodeId());
    	prepareAndSendClusteringMessage(clusteringMessage, 
    			                           "Cluster-Ssp-Rollback-Response", 
    			                           toAddress);
    }


    /**
     * @return the msgRouter
     */
    public MessageRouter getMsgRouter() {
        return msgRouter;
    }


    /**
     * @param msgRouter the msgRouter to set
     */
    public void setMsgRouter(MessageRouter msgRouter) {
        this.msgRouter = msgRouter;
    }


    @Override
    public void sendClusterAppConfigRollbackRequest(String filePathName, AddressType source, AddressType dest, Long transactionId) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Rollback-Request", filePathName, source, dest, transactionId);
    }


    public boolean isLinaRollbackInProgress() {
        return linaRollbackInProgress;
    }


    public void setLinaRollbackInProgress(boolean linaRollbackInProgress) {
        this.linaRollbackInProgress = linaRollbackInProgress;
    }


    @Override
    public void printMsgMap() {
        requestResponseMessageMap.printMsgMap();
    }


    @Override
    public void setExpectedResponseCountFromMsgDelivery(String msgId, int nodeCount) {
        requestResponseMessageMap.setExpectedResponseCountFromMsgDelivery(msgId, nodeCount);
    }


    @Override
    public void updateMsgMapOnMsgDeliveryFailure(String msgId) {
        requestResponseMessageMap.updateMsgMapOnMsgDeliveryFailure(msgId);
    }


    @Override
    public void removeEntry(String msgId) {
        requestResponseMessageMap.updateMsgMapOnMsgDeliveryFailure(msgId);
    }


    /**
     * A message sent to node 254 is multicast; a missing destination or any other node counts as
     * unicast. The request is looked up by id, so it has to still be recorded.
     */
    @Override
    public boolean isMessageUnicast(String msgId) {
        MessageType requestMsg = requestResponseMessageMap.getRequestMessage(msgId);

        assert(requestMsg != null);

        AddressType to = requestMsg.getTo();
        // node id 254 addresses more than one node
        if((to != null) && (to.getNodeId().intValue() == 254)){
            return false;
        }

        return true;
    }


    @Override
    public void removeRequestForMsgDeliveryConfirmation (String msgId) {
        requestResponseMessageMap.removeRequestForMsgDeliveryConfirmation(msgId);
    }


    /*
     * Starting from top level dir, traverse all sub-dir and delete files that are not referred by
     * any deploy job
     */
    @Override
    public void cleanupLinaFlash(StartDeployment startDeployment) {
        // For each root directory from the database: true deletes everything in it, false keeps
        // only files the deployment references. Errors are logged and the database is always
        // disconnected.
        logger.trace("Cleaning up non referred files in lina Flash");

        DeploymentDbHandler ddb = new DeploymentDbHandler();
        // The database path is built from the given start message.
        String dbName = Util.relocate(
                        StringUtils.getDeploymentDbPath(startDeployment));
        try {
            ddb.connect(dbName);

            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            List<String> filesToRetain = LinaFileInfo.getLinaPathList(files);
            Map<String, Boolean> rootDirMap = ddb.getLinaRootDir();
            for(Map.Entry<String, Boolean> rootDir: rootDirMap.entrySet()) {
                boolean deleteDir = rootDir.getValue().booleanValue();
                if(deleteDir) {
                    FileOperations.deleteFilesNotMatching(
                                    new File(rootDir.getKey()), null);
                } else {
                    FileOperations.deleteFilesNotMatching(
                                    new File(rootDir.getKey()), filesToRetain);
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        } finally {
            ddb.disconnect();
        }
    }


    /**
     * Reports an in-progress status for the phase, e.g. LINA_APPLY, to the CCM communicator
     * through msgRouter.
     */
    public void sendDeploymentStatus (String deploymentPhase, StartDeployment startDeploymentMessage) {
        DeploymentInfo.getDeploymentInfo();
        //send status of deployment
        DeploymentStatus newStatus = new DeploymentStatus();
        newStatus.setTransactionId(startDeploymentMessage.getTransactionId());
        newStatus.setTimestamp(System.currentTimeMillis());
        newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
        newStatus.setPhase(deploymentPhase);
        newStatus.setLog("Started Config Apply on LINA ");
        getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus);
    }


    public StartDeployment getStartDeployment() {
        return startDeploymentMessage;
    }

    
    /**
     * Keeps in the global list only files whose MD5 already matches on the peers, the ones that
     * can be left out of the archive. e.g. a.pkg and b.pkg with only a's checksum found on the
     * mate leave [a.pkg]. No files or no replies clear the list, and modes other than HA active
     * and cluster master empty it through retainAll with an empty list.
     */
    private void parseMD5SumForLinaFileClis (Map<String, String> reqRespPairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        logger.info("Parsing lina file md5sum of standby/slave nodes and matches against Active/Master nodes md5sum "
                + "and updates linaFilesToBeRemoved list");
        if (linaFilesToBeRemoved.size() > 0 && reqRespPairs.size() > 0) {
            logger.debug("Number of lina files before matching standby/slave md5sum against active/master is " + linaFilesToBeRemoved.size());
            if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
                deleteLinaFilesList = parseMD5SumAndUpdateLinaFilesToBeRemovedForHA(reqRespPairs);
            } else if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                deleteLinaFilesList = parseMD5SumAndUpdateLinaFilesToBeRemovedForCluster(reqRespPairs);
            }
            // retainAll removes every file not in the matched list and keeps the rest in their
            // order.
            linaFilesToBeRemoved.retainAll(deleteLinaFilesList);
            logger.debug("Number of lina files to be removed from archive after matching md5sum is " + linaFilesToBeRemoved.size());
        } else {
            logger.debug("Clearing linaFilesToBeRemoved in case if response is not received to "
                    + "avoid not copying anyConnect pkgs");
            clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved().clear();
        }
    }

    
    /**
     * A file matches when a command names it and the output contains both the name and the active
     * node's checksum; one match per file is enough in HA.
     */
    private List<LinaFileInfo> parseMD5SumAndUpdateLinaFilesToBeRemovedForHA (Map<String, String> requestResponsePairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        for (LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
            for (Map.Entry<String, String> requestResponsePair : requestResponsePairs.entrySet()) {
                if (requestResponsePair.getKey().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getCheckSum())) {
                    logger.debug("Need to remove " + linaFileInfo.getName() + " as md5sum in active node " + 
                    linaFileInfo.getCheckSum() + " is same as md5sum in standby node.");
                    deleteLinaFilesList.add(linaFileInfo);
                    break;
                }
            }
        }
        return deleteLinaFilesList;
    }

    
    /**
     * In a cluster the checksum has to appear once per node, e.g. 3 nodes need 3 occurrences in
     * the cluster exec output.
     */
    private List<LinaFileInfo> parseMD5SumAndUpdateLinaFilesToBeRemovedForCluster (Map<String, String> requestResponsePairs) {
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();
        for (LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
            for (Map.Entry<String, String> requestResponsePair : requestResponsePairs.entrySet()) {
                if (requestResponsePair.getKey().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getName()) &&
                        requestResponsePair.getValue().contains(linaFileInfo.getCheckSum())) {
                    int numberOfMatches = getNumberOfMatches(linaFileInfo.getCheckSum(), requestResponsePair.getValue());
                    logger.debug("Total number of nodes in cluster is " + DeploymentInfo.getDeploymentInfo().getNumberOfNodes() + 
                            " and number of matches for lina file md5sum is " + linaFileInfo.getCheckSum() + " is " + numberOfMatches);
                    if (numberOfMatches == DeploymentInfo.getDeploymentInfo().getNumberOfNodes()) {
                        logger.debug("Need to remove " + linaFileInfo.getName() + " as md5sum in active node " + 
                                linaFileInfo.getCheckSum() + " is same as md5sum in standby node.");
                        deleteLinaFilesList.add(linaFileInfo);
                        break;
                    }
                }
            }
        }
        return deleteLinaFilesList;
    }

    
    /**
     * Counts non-overlapping matches, treating the checksum text as a regular expression.
     */
    private int getNumberOfMatches(String regex, String inputString) {
        int numberOfMatches = 0;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputString);
        while(matcher.find()) {
            numberOfMatches++;
            logger.debug(matcher.group() + " matched at index " + matcher.start());
        }
        return numberOfMatches;
    }
}
