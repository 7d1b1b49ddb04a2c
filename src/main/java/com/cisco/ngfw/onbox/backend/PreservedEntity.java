/*
 * Pairs an entity class with the behavior that imports and clears it, giving the registry one
 * handle per class. importEntity converts a JSON tree into the class using the ObjectMapper the
 * caller supplies, then hands the typed entity to the behavior. deleteAllHandledEntities delegates
 * directly. equals and hashCode use only the class, so two instances with different behaviors for
 * the same class are equal.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Class representing entity which was registered for importing/exporting.
 *
 */
final class PreservedEntity<T extends ManagementEntity> {

    private final Class<T> entityClass;
    private final EntityPreserveBehavior<T> preserveBehavior;

    PreservedEntity(Class<T> entityClass, EntityPreserveBehavior<T> preserveBehavior) {
        Preconditions.checkNotNull(entityClass, preserveBehavior);
        this.entityClass = entityClass;
        this.preserveBehavior = preserveBehavior;
    }

    static <T extends ManagementEntity>
    PreservedEntity<T> withDefaultBehavior(Class<T> entityClass, ManagementEntityRepository repository) {
        DefaultEntityPreserveBehavior<T> behavior = new DefaultEntityPreserveBehavior<>(entityClass, repository);
        return new PreservedEntity<>(entityClass, behavior);
    }

    Class<T> entityClass() {
        return entityClass;
    }

    void importEntity(JsonNode entityJson, ObjectMapper objectMapper) throws JsonProcessingException {
        // The target type comes from entityClass. A JSON node that cannot be bound to it throws
        // JsonProcessingException before the behavior is called.
        T entity = objectMapper.treeToValue(entityJson, entityClass());
        preserveBehavior.importEntity(entity);
    }

    void deleteAllHandledEntities() {
        preserveBehavior.deleteAllHandledEntities();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreservedEntity<?> that = (PreservedEntity<?>) o;
        // The behavior is deliberately ignored here, which lets the registry's duplicate check
        // work per class.
        return entityClass.equals(that.entityClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityClass);
    }
}
