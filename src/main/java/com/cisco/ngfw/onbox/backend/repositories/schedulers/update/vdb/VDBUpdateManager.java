/*
 * Runs one VDB update job by posting a request event to the Perl updater, then blocking on a
 * one-permit semaphore until receiveEvents reports the outcome or five hours pass. A successful
 * Perl run is reported in two steps. A perl.complete event marks the job in progress, and a later
 * bootstrap.complete event ends the wait. If the job asks for it and the node is single or HA
 * active, bootstrap completion also starts an automatic deployment. The outcome passes from
 * receiveEvents to execute through globalStatusMessage and globalStatusCode.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.vdb;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentScheduleRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.VDbEvent;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.JobHistoryVDBUpdate;
import com.cisco.ngfw.onbox.models.VDBUpdateImmediate;
import com.cisco.ngfw.onbox.models.VDBUpdateManual;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VDBUpdateManager extends ScheduleHandler<JobExecution,JobHistoryVDBUpdate> {
	
	@Autowired
	DeploymentScheduleRepository deploymentScheduledRepository;
	@Autowired
	HAStatusRepository haStatusRepository;
	
	@Autowired
	NGFWEventBus eventBus;
	
	private static Logger logger = LoggerFactory.getLogger(VDBUpdateManager.class);
	private JobExecution scheduledVdbUpdate;
	private Semaphore sem;
	private boolean semAcquired = false;
	private String globalStatusMessage = null;
	private JobHistoryStatus globalStatusCode = null;
	
	
	private static final String VDB_UPDATE_EVENT_RESPONSE = "VDBUpdate event response :";
	private static final String DEFAULT = "default";
	private boolean deployAfterUpdate = false;
	/**
	 * Default parameters for reading the "default" HA status entity.
	 */
	private RepositoryParam param = new RepositoryParam();
	private HAStatus haStatus;
	
	@Subscribe
	public void receiveEvents(VDbEvent vdbEvent)
	{
		// Read on every event, solicited or not, so the deploy decision uses the HA state current
		// at bootstrap completion.
		haStatus = haStatusRepository.getEntity(DEFAULT,param);
		if(semAcquired)
		{
			if ("ngfw.vdb.perl.complete".equals(vdbEvent.getStatus())) {
				int code = vdbEvent.getErrorCode();
				// Success does not release the permit. execute keeps waiting for
				// bootstrap.complete, and the job is shown as in progress meanwhile.
				if (code == BootstrapEvent.SUCCEEDED) {
					logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB COMPLETE");
					logStatusMessage("VAL.vdbBootstrap",JobHistoryStatus.IN_PROGRESS);
				}
				else {
					// Any non-success code ends the wait here. Already installed counts as
					// SUCCESS; a timeout, or any other code n recorded as "VAL.vdbUpdateError_n",
					// counts as FAILED.
					if (code == BootstrapEvent.ALREADY_INSTALLED) {
						logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB ALREADY INSTALL");	
						globalStatusMessage = "VAL.vdbUpdateError_10";
						globalStatusCode = JobHistoryStatus.SUCCESS;
						
					}
					else if (code == BootstrapEvent.OPERATION_TIMED_OUT)
					{
						logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB OPERATION TIMED OUT");
						globalStatusMessage = "VAL.updateTimedOut";
						globalStatusCode = JobHistoryStatus.FAILED;
					} 
					else {
						logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB ERROR");
						globalStatusMessage = "VAL.vdbUpdateError_" + code;
						globalStatusCode = JobHistoryStatus.FAILED;
					}
					sem.release();	
					logger.info("Semaphore released. Available Permits: " + sem.availablePermits());
				}
				logger.debug("Available semaphores" + sem.availablePermits());
			}
			else if ("ngfw.vdb.bootstrap.complete".equals(vdbEvent.getStatus())) {
				logger.info(VDB_UPDATE_EVENT_RESPONSE + " VDB BOOTSTRAP COMPLETE");
				// Only HA active and single nodes deploy. On any other node state the deployment
				// is skipped and the stored status below becomes VAL.vdbUpdateError_14.
				if (deployAfterUpdate) {
					switch (haStatus.getNodeState()) {
					case HA_ACTIVE_NODE:
					case SINGLE_NODE:
						startDeployment(); break;
					default: 
						logger.info("Skipping auto deploy as node is standby"); break;
					}
				} else {
					// Without auto deploy the success entry is logged right away; execute logs the
					// stored VAL.vdbUpdateError_0 status once the wait ends.
					logStatusMessage("VAL.vdbUpdateError_0",JobHistoryStatus.SUCCESS);
				}
				if (semAcquired)
				{
					if (deployAfterUpdate && haStatus.getNodeState() != HANodeState.SINGLE_NODE && haStatus.getNodeState() != HANodeState.HA_ACTIVE_NODE)
					{
						globalStatusMessage = "VAL.vdbUpdateError_14";
						globalStatusCode = JobHistoryStatus.SUCCESS;
						
					} else {
						// Also reached when startDeployment caught an ApplicationException, so a
						// refused deployment still yields SUCCESS with VAL.vdbUpdateError_0.
						globalStatusMessage = "VAL.vdbUpdateError_0";
						globalStatusCode = JobHistoryStatus.SUCCESS;	
					}
					sem.release();	
					logger.info("Semaphore released. Available Permits: " + sem.availablePermits());
				}
			}
		}
		else
		{
			logger.warn("Received response from VDB Perl Updater, no Request was made for this response");
		}
	}
	/**
	 * The job must be non-null and one of VDBUpdateImmediate, VDBUpdateManual or
	 * VDBUpdateSchedule. Any other type reaches the VDBUpdateSchedule cast and throws
	 * ClassCastException, and null throws NullPointerException at isDeployAfterUpdate.
	 */
	public VDBUpdateManager(JobExecution scheduledVdbUpdate) {
		super(scheduledVdbUpdate,JobHistoryVDBUpdate.class);
		this.scheduledVdbUpdate = scheduledVdbUpdate;
		if (this.scheduledVdbUpdate instanceof VDBUpdateImmediate) {
			deployAfterUpdate = ((VDBUpdateImmediate) this.scheduledVdbUpdate).isDeployAfterUpdate();
		}
		else if (this.scheduledVdbUpdate instanceof VDBUpdateManual) {
			deployAfterUpdate = ((VDBUpdateManual) this.scheduledVdbUpdate).isDeployAfterUpdate();
		}
		else {
			deployAfterUpdate = ((VDBUpdateSchedule) this.scheduledVdbUpdate).isDeployAfterUpdate();
		}
	}
	/**
	 * Leaves scheduledVdbUpdate null and deployAfterUpdate false, so no deployment is attempted
	 * and execute posts the start status.
	 */
	public VDBUpdateManager() {
		super();
	}

	@Override
	protected void execute() {
		// Flush data from previous execution
		sem = new Semaphore(1);
		// The semaphore is created before registering on the bus, so receiveEvents never sees the
		// previous run's semaphore.
		logger.info("VDB Update started:" + sem);
		eventBus.register(this);
		try {
			// Start vdb update request
			
			logger.info("Semaphore not acquired yet. Available Permits: " + sem.availablePermits());
			// On the new semaphore this succeeds at once. Holding the permit makes the later
			// tryAcquire wait for receiveEvents.
			semAcquired = sem.tryAcquire(5L, TimeUnit.HOURS);

			if (semAcquired) {
				// Send VDB Update Request to Perl
				String lastSuccessVDBDate = df.format(new Date());
				String uuid = getCurrentJobHistory().getUuid();
				VDbEvent event = new VDbEvent();
				event.setLastSuccessVDBDate(lastSuccessVDBDate);	
				event.setUuid(uuid);
				// Check Manual ondemand case
 				if(scheduledVdbUpdate instanceof VDBUpdateManual)
				{
 					// Only VDBUpdateManual jobs send the manual status; immediate and scheduled
 					// jobs both send update.start.
 					event.setStatus("ngfw.vdb.update.manual");
				}
				else
				{
					event.setStatus("ngfw.vdb.update.start");
				}
				eventBus.post(event);
				
				// waiting for response from the perl VDB updater
				logger.info("Waiting for VDB Updater to complete (" + sem.availablePermits() +")");

				// Succeeds only once receiveEvents releases the permit, either after a failed or
				// already-installed Perl run or after bootstrap completion.
				semAcquired = sem.tryAcquire(5L,
						TimeUnit.HOURS);

				if (semAcquired) {
					logger.info("VDB Updater completed processing.");

				} else {
					logger.error("VDB Updater -  No response received after: 5 hours");
				}

			} else {
				logger.error("VDB Update - Could not acquire Semaphore after waiting for: 5 hours.");
			}
		} catch (InterruptedException e) {
			logger.warn("VDB Update interrupted: " + e.getMessage());
			this.semAcquired = false;
		} finally {
			// Returns the permit taken by the second acquire, leaving the semaphore with one
			// available.
			if(semAcquired)
			{
				sem.release();
			}
			// A timeout, an interruption or a missing stored code all record VAL.updateTimedOut as
			// FAILED.
			if (semAcquired && null != globalStatusCode) {
				logger.info(
						"Updating the final status of the VDBUpdate task to: (" + globalStatusMessage + ":" + globalStatusCode + ")");
				globalStatusMessage = null == globalStatusMessage ? "VAL.taskStatusNotAvailable" : globalStatusMessage;
				logStatusMessage(globalStatusMessage, globalStatusCode);
			} else {
				logger.info(
						"Updating the final status of the VDBUpdate task to: (VAL.updateTimedOut:" + JobHistoryStatus.FAILED + ")");
				logStatusMessage("VAL.updateTimedOut", JobHistoryStatus.FAILED);
			}
		// These steps sit inside finally, so the flag is reset and the manager is unregistered
		// even if an unchecked exception leaves the try block.
		logger.info("Available Semaphore Permits before exiting: " + semAcquired);
		logger.info("Unregistering from event bus");
		this.semAcquired = false;
		eventBus.unregister(this);
		logger.info("VDB Update handling completed");
		}
		
	}
	
	private void startDeployment() {
		logger.info("Triggering an automatic deployment after VDB Update");
		// This local param shadows the field; it carries the job's user and forces the operation.
		RepositoryParam param = new RepositoryParam().userName(scheduledVdbUpdate.getUser()).forceOperation(true);
		try {
			deploymentScheduledRepository.startDeployment("Automatic Deployment (VDB/Rule Update)",
					DeploymentSchedule.DeploymentType.NEW, param);
			logger.info("Successfully scheduled VDB automatic deployment");
		}
		catch(ApplicationException ae)
		{
			// Only ApplicationException is caught, so a refused deployment is logged and the
			// update still ends with a success status.
			logger.error("VDB automatic deployment will not be scheduled:" + ae.getMessage());
		}

		logger.debug("Available semaphore: " + sem.availablePermits());
	}

}
