/*
 * Validates create, update and delete of the SmartAgentConnection entity, of which the system
 * keeps at most one. Each action first requires that no licensing job is running, and otherwise
 * returns only the job validator's messages. Create runs type-specific preconditions plus a tier
 * check. Update either hands a tier-only change to PerformanceTierUpdateValidator or allows
 * changes only when the stored connection is EVALUATION. Delete guards an active PLR reservation,
 * with the registration state taken from the SmartAgentStatus singleton.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.PerformanceTierRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartAgentConnectionValidator extends ManagementEntityValidator<SmartAgentConnection> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final ManagementEntityRepository managementEntityRepository;
    private final PerformanceTierRepository performanceTierRepository;
    private final PlatformUtils platformUtils;
    private final SmartLicenseJobValidator licenseJobValidator;
    private final PerformanceTierUpdateValidator performanceTierUpdateValidator;

    @Autowired
    public SmartAgentConnectionValidator(final ManagementEntityRepository managementEntityRepository,
                                         final PerformanceTierRepository performanceTierRepository,
                                         final PlatformUtils platformUtils,
                                         final SmartLicenseJobValidator licenseJobValidator,
                                         final PerformanceTierUpdateValidator performanceTierUpdateValidator) {
        this.managementEntityRepository = managementEntityRepository;
        this.performanceTierRepository = performanceTierRepository;
        this.platformUtils = platformUtils;
        this.licenseJobValidator = licenseJobValidator;
        this.performanceTierUpdateValidator = performanceTierUpdateValidator;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentConnection entity,
                                               ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (!licenseJobValidator.validateLicensingJobIsNotRunning(constraintViolations)) {
            return constraintViolations;
        }

        // Existing connections are read with one reference level and with includeCurrent(false),
        // so the entity under validation is left out and does not count as its own duplicate.
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);
        Collection<SmartAgentConnection> connectionList = context.getAll(SmartAgentConnection.class, contextParam);

        if (!connectionList.isEmpty()) {
            // Only one connection instance is allowed in the system.
            LOGGER.error("Connection object already exists cannot create another one");
            constraintViolations.add(new MessageData("VAL.existingConnection", ActionType.CREATE));
        } else {
            // Only REGISTER, EVALUATION and UNIVERSAL_PLR have type checks. Any other type goes
            // straight to the tier check, which runs whatever the type.
            switch (entity.getConnectionType()) {
                case REGISTER:
                    validateConnectionTypeRegister(entity, constraintViolations);
                    break;
                case EVALUATION:
                    validateEvaluationNotExpired(constraintViolations, context);
                    break;
                case UNIVERSAL_PLR:
                    validateConnectionTypeUniversalPLR(constraintViolations, action);
                    break;
            }
            validatePerformanceTier(entity, constraintViolations);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentConnection entity,
                                               ManagementEntityValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        if (!licenseJobValidator.validateLicensingJobIsNotRunning(constraintViolations)) {
            return constraintViolations;
        }

        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
        // The stored copy is looked up by the incoming UUID under the caller's user name;
        // comparing it with the request decides which branch below applies.
        SmartAgentConnection currentConnection = (SmartAgentConnection) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);

        if (currentConnection == null) {
            LOGGER.error("Unable to modify this connection object as it does not exist.");
            constraintViolations.add(new MessageData("VAL.entityNotFoundWithUuid", ActionType.EDIT));
        } else if (isPerformanceTierUpdateRequest(entity, currentConnection)) {
            constraintViolations.addAll(performanceTierUpdateValidator.validate(entity.getPerformanceTier(),
                    currentConnection.getPerformanceTier()));
        } else if (validateConnectionTypeEval(currentConnection, constraintViolations)) {
            if (entity.getConnectionType().equals(ConnectionType.REGISTER)) {
                validateConnectionTypeRegister(entity, constraintViolations);
            } else if (entity.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
                validateConnectionTypeUniversalPLR(constraintViolations, action);
            }
            validatePerformanceTier(entity, constraintViolations);
        }
        return constraintViolations;
    }

    private boolean isPerformanceTierUpdateRequest(SmartAgentConnection connection, SmartAgentConnection currentConnection) {
        // Objects.equals treats two null tiers as equal, so null to null is not a tier change.
        return Objects.equals(connection.getConnectionType(), currentConnection.getConnectionType())
                && !Objects.equals(connection.getPerformanceTier(), currentConnection.getPerformanceTier());
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentConnection entity,
                                               ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (!licenseJobValidator.validateLicensingJobIsNotRunning(constraintViolations)) {
            return constraintViolations;
        }

        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
        SmartAgentConnection currentConnection = (SmartAgentConnection) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);

        if (currentConnection == null) {
            LOGGER.error("The object does not exist so you cannote delete it.");
            constraintViolations.add(new MessageData("VAL.entityNotFoundWithUuid", ActionType.DEL));
        } else if (entity.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            validateConnectionTypeUniversalPLR(constraintViolations, action);
        }
        return constraintViolations;
    }

    private static void validateEvaluationNotExpired(Collection<MessageData> constraintViolations, ManagementEntityValidationContext context) {

        // Any stored SmartAgentStatus at all adds VAL.evalExpired without its contents being
        // looked at; only an empty collection passes.
        Collection<SmartAgentStatus> statuses = context.getAll(SmartAgentStatus.class, new ContextParam());
        if (!statuses.isEmpty()) {
            constraintViolations.add(new MessageData("VAL.evalExpired"));
        }
    }

    private void validateConnectionTypeRegister(SmartAgentConnection entity,
                                                List<MessageData> constraintViolations) {
        // Only a null token fails; an empty token string passes this check.
        if (entity.getToken() == null) {
            constraintViolations.add(new MessageData("VAL.noToken"));

        }
    }

    private boolean validateConnectionTypeEval(SmartAgentConnection entity,
                                               List<MessageData> constraintViolations) {
        MessageData violationData;
        // The stored connection is checked here, not the request, so every edit of a
        // non-EVALUATION connection that is not a tier-only change is rejected.
        if (!entity.getConnectionType().equals(ConnectionType.EVALUATION)) {
            violationData = new MessageData("VAL.invalidConnectionTypeUpdate", ActionType.EDIT.toString());
            constraintViolations.add(violationData);
            return false;
        }
        return true;

    }

    private void validateConnectionTypeUniversalPLR(List<MessageData> constraintViolations, ActionType action) {
        // The status singleton supplies the registration state for both the create/edit rule and
        // the delete rule below.
        SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);

        if (action.equals(ActionType.CREATE) || action.equals(ActionType.EDIT)) {
            // Create or edit into PLR needs an existing status that is UNREGISTERED or EVAL. A
            // null status or any other state adds VAL.invalidConnectionType.
            if ((status != null)
                    && (status.getRegistrationStatus() == RegistrationStatus.UNREGISTERED
                    || status.getRegistrationStatus().equals(RegistrationStatus.EVAL))) {
                return;
            }
            constraintViolations.add(new MessageData("VAL.invalidConnectionType"));
        } else if (action.equals(ActionType.DEL)) {
            // entity deletion - reserve object edit
            if (status != null) {
                // On delete, a missing status passes, and so does any state other than
                // UNIVERSAL_PLR or PLR_ACTIVATION_IN_PROGRESS; those two states block removing the
                // reservation. Other actions add nothing.
                if ((status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR))
                        || status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
                    constraintViolations.add(new MessageData("VAL.unableToDeletePLRReservation"));
                }
            }
        }
    }

    private void validatePerformanceTier(final SmartAgentConnection entity, final Collection<MessageData> constraintViolations) {
        final String tierUuid = entity.getPerformanceTier();
        // A null or empty tier skips every tier check. A non-empty tier needs a virtual platform
        // and a matching PerformanceTier entity, and failing either adds exactly one message.
        // Unlike the tier-update validator, no identifier skips the lookup here.
        if (!Strings.isNullOrEmpty(tierUuid)) {
            if (platformUtils.isVirtualPlatform()) {
                final PerformanceTier tierEntity = performanceTierRepository.getEntity(tierUuid, RepositoryParam.internal());
                if (tierEntity == null) {
                    constraintViolations.add(new MessageData("VAL.invalidPerformanceTier"));
                }
            } else {
                constraintViolations.add(new MessageData("VAL.performanceTiersNotSupported"));
            }
        }
    }
}
