/*
 * Runs the application side of a policy deployment by building command lines for the perl app
 * script with a phase word (PREPARE, SIGNAL, FINALIZE, ROLLBACK), running them, and turning each
 * exit value into a ResponseTrigger on the inherited deque that drives the state machine. On an
 * active or single device, prepareAppConfig(StartDeployment) and then
 * applyAppConfig(StartDeployment) run the phases and report progress to CCM. On a standby or
 * cluster slave, prepareAppConfig(String) pulls or unpacks the policy bundle, clusterPkgUnArchive
 * hands off to handleSlaveNodeAppDeployment for validation and PREPARE, and applyAppConfig(String)
 * signals. The static configFilePath and the cmdResult and startDeployment fields carry state
 * between phases, so a prepare path must run before SIGNAL, FINALIZE or ROLLBACK. Failures read
 * the script's error and progress files into a DeploymentStatus or error map that travels with a
 * failure trigger.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.BaseValidationResponseType;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator;
import com.cisco.ngfw.configdispatcher.validator.HANodesValidatorIF;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.LinuxSystemCommand.CommandResult;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class AppCommunicatorImpl extends AbstractCommunicatorImpl
		implements AppCommunicatorInterface {

	private static Logger logger = Logger.getLogger(AppCommunicatorImpl.class);
	/**
	 * Exit value from the FINALIZE run that finalizeAppConfig turns into a success result after
	 * flagging, in DeploymentInfo, that a mode change was applied.
	 */
	private static final int _CODE_GOVT_MODE_APPLIED = 254;
	/**
	 * Static, so every instance sees the same value; set by the StartDeployment entry points or by
	 * handleSlaveNodeAppDeployment, then reused in the SIGNAL, FINALIZE and ROLLBACK command
	 * strings.
	 */
	public static String configFilePath = "";
/**
 * Transaction id parsed from the name of the newest deployment database folder on a standby or
 * slave; when parsing fails it keeps whatever value it had before.
 */
public  long currentDeployId = (long) 0;
	/**
	 * Result of the latest script run or file operation; each phase overwrites it, and the checks
	 * after the bundle transfer in prepareAppConfig(String) read it as left by
	 * clusterPkgUnArchive.
	 */
	public CommandResult cmdResult = null;

	/**
	 * Exit codes compared against CommandResult.exitValue and RsyncUtil statuses;
	 * prepareAppConfig(StartDeployment) treats 1 as an export failure and anything above 1 as a
	 * validation failure.
	 */
	public int SUCCESS = 0;
	public int FAILURE = 1;
	public int VALIDATE_FAILURE = 2;


/**
 * Placed in front of the script path in every command string; a single space, so the command reads
 * as space, script path, config path, padded phase word.
 */
public static String perlPath = " ";

	/**
	 * Phase words keep their surrounding spaces so they can be appended straight after the config
	 * path; the status senders receive the same padded text and the cluster sender trims it.
	 */
	public static final String PREPARE = " PREPARE ";
	public static final String SIGNAL = " SIGNAL ";
	public static final String FINALIZE = " FINALIZE ";
	public static final String ROLLBACK = " ROLLBACK ";
	public static final String DEPLEXCP = "DeploymentException";

	/**
	 * Set only by the StartDeployment entry points; handleError, handleAppFailure,
	 * sendDeploymentStatus and several success triggers read its transaction id, so one of those
	 * entry points must run first on this instance.
	 */
	private StartDeployment startDeployment;
	private MessageRouter msgRouter;
	/**
	 * Chosen once in the constructor and used only by invokeValidators during standby or slave
	 * deployments.
	 */
	HANodesValidatorIF haNodesValidator;

public String getPerlPath()
        {

                return perlPath;
         }

	/**
	 * Joins the two message fields with a slash, e.g. path "/a/b" and database "42" give
	 * "/a/b/42".
	 */
	protected String getDeploymentPath(StartDeployment message)
	{
		return message.getDeploymentPath() + "/" + message.getDeploymentDatabase() ;
	}

	/**
	 * Loads the validator class named by the validation.interceptor.class property through
	 * reflection; a failure in lookup, cast or instantiation is logged and the finally block
	 * installs DefaultHANodesValidator, so haNodesValidator is never null once construction ends.
	 */
	public AppCommunicatorImpl(
			BlockingDeque<ResponseTrigger> blockingDeque) {
		super(blockingDeque);
		try {
			String validationClass = NgfwMgrPropUtil.getProperty("validation.interceptor.class","com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator");
			@SuppressWarnings("unchecked")
			Class<HANodesValidatorIF> clazz = (Class<HANodesValidatorIF>) Class.forName(validationClass);
			haNodesValidator = clazz.newInstance();
		} catch (Exception e) {
			logger.error("HA Node Validation Class cannot be instantiated. Default Validator will be used");
		} finally {
		   if (haNodesValidator == null) {
			   //If some runtime exception is thrown above,hence instantiate the default class
			   haNodesValidator = new DefaultHANodesValidator();
	     }
	   }
	}

	@Override
	public boolean isConnected() {
		// Always return true, as its just fork-exec of perl
		return true;
	}

	@Override
	public boolean connectToModule() {
		// Always return true, as its just fork-exec of perl
		return true;
	}

	public String getPerlAppScriptPath() {

		return Constants.APP_PERL_SCRIPT_PATH;
	}

	@Override
	public String getDeploymentPrefix() {
		return Constants.DEPLOY_PREFIX;
	}

	public String getErrMSGFilePath() {
		return Constants.ERR_MSG_PATH;
	}

	/**
	 * Prefix of the LINA-visible directory; prepareAppConfig(String) appends the archive name to
	 * it when rsync transfer is off.
	 */
	@Override
	public String getLinaVisiblePath() {

		return StringUtils.linaVisiblePath("");
	}

	
	/**
	 * @return the msgRouter
	 */
	public MessageRouter getMsgRouter() {
		return msgRouter;
	}

	/**
	 * @param msgRouter
	 *            the msgRouter to set
	 */
	@Override
	public void setMsgRouter(MessageRouter msgRouter) {
		this.msgRouter = msgRouter;
	}



	/**
	 * Invokes the perl app script, or reports success without running it
	 * for a LINA-only deployment.
	 */
	public CommandResult callAppScript(String cmd) {
		// To call Perl app script
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		// Stays null only if neither branch runs, which cannot happen; both paths below assign it.
		CommandResult commandResult = null;

		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars();
		// Skips the script only when the command targets the app script and either DeploymentInfo
		// or the clustering globals report LINA_ONLY_DEPLOYMENT; a null type on one side falls
		// through to the other. EnumeratedDeploymentTypes.valueOf throws IllegalArgumentException
		// for a non-null name it does not know.
		if (cmd.contains(getPerlAppScriptPath())
				&& ((deploymentInfo.getDeploymentType() != null && (EnumeratedDeploymentTypes
						.valueOf(deploymentInfo.getDeploymentType()) ==
                      EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) ) || (clusteringDeploymentGlobalVars
						.getDeploymentType() != null && (EnumeratedDeploymentTypes
						.valueOf(clusteringDeploymentGlobalVars
								.getDeploymentType()) ==
                     EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT ))))
           {
			// A result with exit value 0 lets every caller take its success branch without forking
			// the script.
			commandResult = new LinuxSystemCommand().new CommandResult(SUCCESS);
		}
		 else
                 {
			// Runs the command through the shared executor held in the clustering globals, with
			// the helper's system command prefix in front; the script's exit value comes back in
			// the result.
			commandResult = ClusteringDeploymentGlobalVars
					.getClusteringDeploymentGlobalVars()
					.getPerlCommandExecutor().systemCmd(
							HelperUtils.getSystemCommandPrefix() + cmd);

	}
		return commandResult;
	}

	/**
	 * Active or single-device PREPARE: reports the phase, runs the script, and queues
	 * CLUSTER_PREPARE or SUCCESS on exit 0, or routes exit 1 and exit values above 1 to different
	 * failure handlers.
	 */
	@Override
	public void prepareAppConfig(StartDeployment message) {

		// Stored before anything else because sendDeploymentStatus and the failure handlers read
		// its transaction id.
		this.startDeployment = message;
		configFilePath = getDeploymentPath(message);
		// Sent before the script runs; sendDeploymentStatus only sends in HA active, single-device
		// or cluster master mode.
		sendDeploymentStatus(" PREPARE ");

		// The prepare timer brackets only the script call, so the logged time excludes the status
		// message.
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);
		String cmd = getPerlPath() + getPerlAppScriptPath() + configFilePath + " PREPARE " ;
		cmdResult = callAppScript(cmd);
		TimeUtils.getInstance().setEndLogTime(
                                EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);
                logger.trace("Deployment Time in App Config Prepare Phase: "
                                + TimeUtils.getInstance().totalEndToEndTime(
                                                EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME) + " milliseconds");
		if (cmdResult.exitValue == SUCCESS) {
			logger.debug("PREPARE App Config - Success");
			long trasnID = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().
				getTransactionId();
			Long telePhaseTime = 0L;
			telePhaseTime = TimeUtils.getInstance().totalEndToEndTime(
				EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);
			logger.trace("Deployment Time in App Config Prepare Phase: "
                                + TimeUtils.getInstance().totalEndToEndTime(
                                                EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME) + " milliseconds");
		if (cmdResult.exitValue == SUCCESS) {
                        logger.debug("PREPARE App Config - Success");
			// Any mode other than single device goes through CLUSTER_PREPARE so the peers are
			// handled before moving on; single device goes straight to SUCCESS. Both carry the
			// StartDeployment.
			if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                                    putIntoDeque(new ResponseTrigger(
                                            FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.CLUSTER_PREPARE),
					StartDeployment.class, startDeployment));
                            } else {
                                      putIntoDeque(new ResponseTrigger(
                                            FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.SUCCESS),
					StartDeployment.class, startDeployment));
                            }
		}
	} else {
		  // Exit 1 goes to handleError, which queues the generic FAILURE trigger; values above 1
		  // go to handleAppFailure with the validate trigger name. A negative exit value matches
		  // neither branch, so nothing is queued.
		  if(cmdResult.exitValue == FAILURE) {
		    logger.error("PREPARE App Config Failure in EXPORT: Please refer policy_deployment.log file for more details;");
		    handleError(" PrepareExportAppConfigFailed: ",
		        "Please refer policy_deployment.log file for more details;");
		   } else  if (cmdResult.exitValue > 1) {
		       logger.error("PREPARE App Config Failure in VALIDATE: Please refer policy_deployment.log file for more details;");
		       // The third argument must be an EnumeratedTrigger constant name, because
		       // handleAppFailure resolves it with EnumeratedTrigger.valueOf.
		       handleAppFailure(" PrepareValidateAppConfigFailed: ", "Please refer policy_deployment.log file for more details;",
                               "VALIDATE_APP_CONFIG_APPLICATION_FAILURE");
		    }
	}
	}

	/**
	 * Standby or slave entry: obtains the policy bundle by rsync from the peer or from the
	 * LINA-visible directory, unpacks it through clusterPkgUnArchive (which also runs PREPARE),
	 * then queues the next trigger by outcome.
	 */
	@Override
	 public void prepareAppConfig(String archiveFile) {

	        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
                .getClusteringDeploymentGlobalVars();
		logger.info("Rsync based File Transfer Enabled:"+ NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false"));
		// The bundle is pulled over rsync only when the property is exactly "true"; any other
		// value, including the default, unpacks from the LINA-visible path.
		if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false").equals("true")) {
		    // Rsync pulls happen only in HA standby or cluster slave mode; with rsync on in any
		    // other mode this block does nothing and the check below reads cmdResult as left by an
		    // earlier call.
		    if((DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) ||
			(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)) {
			// The role selects the peer address in getIpAddressToPulltheBundleFrom when this node
			// is an HA standby.
			String nodeRole = (DeploymentInfo.getDeploymentInfo().isNodeHaPrimary()) ? "PRIMARY" : "SECONDARY";
			// Defaults are a 180000 ms timeout, 1 retry, 10000 ms between attempts and bandwidth
			// "0"; a non-numeric timeout or wait value throws NumberFormatException out of this
			// method.
			long timeout = Long.parseLong(NgfwMgrPropUtil.getProperty("rsync_file_transfer_timeout","180000").trim());
			int retryCount = NgfwMgrPropUtil.getInt("rsync_file_transfer_retry_count",1);
			long waitTime = Long.parseLong(NgfwMgrPropUtil.getProperty("rsync_file_transfer_wait_time","10000").trim());
			String bandwidth = NgfwMgrPropUtil.getProperty("rsync_transfer_bandwidth_rate","0");
			String ryncOpts = HelperUtils.getRsyncOptsforFTD();
			String ipAddressToPulltheBundleFrom = getIpAddressToPulltheBundleFrom(nodeRole);
			logger.info("IP Address to pull the bundle from:"+ipAddressToPulltheBundleFrom);
			TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
			// The loop allows retryCount plus one attempts: with the default of 1, attempt 0
			// fails, the thread sleeps, attempt 1 fails, and the failure branch then gives up.
			for(int attempt=0;attempt <= retryCount ;attempt++) {
				int fileRetrievalStatus = RsyncUtil.getFileFromPeer("ftdha", ipAddressToPulltheBundleFrom, archiveFile, "/tmp/", 11789, ryncOpts, timeout,bandwidth);
				if(fileRetrievalStatus != SUCCESS) {
					logger.info(":attempt:"+attempt+":MaxretryCount:"+retryCount);
					if(attempt < retryCount) {
						logger.info("Wait before retrying: Rsync File pull attempt " + (attempt+1));
						//Wait for certain ms before resuming again
						try {
							// An interrupt is swallowed, which clears the thread's interrupted
							// status, and the next attempt starts at once.
							Thread.sleep(waitTime);
						} catch(Exception e){

						}
						continue;
					}
					// After the last attempt the failure message is recorded and an unarchive
					// failure trigger is queued; the early return skips setting the
					// apply-already-done flag below.
					logger.error("Rsync: Standby/Slave Unit Cluster Package Retrieval Failed");
					ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg("rsync based file retrieval failed with exit code "+fileRetrievalStatus);
					//Report the cluster package unarchive failure
					putIntoDeque(new ResponseTrigger(
							FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
					return;
				} else {
					logger.info("Rsync: File retrieval successful");
					TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
					// The pull places the bundle under /tmp/, so it is unpacked from there.
					cmdResult = clusterPkgUnArchive("/tmp/"+archiveFile);
					break;
				}
			}
		    }
		} else {
			// Without rsync the bundle must already sit under the LINA-visible directory.
			cmdResult = clusterPkgUnArchive(getLinaVisiblePath() + archiveFile);
		}

        // Set whatever the unpack result was; only the rsync give-up path returns without setting
        // it.
        clusteringDeploymentGlobalVars.setAppConfApplyOnStandByOrSlaveAlreadyDone(true);
		if (cmdResult.exitValue == SUCCESS) {
                        logger.debug("Standby/Slave Unit Cluster Package UnArchive Successful");

			try {
				 if (Util.isKP() && (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress())) {
					/*
					 * It is KP and new node join case - wait until SSP config
					 * update is done first before sending event to trigger
					 * App(LINA) apply part
					 */
					logger.debug("When new node join case in KP device");
					// The SSP config file is looked for under the deployment prefix; if it is
					// missing the join is reported as an unarchive failure.
					String clusterSpFileName = Constants.DEPLOY_PREFIX + Constants.SSP_CONFIG_FILE_NAME;
					if (new File(clusterSpFileName).exists()) {
						logger.debug("Retaining archiveFile name for use in prepareState after SSP config apply is done : "
									+ archiveFile);
						// Kept in the globals so the prepare step can resume after SSP apply;
						// insertTriggerOnSignallingAppSuccessfully also reads this name.
						clusteringDeploymentGlobalVars.setFilePathName(archiveFile);
						putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_DEPLOY_WHEN_NEW_NODE_JOIN),String.class,clusterSpFileName));
					} else {
						putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
					}
				} else {
					logger.debug("When HA/Cluster deploy case");
					// Carries the archive name to the next state.
					putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_PREPARE_SUCCESS),String.class,archiveFile ));
				}
			} catch (Exception ex) {
				// Exceptions here, such as from Util.isKP, are only logged, so no trigger is
				// queued on that path.
				logger.error("Exception : "+ex);
			}
		} else {
			logger.error("Standby/Slave Unit Cluster Package UnArchive Failed");
			putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory
					.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
		}
	}

	/**
	 * Starts from a fixed default address kept for other modes; an HA standby looks up the peer by
	 * its own role in the constant map (a missing role gives null), and a cluster slave uses the
	 * master's CCL tap address from the globals.
	 */
	private String getIpAddressToPulltheBundleFrom(String nodeRole) {
		String ipAddressToPulltheBundleFrom = "169.252.0.1";
		if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
			ipAddressToPulltheBundleFrom = Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(nodeRole);
		} else if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
			ipAddressToPulltheBundleFrom = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getCclTapNLPIPOfMaster();
		}
		return ipAddressToPulltheBundleFrom;
	}

	/**
	 * Copies the bundle rather than building an archive: a true result from FileOperations.copy
	 * gives exit 0, false gives 1, wrapped as a CommandResult that is also stored in cmdResult;
	 * the archive timer brackets the copy.
	 */
	public CommandResult getArchiveCommandResult(String archiveSrcPath, String archiveDstFilePath) {
	    	TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME);
    	    int result = (FileOperations.copy(archiveSrcPath,archiveDstFilePath)) ? SUCCESS : FAILURE;
        	logger.debug("Result of cluster archive with archiveSrcPath " + archiveSrcPath + " archiveDstFilePath " + archiveDstFilePath + " is " + result);
    		cmdResult = new LinuxSystemCommand().new CommandResult(result);
    		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME);
    		logger.trace("Deployment Time in App Config ClusterPkgArchive Phase: "
    				+ TimeUtils.getInstance().totalEndToEndTime(
    						EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME) + " milliseconds");
    		return cmdResult;
	}

	@Override
	public CommandResult clusterPkgArchive(String sourceFile, String archiveFilePath) {
		// Strips both archive names from the source path; if the remainder equals the trimmed
		// destination the bundle already sits there and the copy is skipped. For example, source
		// "/d/" plus SUCCESS_ARCHIVE_NAME with destination "/d/" is skipped. replaceAll treats
		// both names as regular expressions.
		if (removeBundleNameFromPath(sourceFile).equals(archiveFilePath.trim())) {
			logger.debug(Constants.SUCCESS_ARCHIVE_NAME + " already exists at " + archiveFilePath + ", skipping copy" );
			return new LinuxSystemCommand().new CommandResult(SUCCESS);

		}
		else {
			return getArchiveCommandResult(sourceFile, archiveFilePath);
		}
	}

	/**
	 * Declared as Object, but the value is a String, so the equals call above compares text.
	 */
	private Object removeBundleNameFromPath(String sourceFile) {
		return sourceFile.replaceAll(Constants.SUCCESS_ARCHIVE_NAME,"").replaceAll(Constants.ARCHIVE_NAME, "").trim();
	}



	/**
	 * Unpacks the bundle into the deployment prefix, then, unless it failed or this is a KP node
	 * join, continues straight into handleSlaveNodeAppDeployment and returns that result instead
	 * of the unpack result.
	 */
	@Override
	public CommandResult clusterPkgUnArchive(String linaArchivePath) {
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_UNARCHIVE_TIME);
	    int result = FAILURE;
	  try {
	    // Recorded before unpacking, so the slave's bundle path is known even when unpacking
	    // fails.
	    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setPolicyBundlePathInSlave(linaArchivePath);
	    // An exception while unpacking leaves result at FAILURE, so the catch builds a failure
	    // result the same way.
	    result = (FileOperations.unarchiveBundleTree(linaArchivePath,getDeploymentPrefix())) ? SUCCESS : FAILURE;
		cmdResult = new LinuxSystemCommand().new CommandResult(result);
	  } catch (Exception e) {
	      logger.error("Exception while unarchiving app config bundle ",e);
		  cmdResult = new LinuxSystemCommand().new CommandResult(result);
	  }

	        try {
	                // Returns early on a failed unpack or in the KP join case, where
	                // prepareAppConfig(String) defers PREPARE until SSP apply; the unarchive timer
	                // end is not recorded then. If Util.isKP throws, the exception is logged and
	                // PREPARE still runs.
	                if ((cmdResult.exitValue != SUCCESS) || (Util.isKP() && DeploymentInfo
			   .getDeploymentInfo().isHaSetupInProgress())) {
	                        return cmdResult;
	                }
	         } catch (Exception ex) {
	          logger.error("Exeption : "+ex);
	         }

		TimeUtils.getInstance().setEndLogTime(
				EnumeratedLogTime.SENSOR_APPLY_UNARCHIVE_TIME);

		return handleSlaveNodeAppDeployment();
	}

	/**
	 * Standby or slave PREPARE: locates the newest deployment database, runs HA node validation
	 * unless becoming standalone, marks the deployment info table during an app sync, reports
	 * PREPARE to the master, and runs the script.
	 */
	@Override
	public CommandResult handleSlaveNodeAppDeployment() {
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);
		// For Standby
		configFilePath = handleArchiveDeploymentDb();
		String currentDbFileName = "/ngfw"+handleArchiveDeploymentDb();
        if(null != currentDbFileName && currentDbFileName!="" ) {
            String deploymentType = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
							.getDeploymentType();
                        logger.debug("Deployment Type :"+deploymentType );

			// Validation is skipped when the clustering deployment type is null or
			// BECOME_STAND_ALONE; an unknown type name throws IllegalArgumentException from
			// valueOf.
			if ((deploymentType != null && (EnumeratedDeploymentTypes
							.valueOf(deploymentType) != EnumeratedDeploymentTypes.BECOME_STAND_ALONE))) {
								try {
									// Removing DEPLOY_PREFIX+"db/" and "/"+DB_NAME must leave only
									// the numeric transaction folder name; otherwise
									// NumberFormatException is logged and validation is skipped.
									currentDeployId = Long.parseLong(currentDbFileName.replaceAll(Constants.DEPLOY_PREFIX+"db"+"/", "").replaceAll("/"+Constants.DB_NAME, ""));
									ValidationResponseType nvrValue = invokeValidators(currentDeployId);
                                    // A failed validation stores its details as the app failure
                                    // message and returns FAILURE without running PREPARE.
                                    if(!nvrValue.isSuccess()) {
                                        String failureReason = nvrValue.getDetails();
                                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(failureReason);
										logger.error("HA Node validation failed with details " + failureReason);
										cmdResult = new LinuxSystemCommand().new CommandResult(FAILURE);
                                        return cmdResult;
                                    } else {
										logger.info("HA Node validation Successful " + nvrValue.getDetails());
									}
								} catch (NumberFormatException ex) {
									logger.error("Unable to Parse the  currentDeploymentId " + ex.getMessage());
								}
							}

                        // During an app sync the deployment info table in the newest database is
                        // updated with the force flag true; a failed connect or SQL error is only
                        // logged, and disconnect always runs in the finally block.
                        if ((ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
							.getDeploymentType() != null) && ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
							.getDeploymentType().equals("APP_SYNC_PROCESS")) {
                                        DeploymentDbHandler ddb = new DeploymentDbHandler();
                                        try {
                                                if (ddb.connect(currentDbFileName) == false) {
                                                        logger.error("Not able to connect deployment db to update Deployment info table,AC Policy may not be updated properly," +
                                                                    " Please re-deploy All AC Policies from FMC once node rejoin is " + "successful ");
                                                } else {
                                                        ddb.updateDeploymentInfoTable(true);
                                                        logger.info("Deployment Info table is updated successfully with Force option as True");
                                                }
                                        } catch (SQLException e) {
                                                logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: " + currentDbFileName + " ",e);
                                        } finally { ddb.disconnect(); }
                        }
		}

		//To call Perl app script in ActionPrepare
		String cmd = getPerlPath() + getPerlAppScriptPath()
				+ configFilePath + " PREPARE " ;
		// Tells the master node that PREPARE is starting before the script runs.
		sendClusterAppConfigApplyStatus(" PREPARE ");
		cmdResult = callAppScript(cmd);
		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME);
		logger.trace("Deployment Time in App Config Prepare Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(
						EnumeratedLogTime.SENSOR_APPLY_PREPARE_TIME) + " milliseconds");
		// On failure the error file is read so the cluster failure message reflects the script's
		// error code.
		if (cmdResult.exitValue != SUCCESS) {
			logger.error("CLUSTER SLAVE PREPARE App Config Failed");
			readDeployErrorForLina();
			return cmdResult;

		}
		logger.info("CLUSTER SLAVE PREPARE App Config - Success");
		return cmdResult;

	}



   /**
    * Returns whatever the configured validator returns; any exception it throws becomes
    * INTERNAL_ERROR instead of propagating.
    */
   private ValidationResponseType invokeValidators(long transactionId) {
       ValidationResponseType validationResponse = BaseValidationResponseType.SUCCESS;
       try {
           validationResponse = haNodesValidator.performValidation(transactionId);
       } catch(Exception exp) {
           validationResponse = BaseValidationResponseType.INTERNAL_ERROR;
           logger.error("Error occurred while performing HA Nodes Validation",exp);
       }
       return validationResponse;
   }



   /**
    * Looks up this node's name in the id-to-name map keyed by the id as a string; id and name go
    * into the message only when a name is found, otherwise it carries just the trimmed phase. The
    * JSON goes to the master through the LINA communicator.
    */
   private void sendClusterAppConfigApplyStatus(String phase){
	   int nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
	   String nodeName = DeploymentInfo.getDeploymentInfo().getClusteringMapNodeIdToNodeName().get(String.valueOf(nodeId));
       ClusterAppConfApplyStatus clusterAppConfApplyStatusMsg = new ClusterAppConfApplyStatus();
       clusterAppConfApplyStatusMsg.setAppConfApplyStatus(phase.trim());
       if (null != nodeName) {
           clusterAppConfApplyStatusMsg.setNodeId(nodeId);
           clusterAppConfApplyStatusMsg.setNodeName(nodeName);
       }
       sendClusterAppConfigApplyStatusToOtherCD(createClusterAppConfigApplyStatusMessage("Cluster-App-Conf-Apply-Status", "", clusterAppConfApplyStatusMsg.toJson()));
	}

	 /**
	  * Builds an envelope from this node to the master node id held in the clustering globals,
	  * both addresses with client id 1, and the JSON status as content.
	  */
	 public MessageType createClusterAppConfigApplyStatusMessage(String messageName, String messageId, String jsonString)
	    {
	        logger.info("AppCommunicatorImpl : createClusterAppConfiApplyStatusMessage : " + "Creating Cluster App Config Apply message : " + messageName);

	        MessageType clusterAppConfigApplyStatus = new MessageType();
	        clusterAppConfigApplyStatus.setName(messageName);
	        clusterAppConfigApplyStatus.setMessageId(messageId);

	        AddressType fromAddress = new AddressType();
	        fromAddress.setClientId(1);
	        fromAddress.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
	        clusterAppConfigApplyStatus.setFrom(fromAddress);

	        AddressType toAddress = new AddressType();
	        toAddress.setClientId(1);
	        toAddress.setNodeId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
	        clusterAppConfigApplyStatus.setTo(toAddress);

	        clusterAppConfigApplyStatus.setContent(jsonString);
	        logger.debug("AppCommunicatorImpl : createClusterResponseMessage : "  + "Created Cluster App Config Apply message Name : "+clusterAppConfigApplyStatus.getName());
	        logger.debug("AppCommunicatorImpl : createClusterResponseMessage : "  + "Created Cluster App Config Apply message Content: "+clusterAppConfigApplyStatus.getContent());
	        return clusterAppConfigApplyStatus;
	    }

	    public boolean sendClusterAppConfigApplyStatusToOtherCD(MessageType message)
	    {
	        // Needs setMsgRouter to have been called; with no router this throws
	        // NullPointerException.
	        LinaCommunicatorInterface linaCommunicator = this.getMsgRouter().getLinaCommunicator();
	        return linaCommunicator.sendResponseMessageToOtherCD(message);
	    }


	/**
	 * Finds every DB_NAME file under the deployment prefix's db folder, keeps the newest as
	 * FileOperations.findLatestFile picks it, and strips a leading "/ngfw"; on
	 * FileNotFoundException or IOException it returns "".
	 */
	@Override
	public String handleArchiveDeploymentDb() {
		String relocated = null;

		try {
			List<String> fileList = FileOperations.findFile(
					Constants.DB_NAME, getDeploymentPrefix() + "db");
			logger.debug("Database files found " + fileList);
			relocated = FileOperations.findLatestFile(fileList);
			// The stripped form matches the paths used in command strings;
			// handleSlaveNodeAppDeployment adds "/ngfw" back before opening the database.
			if (relocated.startsWith("/ngfw"))
				return relocated.substring("/ngfw".length());
			else
				return relocated;

		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}

		return "";

	}

	@Override
	public void applyAppConfig(StartDeployment message) {
		// Message and path are stored before signalling because signalAppConfig and its triggers
		// read startDeployment and use the path.
		this.startDeployment = message;
		configFilePath = getDeploymentPath(message);
		signalAppConfig(configFilePath);

	}

	/**
	 * Active or single-device SIGNAL: reports the phase, records telemetry around the script run,
	 * and on exit 0 queues the next trigger through insertTriggerOnSignallingAppSuccessfully; any
	 * other exit goes to handleAppFailure with the apply trigger name.
	 */
	@Override
	public void signalAppConfig(String configFilePath) {
		sendDeploymentStatus(" SIGNAL ");
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);
		String cmd = getPerlPath() + getPerlAppScriptPath()
				+ configFilePath + " SIGNAL " ;
		// Telemetry is keyed by the transaction id of the StartDeployment held in the clustering
		// globals; the start time is written before the run, end and duration only after a
		// successful run.
		long tid = ClusteringDeploymentGlobalVars.
			getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
		PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_ACTIVE,	
					TimeUtils.getInstance().getStartTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
		// A failed cluster hold is only logged; signalling goes ahead.
		if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isClusterHoldFailed()){
		    logger.error("Cluster Hold Request Failed - SIGNAL");
		}

		cmdResult = callAppScript(cmd);
		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);
		logger.trace("Deployment Time in App Config Apply Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(
						EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME) + " milliseconds");
		if (cmdResult.exitValue == SUCCESS) {
			PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_ACTIVE,
					TimeUtils.getInstance().getEndTime(EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
			PostDeployUtils.updateTelemetryFile(tid,PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_ACTIVE,
					TimeUtils.getInstance().totalEndToEndTime(
						EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME));
			if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isClusterHoldFailed()){
				logger.error("Cluster Hold Request Failed - SIGNAL");
			}
			logger.debug("SIGNAL App Config - Success");
			insertTriggerOnSignallingAppSuccessfully();
		} else {
			logger.error("SIGNAL App Config Failure: Please refer policy_deployment.log file for more details;");
			handleAppFailure(" SignalAppConfigFailed: ",
			    "Please refer policy_deployment.log file for more details;" , "APPLY_APP_CONFIG_APPLICATION_FAILURE" );
		}


	}

	/**
	 * Single device queues the apply success trigger. Otherwise, if peer communication works, asks
	 * peers to apply using the archive name kept in the globals (the KP variant also passes the
	 * transaction id as text); if not, marks app sync skipped and tells LINA the sync is done so
	 * the active node continues alone.
	 */
	private void insertTriggerOnSignallingAppSuccessfully() {
		if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			putIntoDeque(new ResponseTrigger(
					FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIG_APPLICATION_SUCCESS),
							StartDeployment.class, startDeployment));
		} else {
			if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess())
			{
				try {
					if (Util.isKP()) {
						putIntoDeque(new ResponseTrigger(
								FsmTriggerSingletonFactory
										.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP),
									String.class, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName(),
									String.class, String.valueOf(startDeployment.getTransactionId())));
					} else {
						putIntoDeque(new ResponseTrigger(
								FsmTriggerSingletonFactory
										.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER),
								String.class,
								ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName()));
				}				
				} catch (Exception e) {
					// An exception here, such as from Util.isKP, is only logged and no trigger is
					// queued.
					logger.error("Error while determining Device model");
				}		
			}	
			else {
				logger.debug("As there is a communication problem between Active-StandBy, Skipping sending Cluster-App-Conf-Apply-Request to standby node and proceeding with config(lina) apply on active node only");
				ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppSyncSkipped(true);

					putIntoDeque(new ResponseTrigger(
							FsmTriggerSingletonFactory
							         .getTrigger(EnumeratedTrigger.SEND_CLUSTER_APP_SYNC_DONE_TO_LINA),
                                                                 StartDeployment.class, startDeployment
							));
			}
		}
	}

	/**
	 * Runs FINALIZE with the config path from the earlier phase, maps exit 254, enables or
	 * disables rsync according to the deployment type, and on an HA standby reports the final
	 * status to the local CCM; the possibly adjusted result is returned to the caller.
	 */
	@Override
	public CommandResult finalizeAppConfig() {
		// CCM gets the phase only in active-side modes; a standby or slave reports it to the
		// master instead.
		sendDeploymentStatus(" FINALIZE ");
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
			sendClusterAppConfigApplyStatus(" FINALIZE ");
		}
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME);
		String cmd = getPerlPath() + getPerlAppScriptPath()
				+ configFilePath + " FINALIZE " ;

		if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isClusterHoldFailed()){
			logger.error("Cluster Hold Request Failed - FINALIZE");
		}

		cmdResult = callAppScript(cmd);
		TimeUtils.getInstance().setEndLogTime(
                                EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME);
		logger.trace("Deployment Time in App Config Finalize Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(
                                                EnumeratedLogTime.SENSOR_APPLY_FINALIZE_TIME) + " milliseconds");
		logger.debug("cmdResult.exitValue = " + cmdResult.exitValue);
		// Exit 254 is rewritten to exit 0 after flagging the mode change, so every check below and
		// the caller see success.
		if (cmdResult.exitValue == _CODE_GOVT_MODE_APPLIED) {
				logger.debug("setting ModeChangeApplied = true");
				DeploymentInfo.getDeploymentInfo().setModeChangeApplied(true);
				cmdResult = new LinuxSystemCommand().new CommandResult(SUCCESS);
		}

		// Falls back to the clustering globals when DeploymentInfo has no deployment type.
		String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
		if (deploymentType == null) {
		   deploymentType = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType();
		}
		logger.debug("Rsync based File Transfer Enabled:"+ NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false"));
		logger.debug("deploymentType:" + deploymentType);
		// With rsync transfer on, becoming HA primary or secondary enables rsync and a failure
		// replaces the result with FAILURE even after a clean script run; becoming standalone
		// disables it and a failure there is only a warning.
		if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false").equals("true")) {
		   if (EnumeratedDeploymentTypes.BECOME_HA_PRIMARY.toString().equals(deploymentType) ||
                       EnumeratedDeploymentTypes.BECOME_HA_SECONDARY.toString().equals(deploymentType)) {
			int	status = RsyncUtil.checkAndInitRSynch();
			 if (status == SUCCESS) {
			  logger.info("Rsync Enabled Successfully");
			 } else {
			   logger.error("Rsync cannot be enabled, it must be fixed before subsequent deploys to this HA pair");
			   cmdResult = new LinuxSystemCommand().new CommandResult(FAILURE, " Rsync Service cannot be enabled. ");
			  }
		} else if (EnumeratedDeploymentTypes.BECOME_STAND_ALONE.toString().equals(deploymentType) ||
                EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE.toString().equals(deploymentType)) {
			int status = RsyncUtil.checkAndDisableRsynch();
			 if (status == SUCCESS) {
                          logger.info("Rsync disabled during " + deploymentType + " deploy");
		         } else {
		           logger.warn("Rsync cannot be disabled during " + deploymentType + " deploy");
							}
					}
		}
	

		try {
			// Only an HA standby sends this update; its transaction id comes from the newest
			// database folder name.
			if(deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
			DeploymentStatusUpdate dsu = new DeploymentStatusUpdate();
			String transactionId = "";
			try{
				List<String> fileList = FileOperations.findFile(Constants.DB_NAME,
					Constants.DEPLOY_PREFIX + "db");
				String dbFile = FileOperations.findLatestFile(fileList);
				transactionId = dbFile.replaceAll(Constants.DEPLOY_PREFIX+"db"+"/", "").replaceAll("/"+Constants.DB_NAME, "");
				// The digits check keeps parseLong from throwing; a non-numeric name or missing
				// file leaves currentDeployId at its previous value.
				if (transactionId.matches("\\d+")) {
					currentDeployId = Long.parseLong(transactionId);
				} else {
					logger.warn("Transaction Id is a non numeric value " + transactionId);
				}
			 } catch ( FileNotFoundException e) {
					logger.warn("Latest DB file cannot be located");
			 } catch (IOException e) {
	  				logger.warn("Error occurred while locating latest DB file");
			} catch (Exception exp) {
						logger.warn("Error while identifying the transaction id " + exp.getMessage());
			}
				dsu.setTransactionId(currentDeployId);
				// Exit 0 is success and anything else is failure, which includes the rsync
				// override and the 254 mapping above.
				if (cmdResult.exitValue == 0) {
					dsu.setStatus(DeploymentStatus.Status.SUCCESS);
				} else {
					dsu.setStatus(DeploymentStatus.Status.FAILURE);
				}
				dsu.setTransactionFolderBasePath(Constants.DEPLOY_PREFIX);
				logger.debug(currentDeployId + ": Standby CD Sending Deploy Status message to Standby CCM after finishing all steps. Status: " + dsu.getStatus());
				this.getMsgRouter().getCcmCommunicator().sendDeploymentStatusUpdate(dsu);
			}
		} catch (Throwable th) {
			logger.warn("Error while sending deployment status update messgae from Standby node " + th.getMessage());
		}
		return cmdResult;

	}

	/**
	 * Runs ROLLBACK with the config path from the last prepare; unlike the other phases it sends
	 * no status and queues no trigger, leaving the result to the caller.
	 */
	@Override
	public CommandResult rollbackAppConfig()
	{
		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME);

		String cmd = getPerlPath() + getPerlAppScriptPath()
				+ configFilePath + " ROLLBACK " ;
		// The in-progress flag covers only the script run; finally clears it even if callAppScript
		// throws.
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppRollBackInProgress(true);
		try {
			cmdResult = callAppScript(cmd);
		} finally {
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppRollBackInProgress(false);
		}

		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME);
		logger.trace("Deployment Time in App Config Rollback Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(
						EnumeratedLogTime.SENSOR_APPLY_ROLLBACK_TIME) + " milliseconds");

		return cmdResult;
	}

	/**
	 * With no error file the generic failure message is stored; otherwise
	 * status.device_error.error_code is mapped through the device error properties, and the
	 * message is replaced only when that lookup gives non-empty text. A missing status or
	 * device_error map throws NullPointerException here.
	 */
	public void readDeployErrorForLina() {

		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		if(excep == null) {
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg("App Config Apply Failed");
			return;
		}
		HashMap<String, Object> errorMap = StringUtils.getHashFromError(excep);
		String errorCode = ((HashMap)((HashMap) errorMap.get("status")).get("device_error")).get("error_code").toString();

		if (null !=errorCode && !errorCode.isEmpty()) {
	  		String errorMessage = HelperUtils.getErrorMsgFromdeverrorProperty(errorCode);
	  		if (null != errorMessage && !errorMessage.isEmpty()) {
	  			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(errorMessage);
	  		}
	  	}
	}

	/**
	 * Builds an error map keyed by the given label and, when the error file has text, adds the raw
	 * text, the combined progress and error message, error code and positional arguments; the map
	 * travels inside a FAILURE trigger, wrapped in an SSP rollback trigger when the device model
	 * is 77.
	 */
	public void handleError(String error, String description) {

		ResponseTrigger responseTrigger = null;

		DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
		HashMap<String,String> errorMap = new HashMap<String,String>();
		errorMap.put(error, description);
		deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
		// Needs startDeployment from an earlier StartDeployment entry point.
		deploymentStatusMessage.setTransactionId(
				startDeployment.getTransactionId());

		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);

		if (null !=excep && !excep.isEmpty()) {
			HashMap<String, Object> progStatus = null;
			if (null !=progress && !progress.isEmpty()) {
		        progStatus = StringUtils.getHashFromError(progress);
			}
		errorMap.put("DeploymentException", excep);
		HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
		String errorMessage = ((HashMap)(hm.get("status"))).get("error_message").toString();
        String progMessage  =null;
	    if (progStatus != null && !progStatus.isEmpty()) {
            progMessage = ((HashMap)(progStatus.get("status"))).get("progress_message").toString();
			}

      	if (null != errorMessage && !errorMessage.isEmpty()) {
	      	if(null != progMessage && !progMessage.isEmpty()) {
			// The progress text comes first: progress "P" and error "E" give "P\n E \n".
			errorMessage = progMessage.concat("\n "+errorMessage+" \n");
			}
                        errorMap.put("errorString", errorMessage);
                        deploymentStatusMessage.setErrorString(errorMessage);
                	}

                	String errorCode = ((HashMap)((HashMap) hm.get("status")).get("device_error")).get("error_code").toString();
                	if (null !=errorCode && !errorCode.isEmpty()) {
                		errorMap.put("errorCode",errorCode);
                		deploymentStatusMessage.setErrorCode(errorCode);
                	}
                	List<HashMap<String,Object>> csmArgsList = (List<HashMap<String,Object>>) (((HashMap) ((HashMap)hm.get("status")).get("device_error")).get("csmArgsList"));
                	String posArguments =StringUtils.getArgumentStringFromHash(csmArgsList).toString();
                	if(null != posArguments && !posArguments.isEmpty()) {
                		errorMap.put("posArguments", posArguments);
                		deploymentStatusMessage.setPosArguments(posArguments);
		            }

	  		}
	  		HashMapStringWrapper hashMapStringWrapper = new HashMapStringWrapper(errorMap);
			try {
				// An IOException from Util.getDeviceModel is logged and nothing is queued.
				if(Util.getDeviceModel().intValue()==77){
				  responseTrigger = new ResponseTrigger(
					FsmTriggerSingletonFactory
						.getTrigger(EnumeratedTrigger.FAILURE),
					 HashMapStringWrapper.class, hashMapStringWrapper);
				  // The FAILURE trigger is not queued by itself here; it rides as the payload of
				  // the SSP rollback trigger.
				  putIntoDeque(new ResponseTrigger(
                                    FsmTriggerSingletonFactory
                                                .getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE),
                                    DeploymentStatus.class, deploymentStatusMessage,
					ResponseTrigger.class, responseTrigger));
				}else {
				  putIntoDeque(new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
				HashMapStringWrapper.class, hashMapStringWrapper));
                          }
			} catch (IOException e) {
                        logger.error("handleError failure due to ",e);
                }


		}

		/**
		 * Same parsing as handleError but fills a DeploymentStatus, whose log holds the raw error
		 * text (if any), failure name, label and description; the failure name picks the trigger
		 * through EnumeratedTrigger.valueOf, and an unknown name is caught and logged with nothing
		 * queued.
		 */
		@Override
		public void handleAppFailure(String error, String description, String failure) {
			ResponseTrigger responseTrigger = null;
			DeploymentStatus deploymentStatusMessage  = new DeploymentStatus();
			String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
			String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
			if (excep != null && !excep.isEmpty())
			{
				HashMap<String, Object> progStatus = null;
				if (null !=progress && !progress.isEmpty()) {
			         progStatus = StringUtils.getHashFromError(progress);
		    }
	    		deploymentStatusMessage.setLog(" DeploymentException " + excep + " " +  failure + " " + error+ description);
		    	HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
		    	String errorMessage = ((HashMap)(hm.get("status"))).get("error_message").toString();
                String progMessage  =null;
				if (progStatus != null && !progStatus.isEmpty()) {
                   progMessage = ((HashMap)(progStatus.get("status"))).get("progress_message").toString();
				}
	    		if (null !=errorMessage && !errorMessage.isEmpty()) {
	    			if(null != progMessage && !progMessage.isEmpty()) {
	    				// Progress text is prefixed without spaces: progress "P" and error "E"
	    				// give "P\nE\n".
	    				errorMessage = progMessage.concat("\n"+errorMessage+"\n");
	    			}
	    			deploymentStatusMessage.setErrorString(errorMessage);
	    		}
	    	String errorCode = ((HashMap)((HashMap)hm.get("status")).get("device_error")).get("error_code").toString();
	    	if (null != errorCode && !errorCode.isEmpty()) {
	    		deploymentStatusMessage.setErrorCode(errorCode);
	    	}
	    	List<HashMap<String,Object>> csmArgsList = (List<HashMap<String,Object>>) (((HashMap) ((HashMap)hm.get("status")).get("device_error")).get("csmArgsList"));
	    	String posArguments =StringUtils.getArgumentStringFromHash(csmArgsList).toString();
	    	if(null != posArguments && !posArguments.isEmpty()) {
	    		deploymentStatusMessage.setPosArguments(posArguments);
	    	}
	    } else {
	    	deploymentStatusMessage.setLog( " " + failure + " " + error+ description);
	    }

				deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
				deploymentStatusMessage.setTransactionId(
						startDeployment.getTransactionId());
				deploymentStatusMessage.setLinaOutput("") ;

			try {
				if(Util.getDeviceModel().intValue()==77){
					// With model 77, an SSP_FTD_HA_DEPLOY deployment queues the combined SSP and
					// app rollback trigger; other types wrap the named failure trigger inside the
					// SSP rollback trigger.
					if((EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY.name().equals(DeploymentInfo
							.getDeploymentInfo()
							.getDeploymentType()))) {
						putIntoDeque(new ResponseTrigger(
								FsmTriggerSingletonFactory
								.getTrigger(EnumeratedTrigger.
										ROLLBACK_SSP_AND_APP_CONFIG_FAILURE_ON_ACTIVE),
										DeploymentStatus.class,
										deploymentStatusMessage)
								);
					} else {
						responseTrigger = new ResponseTrigger(
								FsmTriggerSingletonFactory
								.getTrigger(EnumeratedTrigger.valueOf(failure)),
								DeploymentStatus.class, deploymentStatusMessage);

						putIntoDeque(new ResponseTrigger(
								FsmTriggerSingletonFactory
								.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE),
								DeploymentStatus.class, deploymentStatusMessage,
								ResponseTrigger.class, responseTrigger));
					}
				} else {
					putIntoDeque(new ResponseTrigger(	
						FsmTriggerSingletonFactory
								.getTrigger(EnumeratedTrigger.valueOf(failure)),
						DeploymentStatus.class, deploymentStatusMessage));
				}
			} catch (IOException e) {
				logger.error("handleAppFailure IOException due to ",e);
			} catch (Exception e) {
				logger.error("handleAppFailure exception due to ",e);
			}
		}

	/**
	 * Standby or slave SIGNAL using the configFilePath set by handleSlaveNodeAppDeployment; the
	 * master is told first, success queues the LINA file copy step with that path, failure stores
	 * the mapped error message and queues the slave apply failure trigger.
	 */
	@Override
	public void applyAppConfig(String archiveFileName) {


		TimeUtils.getInstance().setStartLogTime(
				EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);
		String cmd = getPerlPath() + getPerlAppScriptPath()
				+ configFilePath + " SIGNAL " ;
		sendClusterAppConfigApplyStatus(" SIGNAL ");
		cmdResult = callAppScript(cmd);

		TimeUtils.getInstance().setEndLogTime(
				EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME);
		logger.trace("Deployment Time in App Config Apply Phase: "
				+ TimeUtils.getInstance().totalEndToEndTime(
						EnumeratedLogTime.SENSOR_APPLY_SIGNAL_TIME) + " milliseconds");

		if (cmdResult.exitValue == SUCCESS) {
            logger.debug("App Config Apply Successful in standy/slave unit");


	        putIntoDeque(new ResponseTrigger(
	    					FsmTriggerSingletonFactory
	    					    .getTrigger(EnumeratedTrigger.GOTO_LINA_FILE_COPY_ON_SLAVE),
								String.class,configFilePath));

		} else {
            logger.error("App Config Apply Failure in standby/slave unit");
            readDeployErrorForLina();
            putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory
                    .getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE)));

		}

	}

	 /**
	  * Sends an INPROGRESS status with the given phase and the current time in milliseconds to
	  * CCM, only in HA active, single-device or cluster master mode; other modes send nothing, and
	  * startDeployment must already be set.
	  */
	 public void sendDeploymentStatus(String deploymentPhase) {
	        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
	        if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE
	                || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
	                || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
	            DeploymentStatus newStatus = new DeploymentStatus();
	            newStatus.setTransactionId(startDeployment.getTransactionId());
	            newStatus.setTimestamp(new Date().getTime());
	            newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
	            newStatus.setPhase(deploymentPhase);
	            this.getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus);
	        }
	    }

}
