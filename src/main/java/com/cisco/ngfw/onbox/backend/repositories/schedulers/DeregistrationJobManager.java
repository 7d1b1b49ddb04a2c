/*
 * Tracks license deregistration jobs as LicenseDeregistrationJobHistory records, using the base
 * class for storage, lookup and closing. Each new record starts with the current time, a fixed job
 * name and an IN_PROGRESS status.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseDeregistrationJobHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeregistrationJobManager extends SmartLicenseJobManager<LicenseDeregistrationJobHistory> {

    @Autowired
    public DeregistrationJobManager(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    protected Class<LicenseDeregistrationJobHistory> getJobHistoryType() {
        return LicenseDeregistrationJobHistory.class;
    }

    @Override
    protected LicenseDeregistrationJobHistory createJobHistoryInstance() {
        LicenseDeregistrationJobHistory deregistrationJob = new LicenseDeregistrationJobHistory();

        deregistrationJob.setStartDateTime(formattedCurrentDateTime());
        deregistrationJob.setJobName("Cisco Smart Software License Un-registration");
        // Must start IN_PROGRESS, because the base class finds the open job by that status when it
        // checks or closes it.
        deregistrationJob.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        deregistrationJob.setStatusMessage("GENERAL.smartLicenseDeregistrationJobInProgress");

        return deregistrationJob;
    }
}
