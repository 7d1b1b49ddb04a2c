/*
 * Runs one rule-update job. It decides from the job's concrete type whether to download a package,
 * installs it, records status on the job history, optionally starts a deployment, and then prunes
 * the package directory. execute drives these steps in order: executeDownload only when needed,
 * executeUpdate only if the package is available, then the cleanup, which runs whatever the
 * outcome. Status reaches the job history through logStatusMessage, inherited from UpdateManager,
 * and a successful install also posts a change event on the event bus. The job given to the
 * constructor is kept both here and in the superclass, and startDeployment reads its user.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentScheduleRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.UpdateManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistorySruUpdate;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.SRUUpdateManual;
import com.cisco.ngfw.onbox.models.SRUUpdateSchedule;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.sru.service.SRUUpdateServices;
import com.cisco.ngfw.utils.Util;

import java.io.File;

import javax.swing.event.ChangeEvent;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SRUUpdateManager extends UpdateManager<JobExecution,JobHistorySruUpdate> {

	@Autowired
	DeploymentScheduleRepository deploymentScheduledRepository;
	private static Logger logger = LoggerFactory.getLogger(SRUUpdateManager.class);
	/**
	 * The job this run serves; its concrete type selects the branch in execute, and its user owns
	 * any automatic deployment.
	 */
	private JobExecution scheduledSruUpdate;

	@Autowired
	NGFWEventBus eventBus;

	@Autowired
	SRUUpdateServices sruUpdatingServices;

	@Autowired
	HAStatusRepository haStatusRepository;
	
    @Autowired
    SystemInformationRepository systemInformationRepository;

	/**
	 * Directory holding downloaded packages; it is resolved through Util.relocate before the
	 * cleanup lists it.
	 */
	@Value("${sru.packageDir}")
	String SRUPackageDir;
	
	public SRUUpdateManager(JobExecution scheduledSruUpdate) {
		super(scheduledSruUpdate,JobHistorySruUpdate.class);
		this.scheduledSruUpdate = scheduledSruUpdate;
    }
	
	public SRUUpdateManager() {
		
	}

	@Override
	protected void execute() {
		logger.info("Executing Rule Update");
		boolean download = true;
		boolean downloadSuccessful = false;
		boolean forceUpdate = false;
		boolean deployAfterUpdate = false;
		SRUImmediateJobType currentSRUJobType=null;
		// An OOB immediate request arrives with its package already present. It skips the
		// download, always deploys afterwards and honours the job's force flag. Any other
		// immediate type downloads first and deploys only if the job asks.
		if (null != scheduledSruUpdate && scheduledSruUpdate instanceof SRUUpdateImmediate) {
			SRUUpdateImmediate sruUpdateImmediate = (SRUUpdateImmediate)scheduledSruUpdate;
			currentSRUJobType=sruUpdateImmediate.getSruImmediateJobType();
			
			// For example, SRU_OOB_UPDATE with isDeployAfterUpdate false still gives true here.
			deployAfterUpdate = (currentSRUJobType == SRUImmediateJobType.SRU_OOB_UPDATE) ||sruUpdateImmediate.isDeployAfterUpdate();

			// OOB Update request
			if (SRUImmediateJobType.SRU_OOB_UPDATE == sruUpdateImmediate.getSruImmediateJobType()) {
				logger.info("Updating Rule Update from OOB. ForcedUpdate?:" + sruUpdateImmediate.isForceUpdate());
				forceUpdate = sruUpdateImmediate.isForceUpdate();
				downloadSuccessful = true;
				download = false;
			}
		} else if (null != scheduledSruUpdate && scheduledSruUpdate instanceof SRUUpdateManual) {
			// Manual jobs also bring the package with them, so they go straight to the install
			// with forceUpdate false and no deploy.
			SRUUpdateManual sruUpdateManual = (SRUUpdateManual)scheduledSruUpdate;
			currentSRUJobType=sruUpdateManual.getSruImmediateJobType();
			//Manual SRU update should not trigger Deploy
			deployAfterUpdate = false;
			downloadSuccessful = true;
			download = false;
		}
		else {
			//Scheduled SRU update
			currentSRUJobType=SRUImmediateJobType.SRU_UPDATE;
			SRUUpdateSchedule sruUpdateSchedule = (SRUUpdateSchedule)scheduledSruUpdate;
			deployAfterUpdate=sruUpdateSchedule.isDeployAfterUpdate();
		}
		
		// Download unless the package is already present (OOB or manual update)
		if(download){
			logger.info("Updating Rule Update triggered by UI. Deploy after update is set to "+deployAfterUpdate);
			downloadSuccessful = executeDownload();
		}
		
		// A failed download leaves downloadSuccessful false, so the install is skipped while the
		// cleanup below still runs.
		if(downloadSuccessful){
			executeUpdate(forceUpdate, currentSRUJobType, deployAfterUpdate);
		}
		
		// Get current version from systemInformation and delete others
		SystemInformation systemInformation = systemInformationRepository.getEntity("default", new RepositoryParam());
		// The cleanup keeps only files whose names contain the installed version text from system
		// information, after a success or a failure alike. For example, with two packages present,
		// the one that does not name the current version is removed.
		String currentSruVersion = systemInformation.getSruVersion().getSruVersion();
		File SRUFolder = new File(Util.relocate(SRUPackageDir));
		for (File file: SRUFolder.listFiles()) {
			if (!file.getName().contains(currentSruVersion)){
				// FileUtils.deleteQuietly also removes directories recursively and ignores
				// failures, so a file that cannot be deleted does not stop the loop.
				FileUtils.deleteQuietly(file);
			}
		}
	}
		
	/**
	 * Returns true only when the download service reports error code 0. A non-zero code is turned
	 * into an exception so that success and failure share one catch path, where the service's
	 * message is logged as FAILED. If download() itself threw, statusobject is still null and no
	 * job-history status is written.
	 */
	public boolean executeDownload(){
		StatusObjectData statusobject = null;
		boolean returnBoolean = false;
		try {
			statusobject = sruUpdatingServices.download();
			logger.info("Return code from downloadService: "+ statusobject.getErrorcode());
			if(0 != statusobject.getErrorcode()){
				throw new Exception();
			}
			// The status is IN_PROGRESS, not SUCCESS, because the install step still follows.
			logStatusMessage(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
			returnBoolean = true;
		} catch(Exception e) {
			logger.error("Failed to download Rule Update" + e);
			/* 
			 * On failure the status message is logged with "FAILED" status
			*/
			if(statusobject != null)
				logStatusMessage(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.FAILED);
			returnBoolean = false;
		}		
		return returnBoolean;		
	}
	
	/**
	 * Maps the install result to a job-history status. Code 0 is SUCCESS, plus a change event and
	 * an optional deploy. Code 9 is recorded as SUCCESS with no event and no deploy. Any other
	 * code is FAILED, and an exception from the service, which leaves statusobject null, is FAILED
	 * with the key VAL.sruUpdateUnknownError.
	 */
	private void executeUpdate(boolean forceUpdate, SRUImmediateJobType currentSRUJobType, boolean deployAfterUpdate){
		StatusObjectData statusobject = null;
		try {
			statusobject = sruUpdatingServices.update(forceUpdate, currentSRUJobType);
			logger.info("Return code from updateService: "+ statusobject.getErrorcode());
		} catch(Exception e) {
			logger.error("Failed to update Rules" + e);
		}

		// The job history UUID prefixes the log lines below so that they can be matched to this
		// run.
		String uuid = getCurrentJobHistory().getUuid();
		if (null != statusobject) {
			switch(statusobject.getErrorcode()){
			case 0:
				logger.info(uuid+":"+statusobject.getStatusMess());
				logStatusMessage(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.SUCCESS);

				logger.info("Dispatching a change event to eventserver");
				eventBus.post(new ChangeEvent("ngfw.sru.install.complete"));

				// Auto deploy
				RepositoryParam param = new RepositoryParam();
				// The HA status is loaded even when no deploy is requested; only an active or a
				// single node goes on to deploy.
				HAStatus haStatus = haStatusRepository.getEntity("default", param);
				if(deployAfterUpdate){
					switch(haStatus.getNodeState()){
					case HA_ACTIVE_NODE:
					case SINGLE_NODE:
						startDeployment();
						break;
					default:
						// Any other node state skips the deploy but still records the
						// VAL.sruUpdateError_16 message with SUCCESS status, so the install itself
						// still counts as successful.
						logger.info("Triggering auto deploy skipped as it is Standby device");
						logStatusMessage("VAL.sruUpdateError_16",
								JobHistoryEntity.JobHistoryStatus.SUCCESS);
						break;
					}
				}
				break;
			case 9 :
				logger.info(uuid+":"+statusobject.getStatusMess());
				logStatusMessage(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.SUCCESS);
				break;
			default :
				logger.error(uuid + ":Rule Update Installation Failed, errorcode is " + statusobject.getErrorcode() +
						". ErrorMessage is "  + statusobject.getStatusMess());
				logStatusMessage(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.FAILED);
				break;
			}
		} else {
			logger.error(uuid + ":Rule Update Installation Failed, errorcode is unknown");
			logStatusMessage("VAL.sruUpdateUnknownError", JobHistoryEntity.JobHistoryStatus.FAILED);
		}
	}

	private void startDeployment() {
		logger.info("Triggering an automatic deployment after Rule Update");
		// Runs as the job's user with forceOperation set. An ApplicationException from the
		// repository means no deployment is scheduled; it is only logged and never marks the
		// update as failed.
		RepositoryParam repoParam = new RepositoryParam().userName(scheduledSruUpdate.getUser())
				.forceOperation(true);
		try {
			deploymentScheduledRepository.startDeployment("Automatic Deployment (VDB/Rule Update)",
					DeploymentSchedule.DeploymentType.NEW, repoParam);
			logger.info("Successfully scheduled Rule Update automatic deployment");
		} catch (ApplicationException ae) {
			logger.info("Rule Update automatic deployment will not be scheduled:" + ae.getMessage());
		}
	}
}
