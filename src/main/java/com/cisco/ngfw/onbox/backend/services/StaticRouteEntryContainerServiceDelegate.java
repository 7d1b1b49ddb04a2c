/*
 * Creates a static route entry container by name, returning an existing one instead of creating a
 * second. When the name is not found, creation runs only while holding one static lock shared by
 * every instance. A request that finds the lock taken fails at once rather than waiting.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StaticRouteEntryContainerServiceDelegate implements EntityServiceDelegate<StaticRouteEntryContainer>
{
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Public and static, so any code taking this lock is serialized with container creation.
     */
    public static final Lock SINGLETON_LOCK = new ReentrantLock();

    @Override
    public StaticRouteEntryContainer create(@NotNull Class<StaticRouteEntryContainer> entityClass, @NotNull StaticRouteEntryContainer object,
                                            @NotNull ServiceParam serviceParam, NgfwCallable<StaticRouteEntryContainer> entityService)
            throws NGFWApplicationException
    {
        final String objName = object.getName();

        // When a container with this name exists, it is returned and entityService is never
        // called.
        StaticRouteEntryContainer srContainer = configurationEntityRepository.getObjectByName(StaticRouteEntryContainer.class, objName, serviceParam);
        if (Objects.isNull(srContainer))
        {
            // There is no object with the given name yet. The lock keeps concurrent requests
            // from creating several containers with the same name.

            boolean lockAcquired = SINGLETON_LOCK.tryLock();

            // tryLock does not wait, so a competing create gets the VAL.sameOperationInprogress
            // error with no message arguments.
            if (!lockAcquired)
                throw new NGFWApplicationException(new ApplicationException("VAL.sameOperationInprogress", new String[0]));
            try
            {
                return entityService.call();
            }
            finally
            {
                // Released in finally, so an exception from entityService.call does not leave the
                // lock held and block later creates.
                SINGLETON_LOCK.unlock();
            }
        }

        return srContainer;
    }
}
