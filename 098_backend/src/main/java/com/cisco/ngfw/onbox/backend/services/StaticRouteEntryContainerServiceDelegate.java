/*
 * Creates a static route container only when none with the given name exists yet, and returns the
 * existing one otherwise. Creation runs under a process-wide lock that is tried without waiting. A
 * concurrent create therefore fails fast with an in-progress error instead of blocking.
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
     * Static, so one lock is shared by every instance of this bean. Because it is a ReentrantLock,
     * tryLock still succeeds for a thread that already holds it.
     */
    public static final Lock SINGLETON_LOCK = new ReentrantLock();

    @Override
    public StaticRouteEntryContainer create(@NotNull Class<StaticRouteEntryContainer> entityClass,
            @NotNull StaticRouteEntryContainer object, @NotNull ServiceParam serviceParam,
            NgfwCallable<StaticRouteEntryContainer> entityService) throws NGFWApplicationException
    {
        StaticRouteEntryContainer srContainer = null;
        String objName = object.getName();
        // get entity by name
        srContainer = configurationEntityRepository.getObjectByName(StaticRouteEntryContainer.class, objName,
                serviceParam);

        // check whether static route container is present OR not
        // return it if present again if not create one
        if (Objects.isNull(srContainer))
        {
            // try to lock static route container for creating it
            boolean lockAcquired = SINGLETON_LOCK.tryLock();
            // tryLock does not wait: if another thread holds the lock, the caller gets an
            // application error right away rather than queuing behind it.
            if (!lockAcquired)
            {
                throw new NGFWApplicationException(
                        new ApplicationException("VAL.sameOperationInprogress", new String[0]));
            }

            // The finally block releases the lock even when the callable throws, so a failed
            // create cannot leave every later create rejected.
            try
            {
                srContainer = entityService.call();
            }
            finally
            {
                // unlock it.
                SINGLETON_LOCK.unlock();
            }
        }

        // Either the container found by name, or whatever the delegated callable produced.
        return srContainer;
    }

}
