package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseJobHistory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that tells callers whether any license job is queued or in progress, so a licensing
 * operation is not started while another is still pending.
 */
@Component
public class SmartLicenseJobValidator {

    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public SmartLicenseJobValidator(final ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    /**
     * Checks if any kind of licensing job is in progress and add reason why validation fails
     * @param constraintViolations list sent along with constraint exception for front-end if
     *                             any such call was made. It is used to collect list of constraint
     *                             violations which a method call has
     *
     * @return true if no smart licensing job is queued or in progress. false, otherwise
     */
    public boolean validateLicensingJobIsNotRunning(final List<MessageData> constraintViolations) {
        // Every queued or in-progress job adds its own violation, so two running jobs add two
        // messages carrying their job names.
        final Collection<LicenseJobHistory> runningJobs = getRunningOrQueuedJobs();
        runningJobs.forEach(job -> constraintViolations.add(new MessageData(
                SmartLicensingMessageTemplateNames.VAL_LICENSING_JOB_IN_PROGRESS, new String[]{
                job.getJobName()})));

        // The result only reflects whether the query found jobs; violations already in the list
        // before the call do not affect it.
        return runningJobs.isEmpty();
    }

    /**
     * Check if any smart licensing job is in progress.
     *
     * @return true if any smart licensing job is in progress. false, otherwise
     */
    public boolean isLicensingJobRunning() {
        // Queued jobs count as running here too, since both statuses come from the same query.
        return !getRunningOrQueuedJobs().isEmpty();
    }

    /**
     * Get queued or in progress smart licensing job
     *
     * @return list of running, queued smart licensing jobs
     */
    private Collection<LicenseJobHistory> getRunningOrQueuedJobs() {
        // The query matches the "status" property against either QUEUED or IN_PROGRESS; any other
        // status is left out.
        final Collection<LicenseJobHistory> jobs = managementEntityRepository.getAllByPropertyValues(
                LicenseJobHistory.class, "status",
                new JobHistoryEntity.JobHistoryStatus[]{JobHistoryEntity.JobHistoryStatus.QUEUED,
                        JobHistoryEntity.JobHistoryStatus.IN_PROGRESS}, new RepositoryParam());

        // A null result from the repository becomes an empty list, so callers can iterate and call
        // isEmpty without a null check.
        return jobs == null ? Collections.emptyList() : jobs;
    }
}
