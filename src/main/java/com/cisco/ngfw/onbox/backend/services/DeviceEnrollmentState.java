/*
 * Answers whether a cloud enrollment or unenrollment job is still pending, based on the latest job
 * history record of that type. A record counts as pending only if its status is QUEUED or
 * IN_PROGRESS.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentJobHistory;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentJobHistory;

import java.util.Optional;

/**
 * A helper class that provides methods for cloud enrollment related job history checks.
 */
public class DeviceEnrollmentState {
    private DeviceEnrollmentState() {
    }

    /**
     * Used by the enrollment-aware delegates to divert an enabling update into a scheduled job.
     */
    public static boolean isEnrollmentScheduled(JobHistoryEntityRepository jobHistoryRepository) {
        return isJobNotCompleted(jobHistoryRepository, CloudEnrollmentJobHistory.class);
    }

    public static boolean isUnenrollmentJobScheduled(JobHistoryEntityRepository repository) {
        return isJobNotCompleted(repository, CloudUnenrollmentJobHistory.class);
    }

    /**
     * A null latest record becomes an empty Optional and yields false, meaning no job has ever
     * run. For example, a latest status of QUEUED yields true, while any status other than QUEUED
     * or IN_PROGRESS yields false.
     */
    private static <T extends JobHistoryEntity> boolean isJobNotCompleted(JobHistoryEntityRepository jobHistoryRepository,
                                                                          Class<T> entityClass) {
        return Optional.ofNullable(jobHistoryRepository.findLatestJobHistory(entityClass))
                .map(JobHistoryEntity::getStatus)
                .filter(DeviceEnrollmentState::isNotCompleted)
                .isPresent();
    }

    /**
     * Reference comparison is sufficient because the statuses are enum constants; a null status
     * yields false.
     */
    private static boolean isNotCompleted(JobHistoryStatus status) {
        return JobHistoryStatus.IN_PROGRESS == status || JobHistoryStatus.QUEUED == status;
    }
}
