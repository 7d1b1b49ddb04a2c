/*
 * Decides whether a software upgrade may start by checking two conditions in a fixed order: that
 * an initial deployment has already happened, and that no changes are waiting to be deployed. The
 * first failing check chooses one message key, which validate wraps as a single MessageData. When
 * both checks pass it returns an empty list. A failure while counting pending changes is logged
 * and rethrown rather than reported as a message.
 */
package com.cisco.ngfw.onbox.backend.validators.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.backend.validators.UpgradeReadinessValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container build a new validator each time the bean is
 * requested, so no instance is shared between callers.
 */
@Component
@Scope("prototype")
public class DeploymentUpgradeValidator implements UpgradeReadinessValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentUpgradeValidator.class);
    private final PendingChangesAnalyser pendingChangesAnalyser;
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public DeploymentUpgradeValidator(PendingChangesAnalyser pendingChangesAnalyser, ConfigurationEntityRepository configurationEntityRepository) {
        this.pendingChangesAnalyser = pendingChangesAnalyser;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public List<MessageData> validate(final ServiceParam param) {

        Optional<String> templateOptional;

        // The deployment check comes first, so a device that was never deployed reports only the
        // setup message, and the pending-changes analyser is not called at all in that case.
        if (isInitialDeploymentNotCompleted(param)) {
            LOGGER.error("Cannot start an upgrade if initial setup was not performed.");
            templateOptional = Optional.of("VAL.initialDeploymentNotPerformed");
        } else if (isPendingChangesExist()) {
            LOGGER.error("Cannot start an upgrade if there are pending changes.");
            templateOptional = Optional.of("VAL.uncommitedChanges");
        } else {
            templateOptional = Optional.empty();
        }

        // A present key becomes a one-element list and an empty Optional becomes an empty list;
        // for example "VAL.uncommitedChanges" yields
        // [MessageData.forKey("VAL.uncommitedChanges")].
        return templateOptional.map(MessageData::forKey).map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * The count covers only ConfigEntity rows in DEPLOYED state; zero means setup is incomplete.
     * The cast to RepositoryParam throws ClassCastException if the given ServiceParam is not also
     * a RepositoryParam.
     */
    private boolean isInitialDeploymentNotCompleted(ServiceParam param) {
        // If there are "DEPLOYED" entries then the initial setup has already been completed
        return 0L == configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, (RepositoryParam) param);
    }

    private boolean isPendingChangesExist() {
        try {
            // Any count of one or more counts as pending changes; a count of zero lets validate
            // return no messages.
            return 0 < pendingChangesAnalyser.countChangesSinceLastDeployment(null);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Failed to check whether pending changes exist", e);
            // The exception returned by getApplicationException is thrown up through validate, so
            // a failed check aborts validation instead of being treated as no changes.
            throw e.getApplicationException();
        }
    }
}
