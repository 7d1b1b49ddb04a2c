/*
 * Base class for tracking one kind of smart-license job as JobHistoryEntity records in the
 * management repository. A subclass names the record type and builds a fresh record, and
 * trackJobStatus stores that record. The first stored record with status IN_PROGRESS is the one
 * that isJobInProgress and the status-only updateJobHistory act on. An update stamps an end time,
 * status and message, then writes the record back.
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

public abstract class SmartLicenseJobManager <T extends JobHistoryEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Package-private, so subclasses must live in this package.
     */
    SmartLicenseJobManager(ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    public boolean isJobInProgress() {
        Optional<T> jobHistory = getInProgressJobHistory();
        return jobHistory.isPresent();
    }

    public void trackJobStatus() {
        LOGGER.info("'{}' job history created at '{}'", getJobHistoryType().getSimpleName(), DateTime.now().toString());
        // No check for an existing in-progress record is made here. The initial status comes from
        // createJobHistoryInstance.
        T job = createJobHistoryInstance();
        managementEntityRepository.create(getJobHistoryType(), job, new RepositoryParam()
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL));
    }

    public void updateJobHistory(JobHistoryEntity.JobHistoryStatus jobHistoryStatus, String statusMessage) {
        Optional<T> optionalJob = getInProgressJobHistory();
        // When nothing is in progress, the update is dropped with a warning instead of failing.
        if (optionalJob.isPresent()) {
            T job = optionalJob.get();
            updateJobHistory(job, jobHistoryStatus, statusMessage);
        } else {
            LOGGER.warn("Cannot update '{}' job history with '{} ({})' status. There are no jobs of the requested type found in '{}' state.",
                    getJobHistoryType().getSimpleName(), jobHistoryStatus, statusMessage, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        }
    }

    public void updateJobHistory(T job, JobHistoryEntity.JobHistoryStatus newStatus, String newMessage) {
        LOGGER.info("Updating '{}' job history from '{} ({})' to '{} ({})' state",
                getJobHistoryType().getSimpleName(), job.getStatus(), job.getStatusMessage(), newStatus, newMessage);
        job.setEndDateTime(formattedCurrentDateTime());
        job.setStatus(newStatus);
        job.setStatusMessage(newMessage);
        managementEntityRepository.update(getJobHistoryType(), job, new RepositoryParam());
    }

    public Optional<T> getInProgressJobHistory() {
        // Loads every record of the type and picks the first IN_PROGRESS one in the repository's
        // iteration order. If several are in progress, only that one is seen.
        return managementEntityRepository.getAllObjects(getJobHistoryType(), new RepositoryParam()).stream()
                .filter(jobHistory -> jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS)
                .findFirst();
    }

    public T getJobHistory(String uuid) {
        return managementEntityRepository.getObjectByUuid(getJobHistoryType(), uuid, RepositoryParam.internal());
    }

    protected abstract Class<T> getJobHistoryType();

    protected abstract T createJobHistoryInstance();

    String formattedCurrentDateTime() {
        // X prints the zone offset in ISO 8601 form, such as Z or +05. A fresh formatter per call
        // keeps one SimpleDateFormat, which is not thread-safe, from being shared. format accepts
        // the Long millis as a Number.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        return format.format(System.currentTimeMillis());
    }


}
