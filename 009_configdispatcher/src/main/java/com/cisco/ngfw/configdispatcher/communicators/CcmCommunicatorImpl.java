package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.HaState.HA_BOOTSTRAP_STATE;
import com.cisco.ngfw.configdispatcher.store.HaState.HA_NODE_ROLE;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AbortDeployment;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.CDMessage;
import com.cisco.ngfw.messages.CDMessage.ContentTypeValue;
import com.cisco.ngfw.messages.CDMessageContainer;
import com.cisco.ngfw.messages.ClusterNodeDetails;
import com.cisco.ngfw.messages.ClusterNodeDetails.ClusterNodeDetailsStatus;
import com.cisco.ngfw.messages.ClusterNodeInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigureManagerDetails;
import com.cisco.ngfw.messages.ConfigureManagerDetails.ConfigureManagerDetailsStatus;
import com.cisco.ngfw.messages.ConfigureManagerInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatus.Status;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.DeviceMode;
import com.cisco.ngfw.messages.DeviceMode.DeviceModeValue;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.NodeStatus.State;
import com.cisco.ngfw.messages.SspRestRequestResponse;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 
 * This class handles communication with Cluster Coordination Module(CCM)
 */
public class CcmCommunicatorImpl<ClusterNodeSerialNumberAndNodeHostNamePair> extends AbstractCommunicatorImpl
		implements CcmCommunicatorInterface, MsgHandler {

	private static Logger logger = Logger.getLogger(CcmCommunicatorImpl.class);
	// Key under which the message handle of the StartDeployment request is kept
	final static String START_DEPLOYMENT = "START_DEPLOYMENT";
	private final AtomicInteger outgoingNodeStateEventMsgCount = new AtomicInteger(0);
	private static String incomingNodeStatusMessageId = null;
	private static String dbName = "";
	private static boolean doCDWantToProceedWithThisDeployment = false;
	private static String incomingClusterNodeDetailsMessageId = null;
	private static String incomingConfigureManagerDetailsMessageId = null;

	private Map<String, Object> messageHandleMap = new HashMap<String, Object>();
	private MessageRouter msgRouter;

	private Deque<StartDeployment> startDeploymentMsgQ = new ArrayDeque<StartDeployment>();

	/**
	 * Constructor to instantiate CCM Communicator with Trigger deque
	 * 
	 * @param deque
	 */
	public CcmCommunicatorImpl(BlockingDeque<ResponseTrigger> deque) {
		super(deque);
	}

	/**
	 * Constructor to instantiate CCM Communicator with Trigger deque and
	 * Communication Interface Object
	 * 
	 * @param deque
	 * @param communicationHandler
	 */
	public CcmCommunicatorImpl(BlockingDeque<ResponseTrigger> deque,
			CommunicationInterface communicationHandler) {
		super(deque, communicationHandler);
	}

	/**
	 * Initiates the deployment if the device mode and the ConfigDispatcher
	 * state allow it, otherwise rejects it or handles it as an out of order
	 * deployment.
	 * 
	 * @param message
	 */

	@Override
	public void conditionallyInitiateDeployment(StartDeployment message) {

		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		/*
		 * Check If Current DeviceMode is HA Secondary/ClusterSlave Then Reject
		 * This Deployment Request and Return.
		 */
		if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY
				|| deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {

			logger.info("Received Start Deployment message:\n"
					+ message.toJson() + "\n "
					+ "This is a slave device returning failure.");
			String rejectionLogMessage = "This is a slave/ha standby device, rejecting deployment.";
			rejectStartDeploymentMessageFromUM(message, rejectionLogMessage);
			return;
		}

		// This first check is not under the deployment lock; initiateDeployment repeats it under
		// the lock and rejects if the state changed in between.
		if (!isDeploymentOngoing() && !deploymentInfo.isHaSetupInProgress()) {

			// Now Before Putting the Deployment, Check If Current
			// Config Dispatcher State is IN INIT STATE or Not. If it is still
			// in transition, the deployment request is rejected.
			if (!HelperUtils.checkIfCdIsInInitState()) {

				logger.info("ConfigDispatcher is not in INIT state and hence"
						+ " not ready to Handle Deployment. Please try after sometime.");
				String rejectionLogMessage = "ConfigDispatcher is not ready to Accept Deployments. "
						+ "Still in transition phase to get to Stable INIT State. Hence Rejecting this "
						+ "Deployment Request. Please retry deployment after some time";
				rejectStartDeploymentMessageFromUM(message, rejectionLogMessage);
				return;

			} else {

				/*
				 * Request came from Unified Manager/FMC. Initiate deployment as
				 * per Type, unless the type specific checks reject it.
				 */
				doCDWantToProceedWithThisDeployment = true;
				// If the DB cannot be read, the type checks never run, the flag stays true and the
				// deployment still proceeds with an empty rejection message.
				String rejectionLogMessageIfAny = setDeploymentTypeInformation(message);

				logger.debug("Can Config Dispatcher Initiate Deployment Request from FMC?: "
						+ doCDWantToProceedWithThisDeployment);
				if (doCDWantToProceedWithThisDeployment) {
					initiateDeployment(message);
				} else {
					rejectStartDeploymentMessageFromUM(message,
							rejectionLogMessageIfAny);
					return;
				}

			}

		} else if (!deploymentInfo.isHaSetupInProgress()) {

			logger.info("A deployment is currently going on, handling out of order deployment.");
			handleOutOfOrderStartDeploymentMessage(message);
		} else {
			logger.info(" HA setup/AppSync is currently going on, Configuration Changes not Allowed.");
			String rejectionLogMessage = "Received a Start Deployment message with id :"
					+ message.getTransactionId()
					+ ", since newNode join/AppSync process already going on, Configuration Changes are not allowed, "
					+ "hence rejecting the deployment request. Please retry deployment after some time";
			rejectStartDeploymentMessageFromUM(message, rejectionLogMessage);
		}
	}

	/**
	 * Pick Deployment Type from DB and save the resulting HA State.
	 * 
	 * @param startDeployment
	 * @return rejection log message, empty if there is none
	 */

	public String setDeploymentTypeInformation(StartDeployment startDeployment) {
		String deploymentType;
		String pairedDeviceDetails;
		String rejectionLogMessageIfAny = "";
		// Relocate the deployment database path
		dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));
		DeploymentDbHandler ddb = new DeploymentDbHandler();

		try {

			// Connect to the deployment database
			if (ddb.connect(dbName) != true) {
				logger.error("Cannot connect to the database:" + dbName);
				throw new SQLException();
			}

			deploymentType = StringUtils.sanitize(ddb
					.getDeploymentTypeFromMultiDeviceDeployTable());
			pairedDeviceDetails = StringUtils.sanitize(ddb
					.getPairedDeviceInfoFromMultiDeviceDeployTable());

			logger.debug("DeploymentType for this new Deployment Initiated from FMC is: "
					+ deploymentType
					+ "  Paired Device Info:"
					+ pairedDeviceDetails);

			rejectionLogMessageIfAny = saveHaState(deploymentType,
					pairedDeviceDetails, startDeployment);

		} catch (SQLException e) {
			logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: "
					+ dbName + " ", e);
		} catch (Exception e) {
			logger.error("Exception while accessing data from DB:" + dbName
					+ " ", e);
		} finally {
			ddb.disconnect();
		}

		return rejectionLogMessageIfAny;
	}

	public String saveHaState(String deploymentType, String pairName,
			StartDeployment currentStartDeployment) {
		String rejectionLogMessageIfAny = "";
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		// The raw type string is stored upper-cased, but valueOf below uses the original string,
		// so a lower-case type falls back to NORMAL_DEPLOYMENT here while a later valueOf on the
		// stored value may succeed.
		deploymentInfo.setDeploymentType(deploymentType.toUpperCase());
		ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars().setDeploymentType(null);
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState = stateStore.loadHaState();

		StartDeployment startDeploymentBeforeSystemReboot = stateStore
				.loadCurrentDeploy();

		EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT; // set
																							// default
																							// type
		try {
			// valueOf throws on an unknown name (or null), leaving NORMAL_DEPLOYMENT, so an
			// unrecognised type is treated as a normal deployment rather than rejected.
			deployType = EnumeratedDeploymentTypes.valueOf(deploymentType);
		} catch (Exception e) {
			logger.error("Unknown deployment type is initiated");
		}

		switch (deployType) {

		case BECOME_HA_PRIMARY:
			logger.debug("BECOME HA PRIMARY is Initiated from Unified Manager/FMC");
			resetBootstrapStateToStandalone(stateStore, haState);
			// If Standalone only, save the information and proceed
			// else reject this deployment.
			if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) { // STANDALONE

				// Proceed if the bootstrap state is STANDALONE, or if the same
				// deployment was already started before a system reboot
				if (HelperUtils.isStandaloneDeviceBootStrapStateSet()
						|| (startDeploymentBeforeSystemReboot != null && startDeploymentBeforeSystemReboot
								.getTransactionId() == currentStartDeployment
								.getTransactionId())) {

					if (haState != null) {
						haState.setPairName(pairName);
						haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
						haState.setHaBootstrapState(HA_BOOTSTRAP_STATE.PAIRING);
					} else {
						haState = new HaState(pairName,
								HaState.HA_NODE_ROLE.PRIMARY,
								HA_BOOTSTRAP_STATE.PAIRING,
								deploymentInfo.getHaNodeState(),
								deploymentInfo.getDeploymentMode());
					}
					stateStore.saveHaState(haState);
				} else {
					// Already we are part of pairing or unpairing, just drop
					// this request from FMC as we can't honour it.
					rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);
				}

			} else { // already paired HA state or cluster state, or even
						// pairing/un-pairing in progress, we can't handle
						// Request from FMC.

				rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);

			}

			break;

		case BECOME_HA_SECONDARY:
			logger.debug("BECOME HA SECONDARY is Initiated from Unified Manager/FMC");
			resetBootstrapStateToStandalone(stateStore, haState);

			// If Standalone only, save the information and proceed
			// else reject this deployment.
			if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) { // STANDALONE

				// Proceed if the bootstrap state is STANDALONE, or if the same
				// deployment was already started before a system reboot
				if (HelperUtils.isStandaloneDeviceBootStrapStateSet()
						|| (startDeploymentBeforeSystemReboot != null && startDeploymentBeforeSystemReboot
								.getTransactionId() == currentStartDeployment
								.getTransactionId())) {

					if (haState != null) {
						haState.setPairName(pairName);
						haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
						haState.setHaBootstrapState(HA_BOOTSTRAP_STATE.PAIRING);
					} else {
						haState = new HaState(pairName,
								HaState.HA_NODE_ROLE.SECONDARY,
								HA_BOOTSTRAP_STATE.PAIRING,
								deploymentInfo.getHaNodeState(),
								deploymentInfo.getDeploymentMode());
					}
					stateStore.saveHaState(haState);

				} else {
					// Already we are part of pairing or unpairing, just drop
					// this request from FMC as we can't honour it.
					rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);
				}

			} else { // already paired HA state, Cluster or pairing or
						// un-pairing in progress, we can't handle Request from
						// FMC.
				rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);

			}

			break;

		case BECOME_STAND_ALONE:
		case BECOME_STAND_ALONE_FORCE:
			logger.debug("HA UN-PAIRING process initiated from Unified Manager/FMC: "
					+ deploymentType);
			haState = stateStore.loadHaState();
			if (haState != null) {
				haState.setHaBootstrapState(HA_BOOTSTRAP_STATE.UNPAIRING);
			} else {
				HA_NODE_ROLE nodeRole;

				// Set the Node Role depending upon the fact
				// that it's a primary node or not
				if (deploymentInfo.getNodeId() == 255) {
					nodeRole = HA_NODE_ROLE.STANDALONE;
				} else {
					nodeRole = (deploymentInfo.isNodeHaPrimary()) ? HA_NODE_ROLE.PRIMARY
							: HA_NODE_ROLE.SECONDARY;
				}

				haState = new HaState(pairName, nodeRole,
						HA_BOOTSTRAP_STATE.UNPAIRING,
						deploymentInfo.getHaNodeState(),
						deploymentInfo.getDeploymentMode());
			}
			stateStore.saveHaState(haState);
			break;

		case SWAP_ACTIVE:
			logger.debug("Swap/Switch Active Standby is Initiated from Unified Manager/FMC: "
					+ deploymentType);

			// Swap is only allowed on an Active device which is Paired,
			// else Reject this deployment.
			if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE
					&& haState != null
					&& haState.getHaBootstrapState() == HA_BOOTSTRAP_STATE.PAIRED) {

			} else {
				rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);
			}

			break;

		case NORMAL_DEPLOYMENT:
			// Reset the bootstrap state to standalone if needed
			resetBootstrapStateToStandalone(stateStore, haState);
			logger.debug("Normal Deployment is Initiated from Unified Manager/FMC/Onbox");
			break;

		case LINA_ONLY_DEPLOYMENT:

			// Do Nothing
			logger.debug("Normal Deployment is Initiated from Unified Manager/FMC/Onbox");
			break;
		default:
			logger.error("Unknown deployment Type, skipping HA State store");
			break;
		}

		return rejectionLogMessageIfAny;

	}

	private void resetBootstrapStateToStandalone(StateStore stateStore,
			HaState haState) {
		/*
		 * If ConfigDispatcher is in INIT state on a single device whose Lina HA
		 * state is disabled, switch a leftover bootstrap state back to
		 * standalone.
		 */

		if (haState != null && HelperUtils.checkIfCdIsInInitState()) {
			// Off-box, only a leftover UNPAIRING state is reset; on-box any non-STANDALONE state
			// is reset, in both cases only when Lina HA is disabled and the runtime mode is single
			// device.
			if (AppLauncher.isOffBox) {
				if (haState.getHaBootstrapState() == HA_BOOTSTRAP_STATE.UNPAIRING
						&& haState.getLinaFsmState() == HaNodeState.HA_STATE_DISABLED
						&& haState.getRuntimeCdMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {

					logger.error("Bootstrap state was set to unpairing. Resetting it to standalone");
					haState.setHaBootstrapState(HA_BOOTSTRAP_STATE.STANDALONE);
					stateStore.saveHaState(haState);
				}
			} else {
				if (haState.getHaBootstrapState() != HA_BOOTSTRAP_STATE.STANDALONE
						&& haState.getLinaFsmState() == HaNodeState.HA_STATE_DISABLED
						&& haState.getRuntimeCdMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {

					logger.error("FDM: Current Bootstrap state is "
							+ haState.getHaBootstrapState()
							+ "Resetting to Standalone");
					haState.setHaBootstrapState(HA_BOOTSTRAP_STATE.STANDALONE);
					stateStore.saveHaState(haState);
				}
			}

		}
	}

	/**
	 * Rejects a special deployment request from FMC that doesn't match the
	 * current ConfigDispatcher Deployment Mode and Bootstrap State
	 * 
	 * @param deploymentTypeFromFMC
	 *            (e,g BECOME_HA_SECONDARY)
	 * @return rejection log message
	 */

	private String rejectSpecialDeploymentsBasedOnSpecialChecks(
			String deploymentTypeFromFMC) {
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		String currentBootstrapState = null;
		if (haState != null) {
			currentBootstrapState = haState.getHaBootstrapState().toString();
		}
		doCDWantToProceedWithThisDeployment = false;
		String rejectionLog = "Device is currently in mode: "
				+ DeploymentInfo.getDeploymentInfo().getDeploymentMode()
				+ " and in Bootstrap State: " + currentBootstrapState
				+ " . It's not possible to initiate " + deploymentTypeFromFMC
				+ " special request at this device mode and bootstrap State; " +
				"Hence Rejecting this Illegal Deployment request from FMC";

		return rejectionLog;
	}

	/**
	 * Queues the deployment and triggers the FSM if CD can initiate it,
	 * otherwise rejects it. The synchronized block guards against message
	 * interleaving.
	 * 
	 * @param message
	 */
	@Override
	public void initiateDeployment(StartDeployment message) {

		// The check and the enqueue happen under the shared clustering lock, so two
		// StartDeployment messages cannot both see an empty queue and both start.
		synchronized (ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars().getLockObject()) {

			logger.trace("Acquired lock. Going to check if CD can process startDeployment request");
			if (canCDInitiateDeployment()) {

				logger.info("Initiating deployment for "
						+ message.getTransactionId());
				addStartDeploymentMessageToQ(message);

				ResponseTrigger responseTrigger = new ResponseTrigger(
						FsmTriggerSingletonFactory
								.getTrigger(EnumeratedTrigger.APPLY_DEVICE_CONFIGURATION),
						StartDeployment.class, message);
				// The FSM picks up the APPLY_DEVICE_CONFIGURATION trigger from the deque; the
				// message is already queued so isDeploymentOngoing is true from this point.
				putIntoDeque(responseTrigger);

			} else {
				rejectStartDeploymentFromUMDueToRaceCondition(message);

			}
		}
	}

	/**
	 * Reject Deployment when one or more conditions are not satisfied to
	 * initiate a deployment, while CD receives StartDeployment Message from UM.
	 * 
	 * @param message
	 */
	private void rejectStartDeploymentFromUMDueToRaceCondition(
			StartDeployment message) {

		logger.info("LinaEventHandler events are being processed,"
				+ " ConfigDispatcher is not in INIT state and hence"
				+ " not ready to Handle Deployment. Please try after sometime.");
		String rejectionLogMessage = "ConfigDispatcher is not ready to Accept Deployments. "
				+ "Still in transition phase to get to Stable INIT State. Hence Rejecting this "
				+ "Deployment Request. Please retry deployment after some time";
		rejectStartDeploymentMessageFromUM(message, rejectionLogMessage);

	}

	/**
	 * Reject Deployment if CD doesn't want to proceed for a Start Deployment
	 * Request from UM;
	 * 
	 * @param startDeployment
	 *            , rejectionLogMessage
	 */
	private void rejectStartDeploymentMessageFromUM(
			StartDeployment startDeployment, String rejectionLogMessage) {
		logger.info("Rejecting StartDeployment Message from UM and sending FAILURE deploymentStatus to UM");
		DeploymentStatus newStatus = new DeploymentStatus();
		newStatus.setTransactionId(startDeployment.getTransactionId());
		newStatus.setStatus(Status.FAILURE);
		newStatus.setTimestamp(new Date().getTime());

		// remove file inputted from UM, if the deployment is rejected
		FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
		newStatus.setLog(rejectionLogMessage);

		sendMessageOnCommChannel(newStatus);

	}

	private void processPendingDeploymentQ(DeploymentStatus prevDeploymentStatus) {

		StartDeployment startDeployment = getFirstFromStartDeploymentMessageQ();
		if (startDeployment == null) {
			logger.info("processPendingDeploymentQ: deployment object is null");
			return;
		}

		// The queue head is removed only when the status belongs to it and is final; INPROGRESS
		// statuses, such as those sent for out-of-order requests, leave the queue untouched.
		if ((prevDeploymentStatus.getTransactionId() == startDeployment
				.getTransactionId())
				&& ((prevDeploymentStatus.getStatus() == Status.SUCCESS) || (prevDeploymentStatus
						.getStatus() == Status.FAILURE))) {
			logger.info("Clearing deployment Q");

			removeFirstFromStartDeploymentMessageQ();
			// move archive file to failures if needed, else just clean up;
			// success archives are handled in sendDeploymentStatus.
			if (prevDeploymentStatus.getStatus() == Status.FAILURE) {
				if (startDeployment.isArchivable()) {
					FileOperations.move(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME,
							Constants.DEPLOY_PREFIX + Constants.FAILED_ARCHIVE_NAME);
				} else {
					FileOperations
							.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
				}
			}
		}
	}

	// Method to receive incoming messages from the CCM channel
	public boolean handle(MessageType message) {
		switch (message.getName()) {
		case "StartDeployment": 
			// The handle is stored before parsing, so even a rejected or unparsable
			// StartDeployment replaces the handle used by later status messages.
			messageHandleMap.put(START_DEPLOYMENT, message.getMsgHandle());
			boolean responseCode = true;
			Object resp = null;
			try {
				resp = StartDeployment.fromJson(message.getContent());
			} catch (IOException e) {
				responseCode = false;
				logger.error("Exception received when converting message from JSON to object", e);
			}
			if (responseCode) {
				conditionallyInitiateDeployment((StartDeployment) resp);
			}
			break;
		case "LinaShowCommand":
			if (null != getMsgRouter()) {
				return getMsgRouter().handle(
						message);
			} else {
				logger.error("Message Router is null, dropping CCM message LinaShowCommand with ID "
						+ message.getMessageId());
			}
			break;
		case "Node-Status-Request":
			logger.info("Node Status Request Message received from UM.");
			incomingNodeStatusMessageId = message.getMessageId();
			messageHandleMap.put(message.getName(), message.getMsgHandle());
			if (null != getMsgRouter()) {
				return getMsgRouter().handle(
						message);
			} else {
				logger.error("Message Router is null, dropping CCM message Node-Status-Request with ID "
						+ message.getMessageId());
			}
			break;
		case "CD-Message-Request":
			logger.info("Recevied CD_MESSAGE_REQUEST message from CCM : "
					+ message.getName() + ", id:" + message.getMessageId());
			MessageRouter.incomingCDMessageId = message.getMessageId();
			// The raw handle is stored under the container message id; inner message ids later map
			// to the processor object in the same map, so lookups must cast by key kind.
			messageHandleMap.put(message.getMessageId(), message.getMsgHandle());

			// the inner processor handles the messages of the container
			CDMessageContainer cdMessageContainer = new CDMessageContainer();
			cdMessageContainer = (CDMessageContainer) JibxXMLUtility.unmarshallMessage(
					message.getContent(), CDMessageContainer.class);

			CDMessageContainerProcessor processor = new CDMessageContainerProcessor(
					cdMessageContainer, message.getMessageId());
			processor.process();
			break;
		case "AbortDeployment":
			logger.error("deployment is timing out");
			try {
				AbortDeployment abortDeployment = AbortDeployment
						.fromJson((message.getContent()));

				if (null == abortDeployment) {
					logger.info("abort deplyment object is null");
				} else if (abortDeployment.isSnortTimeOut()) {
					// Handle only snort timed out issue, lina timeouts
					// are not handled

					if (!ClusteringDeploymentGlobalVars
							.getClusteringDeploymentGlobalVars()
							.isAppRollBackInProgress()) {
						logger.info("aborting snort side policy deployment");
						ClusteringDeploymentGlobalVars
								.getClusteringDeploymentGlobalVars()
								.getPerlCommandExecutor().abortPolicyApply();
					} else {
						logger.info("skipping abort as Rollback in progress and which should not be aborted");
					}

				} else if (abortDeployment.isLinaTimeOut()) {
					logger.info("not handling LINA deploy timeout issues");
				}

			} catch (Throwable e) {
				// Throwable is caught so a failed abort never escapes the message handler.
				logger.error("Unable to abort policy_apply.pl due to "
						+ e.getMessage());
			}
			break;

		default:
			logger.error("Unknown message received " + message.getName());
		}
		return true;
	}

	/*
	 * Method for CCM Communicator to register its handle for processing
	 * incoming messages. The "handle" method is the entry point for receiving
	 * and processing messages.
	 * 
	 * @param - none
	 * 
	 * @returns - boolean - true - registration completed successfully false -
	 * registration cannot completed successfully
	 */
	public boolean registerHandler() {
		boolean ret1 = getMessageLayerCommunicationHandler().registerHandler(
				"StartDeployment", this);
		boolean ret2 = getMessageLayerCommunicationHandler().registerHandler(
				"LinaShowCommand", this);
		boolean ret3 = getMessageLayerCommunicationHandler().registerHandler(
				"Node-Status-Request", this);
		boolean ret4 = getMessageLayerCommunicationHandler().registerHandler("CD-Message-Request", this);
		boolean ret5 = getMessageLayerCommunicationHandler().registerHandler(
				"AbortDeployment", this);
		boolean ret6 = getMessageLayerCommunicationHandler().registerHandler(
				"Node-Cert-Event", this);
		// All six names are always registered; the result is false if any single registration
		// failed.
		return ret1 && ret2 && ret3 && ret4 && ret5 && ret6;

	}

	public boolean processSspRequest(CDMessage cdMessage) {

		try {
			SspRestRequestResponse sspRestReq = SspRestRequestResponse
					.fromJson(cdMessage.getContent());

			sspRestReq = SspRestCommunicator.getInstance()
					.handleRequest(sspRestReq);

			CDMessage cdMsg = new CDMessage(
					"Ssp-Rest-Response",
					cdMessage.getMessageId(), ContentTypeValue.JSON,
					sspRestReq.toJson(), System.currentTimeMillis());

			// The processor is looked up by the inner message id; if it is missing, the built
			// response is dropped.
			CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
					.get(cdMessage.getMessageId());
			if (processor != null) {
				processor.populateResponse(cdMsg);
			}

		} catch (IOException e) {
			logger.error(e);
			CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
					.get(cdMessage.getMessageId());
			if (processor != null) {
				processor.populateResponse(cdMessage);
			}
		}

		return true;

	}

	public void processDeviceModeRequest(CDMessage cdMessage) {

		logger.info("Processing DeviceMode request message");

		DeviceMode deviceMode = new DeviceMode();
		HaState haState = StateStore.getStateStoreInstance().loadHaState();

		populateDeviceMode(deviceMode, haState);

		logger.debug("Device mode is : " + deviceMode);

		CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
				.get(cdMessage.getMessageId());

		if (processor != null) {
			CDMessage cdMessageResponse = new CDMessage(
					"DeviceMode",
					cdMessage.getMessageId(), ContentTypeValue.JSON,
					deviceMode.toJson(), getCurrentTime());

			processor.populateResponse(cdMessageResponse);

		}
	}

	/**
	 * Method to process Cluster Node Details Request Message
	 * 
	 * @param cdMessage
	 */
	public void processClusterNodeDetailsRequest(CDMessage cdMessage) {

		logger.info("Processing ClusterNodeDetails request message");

		// Empty or null content is answered with errorCode002, a standalone device with
		// errorCode003, and a missing router with errorCode005.
		if (null != cdMessage.getContent()
				&& !cdMessage.getContent().equals("")) {

			if (isCDStandAlone()) {
				logger.info("CD is in STANDALONE, So dropping CD message : "
						+ cdMessage.getMessageId());
				// set the status as FAILED with Errorcode003
				createAndSendClusterNodeDetailsResponseMessage(
						ClusterNodeDetailsStatus.FAILED, "errorCode003");

			} else {
				if (null == getMsgRouter()) {
					logger.info("Message Router is null, So dropping CD message with ID "
							+ cdMessage.getMessageId());
					// set the status as FAILED with Errorcode005
					createAndSendClusterNodeDetailsResponseMessage(
							ClusterNodeDetailsStatus.FAILED, "errorCode005");
				} else {
					sendMeesageToMessageRouter(cdMessage);
				}

			}

		} else {
			logger.info("Messaage is null, So dropping CD message");
			// set the status as FAILED with ErrorCode002
			createAndSendClusterNodeDetailsResponseMessage(
					ClusterNodeDetailsStatus.FAILED, "errorCode002");
		}

	}

	/**
	 * Method to process Configure Manager Details Request Message
	 * 
	 * @param cdMessage
	 */
	public void processConfigureManagerDetailsRequest(CDMessage cdMessage) {

		logger.info("Processing ConfigureManagerDetails request message");

		if (null != cdMessage.getContent()
				&& !cdMessage.getContent().equals("")) {

			if (isCDStandAlone()) {
				logger.info("CD is in STANDALONE, So dropping CD message : "
						+ cdMessage.getMessageId());
				// set the status as FAILED with Errorcode003
				createAndSendConfigureManagerDetailsResponseMessage(
						ConfigureManagerDetailsStatus.FAILED, "errorCode003");

			} else {
				if (null == getMsgRouter()) {
					logger.info("Message Router is null, So dropping CD message with ID "
							+ cdMessage.getMessageId());
					// set the status as FAILED with Errorcode005
					createAndSendConfigureManagerDetailsResponseMessage(
							ConfigureManagerDetailsStatus.FAILED, "errorCode005");
				} else {
					sendMeesageToMessageRouter(cdMessage);
				}

			}

		} else {
			logger.info("Messaage is null, So dropping CD message");
			// set the status as FAILED with ErrorCode002
			createAndSendConfigureManagerDetailsResponseMessage(
					ConfigureManagerDetailsStatus.FAILED, "errorCode002");
		}

	}

	// return current system milliseconds
	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public boolean sendMeesageToMessageRouter(MessageType message) {
		return getMsgRouter().handle(
				message);
	}

	/**
	 * Method to check whether CD is in STANDALONE or not
	 * 
	 * @check BootStrap information in HA State
	 * 
	 * @return boolean:true/false
	 */
	public boolean isCDStandAlone() {

		return HelperUtils.isStandaloneDeviceBootStrapStateSet();
	}

	/**
	 * Method to check whether CD in INIT STATE or not
	 * 
	 * @check state information in CD State
	 * 
	 * @return boolean:true/false
	 */
	public boolean isCDIsInInitState() {

		CdState cdState = StateStore.getStateStoreInstance().loadCdState();

		if (cdState != null) {
			EnumeratedStates state = cdState.getCdstate();

			// Any of the five INIT variants counts as INIT; a missing CdState counts as not INIT.
			return state == EnumeratedStates.INIT
					|| state == EnumeratedStates.ACTIVE_INIT_STATE
					|| state == EnumeratedStates.CLUSTER_MASTER_INIT_STATE
					|| state == EnumeratedStates.STANDBY_INIT_STATE
					|| state == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE;

		} 
		
		return false;
	}

	/**
	 * Method to create and format the response message to UM and pass it to
	 * the waiting CD message container processor
	 * 
	 * @param status
	 * @param errorCode
	 */
	public void createAndSendClusterNodeDetailsResponseMessage(
			ClusterNodeDetailsStatus status, String errorCode) {

		logger.info("Creating and sending ClusterNodeDetails Response Message to CCM");
		List<ClusterNodeInfo> nodeDetailsInfoList = new ArrayList<ClusterNodeInfo>();

		ClusterNodeDetails clusterNodeDetails = new ClusterNodeDetails(status,
				errorCode,
				(String) ClusterNodeDetails.mapOfErrorCodesAndErrorReasons
						.get(errorCode), nodeDetailsInfoList, getCurrentTime());

		logger.debug("ClusterNodeDetails is : " + clusterNodeDetails.toString());
		CDMessage cdMessageResponse = new CDMessage(
				"Cluster-Node-Details-Response",
				incomingClusterNodeDetailsMessageId,
				ContentTypeValue.JSON,
				clusterNodeDetails.toJson(),
				getCurrentTime());

		CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
				.get(incomingClusterNodeDetailsMessageId);

		if (processor != null) {
			processor.populateResponse(cdMessageResponse);
		}

	}

	/**
	 * Method to create and format the response message to UM and pass it to
	 * the waiting CD message container processor
	 * 
	 * @param status
	 * @param errorCode
	 */
	public void createAndSendConfigureManagerDetailsResponseMessage(
			ConfigureManagerDetailsStatus status, String errorCode) {

		logger.info("Creating and sending ConfigureManagerDetails Response Message to CCM");
		List<ConfigureManagerInfo> managerDetailsInfoList = new ArrayList<ConfigureManagerInfo>();

		ConfigureManagerDetails configureManagerDetails = new ConfigureManagerDetails(
				status,
				errorCode,
				(String) ConfigureManagerDetails.mapOfErrorCodesAndErrorReasons
						.get(errorCode), managerDetailsInfoList,
				getCurrentTime());

		CDMessage cdMessageResponse = new CDMessage(
				"Configure-Manager-Details-Response",
				incomingConfigureManagerDetailsMessageId,
				ContentTypeValue.JSON,
				configureManagerDetails.toJson(),
				getCurrentTime());

		CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
				.get(incomingConfigureManagerDetailsMessageId);

		if (processor != null) {
			processor.populateResponse(cdMessageResponse);
		}

	}

	/**
	 * Sending message to UM via Comm handler.
	 * 
	 * @param message
	 */
	@Override
	public boolean sendResponseToUM(MessageType message) {
		return getMessageLayerCommunicationHandler().sendMsg(message);
	}

	public DeviceMode populateDeviceMode(DeviceMode deviceMode, HaState haState) {

		logger.info("Populating the DeviceMode object");

		// Without HA state, the mode is ERROR and the timestamp is left unset.
		if (haState == null) {
			deviceMode.setPairName("");
			deviceMode.setNodeRole("");
			deviceMode.setDeviceMode(DeviceModeValue.ERROR);

		} else {

			deviceMode.setTimestamp(System.currentTimeMillis());

			deviceMode
					.setPairName((haState.getPairName() != null) ? haState
							.getPairName() : "");

			deviceMode.setNodeRole((haState.getLinaFsmState() != null) ? HaNodeState
					.getHaNodeStateEnumFromState(
							haState.getLinaFsmState().getStatusValue()).name()
					: "");

			// A null bootstrap state gives ERROR; PAIRING and UNPAIRING both map to
			// BOOTSTRAP_IN_PROGRESS.
			if (haState.getHaBootstrapState() == null) {
				deviceMode.setDeviceMode(DeviceModeValue.ERROR);
				return deviceMode;
			}

			if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.STANDALONE) {

				deviceMode.setDeviceMode(DeviceModeValue.STANDALONE);

			} else if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRED) {

				deviceMode.setDeviceMode(DeviceModeValue.HA);

			} else if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED) {

				deviceMode.setDeviceMode(DeviceModeValue.CLUSTER);

			} else if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING
					|| haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING) {

				deviceMode.setDeviceMode(DeviceModeValue.BOOTSTRAP_IN_PROGRESS);

			} else {
				// Do nothing for now
			}
		}

		return deviceMode;
	}

	@Override
	public boolean connectToModule() {
		connected = getMessageLayerCommunicationHandler().connect();
		return connected;

	}

	@Override
	public boolean sendDeploymentStatusUpdate(
			DeploymentStatusUpdate deploymentStatusUpdateMessage) {
		// A random int is used as the message id; ids are not guaranteed unique across messages.
		MessageType outgoingMessage = frameOutGoingMessage(
				"DeploymentStatusUpdate",
				String.valueOf(ThreadLocalRandom.current().nextInt()),
				deploymentStatusUpdateMessage.toJson());

		outgoingMessage.setTimestamp(System.currentTimeMillis());
		return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);

	}

	@Override
	public boolean sendDeploymentStatus(
			DeploymentStatus deploymentStatusMessage) {

		boolean result = sendMessageOnCommChannel(deploymentStatusMessage);

		/*
		 * On a successful deployment, save the current deploy as the last
		 * deploy, unless it was a LINA only or SSP only deployment.
		 */
		if (deploymentStatusMessage.getStatus() == DeploymentStatus.Status.SUCCESS) {

			String deploymentType = DeploymentInfo.getDeploymentInfo()
					.getDeploymentType();
			// If this is LINA only or SSP only deployment, the current deploy
			// is not saved as the last deploy.
			if (deploymentType != null
					&& (parseDeploymentType(deploymentType) != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT && (
							parseDeploymentType(deploymentType) != EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY))) {
				// The archive is moved to the success name only when the current deploy was
				// promoted to last deploy; LINA-only and SSP-only archives are deleted.
				StateStore.getStateStoreInstance().saveCurrentToLastDeploy();

				// move the archive into success
				FileOperations.move(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME,
						Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
			} else {
				// just delete the current deploy archive and move on
				FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
			}
		}

		// Clearing the queue after sending lets the next StartDeployment pass isDeploymentOngoing
		// once a final status is out.
		processPendingDeploymentQ(deploymentStatusMessage);

		getMsgRouter().processTimeouts(
				deploymentStatusMessage);
		return result;
	}

	// An unknown type name is handled as a normal deployment, as when it was accepted.
	private EnumeratedDeploymentTypes parseDeploymentType(String deploymentType) {
		try {
			return EnumeratedDeploymentTypes.valueOf(deploymentType);
		} catch (IllegalArgumentException e) {
			return EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
		}
	}

	public boolean sendMessageOnCommChannel(
			DeploymentStatus deploymentStatusMessage) {
		MessageType outgoingMessage = new MessageType();
		outgoingMessage.setContent(deploymentStatusMessage.toJson());
		outgoingMessage.setName(DeploymentStatus.class.getSimpleName());
		// Every DeploymentStatus reuses the handle of the latest StartDeployment, so statuses for
		// an older transaction go back on the newest request's handle.
		outgoingMessage.setMsgHandle(messageHandleMap.get(START_DEPLOYMENT));
		return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);
	}

	/**
	 * Frames a NodeStatus event from the ClusteringMessage, optionally writes
	 * it to the cluster health event file and hands it to the message router.
	 * 
	 * @param clusteringMessage
	 * @param doesCDNeedsToWriteNodeStatusEventsForHealthModule
	 */
	@Override
	public boolean sendNodeStateEventMessage(
			ClusteringMessage clusteringMessage,
			boolean doesCDNeedsToWriteNodeStatusEventsForHealthModule) {

		// All node state events share this fixed id, so receivers cannot match them to a request.
		String eventMessageId = "event-message";
		NodeStatus nodeStatus = frameNodeStatus(clusteringMessage);

		/*
		 * Don't write every sendNodeStateEvents to Cluster Health Event log
		 * file, only if enabled
		 */
		if (doesCDNeedsToWriteNodeStatusEventsForHealthModule) {
			writeHealthEventsToFile(nodeStatus);
		}

		outgoingNodeStateEventMsgCount.incrementAndGet();

		// A standby in app-sync is reported as a failed slave when the state kept for FMC says the
		// peer failed, so FMC keeps seeing the failure.
		if ((clusteringMessage.getState() == HaNodeState.HA_STATE_STANDBY_APPSYNC
				.getStatusValue())
				&& (HaNodeState.UNINITIALIZED != DeploymentInfo
						.getDeploymentInfo().getNodeStateForFmc())
				&& (DeploymentInfo.getDeploymentInfo().getNodeStateForFmc()
						.getStatusValue() == HaNodeState.HA_STATE_PEER_FAILED
						.getStatusValue())) {
			nodeStatus.setState(State.CLUSTER_STATE_SLAVE_FAILED);
		}

		return getMsgRouter().handle(
				frameOutGoingMessage("NodeStatus",
						eventMessageId, nodeStatus.toJson()));
	}

	/**
	 * Writes the node status event to the cluster health event file, except
	 * for app sync and config states.
	 * 
	 * @param nodeStatus
	 */
	@Override
	public void writeHealthEventsToFile(NodeStatus nodeStatus) {

		// App-sync and config slave states are transient and are not written to the health event
		// file.
		if (nodeStatus.getState() != State.CLUSTER_STATE_SLAVE_APPSYNC
				&& nodeStatus.getState() != State.CLUSTER_STATE_SLAVE_CONFIG) {

			logger.debug("Node ID:" + nodeStatus.getNodeId()
					+ " Writing Cluster Health Event" + nodeStatus.getState()
					+ " to file :" + Constants.CLUSTER_HEALTH_EVENT_FILE);
			// The health event file is appended with a size limit of 5000000 bytes passed to
			// appendToFile.
			FileOperations.appendToFile(Constants.CLUSTER_HEALTH_EVENT_FILE,
					nodeStatus.toJson(), 5000000L);
		}
	}

	@Override
	public boolean sendNodeStateEventMessage(int nodeState, int nodeId) {
		return sendNodeStateEventMessage(
				frameClusteringMessage(nodeState, nodeId), true);
	}

	@Override
	public boolean sendNodeStateEventMessage() {
		logger.info("Sending NodeState Event Message to CCM");
		int nodeState = DeploymentInfo.getDeploymentInfo().getHaNodeState()
				.getStatusValue();
		int nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
		return sendNodeStateEventMessage(
				frameClusteringMessage(nodeState, nodeId), false);
	}

	/**
	 * Method to frame the Clustering Message with given parameters
	 * 
	 * @param nodeState
	 * @param nodeId
	 * @return
	 */
	public ClusteringMessage frameClusteringMessage(int nodeState, int nodeId) {
		logger.trace("Framing Clustering Message : " + "NodeState:" + nodeState
				+ " nodeId:" + nodeId);
		ClusteringMessage message = new ClusteringMessage();
		message.setNodeId(nodeId);
		message.setState(nodeState);

		return message;
	}

	/**
	 * Method to frame the NodeStatus Message from the given Clustering Message
	 * 
	 * @param clusteringMessage
	 * @return
	 */
	public NodeStatus frameNodeStatus(ClusteringMessage clusteringMessage) {

		int nodeId = clusteringMessage.getNodeId();
		int state = clusteringMessage.getState();
		String reason = clusteringMessage.getEventReason();
		NodeStatus nodeStatus = frameNodeStatusBasicInfo(nodeId);

		// use the reason from the received clustering message, or null if
		// there is none
		if (reason != null) {
			nodeStatus.setEventReason(reason);
		} else {
			nodeStatus.setEventReason(null);
		}

		return setStateInfoOfNodeStatus(state, nodeStatus);
	}

	@Override
	public NodeStatus frameNodeStatusBasicInfo(int nodeId) {

		String clusterName = null;
		String nodeName = null;
		NodeStatus nodeStatus = null;
		String nodeSerialNumber = null;

		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

		if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			// Standalone Device - only the node name is set
			logger.trace("Setting nodeStatus Variable info for Single Device mode");
			nodeName = HA_NODE_ROLE.STANDALONE.name();
			nodeStatus = new NodeStatus(nodeId, nodeName, clusterName,
					nodeSerialNumber);

		} else if ((deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE)
				|| (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)) {

			logger.trace("Setting nodeStatus Variable info for HA mode");

			HaState haState = StateStore.getStateStoreInstance().loadHaState();
			if (haState != null && haState.getPairName() != null) {
				clusterName = haState.getPairName();
			} else {
				// Used as the cluster name when no HA state or pair name is stored.
				clusterName = "NGFW_HA_PAIR";
			}
			// With node id 255 the serial is looked up by 0 for the HA primary and 1 for the
			// secondary; otherwise the node id itself is the key and id 0 is named PRIMARY.
			if (nodeId == 255) {
				nodeSerialNumber = deploymentInfo
						.getClusterNodeSerialNumber(String
								.valueOf(deploymentInfo.isNodeHaPrimary() ? 0
										: 1));
				nodeName = deploymentInfo.isNodeHaPrimary() ? HA_NODE_ROLE.PRIMARY
						.name() : HA_NODE_ROLE.SECONDARY.name();

			} else {

				nodeSerialNumber = deploymentInfo
						.getClusterNodeSerialNumber(String.valueOf(nodeId));
				nodeName = (nodeId == 0) ? HA_NODE_ROLE.PRIMARY.name()
						: HA_NODE_ROLE.SECONDARY.name();

			}
			nodeStatus = new NodeStatus(nodeId, nodeName, clusterName,
					nodeSerialNumber);

		} else {
			// Clustering Devices
			logger.trace("Setting nodeStatus Variable info for Cluster mode");
			nodeName = deploymentInfo.getClusterNodeHostName(String
					.valueOf(nodeId));
			clusterName = (String) deploymentInfo
					.getClusterShowClusterInfoVariables().get("Cluster Name");
			nodeSerialNumber = deploymentInfo.getClusterNodeSerialNumber(String
					.valueOf(nodeId));
			nodeStatus = new NodeStatus(nodeId, nodeName, clusterName,
					nodeSerialNumber);
		}

		nodeStatus
				.setLinaInterfaceJsonContent(HelperUtils
						.getLinaInterfaceChangesJsonContent());
		nodeStatus.setLinaInterfaceChangeChecksum(HelperUtils
				.getLinaInterfaceChangesChecksum());

		return nodeStatus;
	}

	public NodeStatus setStateInfoOfNodeStatus(int state, NodeStatus nodeStatus) {

		switch (state) {
		case 1:
			nodeStatus.setState(State.CLUSTER_STATE_MASTER);
			break;

		case 2:
			nodeStatus.setState(State.CLUSTER_STATE_DISABLED);
			break;

		case 3:
			nodeStatus.setState(State.CLUSTER_STATE_SLAVE);
			break;

		case 4:
			nodeStatus.setState(State.CLUSTER_STATE_SLAVE_APPSYNC);
			break;

		case 5:
			nodeStatus.setState(State.CLUSTER_STATE_SLAVE_CONFIG);
			break;

		case 6:
			nodeStatus.setState(State.CLUSTER_STATE_SLAVE_FAILED);
			break;

		case 7:
			nodeStatus.setState(State.CLUSTER_STATE_GENERAL_FAILURE);
			break;

		// State 255 is reported as disabled, same as state 2; unknown states leave the NodeStatus
		// state unset.
		case 255:
			nodeStatus.setState(State.CLUSTER_STATE_DISABLED);
			break;

		default:
			logger.error("Unknown state received from Lina as a part of CLUSTER_NODE_STATE_EVENT");
			break;
		}

		return nodeStatus;
	}

	/**
	 * API to create MessageType prototype object for sending out.
	 * 
	 * @param name
	 *            message name
	 * @param messageId
	 * @param content
	 *            message content
	 */
	public MessageType frameOutGoingMessage(String name, String messageId,
			String content) {
		MessageType outboundMessage = new MessageType();
		AddressType toAddr = new AddressType();
		// Outgoing messages are addressed from client id 1 to client id 3.
		toAddr.setClientId(3);
		outboundMessage.setTo(toAddr);
		AddressType fromAddr = new AddressType();
		fromAddr.setClientId(1);
		outboundMessage.setFrom(fromAddr);
		outboundMessage.setName(name);
		outboundMessage.setMessageId(messageId);
		outboundMessage.setContent(content);
		return outboundMessage;
	}

	/**
	 * Sends the NodeStatus response for the last Node-Status-Request.
	 * 
	 * @return
	 */
	@Override
	public boolean sendNodeStatusResponseMessage() {

		logger.info("Sending NodeStatus Response Message to CCM");
		// get cluster node id, cluster state, cluster node name,
		int nodeState = DeploymentInfo.getDeploymentInfo().getHaNodeState()
				.getStatusValue();
		// While standby or in app-sync, the node reports the state kept for FMC instead, unless
		// that state is UNINITIALIZED.
		if (((nodeState == HaNodeState.HA_STATE_STANDBY_APPSYNC.getStatusValue()) || (nodeState == HaNodeState.HA_STATE_STANDBY
				.getStatusValue()))
				&& (HaNodeState.UNINITIALIZED != DeploymentInfo
						.getDeploymentInfo().getNodeStateForFmc())) {
			nodeState = DeploymentInfo.getDeploymentInfo().getNodeStateForFmc()
					.getStatusValue();
		}
		int nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
		NodeStatus nodeStatus = frameNodeStatus(frameClusteringMessage(
				nodeState, nodeId));
		MessageType outgoingMessage = frameOutGoingMessage(
				"NodeStatus", incomingNodeStatusMessageId,
				nodeStatus.toJson());
		outgoingMessage.setMsgHandle(messageHandleMap
				.get("Node-Status-Request"));
		return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);
	}

	private void handleOutOfOrderStartDeploymentMessage(
			StartDeployment startDeployment) {

		StartDeployment currentDeployment = getFirstFromStartDeploymentMessageQ();
		if (currentDeployment == null) {
			logger.info("handleOutOfOrderStartDeploymentMessage: deployment object is null");
			return;
		}
		String deploymentStatusLog = "Received a Start Deployment message with id :"
				+ startDeployment.getTransactionId()
				+ ", since there is a deployment already going on with id :"
				+ currentDeployment.getTransactionId()
				+ " ignoring this one.";
		logger.info(deploymentStatusLog);

		DeploymentStatus newStatus = new DeploymentStatus();
		newStatus.setTransactionId(startDeployment.getTransactionId());

		// A repeat of the running transaction is answered INPROGRESS; a different id is refused
		// with FAILURE.
		if (startDeployment.getTransactionId() != currentDeployment
				.getTransactionId()) {
			newStatus.setStatus(Status.FAILURE);
			newStatus.setLog(deploymentStatusLog);
		} else {
			newStatus.setStatus(Status.INPROGRESS);

		}

		newStatus.setTimestamp(new Date().getTime());
		// Both statuses go through sendDeploymentStatus, but since neither is a final status for
		// the queue head, the running deployment stays queued.
		sendDeploymentStatus(newStatus);

		DeploymentStatus previousTransactionStatus = new DeploymentStatus();
		previousTransactionStatus.setTransactionId(currentDeployment
				.getTransactionId());
		// report the ongoing deployment as still in progress

		previousTransactionStatus.setStatus(Status.INPROGRESS);
		previousTransactionStatus.setTimestamp(new Date().getTime());
		sendDeploymentStatus(previousTransactionStatus);

	}

	// need to synchronize all the functions on startDeploymentMsgQ
	@Override
	public boolean isDeploymentOngoing() {
		// Reads take the same lock as initiateDeployment, then this monitor, in the same order as
		// initiateDeployment, so the queue size is consistent with an in-progress enqueue.
		synchronized (ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars().getLockObject()) {
			synchronized (this) {
				return (startDeploymentMsgQ.size() > 0);
			}
		}
	}

	public synchronized void addStartDeploymentMessageToQ(StartDeployment message) {
		synchronized (ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars().getLockObject()) {
			startDeploymentMsgQ.add(message);
		}
	}

	/*
	 * Retrieve the first element without removing
	 */
	private synchronized StartDeployment getFirstFromStartDeploymentMessageQ() {
		if (startDeploymentMsgQ.isEmpty()) {
			return null;
		}
		return startDeploymentMsgQ.getFirst();
	}

	private synchronized StartDeployment removeFirstFromStartDeploymentMessageQ() {
		// removeFirst throws on an empty queue; callers first check the head is non-null.
		return startDeploymentMsgQ.removeFirst();
	}

	public MessageRouter getMsgRouter() {
		return msgRouter;
	}

	public void setMsgRouter(MessageRouter msgRouter) {
		this.msgRouter = msgRouter;
	}

	public Deque<StartDeployment> getStartDeploymentMsgQ() {
		return startDeploymentMsgQ;
	}

	public void setStartDeploymentMsgQ(Deque<StartDeployment> startDeploymentMsgQ) {
		this.startDeploymentMsgQ = startDeploymentMsgQ;
	}

	public int getOutgoingNodeStateEventMsgCount() {
		return outgoingNodeStateEventMsgCount.get();
	}

	@Override
	public boolean canCDInitiateDeployment() {
		return !isDeploymentOngoing()
				&& !DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()
				&& HelperUtils.checkIfCdIsInInitState();
	}

	/**
	 * @param showXmlResponse
	 */
	@Override
	public void processShowXmlResponse(MessageType showXmlResponse) {
		// convert the message to cdmessage and forward to UM

		CDMessage cdMsg = new CDMessage(
				"LinaShowResponse",
				showXmlResponse.getMessageId(), ContentTypeValue.XML,
				showXmlResponse.getContent(), System.currentTimeMillis());

		// the show command is answered, drop it from the pending map

		getMsgRouter().getLinaShowMap().remove(showXmlResponse.getMessageId());

		CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap
				.get(showXmlResponse.getMessageId());
		if (processor != null) {
			processor.populateResponse(cdMsg);
		}

	}

	@Override
	public boolean sendFileTransferMessage(
			FileTransferMessage fileTransferMessage) {
		MessageType message = frameOutGoingMessage(
				"FILE-TRANSFER-MESSAGE",
				String.valueOf(ThreadLocalRandom.current().nextInt()),
				fileTransferMessage.toJson());
		logger.debug(String.format("sending file transfer message %s ",
				fileTransferMessage.toJson()));
		return getMessageLayerCommunicationHandler().sendMsg(message);
	}

	/**
	 * Sends the CDInitializationStatus message to CCM.
	 * @return
	 */
	@Override
	public boolean sendCDInitializationStatusMessage(CDInitializationStatus cdInitializationStatus) {

		MessageType message = frameOutGoingMessage("CD_INITIALIZATION_STATUS_MESSAGE", String.valueOf(ThreadLocalRandom.current().nextInt()),
				cdInitializationStatus.toJson());
		logger.debug(String.format("sending cdInitializationStatus message %s ", cdInitializationStatus.toJson()));
		return getMessageLayerCommunicationHandler().sendMsg(message);
	}

	// separate local class for CD Message Processing
	class CDMessageContainerProcessor {

		private CDMessageContainer container;
		private String containerId;
		private AtomicInteger noOfMessages = new AtomicInteger(0);;
		private Map<String, CDMessage> responseMap = new HashMap<String, CDMessage>();
		private Set<String> requestIdSet = new LinkedHashSet<String>();

		public CDMessageContainerProcessor(CDMessageContainer container,
				String requestId) {
			super();
			this.container = container;
			this.containerId = requestId;
		}

		private synchronized boolean isResponseComplete() {

			logger.debug(String.format(
					"responses received : [%d] total expected : [%d]",
					responseMap.size(), noOfMessages.get()));
			// this number should be equal to number of messages
			if (responseMap.size() == noOfMessages.get()) {
				logger.debug("All responses received for CDMessageContainer "
						+ containerId);
				return true;
			}
			return false;
		}

		public void process() {

			if (container == null || containerId == null) {
				logger.error("invalid input in CD Message");
				return;
			}

			List<CDMessage> messageList = container.getCdMessageList();
			// The expected response count is fixed at the number of inner messages; the container
			// is sent only when responseMap reaches exactly this size, so every request needs
			// exactly one response.
			noOfMessages.set(container.getCdMessageList().size());

			// populate the request list first so that the responses do not
			// arrive before processing itself
			for (CDMessage message : messageList) {
				// Every inner message id is registered before any is dispatched, because a handler
				// may call populateResponse synchronously; unregistered ids would be ignored and
				// the container would never complete.
				messageHandleMap.put(message.getMessageId(), this);
				requestIdSet.add(message.getMessageId());
			}

			// iterate the messages and take the decision of dispatching
			// now or giving to another module
			for (CDMessage message : messageList) {
				String messageName = message.getName();
				logger.debug(String
						.format("Received CDMessage name:[ %s], id:[%s] , content: [ %s ]",
								message.getName(), message.getMessageId(),
								message.getContent()));

				switch (messageName) {
				case "Device-Mode-Request":
					processDeviceModeRequest(message);
					break;
				case "Cluster-Node-Details-Request":

					// remember the message id for the response
					incomingClusterNodeDetailsMessageId = message
							.getMessageId();
					processClusterNodeDetailsRequest(message);
					break;
				case "Configure-Manager-Details-Request":

					// remember the message id for the response

					incomingConfigureManagerDetailsMessageId = message
							.getMessageId();
					processConfigureManagerDetailsRequest(message);

					break;
				case "Ssp-Rest-Request":
					processSspRequest(message);
					break;
				case "LinaShowCommand":
					// send message to lina with the same message Id
					// and record it in the lina show map
					logger.debug("Lina show command as part of CDMessage"
							+ message.getContent());
					if (null != getMsgRouter()) {
						// The inner content is an XML MessageType; it is given the inner message
						// id so the Lina reply can be matched to this container through
						// messageHandleMap.
						MessageType msg = (MessageType) JibxXMLUtility.unmarshallMessage(
								message.getContent(), MessageType.class);
						
						// set the message id
						msg.setMessageId(message.getMessageId());
						getMsgRouter().getLinaShowMap().put(
								msg.getMessageId(),
								msg);

						getMsgRouter()
								.handle(msg);
					}

					break;
				default:
					// this is an unknown request, just push the same message
					// to response
					logger.error(String
							.format("Unknown CD message received %s, populating request as response",
									messageName));
					// Unknown inner messages are echoed back as their own response so the
					// container can still reach its expected count.
					populateResponse(message);
					break;

				}
			}
		}

		// populate the response and send it if everything is received
		private void populateResponse(CDMessage response) {

			logger.debug(String.format(
					"Received CDMessage response name:[ %s]  , id: [%s]",
					response.getName(), response.getMessageId()));
			// populate response
			if (requestIdSet.contains(response.getMessageId())) {
				// allow only single thread to put response and send response
				synchronized (this) {
					responseMap.put(response.getMessageId(), response);
					// The map entry for this inner id is removed once answered, so a second
					// response with the same id is still stored but no longer found through
					// messageHandleMap.
					messageHandleMap.remove(response.getMessageId());
					String responseName = response.getName();

					boolean isResponseComplete = isResponseComplete();
					if (isResponseComplete) {

						// send all responses in the order of the requests
						// and clear the cache
						CDMessageContainer responseContainer = new CDMessageContainer();
						List<CDMessage> responseList = new ArrayList<CDMessage>();
						responseContainer.setCdMessageList(responseList);
						// Responses are assembled in request order because requestIdSet is a
						// LinkedHashSet; duplicate inner message ids collapse into one entry.
						for (String requestId : requestIdSet) {

							CDMessage message = responseMap.get(requestId);
							responseList.add(message);
						}

						responseContainer.setTimeStamp(System
								.currentTimeMillis());
						MessageType cdMessageContainerResponse = frameOutGoingMessage(
								"CD-Message-Response", containerId,
								JibxXMLUtility
										.marshallMessage(responseContainer));
						// The handle stored under the container id when the CD-Message-Request
						// arrived is reused so the reply goes back on the same channel, then
						// dropped from the map.
						cdMessageContainerResponse.setMsgHandle(messageHandleMap.get(containerId));
						messageHandleMap.remove(containerId);

						logger.debug(String.format(
								"sending message with id:[%s]  to CCM",
								containerId));
						sendResponseToUM(cdMessageContainerResponse);
					}
				}

			}
		}
	}

}
