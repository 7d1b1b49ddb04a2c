/*
 * Declares create, update and delete hooks for an entity, each taking the entity's class, the
 * entity itself and optional extra arguments that implementations interpret.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

@Component
public interface NGFWSyncer {

    <T extends Entity> void create(@NotNull Class<T> entityClass, @NotNull T entity, Object... args);

    <T extends Entity> void update(@NotNull Class<T> entityClass, @NotNull T entity, Object... args);

    <T extends Entity> void delete(@NotNull Class<T> entityClass, @NotNull T entity, Object... args);

}
