package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.data.PolicyRollbackInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface, MsgHandler{

    private boolean wantLinaConfigApplicationToBeSuccessful=true;
    
    protected StartDeployment startDeploymentMessage = null;

    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);      
        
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
                    isInitialized = initializeStartDeployment(startDeploymentMessage);
                    if(!isInitialized) {					 
                        return ;
                    }
                }
                
                ddb.connect(dbName);
                int currentIndex = startDeploymentMessage.getCurrentIndex();
                configXml = ddb.getLinaDeltaConfig(currentIndex);
                // The index is advanced right after the read, so the rollback lookups later read
                // currentIndex - 1 to reach this chunk.
                startDeploymentMessage.incrementIndex();
                
                linaFileInfoList.addAll(ddb.getLinaFileInfo());
            } catch(SQLException e) {
                logger.error("Could not connect to dB: " + dbName + " ", e);
                String errorContent="DB Connection Failure DbPath / Connection Error - Check your dB path and make sure the dB exists";
                ResponseTrigger trigger = populateFailedDeploymentStatus(startDeploymentMessage,errorContent);
                
                putIntoDeque(trigger);
            } catch (Exception e) {
                logger.error("Unexpected exception", e);
                String errorContent= "Unknown error " + e.getMessage();
                ResponseTrigger trigger = populateFailedDeploymentStatus(startDeploymentMessage,errorContent);
                
                putIntoDeque(trigger);
            } finally {
                ddb.disconnect();
            }

            MessageType configurationMsg = null;
            // An inline delta XML in the DB takes priority; the delta file on disk is used only
            // when this text is null or empty.
            if(configXml != null && !configXml.isEmpty()) {
                logger.trace("Read lina xml as:\n[" + configXml + "]\n");
                configurationMsg = new MessageType();
                configurationMsg.setContent(configXml);
                configurationMsg.setName("CONFIG_XML_REQUEST");
                updateRequestResponseMapForOutgoingMessage(configurationMsg);
                // Stored so isRollbackRequired and getRollbackCli can find the DB and chunk
                // indexes when the response comes back.
                this.startDeploymentMessage = startDeploymentMessage;
                logger.debug(StringUtils.getPrintableMessage(configurationMsg, "Configuration Message to LINA from ConfigDispatcher:"));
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
                
                // With no DeltaFile_ entry the path stays empty, File("").exists() is false, and
                // the apply stage is reported as a success with nothing sent.
                File deltaFile = new File(absDeltaFilePath);
                
                if(deltaFile.exists()) {
                	
                    // The file is sent as one copy command rather than CLI chunks, so the chunk
                    // count is reset to zero.
                    startDeploymentMessage.setNumOfCliChunks(0);
					// Logging the file is only diagnostic; a read failure must not stop the
					// deployment.
					try {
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



	public void printDeltaFileContentToLog(String absDeltaFilePath) throws IOException {
		Charset charset = Charset.forName("UTF-8");
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(absDeltaFilePath), charset)) {
		    String line = null;
		    int i = 1;
		    while ((line = reader.readLine()) != null) {
		    	// Lines are masked before logging, and numbering starts at 1.
		    	logger.debug("CLI ID : " + i++ + ": " + MaskUtil.getMaskedData(line));
		    }
		} catch (IOException ex) {
			logger.error("IOException while printing delta file ", ex);
		}
	}



	public LinaFileInfo getDeltaFileInfo(List<LinaFileInfo> linaFileInfoList){
    	logger.trace("Inside getDeltaFileReqPackageObj");
    	if(null != linaFileInfoList && !linaFileInfoList.isEmpty()) {
    	    logger.trace("Required package list size : " + linaFileInfoList.size());
    	    
            for(LinaFileInfo eachLinaFileInfo:linaFileInfoList) {
                // Only the first entry whose name starts with DeltaFile_ is returned; later
                // matches are ignored.
                if(eachLinaFileInfo.getName().startsWith("DeltaFile_")) {
                    return eachLinaFileInfo;
                }
            }
    	}
    	return null;
    }

    public MessageType createCopyMessage(String fileName,String configAction){
    	ConfigDataType configDataType = new ConfigDataType();
        ArrayList<CliType> clis = new ArrayList<>();
        CliType cli = new CliType();
        cli.setId(Integer.toString(0));
        // One CLI with id 0 copies the whole delta file onto running-config, so LINA applies it as
        // a single command.
        cli.setString("copy /noconfirm disk0:/cd-delta/" + fileName + " running-config");
        clis.add(cli);
        configDataType.setCliList(clis);
        
    	configDataType.setConfigAction(configAction);
    	// Errors are set to "continue", so LINA keeps applying after a failing line instead of
    	// stopping.
    	configDataType.setErrors("continue");
    	
    	MessageType configurationMsg = new MessageType();
    	String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
    	if(logger.isDebugEnabled()) {
    		// -1 marks that no deployment has been stored yet in the log line.
    		long transactionId = -1;
    		if( null != startDeploymentMessage) {transactionId = startDeploymentMessage.getTransactionId();}
    		logger.debug("transactionid : " + transactionId + ", CLI content : " + configDataContent);
    	}
    	configurationMsg.setContent(configDataContent);
        configurationMsg.setName("CONFIG_XML_REQUEST");
        return configurationMsg;
    }

    public ResponseTrigger populateFailedRollbackStatus(StartDeployment startDeployment, String messageContent) {
    	ResponseTrigger responseTrigger;
        DeploymentStatus deploymentStatusMessage = getDeploymentStatus(startDeployment, messageContent,"Lina config ROLLBACK failure log",DeploymentStatus.Status.FAILURE);
        responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_LINA_FAILURE),String.class,"LINA ROLLBACK FAILED!", DeploymentStatus.class, deploymentStatusMessage);
       
        return responseTrigger;
    }
    

    private DeploymentStatus getDeploymentStatus(StartDeployment startDeployment, String linaOutput, String log,DeploymentStatus.Status status) {
        DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
         if (startDeployment!=null) {
        	 deploymentStatusMessage.setTransactionId(startDeployment.getTransactionId());
        	 // The existing LINA log is kept and the new output is appended after a newline.
        	 deploymentStatusMessage.setLinaOutput(startDeployment.getLinaLog()+"\n"+linaOutput);
        } else {
        	 deploymentStatusMessage.setLinaOutput(linaOutput);
        }
        deploymentStatusMessage.setStatus(status);
        deploymentStatusMessage.setLog(log);
        return deploymentStatusMessage;
    }

    private ResponseTrigger populateFailedDeploymentStatus(StartDeployment startDeployment, String messageContent) {
        DeploymentStatus deploymentStatus = getDeploymentStatus(startDeployment, messageContent,"Lina configuration application failure log: ",DeploymentStatus.Status.FAILURE);

        ResponseTrigger responseTrigger = null;
        ResponseTrigger nextTrigger = null;
        try {
            // Rollback paths apply only when the DB says so; otherwise the running config is kept
            // and only a write memory may be done.
            if (isRollbackRequired()) {
                if (Util.getDeviceModel().intValue() == 77) {
                    EnumeratedDeploymentModes deplMode =
                        DeploymentInfo.getDeploymentInfo().getDeploymentMode();
                    //for KP HA pair Active and standby, rollback lina,SSP and app
                    if (deplMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE &&
                        deplMode != EnumeratedDeploymentModes.HA_STANDBY) {
                        // When the peer can be reached, the standby rollback trigger is queued
                        // directly and no trigger is returned, so the caller queues null.
                        if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().checkIfCommunicationToPeerIsSuccess()) {
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setLinaFailureOnActive(true);
                            putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_STANDBY),
                            		DeploymentStatus.class, deploymentStatus));
                        } else {
                            logger.debug("Rollback SSP,lina and app config when lina failure happens on Primary-Active in KP platform");
                            nextTrigger =
                                    new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
							                        DeploymentStatus.class, deploymentStatus);
                                        // On an active unit whose peer cannot be reached, SSP
                                        // rollback runs first and then chains to the plain FAILURE
                                        // trigger.
                                        responseTrigger =
                                            new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE),
                                                    DeploymentStatus.class,
                            		        deploymentStatus, ResponseTrigger.class, nextTrigger);
                        }
                    } else {
                        nextTrigger =
                                new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
                                    DeploymentStatus.class, deploymentStatus);
                                // Single-device or standby on this model: SSP rollback chained to
                                // FAILURE.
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
                // The write memory is skipped for LINA_ONLY deployments, and valueOf throws on an
                // unknown type name, which ends in the catch below with a null trigger.
                if(deploymentInfo.getDeploymentType() != null && EnumeratedDeploymentTypes.valueOf(deploymentInfo.getDeploymentType()) != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT){
                	/*
                	 * Rollback is skipped here, but a write memory with purgeHitCount=true is still done
                	 * so that LINA loads the deleted rules file.
                	 * */
                	logger.debug("rollback flow not exercised as Lina and SNORT are in sync. However, write mem is done with purgeHitCount=true, to enable LINA to load the deleted rules file");
                	// The response is not processed; purgeHitCount is true.
                	saveLinaConfigAsStartupConfig(false,true);
                	if(deploymentStatus != null) {
                		String log = deploymentStatus.getLog();
                		if(log != null) {
                			log = log + "\nRollback skipped as Lina and SNORT are in sync\n write mem executed as Lina and SNORT are in sync\n";
                			deploymentStatus.setLog(log);
                		}
                	}
                }
                // In modes other than single, HA active or cluster master, responseTrigger stays
                // null.
                if(deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes. SINGLE_DEVICE_MODE) {
                    responseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                            DeploymentStatus.class, deploymentStatus);
                } else if(DeploymentInfo.getDeploymentInfo().getDeploymentMode()==EnumeratedDeploymentModes.HA_ACTIVE
                		|| DeploymentInfo.getDeploymentInfo().getDeploymentMode()==EnumeratedDeploymentModes.CLUSTER_MASTER) {
                	responseTrigger = HelperUtils.gotoClusterDeploymentEndNotificationState(deploymentStatus);
                }
            }

        } catch (Exception e) {
            logger.info("Exception occurred in populateFailedDeploymentStatus " + e.getMessage());
        }
        return responseTrigger;
    }

	private boolean isRollbackRequired() {

        logger.info("Checking whether rollback is required or not");

        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        //try to get from cluster deployment global vars
        if (startDeploymentMessage == null) {
            startDeploymentMessage = clusteringDeploymentGlobalVars.getStartDeployment();
        }
        if (startDeploymentMessage != null) {

            DeploymentDbHandler deploymentDbHandler = new DeploymentDbHandler();

            String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMessage));

            try {

                deploymentDbHandler.connect(dbName);
                PolicyRollbackInfo policyRollbackInfo;

                int errorIndex = startDeploymentMessage.getErrorIndex();

                // currentIndex was already advanced past the chunk just sent, so one is subtracted
                // to look up the rollback row of that chunk; errorIndex picks the failing CLI
                // within it.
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
        
        // Any failure to reach the DB, or no StartDeployment from either source, defaults to
        // rollback so a partial config is not left running.
        logger.debug("Returning roolback required as true due to db connection issue");
        return true;
    }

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

                // currentIndex was already advanced past the chunk just sent, so one is subtracted
                // to reach the chunk that failed; for example, after applying chunk 0 the index is
                // 1 and row 0 is queried.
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

    @Override
    public void loadLinaStartupConfig() {
        MessageType clearConfigMsg = null;
        List<String> commands = getRollbackCli();
        if (commands != null && !commands.isEmpty()) {
            String action = "merge";
            // A full clear is applied with ha-replace; a DB-provided rollback list without it is
            // applied as a merge.
            if (commands.contains("clear configure all")) {
                action = "ha-replace";
            }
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
        // Set only after the send, so the rollback response is recognised as such.
        setLinaRollbackInProgress(true);
    }

	@Override
	public void clearFailoverOnStandby() {
        List<String> commands = new ArrayList<>();
        commands.add("clear configure interface");
        commands.add("clear configure failover");
		// The interface clear is sent again after the failover clear, before the config is saved
		// with write memory.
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
}
