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

/**
 * Lina side of the config dispatcher. It builds configuration and show messages, sends them over
 * the message-layer handler, and routes replies to handlers registered by message id.
 */
public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface,MsgHandler {

	  public static final int STATUS_UB_MAX_NUMBER = 50;
	  public static final int STATUS_LB = 1;
	  public static final String UNDETERMINED_UNIT_ID = "255";
	  public static final String THIS_IS = "This is";
	  public static final String TRUE = "true";
	  public static final String FALSE = "false";
	  public static final String ON = "On";
	  public static final String ZERO = "0";
	  public static final String ONE = "1";
	  public static final String PRIMARY = "Primary";
	  public static final String SECONDARY = "Secondary";
	  private boolean wantLinaConfigApplicationToBeSuccessful = true;

  public static final String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";
  public static final String LINA_SHOW_REQ_MESSAGE = "SHOW_XML_REQUEST";

  private static final String LINA_APPLY = "LINA_APPLY";

  public static final int CLUSTER_NODE_HOLD_TIMEOUT = 1800;
  public static final int CLUSTER_NODE_HOLD_TYPE = 2;
  public static final int CLUSTER_NODE_RELEASE_TYPE = 1;
  public static final String CLUSTER_STATE_HOLD_RESPONSE_STATUS = "ClusterStateHoldResponseStatus";
  public static final String CLUSTER_STATE_HOLD_RESPONSE_TYPE = "ClusterStateHoldResponseType";
  public static final String CLUSTER_MSG_DELIVERY_CONFIRMATION_NODE_COUNT = "ClusterMsgDeliveryConfirmationNodeCount";
  public static final String CLUSTER_MSG_DELIVERY_CONFIRMATION_STATUS = "ClusterMsgDeliveryConfirmationStatus";
  private static final String CLUSTER_FILE_COPY_STATUS = "ClusterFileCopyStatus";
  private static final String CLUSTER_FILE_COPY_NODE_COUNT = "ClusterFileCopyNodeCount";
  private static final String CLUSTER_FILE_COPY_FILENAME = "ClusterFileCopyFileName";
  private static final String CLUSTER_DEP_TR_ID = "ClusterDeployTransactionId";
  private static final String CLUSTER_FILE_COPY_FAILURE_NODES = "ClusterFileCopyFailureNodes";
  private static final String CLUSTER_APP_UNARCHIVE_RESPONSE = "ClusterAppUnArchiveReponse";
  private static final String CLUSTER_APP_CONF_APPLY_RESPONSE = "ClusterAppConfApplyReponse";
  private static final String CLUSTER_APP_CONF_FINALIZE_RESPONSE = "ClusterAppConfFinalizeReponse";
  private static final String CLUSTER_APP_CONF_ROLLBACK_STATUS = "ClusterAppConfRollbackStatus";

  private static final String CLUSTER_APP_SYNC_DONE_RESPONSE_STATUS = "ClusterAppSyncDoneResponseStatus";
  private static final String CLUSTER_CONF_LINA_FILES_RESPONSE_STATUS = "ClusterConfLinaFilesResponseStatus";
  private static final String CLUSTER_LINA_FILES_COMMIT_RESPONSE_STATUS = "ClusterLinaFilesCommitResponseStatus";
  private static final String CLUSTER_LINA_FILES_ROLLBACK_RESPONSE_STATUS = "ClusterLinaFilesRollbackResponseStatus";
  private static final String CLUSTER_NODE_EXPULSION_REQUEST = "CLUSTER_NODE_EXPULSION_REQUEST";
  public static final String INVALID_BOUNDS = "INVALID_BOUNDS";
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
   */
  public static final Pattern IN_STATE_MASTER_PATTERN = Pattern.compile("in state MASTER\\s*$",Pattern.MULTILINE);
  public static final String COPY_CMD = "copy /noconfirm disk0:/cd-delta/";
  public static final String RUNNING_CONFIG = " running-config";
  public static final String UTF8 = "UTF-8";
  public static final String DELTA_FILE_SUFFIX = ".txt";
  public final String SHOW_MODE = "show mode";
  public static final String SHOW_FAILOVER = "show failover";
  public static final String SHOW_CLUSTER_INFO = "show cluster info";
  private final String SUCCESS = "success";
  private final String ERROR = "error";
  private final String INFO = "info";
  private final String SYSTEM_ERROR = "System error ";
  private final String MODE = "mode";
  private final String HA_STATUS = "HA status";
  private final String HA_UNIT = "HA unit";
  private final String FAILOVER_MODE = "Failover Mode";
  private final String LEGACY_HA = "LEGACY_HA";
  private final String ACTIVE_STANDBY_STATUS = "ACTIVE_STANDBY";
  private final String FAILED = "Failed";
  private final String ACTIVE = "Active";
  private final String STANDBY = "Standby";
  private final String COLD_STANDBY = "Cold Standby";
  private final String STANDBY_APP_SYNC = "App Sync";
  private final String STANDBY_APP_SYNC_DONE = "Sync Config";
  private final String STANDBY_LINA_SYNC_DONE = "Standby Ready";
  private final String NEGOTIATION = "Negotiation";
  public static final String NODE_ID = "NODE_ID";
  public static final String HA_NODE_ROLE = "HA_NODE_ROLE";
  private final String IS_NODE_REJOIN = "IS_NODE_REJOIN";
  private final String NEED_TO_SEND_SLAVE_FAILED = "NEED_TO_SEND_SLAVE_FAILED";
  private static final String CLUSTERING_STATUS = "Clustering Status";
  public final String CLUSTERING_MODE = "Clustering Mode";
  private static final String MASTER = "MASTER";
  private final String SLAVE = "SLAVE";
  private final String CONTINUE = "continue";
  private final String MERGE = "merge";
  private final String HA_REPLACE = "ha-replace";
  private final String COPY_STARTUP_CONFIG_TO_RUNNING_CONFIG = "copy /noconfirm startup-config running-config";
  private final String WRITE_MEM = "write memory";
  private final String CLEAR_CONFIG_ALL = "clear configure all";
  private final String CLEAR_CONFIG_SERVICE_POLICY = "clear config service-policy";
  private final String CLEAR_CONFIG_POLICY_MAP = "clear config policy-map";
  private final String CLEAR_CONFIG_CLASS_MAP = "clear config class-map";
  private final String CLUSTER_REMOVE_UNIT = "cluster remove unit ";
  private final String NO_FAILOVER_ACTIVE = "no failover active";
  private final String RELOAD_DEVICE = "reload noconfirm";
  private final String CLEAR_CONFIG_FAILOVER = "clear configure failover";
  private final String CLEAR_CONFIG_INTF = "clear configure interface";
  private final String CLUSTER_GROUP_NAME = "cluster group ";
  private final String NO_ENABLE = "no enable";
  private final String NO_FAILOVER = "no failover";
  private final String lina_masterSwitch = "Command ignored, please try again in a few moments";
  private static final String SWITCH_TO_SLAVE = "SWITCH_TO_SLAVE";
  private MessageRouter msgRouter;
  private boolean linaRollbackInProgress = false;
  private BlockingDeque<ClusteringMessage> linaEventQ = null;
  private final Object appSyncLockObject = new Object();

  /**
   * Show commands used to learn the deployment state: failover status, cluster info, then the
   * config checksum.
   */
  public static final String[] DEPLOYMENT_COMMANDS = {SHOW_FAILOVER,SHOW_CLUSTER_INFO,"show checksum"};
  public static final String[] CHECKSUM_COMMANDS = {"sh checksum | include Cryptochecksum" };
  protected StartDeployment startDeploymentMessage = null;
  private int DEFAULT_NODE_ID_VALUE = -1;
  /**
   * Starts at -1, the default node id value.
   */
  private int toNodeId = DEFAULT_NODE_ID_VALUE;

  public RequestResponseMessageMap getRequestResponseMessageMap() {
	return requestResponseMessageMap;
}

private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();
  private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);
  private Map<String,CdMessageHandler> responseHelperMap = new HashMap<String,CdMessageHandler>();

  public LinaCommunicatorImpl(BlockingDeque<ResponseTrigger> queue) {
    super(queue);
  }

  /**
   * This constructor also takes the queue of clustering events; the single-argument constructor
   * leaves it null.
   */
  public LinaCommunicatorImpl(BlockingDeque<ResponseTrigger> queue,
	      CommunicationInterface messageLayerCommunicationHandler,
	      BlockingDeque<ClusteringMessage> clusteringEventsQ) {
    super(queue, messageLayerCommunicationHandler);
    this.linaEventQ = clusteringEventsQ;
  }

  /**
   * Message-layer callback; the boolean from processMessage is returned unchanged to the caller.
   */
  public boolean handle(MessageType message) {

    return processMessage(message);
  }
  @Override
  public MessageType getDeploymentMode() {
    // The deployment mode is not read locally; a prepared message is returned for the caller to
    // send and to learn the mode from the reply.
    MessageType deploymentMsg = prepareDeploymentMsg();
    return deploymentMsg;
  }
  @Override
  public void registerHandler(String messageId, CdMessageHandler showCommandHelper) {
	  // Registering a second handler under the same message id replaces the first one.
	  responseHelperMap.put(messageId, showCommandHelper);
  }
  @Override
  public void removeHandler(String messageId) {
	  // A message id with no registered handler leaves the map unchanged.
	  if(responseHelperMap.containsKey(messageId)){
		  responseHelperMap.remove(messageId);
	  }
  }
  @Override
  public void getLinaConfigChecksum() {
	    // Sends the checksum request without waiting; the reply arrives later through handle.
	    MessageType checkSumMessage = prepareLinaChecksumMsg();
	    getMessageLayerCommunicationHandler().sendMsg(checkSumMessage);
	  }

  public MessageType prepareLinaChecksumMsg() {
    String[] showChecksumArray = {"show checksum"};
    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
      ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
    if (HelperUtils.isMD5SumRequiredForLinaFiles()) {
      List<LinaFileInfo> linaFilesToBeRemoved = null;
      clusteringDeploymentGlobalVars.setLinaFilesToBeRemoved(linaFilesToBeRemoved);
      if (linaFilesToBeRemoved.size() > 0) {
    	  showChecksumArray = populateAnyConnectPackageClis();
      }
    } else {
      logger.debug("Clearing lina files list in case if device is not HA_ACTIVE " +
          "and also deployment type is not NORMAL_DEPLOYMENT/LINA_ONLY_DEPLOYMENT/SSP_FTD_HA_DEPLOY");
      // The shared list of lina files is cleared on this path so entries from an earlier
      // deployment do not turn into verify commands on a later one.
      clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved().clear();
    }

    logger.debug("Show commands which are sending to lina are : " + Arrays.toString(showChecksumArray));
    // Whichever path ran, the message always starts with "show checksum".
    return createShowMessage(showChecksumArray);
  }

  // Builds "show checksum" followed by MD5 verify commands for the AnyConnect package files,
  // run on the failover mate or across the cluster.
  private String[] populateAnyConnectPackageClis() {
    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
      ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
    List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
    // The array has one slot more than the file list because slot 0 always holds "show checksum".
    // With three files of which two end in "pkg", the array has four slots and the slot for the
    // non-package file stays null.
    String[] showChecksumAndAnyConnectPkgClisArray = new String[(linaFilesToBeRemoved.size()+1)];
    showChecksumAndAnyConnectPkgClisArray[0] = "show checksum";
    String failoverOrClusterExecCommand = "failover exec mate verify /md5 disk0:/csm/";
    // Only a cluster master runs the MD5 check through "cluster exec"; every other deployment mode
    // sends it to the failover mate.
    if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
      failoverOrClusterExecCommand = "cluster exec verify /md5 disk0:/csm/";
    }
    for(int index = 0; index < linaFilesToBeRemoved.size() ; index++) {
      // Only names ending in "pkg" get a verify command; null names are skipped rather than turned
      // into a command.
      if(null != linaFilesToBeRemoved.get(index).getName() &&
        linaFilesToBeRemoved.get(index).getName().endsWith("pkg")) {
        // Each file's command goes to index+1, so the array keeps the file list's order, shifted
        // by one past the leading "show checksum".
        showChecksumAndAnyConnectPkgClisArray[(index+1)] =
          (failoverOrClusterExecCommand+linaFilesToBeRemoved.get(index).getName());
      }
    }
    return showChecksumAndAnyConnectPkgClisArray;
  }
  public static final String EVENT_CHANNEL = "EVENT_CHANNEL";
  public static final String EVENT_CHANNEL_NOT_PRESENT = "EVENT_CHANNEL_NOT_PRESENT";

  private String clusterNodeInfoRequestMessageId;
  private String configureManagerInfoRequestMessageId;
	public static String sourceCDChassisDetails = null;
	private long FileCopyRequestTime;
	private long FileCopyResponseTime;

	// 5 minutes, in milliseconds.
	private static final int LINA_RESPONSE_DELAY = 5*60*1000;


  /**
   * The message is sent on the message-layer handler right after it is built, so that handler must
   * be set, which the constructor taking only a queue does not do here.
   */
  public void sendConfiguration(List<String> config_clis, boolean processResponse, boolean purgeHitCount) {
    MessageType configurationMsg = prepareConfigurationMsg(config_clis, processResponse,purgeHitCount);
    getMessageLayerCommunicationHandler().sendMsg(configurationMsg);

  }
  /**
   * Same as the three-argument form, with purgeHitCount fixed to false.
   */
  public void sendConfiguration(List<String> config_clis, boolean processResponse) {
	    MessageType configurationMsg = prepareConfigurationMsg(config_clis, processResponse,false);
	    getMessageLayerCommunicationHandler().sendMsg(configurationMsg);

	  }
  /**
   * Defaults to processing the response and not purging hit counts.
   */
  public void sendConfiguration(List<String> config_clis) {
	    sendConfiguration(config_clis,true,false);

	  }


  @Override
  public void getCurrentStartupAndRunningChecksum(){
	  // The single command filters "show checksum" output to the Cryptochecksum lines only.
	  getMessageLayerCommunicationHandler().sendMsg(createShowMessage(CHECKSUM_COMMANDS));
  }

}
