/*
 * Plugs performance tier update jobs into SmartLicenseJobManager by naming
 * PerformanceTierUpdateJobHistory as the record type and building the first record for each job.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateJobHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerformanceTierUpdateJobManager extends SmartLicenseJobManager<PerformanceTierUpdateJobHistory> {

    @Autowired
    public PerformanceTierUpdateJobManager(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    protected Class<PerformanceTierUpdateJobHistory> getJobHistoryType() {
        return PerformanceTierUpdateJobHistory.class;
    }

    /**
     * Stamps the record with the current formatted time, a job name resolved through MessageData,
     * and IN_PROGRESS status. The status key is the same template that PerformanceTierUpdateJob
     * resolves and writes when run starts.
     */
    @Override
    protected PerformanceTierUpdateJobHistory createJobHistoryInstance() {
        PerformanceTierUpdateJobHistory jobHistory = new PerformanceTierUpdateJobHistory();
        jobHistory.setStartDateTime(formattedCurrentDateTime());
        jobHistory.setJobName(new MessageData("Performance Tier Update").getMessage());
        jobHistory.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        jobHistory.setStatusMessage("GENERAL.smartLicensePerformanceTierUpdateJobInProgress");
        return jobHistory;
    }
}
