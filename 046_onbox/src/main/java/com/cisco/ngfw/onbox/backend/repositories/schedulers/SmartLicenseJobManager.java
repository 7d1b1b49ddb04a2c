/*
 * Keeps a history record of one kind of smart-licensing job, which subclasses pick by supplying
 * the entity class and a new starting instance. The expected order is trackJobStatus to store a
 * fresh record, then updateJobHistory to close it with an end time and final status. Both the
 * check and the update find the open job by scanning every stored record of that class for the
 * IN_PROGRESS status, so the repository is the only shared state.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SmartLicenseJobManager<T extends JobHistoryEntity> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityRepository managementEntityRepository;


    SmartLicenseJobManager(final ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    /**
     * True when at least one stored record of this job type is still IN_PROGRESS.
     */
    public boolean isJobInProgress() {
        final Optional<T> jobHistory = getInProgressJobHistory();
        return jobHistory.isPresent();
    }

    public void trackJobStatus() {
        LOGGER.info("'{}' job history created at '{}'", getJobHistoryType().getSimpleName(), DateTime.now().toString());

        T job = createJobHistoryInstance();
        // The created record carries whatever status createJobHistoryInstance set, and later
        // lookups only see it if that status is IN_PROGRESS.
        managementEntityRepository.create(getJobHistoryType(), job, new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL));
    }

    public void updateJobHistory(JobHistoryEntity.JobHistoryStatus jobHistoryStatus, String statusMessage) {
        // Only the first IN_PROGRESS record the repository returns is closed; if none exists,
        // nothing is stored and a warning is logged.
        final Optional<T> optionalJob = getInProgressJobHistory();

        if (optionalJob.isPresent()) {
            final T job = optionalJob.get();
            LOGGER.info("Updating '{}' job history from '{} ({})' to '{} ({})' state",
                    getJobHistoryType().getSimpleName(), job.getStatus(), job.getStatusMessage(), jobHistoryStatus, statusMessage);
            job.setEndDateTime(formattedCurrentDateTime());
            job.setStatus(jobHistoryStatus);
            job.setStatusMessage(statusMessage);
            managementEntityRepository.update(getJobHistoryType(), job, new RepositoryParam());
        } else {
            LOGGER.warn("Cannot update '{}' job history with '{} ({})' status. There are no jobs of the requested type found in '{}' state.",
                    getJobHistoryType().getSimpleName(), jobHistoryStatus, statusMessage, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        }
    }

    public Optional<T> getInProgressJobHistory() {
        // Loads every record of the type and filters in memory, so the cost grows with the stored
        // history.
        return managementEntityRepository.getAllObjects(getJobHistoryType(), new RepositoryParam())
                .stream()
                .filter(jobHistory -> jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS)
                .findFirst();
    }

    protected abstract Class<T> getJobHistoryType();

    protected abstract T createJobHistoryInstance();

    String formattedCurrentDateTime() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; X adds the
        // zone offset, such as Z or +02, in the JVM's default zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        // DateFormat.format(Object) treats the Long as epoch milliseconds.
        return format.format(System.currentTimeMillis());
    }

}
