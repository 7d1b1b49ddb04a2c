package com.cisco.ngfw.cd.utility;
import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.utils.Util;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentHelper {
	
	private static Logger logger = Logger.getLogger(DeploymentHelper.class);
	
	public static String frameWorkflowName(DeploymentContext context) {
		String workFlowName = null;
		EnumeratedDeploymentModes deviceMode = context.getDeploymentMode();
		EnumeratedDeploymentTypes deploymentType = context.getDeploymentType();
		// Only the value 1 selects a *_SKIP_APPSYNC workflow. Null or any other value takes the
		// normal node join path.
		Integer skipAppSync = (Integer) context.get("DC_SKIP_APP_SYNC");

		logger.info("Selecting workflow with deploymentMode = " + deviceMode
				+ ", deploymentType = " + deploymentType
                                + ", skipAppsync = "+ skipAppSync);
                // This stays false unless the policy DB opens and has the ssp_config table. A null
                // path, a failed connect or any exception leaves it false, so a BECOME_HA request
                // then takes the plain BECOME_HA_PRIMARY or BECOME_HA_SECONDARY workflow instead
                // of the SSP one.
                boolean hasSSPTable = false;
                String dbName =  context.getPolicyDbPath();
                if (dbName != null) {
                    dbName = Util.relocate(dbName);
                    logger.info("DBName to process : " + dbName);
                    DeploymentDbHandler dbHandler = new DeploymentDbHandler();
                    try {
                        // A failed connect is turned into an exception so it takes the same
                        // logging path as other DB errors. The finally block still disconnects the
                        // handler.
                        if(dbHandler.connect(dbName) == false){
                            throw new SQLException();
                        }
                        if(dbHandler.doesTableExist("ssp_config")) {
                           hasSSPTable = true;
                           logger.info("Found ssp_config table");
                        }
                        else {
                            logger.info("Did not find ssp_config table");
                        }
                    }catch (Exception e) {
				        logger.error("Could not connect to dB: " +dbName+ " ",e);
                    } finally {
                        // Disconnect runs on every path, including after a failed connect.
                        dbHandler.disconnect();
                    }
                }

		// Branch order matters: the SSP_BECOME_HA_* tests must stay above the plain BECOME_HA_*
		// tests, because the plain tests match the same mode and type without the extra
		// conditions. Any mode and type pair not listed falls through to the final else, and the
		// method returns null.
		if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "STANDALONE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "STANDALONE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "ACTIVE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "STANDBY_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "ACTIVE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			// For HA rollback, KP devices get a separate KP rollback workflow.
			if (Util.isKP()) {
                            workFlowName = "ACTIVE_MANUAL_KP_ROLLBACK";
                        }
                        else {
                            workFlowName = "ACTIVE_MANUAL_ROLLBACK";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "STANDBY_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			if (Util.isKP()) {
                            workFlowName = "STANDBY_MANUAL_KP_ROLLBACK";
                        }
                        else {
                            workFlowName = "STANDBY_MANUAL_ROLLBACK";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "STANDALONE_SSP_ONLY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && context.getDeploymentType() == EnumeratedDeploymentTypes.SSP_PLUS_FTD_DEPLOY) {
			workFlowName = "STANDALONE_SSP_PLUS_FTD";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && Util.isKP() && HelperUtils.isOnBox() && hasSSPTable
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
			workFlowName = "SSP_BECOME_HA_PRIMARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && Util.isKP() && HelperUtils.isOnBox() && hasSSPTable
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
			workFlowName = "SSP_BECOME_HA_SECONDARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
			workFlowName = "BECOME_HA_PRIMARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
			workFlowName = "BECOME_HA_SECONDARY";
		}else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                		&& deploymentType == EnumeratedDeploymentTypes.FTD_BECOME_CLUSTER_PRIMARY) {
			workFlowName = "WA_BECOME_CLUSTER_MASTER";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                		&& deploymentType == EnumeratedDeploymentTypes.FTD_BECOME_CLUSTER_SECONDARY) {
			workFlowName = "WA_BECOME_CLUSTER_SLAVE";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
		        // The skip flag is checked before isKP, so a KP device with the flag set to 1 gets
		        // the SKIP_APPSYNC workflow, not the SSP one.
		        if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                workFlowName = "ACTIVE_NODE_JOIN_SKIP_APPSYNC";
			}
			else if (Util.isKP()) {
	                workFlowName = "ACTIVE_NODE_JOIN_SSP";
			}
		        else {
			workFlowName = "ACTIVE_NODE_JOIN";
		        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                workFlowName = "STANDBY_NODE_JOIN_SKIP_APPSYNC";
                        }
                        else if (Util.isKP()) {
	                workFlowName = "STANDBY_NODE_JOIN_SSP";
                        }
                        else {
			workFlowName = "STANDBY_NODE_JOIN";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "ACTIVE_SSP_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "STANDBY_SSP_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
			workFlowName = "ACTIVE_SSP_PLUS_FTD";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
                                && deploymentType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
			workFlowName = "STANDBY_SSP_PLUS_FTD";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& (deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE || deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)) {
			// Active node leaving HA: a force break is used when the peer is not alive, or when
			// the peer is alive but the context marks that the standby does not support rsync
			// during the break. Only a live peer without that mark gets the normal
			// ACTIVE_BREAK_HA.
			if (context.get("PEER_ALIVE") != null) {
                            if (context.get("DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK") != null) {
                                //if peer is alive, then check by current STANDBY was supporting RSYNC during HA setup
                                // if not supporting we will take this force breakHA.
                                workFlowName = "ACTIVE_FORCE_BREAK_HA";
                            } else {
                                //if peer will supporting RSYNC during HA setup, go for normal break HA.
                                workFlowName = "ACTIVE_BREAK_HA";
                            }
                       } else {
                            //Peer is not alive. Take force break HA
                            workFlowName = "ACTIVE_FORCE_BREAK_HA"; 		     }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& (deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE || deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
			// The standby node uses one workflow for both the forced and the normal standalone
			// request.
			workFlowName = "STANDBY_BREAK_HA";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
			// In single device mode only the forced standalone type is mapped. A plain
			// BECOME_STAND_ALONE here reaches the final else and returns null.
			workFlowName = "FAILED_DISABLED_FORCE_BREAK_HA";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "MASTER_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			workFlowName = "MASTER_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "SLAVE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			workFlowName = "SLAVE_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "MASTER_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "SLAVE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& (deploymentType == EnumeratedDeploymentTypes.MANUAL_ROLLBACK || deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT)) {
			workFlowName = "STANDALONE_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			//Skip appsync if flag is set during joining cluster
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                        logger.info("Skipping AppSync for Cluster bootstrap");
				workFlowName = "MASTER_NODE_JOIN_SKIP_APPSYNC";
			}
			else {
			workFlowName = "MASTER_NODE_JOIN";
			}
                } else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
                                && deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			// Skip appsync if flag is set for join cluster 
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                        workFlowName = "SLAVE_NODE_JOIN_SKIP_APPSYNC";
			}
			else {
			workFlowName = "SLAVE_NODE_JOIN";
			}
                }
		else {
			logger.error("Unable to pick workflow with deploymentMode = " + deviceMode
					+ ", deploymentType = " + deploymentType
		                      + ", skipAppsync = "+ skipAppSync);
		}
		logger.info("DeploymentHistory :Work Flow Name for transactionId " + context.getTransactionId() + " : " + workFlowName + ", deployment type : " + deploymentType);
		return workFlowName;
	}

	/**
	 * Fills the status only when the error message file is non-empty. Otherwise the message is
	 * returned unchanged. The passed-in object is changed in place and also returned.
	 */
	public static DeploymentStatus updateDeployStatusWithErrorInfo(
			Context context, DeploymentStatus deploymentStatusMessage) {

		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
		StringBuilder sbLog = new StringBuilder();

		if (null != excep && !excep.isEmpty()) {
			HashMap<String, Object> progStatus = null;
			if (null != progress && !progress.isEmpty()) {
				progStatus = StringUtils.getHashFromError(progress);
			}

			sbLog.append("DeploymentException : " + excep + "\n");
			HashMap<String, Object> hm = StringUtils.getHashFromError(excep);

			// The error text is expected under status.error_message. The later reads also expect
			// status.device_error.error_code and status.device_error.csmArgsList.
			String errorMessage = ((HashMap<String, Object>) hm.get("status"))
					.get("error_message").toString();
                        String progMessage = null;

			// This context error text is used only in the log, never in the status message.
			String errorStringFromContext = " " + (String) context.get("errorCode") + " : "+ (String)context.get("errorString");

			logger.info("Error Code : Error String " + errorStringFromContext);
                        if (progStatus != null && !progStatus.isEmpty()) {
			   progMessage = (((HashMap<String, Object>) progStatus
					.get("status")).get("progress_message")).toString();
			}
			if (null != errorMessage && !errorMessage.isEmpty()) {
				if (null != progMessage && !progMessage.isEmpty()) {
					// When there is progress text, it is placed before the error. For example,
					// progress "P" and error "E" give "P\n E \n".
					errorMessage = progMessage.concat("\n " + errorMessage + " \n");
				}
                                sbLog.append("errorString : " + errorStringFromContext + ":" +errorMessage+" \n");
                                deploymentStatusMessage.setErrorString(errorMessage);
                        }

                        String errorCode = ((HashMap<String, Object>)((HashMap<String, Object>)hm.get("status")).get("device_error")).get("error_code").toString();
			if (null != errorCode && !errorCode.isEmpty()) {
                                sbLog.append("errorCode : " + errorCode +" \n");
				deploymentStatusMessage.setErrorCode(errorCode);
			}

                        // The argument list is turned into a single string, and it is set on the
                        // message only if that string is non-empty.
                        List<HashMap<String, Object>> csmArgsList = (List<HashMap<String, Object>>)((HashMap<String, Object>)((HashMap<String, Object>)hm.get("status")).get("device_error")).get("csmArgsList");
                        String posArguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
			if (null != posArguments && !posArguments.isEmpty()) {
                                sbLog.append("posArguments : " + posArguments + " \n");
				deploymentStatusMessage.setPosArguments(posArguments);
			}
			deploymentStatusMessage.setLog(sbLog.toString());
		}
		return deploymentStatusMessage;
	}

	/**
	 * The deploy mode and Lina node state change only when the HA state update succeeds. They are
	 * then read back from the stored HA state, not taken from the parse output directly. On
	 * failure the context keeps its earlier mode and only an error is logged.
	 */
	public static void determineDeviceVariablesAndDeployMode(DeploymentContext context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		// This can be null when the show output fails to parse.
		Map<String, ParseOutput> parseOutputMap = determineDeviceVariables(context);
		if (updateHaStateFileAndContextObject(parseOutputMap, context)) {
			HaState haState = StateStore.getStateStoreInstance().loadHaState();	
			context.setDeploymentMode(haState.getRuntimeCdMode());
			context.setLinaNodeState(haState.getLinaFsmState());	
		} else {
			logger.error("updateHaStateFileAndContextObject returned failure.");
		}		
	}
	
	/**
	 * Sends the show commands to Lina and parses the replies. Returns null when parsing fails.
	 * Send failures and interrupts are logged and rethrown.
	 */
	public static Map<String, ParseOutput> determineDeviceVariables(Context context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

                String[] INIT_COMMANDS = null;

		if (context instanceof DeploymentContext){
			DeploymentContext deploymentContext = (DeploymentContext)context;
			// A KP rollback deployment also collects the monitor-interface config and the
			// interface names, on top of the four base commands every other case sends.
			if (Util.isKP() && EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT == deploymentContext.getDeploymentType()) {
 				INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall","show running-config all monitor-interface", "show interface | include ^Interface"};

			}else {
 				INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall"};
			}

		} else {
 			 INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall"};
		}

		// The message handler reads the commands to send from the SHOW_COMMANDS key, so they must
		// be stored before the send.
		context.put("SHOW_COMMANDS", INIT_COMMANDS);
                Map<String, Object> showResponseMap = null;
		try {
			showResponseMap = msgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
                        // The raw responses are kept in the context before parsing, so they stay
                        // available even if parsing then fails.
                        context.put("SHOW_COMMANDS_RESPONSE_MAP", showResponseMap);
                        //parse the commands
			return parseshowResponseMap(showResponseMap, context);
		} catch (ShowParserException e) {
			logger.error("Error while processing show commands", e);
			return null;
		} catch (MessageHandlerException | InterruptedException e) {
			logger.error("Error while sending show commands", e);
			throw e;
		}
	}

	/**
	 * Sends the FIPS running-config command and returns the raw responses without parsing them.
	 */
	public static Map<String, Object> determineCCModeEnabledDetails(Context context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();
		String[] SHOW_FIPS_MODE_COMMANDS = new String[] { Constants.SHOW_RUNNING_CONFIG_FIPS };
                boolean flag = false;
                Object linaShowCommandHelperShowCommands = context.get("SHOW_COMMANDS");
                if(null != linaShowCommandHelperShowCommands) {
                        flag = true;
                }
		// The shared SHOW_COMMANDS key is overwritten here. An earlier value is put back only when
		// one existed and the send succeeded; after an exception, or when there was no earlier
		// value, the FIPS command stays in the key.
		context.put("SHOW_COMMANDS", SHOW_FIPS_MODE_COMMANDS);
		// A copy is also kept under its own key, which stays in place after SHOW_COMMANDS is
		// restored.
		context.put("SHOW_FIPS_MODE_COMMANDS", SHOW_FIPS_MODE_COMMANDS);
		try {
			Map<String, Object> showResponseMap = msgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
                        if(flag) {
			    context.put("SHOW_COMMANDS", linaShowCommandHelperShowCommands);
                        }
			return showResponseMap;
		} catch (MessageHandlerException | InterruptedException e) {
			logger.error("Error while sending show commands", e);
			throw e;
		}
	}

}
