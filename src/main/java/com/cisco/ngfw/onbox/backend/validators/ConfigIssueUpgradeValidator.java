/*
 * Reports a config-error message for an upgrade readiness check. It reads the "default" deployment
 * data and config issue entities, and returns one "VAL.ConfigErrors" message only when the
 * deployment is flagged with a config error and at least one stored issue has type ERROR.
 * Otherwise it returns an empty list. Prototype scope gives each injection point its own instance.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigIssueRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.DeploymentData;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The UpgradeReadinessValidator which reports an error if the deployment data is flagged with config errors
 * and the config issues contain at least one error.
 */
@Component
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ConfigIssueUpgradeValidator implements UpgradeReadinessValidator{

    /**
     * The same key is used for both repository lookups.
     */
    private static final String DEFAULT = "default";
    private final DeploymentDataRepository deploymentDataRepository;
    private final ConfigIssueRepository configIssueRepository;

    @Autowired
    public ConfigIssueUpgradeValidator(DeploymentDataRepository deploymentDataRepository, ConfigIssueRepository configIssueRepository){
        this.deploymentDataRepository = deploymentDataRepository;
        this.configIssueRepository = configIssueRepository;
    }

    @Override
    public List<MessageData> validate(ServiceParam param) {
        // The param must be a RepositoryParam, or the cast throws ClassCastException.
        DeploymentData deploymentData = deploymentDataRepository.getEntity(DEFAULT, (RepositoryParam) param);
        // A null entity yields an empty list. The filters run in order, so the issue repository is
        // queried only when the flag is true.
        return Optional.ofNullable(deploymentData)
                       .filter(DeploymentData::getConfigError)
                       .filter(d -> isConfigErrorsExist(param))
                       .map(c -> Collections.singletonList(MessageData.forKey("VAL.ConfigErrors")))
                       .orElse(Collections.emptyList());

    }

    private boolean isConfigErrorsExist(ServiceParam param) {
        // Only ERROR entries are counted. Calling ERROR::equals on the constant also skips null
        // error types without throwing.
        long errorsCount = configIssueRepository.getEntity(DEFAULT, (RepositoryParam) param)
                .getConfigIssueMessages()
                .stream()
                .map(ConfigIssueMessage::getErrorType)
                .filter(ConfigIssueMessageType.ERROR::equals)
                .count();
        // True for one or more errors, so warnings alone never block the upgrade.
        return 0L < errorsCount;
    }
}
