/*
 * Validates service method calls on management entities by choosing checks from the action parsed
 * out of the method name. Field annotations are checked first, and any failure ends the call.
 * Deletes receive a UUID string that is resolved through the repository, edits must match a stored
 * entity by UUID and version, and creates go straight to the custom validator. Deletes and edits
 * that pass their own checks also run the custom validator, whose messages are appended after the
 * service's own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ManagementEntityValidationService extends EntityValidationService {

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Override
    protected List<MessageData> validateDelete(Object object) {

        List<MessageData> violations = new ArrayList<>(4);

        // The delete input must be the entity UUID as a String; null or any other type yields a
        // single invalidInput message showing "null" or its toString().
        if (!(null != object && object instanceof String)) {

            violations = new ArrayList<>(1);
            String objectStr;
            if (object == null) {
                objectStr = "null";
            } else {
                objectStr = object.toString();
            }
            violations.add(new MessageData("VAL.invalidInput", object, new String[]{objectStr}));
            return violations;
        }

        // A fresh RepositoryParam is used here because this method receives no caller-supplied
        // parameter.
        ManagementEntity managementEntity = managementEntityRepository.getObjectByUuid(ManagementEntity.class, (String)object, new RepositoryParam());

        // An unknown UUID is reported with the same invalidInput key as a wrong type, and no
        // custom validation runs.
        if (null == managementEntity) {
            violations = new ArrayList<>(1);
            violations.add(new MessageData("VAL.invalidInput", object, new String[]{(String)object}));
            return violations;
        }

        List<MessageData> customViolations = validateCustomValidator(ActionType.DEL, managementEntity, new RepositoryParam());
        if (null != customViolations && !customViolations.isEmpty()) {
            violations.addAll(customViolations);
        }

        return violations;
    }

    public List<MessageData> validateUpdate(ActionType action, ManagementEntity entity, RepositoryParam repositoryParam) {
        List<MessageData> constraintViolations = new ArrayList<>(4);

        // Without a UUID there is nothing to look up, so the edit is rejected before the
        // repository is touched.
        if (null == entity.getUuid()) {
            constraintViolations.add(new MessageData("VAL.missingUuid"));
            return constraintViolations;
        }

        ManagementEntity modifiedEntity = managementEntityRepository.getObjectByUuid(ManagementEntity.class, entity.getUuid(), repositoryParam);

        if (null == modifiedEntity) {
            // The UUID is HTML-escaped before it goes into the message, while the log line leaves
            // it out entirely.
            String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
            logger.error("Attempting to modify an entity:" + entity.getClass().getSimpleName() + ", using an invalid Uuid");
            constraintViolations.add(new MessageData("VAL.invalidUuid", new String[]{escapedUuid}));
            return constraintViolations;
        }

        // Objects.equals treats two null versions as equal. A mismatch, such as client version 3
        // against stored version 4, is recorded but does not stop the custom checks, so both kinds
        // of message can come back together.
        if (!Objects.equals(entity.getVersion(), modifiedEntity.getVersion())) {
            logger.info("Attempting to modify an entity:" + entity.getClass().getSimpleName() +
                    "/" + entity.getUuid() + ", mismatched version");
            constraintViolations.add(new MessageData("VAL.mismatchedVersion"));
        }

        List<MessageData> customViolations = validateCustomValidator(action, entity, repositoryParam);
        if (null != customViolations && !customViolations.isEmpty()) {
            constraintViolations.addAll(customViolations);
        }

        return constraintViolations;
    }

    @Override
    @Transactional
    public List<MessageData>
    validateMethod(String methodName, Object parentUuid,
                   Object object, ServiceParam serviceParam) {
        // Annotation failures end validation at once, before the method name is even parsed.
        List<MessageData> constraintViolations = validateFieldAnnotations(object);
        if (!constraintViolations.isEmpty()) return constraintViolations;
        ActionType action = methodNameParser.extractMethodActionType(methodName);
        if (action != ActionType.UNDEFINED) {
            if (action == ActionType.DEL) {
                return validateDelete(object);
            } else if (action == ActionType.EDIT) {
                return validateUpdate(action, (ManagementEntity) object, serviceParam);
            } else if (action == ActionType.CREATE) {
                return validateCustomValidator(action, object, serviceParam);
            }
        } else {
            // The returned singleton list is immutable.
            constraintViolations = Collections.singletonList(new MessageData("VAL.invalidMethod", new String[]{methodName}));
        }
        return constraintViolations;
    }
}
