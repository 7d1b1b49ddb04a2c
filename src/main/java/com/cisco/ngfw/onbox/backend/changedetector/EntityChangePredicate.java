package com.cisco.ngfw.onbox.backend.changedetector;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.annotation.Nullable;

/**
 * Predicate to check if an entity has changed between its original value and an updated value.
 **/
@FunctionalInterface
public interface EntityChangePredicate<T extends ConfigEntity> {

    /**
     * Checks if the old and new value match
     *
     * @param updatedEntity
     *            the updated entity to test
     * @param originalEntity
     *            the original entity
     *
     * @return true if entities match fields predicate, false otherwise
     * */
    boolean matches(T updatedEntity, @Nullable T originalEntity);

    /**
     * Creates a new entity field change predicate that is the short-circuiting logical OR of this predicate and the
     * supplied predicate.
     *
     * @param other
     *            the predicate to be joined in logical OR.
     *
     * @return the composed predicate.
     */
    default EntityChangePredicate<T> or(EntityChangePredicate<T> other) {
        // The other predicate is evaluated only when this one returns false, so it must accept a
        // null original entity just as this one does.
        return (updatedEntity, originalEntity) ->
                this.matches(updatedEntity, originalEntity) || other.matches(updatedEntity, originalEntity);
    }
}
