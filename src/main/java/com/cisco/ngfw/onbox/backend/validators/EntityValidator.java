package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base class for Entity Validators
 */
public abstract class EntityValidator<T extends Entity, S extends BaseValidationContext> {

    private static Logger logger = LoggerFactory.getLogger(EntityValidator.class);

    @Transactional(readOnly=true)
    protected abstract List<MessageData> validateCreate(ActionType action, T entity, S context);

    @Transactional(readOnly=true)
    protected abstract List<MessageData> validateUpdate(ActionType action, T entity, S context);

    @Transactional(readOnly=true)
    protected List<MessageData> validateImport(ActionType action, T entity, S context) {
        // By default an import is validated exactly like an update.
        return validateUpdate(action, entity, context);
    };


    protected abstract List<MessageData> validateDelete(ActionType action, T entity, S context);

    protected abstract List<MessageData> validateEntity(ActionType action, T entity, S context);

    /**
     * Performs no reference checks and always returns an empty list.
     */
    @Deprecated
    protected List<MessageData> checkReferencedEntities(ActionType action, T entity, S context) {
        List<MessageData> messages = new ArrayList<>(1);
        return messages;

    }

    /**
     * Collects the entity references held by a nested entity.
     */
    private void checkReferencesInNestedEntity(T entity, NestedEntity thisNestedEntity, S context, List<MessageData> messages, List<Object> entitiesToCheck, Set<Long> nodeIdsVisited, Set<NestedEntity> nestedEntitiesVisited) throws IllegalArgumentException, IllegalAccessException {
        collectEntityReferences(thisNestedEntity, entitiesToCheck);
    }

    /**
     * Reports an un-persisted referenced entity and collects its own references.
     */
    private void checkReferencesInEntity(T entity, Entity thisEntity, S context, List<MessageData> messages, List<Object> entitiesToCheck, Set<Long> nodeIdsVisited, Set<NestedEntity> nestedEntitiesVisited) throws IllegalArgumentException, IllegalAccessException {
        // The root entity is excluded, because it may itself still be unsaved.
        if (entity != thisEntity) {
            // A null nodeId marks a referenced entity that has not been persisted yet.
            if (thisEntity.getNodeId() == null) {
                logger.error("Entity {} contains an un-persisted external reference of type {}: {}", entity.toString(), thisEntity.getClass().getName(), thisEntity.toString());
                MessageData violationData = new MessageData("VAL.unpersistedReferenceTarget", entity.toString(), thisEntity.toString());
                messages.add(violationData);
            }
        }
        collectEntityReferences(thisEntity, entitiesToCheck);

    }

    /**
     * Helper method that gathers references to entities or nested entities from
     * entity, and adds them to the list of objects that should be recursively
     * checked.
     */
    private void collectEntityReferences(Object thisEntity, List<Object> entitiesToCheck) throws IllegalArgumentException, IllegalAccessException {
        Class<?> clzz = thisEntity.getClass();
        // Walking up the superclass chain picks up inherited fields, since getDeclaredFields
        // returns only the fields of one class.
        while (clzz != null) {
            Field[] fields = clzz.getDeclaredFields();
            for (Field field : fields) {
                // setAccessible is needed to read private fields. It may throw if a security
                // manager or module rules forbid it.
                field.setAccessible(true);
                Object value = field.get(thisEntity);
                if (value != null) {

                    if (value instanceof Collection) {
                        // Only direct collection elements are collected. Maps and arrays are not
                        // scanned.
                        for (Object val : ((Collection) value)) {
                            if ((val != null) && ((val instanceof NestedEntity) || (val instanceof ManagementEntity) || (val instanceof ConfigEntity))) {
                                //If this is a Collection of NestedEntities or Entities (as we are after),
                                //then store them in order to check that they have node ids (are persisted).
                                entitiesToCheck.add(val);
                            }
                        }
                    } else if ((value instanceof NestedEntity) || (value instanceof ManagementEntity) || (value instanceof ConfigEntity)) {
                        entitiesToCheck.add(value);
                    }

                }
            }
            clzz = clzz.getSuperclass();
        }
    }


}
