package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;

/**
 * Subclasses are instantiated by PostCliDelegateFactory, which scans this package by reflection. A
 * concrete subclass therefore needs to live in or under this package.
 */
public abstract class PostCliDelegate<T extends ConfigEntity> {

    /**
     * Abstract class implemented by every component that allows to generate and append additional commands after <code>CREATE</code>, <code>UPDATE</code>
     * and <code>DELETE</code> operations are performed on entity acceptable by {@code this}.
     * <p>
     * Subclasses shouldn't generate and return CLI commands. They should only generate {@code
     * CliCommandContainer}s which will describe which {@code ConfigEntity} have commands to be generated for and
     * attach extra commands.
     */

    /**
     * Used for generating and appending commands after {@code ConfigurationEntity} is created.
     *
     * @param newEntity {@code ConfigurationEntity} that was created.
     * @param context current cli generation context
     * @return CLI commands that should be appended after create command(s). May be either {@code null} or empty list
     *     if there are not commands to be appended
     */
    public abstract List<CliCommandContainer> getPostCreateCommands(T newEntity, CrudDeltaGenContext context);

    /**
     * Used for generating and appending commands after {@code ConfigurationEntity} is updated.
     *
     * @param oldEntity {@code ConfigurationEntity} as before it's update
     * @param newEntity {@code ConfigurationEntity} as it's after update
     * @param context current cli generation context
     * @return CLI commands that should be appended after update command(s). May be either {@code null} or empty list
     *     if there are not commands to be appended
     */
    public abstract List<CliCommandContainer> getPostUpdateCommands(T oldEntity, T newEntity, CrudDeltaGenContext context);

    /**
     * Used for generating and appending commands after {@code ConfigurationEntity} is deleted.
     *
     * @param entity {@code ConfigurationEntity} that is deleted.
     * @param context current cli generation context
     * @return CLI commands that should be appended after delete command(s). May be either {@code null} or empty list
     *     if there are not commands to be appended
     */
    public abstract List<CliCommandContainer> getPostDeleteCommands(T entity, CrudDeltaGenContext context);

    /**
     * Used to determine on which entities operations this generator should be executed.
     *
     * @return List of classes of entities that may call methods that are defined in this class.
     */
    public abstract List<Class<? extends T>> acceptsEntityTypes();

}
