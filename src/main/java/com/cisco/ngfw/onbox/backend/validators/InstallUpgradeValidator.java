/*
 * Checks the preconditions for starting an upgrade install. Each check returns a list of
 * MessageData violations, and an empty list means the check passed. The separate public checks
 * look for in-progress jobs in job history, for the upgrade file's database record and its file on
 * disk, for an acceptable file name, and for configuration readiness by running each injected
 * UpgradeReadinessValidator. The methods share no mutable state. validateFileName dereferences its
 * argument, so it needs a file that validateFilePresence has already accepted.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance.
 */
@Component
@Scope("prototype")
public class InstallUpgradeValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallUpgradeValidator.class);

    private final UpgradeFileUtils upgradeFileUtils;
    private final List<UpgradeReadinessValidator> validatorsList;
    private final JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    public InstallUpgradeValidator(
            UpgradeFileUtils upgradeFileUtils,
            List<UpgradeReadinessValidator> validatorsList,
            JobHistoryEntityRepository jobHistoryEntityRepository
    ) {
        this.upgradeFileUtils = upgradeFileUtils;
        // Copying freezes the validator set and its order, so later changes to the injected list
        // have no effect here.
        this.validatorsList = ImmutableList.copyOf(validatorsList);
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    public List<MessageData> validateNoRunningJobs() {
        // Any job still in IN_PROGRESS status blocks the install.
        List<JobHistoryEntity> runningJobs = jobHistoryEntityRepository.findJobHistoryByStatus(
                JobHistoryEntity.class,
                JobHistoryEntity.JobHistoryStatus.IN_PROGRESS,
                RepositoryParam.internal()
        );
        Optional<MessageData> result;

        if (CollectionUtils.isNotEmpty(runningJobs)) {
            // For example, running jobs named A and B give "A, B", which becomes the single
            // expression variable of the message.
            final String runningJobNames = runningJobs
                    .stream()
                    .map(JobHistoryEntity::getJobName)
                    .collect(Collectors.joining(", "));

            LOGGER.warn("Upgrade install cannot be started when there is running jobs: {}", runningJobNames);
            result = Optional.of(MessageData.forKeyWithExpressionVariables("VAL.otherRunningJobCannotTriggerUpgrade",
                    runningJobNames));
        } else {
            result = Optional.empty();
        }

        // Yields at most one message, however many jobs are running.
        return result.map(Collections::singletonList).orElse(Collections.emptyList());
    }

    public List<MessageData> validateFilePresence(@Nullable UpgradeFile upgradeFile) {
        final Optional<String> templateOptional;

        // A null file means there is no database record, and checking it first keeps getPath from
        // being called on null.
        if (upgradeFile == null) {
            LOGGER.warn("Upgrade file was not found in the database");
            templateOptional = Optional.of("VAL.upgradeFileNotFound");
        } else if (isFileAbsentOnDisk(upgradeFile)) {
            LOGGER.warn("Upgrade file {} not found on disk.", upgradeFile.getPath());
            templateOptional = Optional.of("VAL.upgradeFileNotFoundOnDisk");
        } else {
            templateOptional = Optional.empty();
        }

        return templateOptional
                .map(MessageData::forKey)
                .map(Collections::singletonList)
                .orElse(Collections.emptyList());
    }

    public List<MessageData> validateFileName(@NotNull UpgradeFile upgradeFile) {
        // A false result from sanitizeFileName yields exactly one invalid-file message; the
        // argument is dereferenced directly, so it must not be null.
        return upgradeFileUtils.sanitizeFileName(upgradeFile.getUpgradeFileName()) ?
                Collections.emptyList() :
                Collections.singletonList(MessageData.forKey("VAL.invalidSystemUpgradeFile"));
    }

    public List<MessageData> validateConfiguration(ServiceParam param) {
        List<MessageData> result = new ArrayList<>();

        // Every validator runs even after an earlier one reports violations, so the result holds
        // all violations in list order; null or empty results are skipped.
        for (UpgradeReadinessValidator validator : validatorsList) {
            List<MessageData> violations = validator.validate(param);

            if (CollectionUtils.isNotEmpty(violations)) {
                LOGGER.warn("UpgradeInstallValidator '{}' found following violations: {}",
                        validator.getClass().getSimpleName(), Joiner.on(", ").join(violations));
                result.addAll(violations);
            }
        }

        return result;
    }

    private static boolean isFileAbsentOnDisk(UpgradeFile upgradeFile) {
        Path path = Paths.get(upgradeFile.getPath());

        // Only existence is tested, not readability or whether the path is a regular file.
        return !Files.exists(path);
    }
}
