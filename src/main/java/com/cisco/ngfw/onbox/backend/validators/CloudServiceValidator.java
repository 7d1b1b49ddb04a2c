/*
 * Validates cloud service settings objects, which exist as one instance per type: they may be
 * edited but not created a second time or deleted. Create and update both lead into a shared
 * check. Unless the request comes from an upgrade import, that check rejects enabling the service
 * while the device is not connected to the cloud, then appends the subclass's own errors from
 * validateState. Delete is always refused.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base validator class for cloud services validators.
 *
 * @param <T> cloud service subclass that is processed by a current validator
 */
abstract class CloudServiceValidator<T extends CloudService> extends ManagementEntityValidator<T>{
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String ENABLE_SERVICE_FIELD_NAME = "enableService";

    /**
     * Package-visible for use by subclasses in this package; here it answers whether the device is
     * connected to the cloud.
     */
    final CloudEnrollmentService enrollmentService;

    CloudServiceValidator(CloudEnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }

    @Override
    protected final  List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context) {
        Class<T> entityClass = (Class<T>)entity.getClass();
        // Looks up stored objects of the entity's runtime class, so each concrete service type is
        // counted separately.
        Collection<T> allEntities = context.getAll(entityClass, new ContextParam());

        // A create is allowed only while no object of that type exists yet; with one stored, the
        // request gets a single invalid-action error and no further checks run.
        if (!CollectionUtils.isEmpty(allEntities)) {
            LOGGER.error("CREATE action is not supported on CloudService object.");
            MessageData errorMessage = newInvalidActionMessage(entity, ActionType.CREATE);
            return Collections.singletonList(errorMessage);
        }

        return validate(entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context) {
        return validate(entity, context);
    }

    /**
     * Every delete gets one invalid-action error naming DEL, whatever the entity holds.
     */
    @Override
    protected final List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context) {
        LOGGER.error("DELETE action is not supported on CloudService object.");
        MessageData errorMessage = newInvalidActionMessage(entity, ActionType.DEL);
        return Collections.singletonList(errorMessage);
    }

    protected abstract List<MessageData> validateState(T entity);

    private List<MessageData> validate(T entity, ManagementEntityValidationContext context) {
        List<MessageData> messages;

        // An upgrade import skips both checks and returns an empty list, so the enrollment service
        // is not queried during an upgrade.
        if (isRequestedByUpgradeImport(context)) {
            LOGGER.info("Validation of cloud services is skipped during upgrade to avoid calls to the SSE Connector");
            messages = Collections.emptyList();
        } else {
            messages = new ArrayList<>();
            messages.addAll(validateEnabledOnlyIfEnrolledInCloud(entity));
            messages.addAll(validateState(entity));
        }

        return messages;
    }

    /**
     * A null context param counts as not an upgrade import; only the UPGRADE_IMPORT_EXPORT source
     * returns true.
     */
    private static boolean isRequestedByUpgradeImport(ManagementEntityValidationContext context) {
        return Optional.ofNullable(context.getParam())
                .map(RepositoryParam::getRequestSource)
                .filter(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT::equals)
                .isPresent();
    }

    private Collection<MessageData> validateEnabledOnlyIfEnrolledInCloud(T service) {
        boolean isEnabledService = service.getEnableService();
        // A disabled service passes without querying the enrollment service; an enabled one fails
        // when not connected, with the error tied to the enableService field.
        if (isEnabledService && !enrollmentService.isConnectedToCloud()) {
            MessageData message = new MessageData("VAL.cloudServiceCannotBeEnabledIfNotEnrolled", ENABLE_SERVICE_FIELD_NAME, service);
            return Collections.singletonList(message);
        }

        return Collections.emptyList();
    }

    /**
     * Builds the shared invalid-action error, passing the action name as its message argument.
     */
    private MessageData newInvalidActionMessage(T entity, ActionType actionType) {
        return new MessageData("VAL.invalidAction", entity, new String[]{actionType.toString()});
    }
}
