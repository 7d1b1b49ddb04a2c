package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Each method returns the commands for one operation on a single entity; callers store what comes
 * back.
 */
public interface CliGenerator<T extends ConfigEntity> {

    /**
     * Generates the 'create' CLI
     */
    List<CliCommand> generateCreateCliCommands(T entity, DeltaGenContext context);

    /**
     *  Used for deploying entities that already exist on the system
     *
     * @param entity the entity to be updated
     * @param deployedEntity the equivalent of entity that was deployed to device/ is on the system
     */
    List<CliCommand> generateUpdateCliCommands(T entity, T deployedEntity, DeltaGenContext context);

    /**
     * Generates the 'delete' CLI
     */
    List<CliCommand> generateDeleteCliCommands(T entity, DeltaGenContext context);

    /**
     * Returns a new list with all of list1 followed by all of list2; duplicates are kept.
     */
    default List<CliCommand> concatCommands(List<CliCommand> list1, List<CliCommand> list2) {
        return ListUtils.union(list1, list2);
    }
}
