/*
 * Tracks smart license registration jobs as LicenseRegistrationJobHistory records; the base class
 * stores, finds and closes them. A new record gets the current time, a fixed job name, IN_PROGRESS
 * status and a status message.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegistrationJobManager extends SmartLicenseJobManager<LicenseRegistrationJobHistory> {

    @Autowired
    public RegistrationJobManager(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    protected Class<LicenseRegistrationJobHistory> getJobHistoryType() {
        return LicenseRegistrationJobHistory.class;
    }

    @Override
    protected LicenseRegistrationJobHistory createJobHistoryInstance() {
        LicenseRegistrationJobHistory registrationJob = new LicenseRegistrationJobHistory();

        registrationJob.setStartDateTime(formattedCurrentDateTime());
        registrationJob.setJobName("Cisco Smart Software Manager Registration");
        // IN_PROGRESS lets isJobInProgress see the job and updateJobHistory close it;
        // updateJobHistory also replaces the message set below.
        registrationJob.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        registrationJob.setStatusMessage("GENERAL.smartLicenseRegistrationJobInProgress");

        return registrationJob;
    }

}
