/*
 * Specialises the generic SmartLicenseJobManager for deregistration jobs by supplying the
 * LicenseDeregistrationJobHistory type and building the first history record for each job.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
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

    /**
     * Returns the concrete class bound to the base class's type parameter.
     */
    @Override
    protected Class<LicenseDeregistrationJobHistory> getJobHistoryType() {
        return LicenseDeregistrationJobHistory.class;
    }

    /**
     * Each call returns a new record stamped with the current formatted time and marked
     * IN_PROGRESS. The job name is resolved through MessageData, while the status message is
     * stored as the raw template key.
     */
    @Override
    protected LicenseDeregistrationJobHistory createJobHistoryInstance() {
        LicenseDeregistrationJobHistory deregistrationJob = new LicenseDeregistrationJobHistory();
        deregistrationJob.setStartDateTime(formattedCurrentDateTime());
        deregistrationJob.setJobName(new MessageData("Cisco Smart Software License Un-registration")
                .getMessage());
        deregistrationJob.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        deregistrationJob.setStatusMessage("GENERAL.smartLicenseDeregistrationJobInProgress");

        return deregistrationJob;
    }
}
