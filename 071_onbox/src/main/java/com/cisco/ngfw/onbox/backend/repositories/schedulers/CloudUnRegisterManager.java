package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImpl;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.models.CloudUnregisterImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.CloudUnregisterJobHistory;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that unregisters Cloud Services first and Smart Licensing second, recording each stage in
 * the job history.
 */
public class CloudUnRegisterManager extends ScheduleHandler<CloudUnregisterImmediate, CloudUnregisterJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudUnRegisterManager.class);

    @Autowired
    private CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    private SmartAgentManagerImpl smartAgentManager;

    public CloudUnRegisterManager(final JobExecution cloudUnRegister) {
        super(cloudUnRegister, CloudUnregisterJobHistory.class);
    }

    @Override
    protected void execute() {
        LOGGER.info("Smart License and Cloud Services unregister task started at " + DateTime.now().toString());
        logStatusMessage("Cloud Services un-registration is in progress", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        // Smart License cleanup runs only after Cloud Services unregistration succeeds; on failure
        // the job ends as FAILED and the smart agent connection is left untouched.
        if (cloudManagementManagerUtils.unregisterSSE()) {
            logStatusMessage("Smart License un-registration is in progress", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
            // A fresh, empty RepositoryParam is passed, so the cleanup carries no user name or
            // client-request flag from this job.
            smartAgentManager.cleanSmartAgentConnection(new RepositoryParam<>());
            updateStatus("Successfully unregistered", JobHistoryEntity.JobHistoryStatus.SUCCESS);
        } else {
            LOGGER.error("Cloud Services un-registration failed.");
            updateStatus("Cloud Services un-registration failed", JobHistoryEntity.JobHistoryStatus.FAILED);
        }
    }

    /**
     * Writes the same text to the application log and to the job history entry.
     */
    private void updateStatus(final String info, final JobHistoryEntity.JobHistoryStatus status) {
        LOGGER.info(info);
        logStatusMessage(info, status);
    }
}
