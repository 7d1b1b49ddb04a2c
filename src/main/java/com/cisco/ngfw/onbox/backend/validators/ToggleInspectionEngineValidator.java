/*
 * Validates a request to create a ToggleInspectionEngine job by adding two checks to those of
 * JobExecutionImmediateValidator. Unless the request sets its bypass flag, the default
 * DeploymentData record must exist and report zero objects waiting to deploy. The most recent
 * JobHistoryToggleInspectionEngine must also not be queued or in progress. The running-job check
 * always runs, so one request can receive both messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.sru.models.JobHistoryToggleInspectionEngine;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToggleInspectionEngineValidator extends JobExecutionImmediateValidator<ToggleInspectionEngine> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ToggleInspectionEngineValidator.class);

  private SnortRepository snortRepository;
  private DeploymentDataRepository deploymentDataRepository;
  private JobHistoryEntityRepository jobHistoryEntityRepository;
  private EntityRepository entityRepository;

  @Autowired
  public ToggleInspectionEngineValidator(
      SnortRepository snortRepository,
      DeploymentDataRepository deploymentDataRepository,
      JobHistoryEntityRepository jobHistoryEntityRepository,
      EntityRepository entityRepository) {
    this.snortRepository = snortRepository;
    this.deploymentDataRepository = deploymentDataRepository;
    this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    this.entityRepository = entityRepository;
  }

  @Override
  protected List<MessageData> validateCreate(ActionType action, ToggleInspectionEngine toggleInspectionEngine, ManagementEntityValidationContext context) {
    // Parent violations come first and this validator's own messages are appended after them, so
    // the list the parent returned is the one handed back.
    List<MessageData> violations = super.validateCreate(action, toggleInspectionEngine, context);
    List<MessageData> snortViolations = validate(toggleInspectionEngine);
    if (CollectionUtils.isNotEmpty(snortViolations)) {
            violations.addAll(snortViolations);
        }
    return violations;
  }

  private List<MessageData> validate(ToggleInspectionEngine toggleInspectionEngine) {

    ArrayList<MessageData> violations = new ArrayList<>();

            // The bypass flag skips only the pending-deployment check; the running-job check below
            // still applies.
            if (toggleInspectionEngine.getBypassPendingChangeValidation()) {
                LOGGER.info("allowing pending changes for {}",
                        ToggleInspectionEngine.class.getSimpleName());
            } else {
                DeploymentData deploymentData = deploymentDataRepository.getEntity("default", RepositoryParam.internal());

                // Example: a record reporting 3 objects to deploy, or no record at all, yields
                // VAL.snort3MandatoryDeploymentNeeded; only a count of exactly 0 passes.
                if (Objects.isNull(deploymentData) || deploymentData.getNumberOfObjectsToDeploy() != 0) {
                    LOGGER.error("Before switch SNORT version, any pending changes need to be deployed");
                    violations.add(new MessageData("VAL.snort3MandatoryDeploymentNeeded",
                            new String[] {}));
                }
            }

    // When no job history exists, the Optional collapses to a null status, which matches neither
    // value below, so a first-ever switch passes this check.
    JobHistoryEntity.JobHistoryStatus actualJobStatus =
        Optional.ofNullable(
                jobHistoryEntityRepository.findLatestJobHistory(JobHistoryToggleInspectionEngine.class))
            .map(JobHistoryEntity::getStatus)
            .orElse(null);
    // Only QUEUED and IN_PROGRESS block; any other status of the latest job lets a new switch be
    // requested.
    if (actualJobStatus == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS
        || actualJobStatus == JobHistoryEntity.JobHistoryStatus.QUEUED) {
      LOGGER.error("Another Snort Version Switching task is running.");
      violations.add(
          new MessageData("VAL.snort3AnotherProcessRunning", new String[] {}));
    }
    return violations;
  }
}
