package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

/**
 * Interface for handling certain CRUD events for the given type of entity.
 * Default implementation are plugged in whenever they can be found for the given type
 * by {@link SmartCLIService}.
 *
 * @param <T> type of the entity to customize CRUD event handling for.
 */
public interface SmartCLIServiceEventHandler<T extends SmartCLIEntity> {
    /**
     * Invoked before creation or update operation is executed on the given entity.
     *
     * @param entity       the entity to create or update.
     * @param serviceParam the service parameters of the operation.
     */
    void beforeWrite(T entity, ServiceParam serviceParam);

    /**
     * Invoked once a read operation is successfully done.
     *
     * @param entity       the successfully read entity.
     * @param serviceParam the service parameters of the operation.
     */
    void afterRead(T entity, ServiceParam serviceParam);
}
