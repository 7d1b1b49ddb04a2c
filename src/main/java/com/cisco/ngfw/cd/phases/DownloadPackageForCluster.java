/*
 * Adds a failure handshake with the master to the slave download. If the download fails before any
 * master message has arrived, the slave sends the unarchive failure response and blocks in
 * waitForMaster. The wait ends when a later failure message or an abort signals phaseWaitNotify.
 * phaseExecute's check and handleFtdEvent both lock this instance, so the two flags settle the
 * race. A message arriving before the response suppresses sending it, while a message after the
 * response records the rollback message and releases the wait.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DownloadPackageForCluster extends DownloadPackage{
	
	private static Logger logger = Logger.getLogger(DownloadPackageForCluster.class);
	
	/**
	 * Waited on by waitForMaster and signalled by handleFtdEvent or the abort handler.
	 */
	private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
	private boolean messageReceivedDuringPhaseExecution = false;
	private boolean clusterAppUnarchiveResponseSent = false;

	

	@Override
	public boolean phaseExecute() {
		boolean phaseExecutionStatus = super.phaseExecute();
		
		boolean waitForMasterRequired = false;
		synchronized (this) {
			// Sends the response only if the failure came from the download itself; when a master
			// message already caused it, the master is not told again.
			if(!phaseExecutionStatus && !messageReceivedDuringPhaseExecution){
				logger.info("DownloadPackageForCluster Phase Failed - Sending Cluster-App-Unarchive-Response");
				DeploymentHelper.sendClusterAppUnarchiveResponse(getDeploymentContext(), (String) getDeploymentContext().get("DOWNLOAD_PACKAGE_ERROR") );
				clusterAppUnarchiveResponseSent = true;
				waitForMasterRequired = true;
			}
		}
		if(waitForMasterRequired){
			// The wait's result overwrites status, but the method still returns the download
			// result, which is false on this path.
			status = DeploymentHelper.waitForMaster(phaseWaitNotify, "DownloadPackageForCluster",deploymentContext);
			logger.info("DownloadPackageForCluster Phase is stopping.");
		}
		
		return phaseExecutionStatus;
	}
	
	
	
	public synchronized void handleFtdEvent(MessageType msg) {
		logger.debug("Received " + msg.getName() + " in DownloadPackageForCluster Phase");
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(
				Phases.DOWNLOADPACKAGEFORCLUSTER.toString(), msg);
		if(!isIgnorableEvent){
			switch(msg.getName()){
			case "Cluster-App-Conf-Rollback-Request":
				DeploymentHelper.setInterNodeMsgIdAndMasterNodeId(msg, deploymentContext);
				// Master failed, rollback this node
				processfailure(msg.getName());
				break;
			case "End-Config-Sequence":
				// Master sent the end-config-sequence message.
				if (clusterAppUnarchiveResponseSent == false){
					messageReceivedDuringPhaseExecution = true;
					DeploymentHelper.abortPolicyDeployOnEndConfigSequence(getDeploymentContext());
				}
				status = false;
				break;
			default:
				logger.debug("Ignoring " + msg.getName()
						+ " in DownloadPackage Phase");
			}
		}

		
		// status may also have been cleared by the download steps; before the response is sent,
		// any cleared status marks the message as received during execution so phaseExecute will
		// not send the response.
		if(!status && !clusterAppUnarchiveResponseSent){
			logger.info(msg.getName()+ " - Message received during DownloadPackageForCluster phase execution...");
			messageReceivedDuringPhaseExecution = true;
		}
		if(!status && clusterAppUnarchiveResponseSent){
			DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(),
					msg.getName());
			phaseWaitNotify.signalDone();
		}

	}
	
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// A rollback triggered by the master's rollback request gets the master-failure plan; any
		// other cause gets the default slave plan.
		if ("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))) {
			// Master failed
			return DeploymentHelper.getRollbackPhases(context,
					"MASTER_APP_FAILURE_SLAVE_ROLLBACK");
		}
		return DeploymentHelper.getRollbackPhases(context,
				"DEFAULT_SLAVE_ROLLBACK");
	}
	
	@Override
	public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
		logger.debug("AbortHaDeployment received in DownloadPackageForCluster phase.");
		super.handleAbortHaDeploymentInPhase(abortMsg);
		// Signals after the abort so a phase blocked in waitForMaster does not keep waiting.
		phaseWaitNotify.signalDone();
	}
	
   
}
