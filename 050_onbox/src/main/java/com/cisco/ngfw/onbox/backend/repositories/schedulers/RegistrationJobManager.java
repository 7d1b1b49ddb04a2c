/*
 * Binds SmartLicenseJobManager to registration job histories by providing the record class and a
 * builder for each job's initial in-progress record.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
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

    /**
     * Gives the base class the class object that matches its type argument.
     */
    @Override
    protected Class<LicenseRegistrationJobHistory> getJobHistoryType() {
        return LicenseRegistrationJobHistory.class;
    }

    /**
     * Builds a fresh record on every call, with a start time from the inherited
     * formattedCurrentDateTime, a job name passed through MessageData, IN_PROGRESS status, and an
     * unresolved status-message key.
     */
    @Override
    protected LicenseRegistrationJobHistory createJobHistoryInstance() {
        LicenseRegistrationJobHistory registrationJob = new LicenseRegistrationJobHistory();
        registrationJob.setStartDateTime(formattedCurrentDateTime());
        registrationJob.setJobName(new MessageData("Cisco Smart Software Manager Registration")
                .getMessage());
        registrationJob.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        registrationJob.setStatusMessage("GENERAL.smartLicenseRegistrationJobInProgress");
        return registrationJob;
    }
}
