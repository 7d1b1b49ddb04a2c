/*
 * Guards creation and update of the single BGPGeneralSettings entity with the static
 * SINGLETON_LOCK, which BGPServiceDelegate also takes. The lock is acquired with tryLock, so a
 * concurrent holder causes an immediate VAL.sameOperationInprogress error instead of a wait.
 * Create runs the passed callable only when no settings entity exists yet. Otherwise it returns
 * the existing entity to internal callers, or throws for REST clients and null params. Update
 * first writes the new router id onto BGP processes that follow the settings, then runs the
 * callable after the lock is released.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BGPGeneralSettingsServiceDelegate implements EntityServiceDelegate<BGPGeneralSettings> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BGPGeneralSettingsServiceDelegate.class);

    /**
     * Because it is static, one lock is shared by all instances and by BGPServiceDelegate. Being
     * reentrant, it lets a thread that already holds it succeed again in tryLock.
     */
    public static final Lock SINGLETON_LOCK = new ReentrantLock();

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public BGPGeneralSettings create(@NotNull Class<BGPGeneralSettings> entityClass, @NotNull BGPGeneralSettings object,
            @NotNull ServiceParam serviceParam, NgfwCallable<BGPGeneralSettings> entityService)
            throws NGFWApplicationException {
        // Lists the settings entities in the caller's repository context. An empty list is the
        // only path on which the callable can create one.
        final EntityList<BGPGeneralSettings> entityList = configurationEntityRepository
                .getAll(BGPGeneralSettings.class, (RepositoryParam) serviceParam);
        if (CollectionUtils.isEmpty(entityList.getEntities())) {
            LOGGER.info("No other BGPGeneralSettings entity exists, proceeding to create one");
            // tryLock returns at once. If another settings or BGP write holds the lock, the
            // request fails instead of queuing.
            boolean lockAcquired = SINGLETON_LOCK.tryLock();
            if (lockAcquired) {
                BGPGeneralSettings newBGPGeneralSettings;
                try {
                    // The lock covers only the callable and is released in finally, so a create
                    // that throws does not leave it held.
                    newBGPGeneralSettings = entityService.call();
                } finally {
                    SINGLETON_LOCK.unlock();
                }
                return newBGPGeneralSettings;
            } else {
                throw new NGFWApplicationException(new ApplicationException("VAL.sameOperationInprogress"));
            }
        } else {
            // An instance already exists: internal requests get the existing one, REST clients get an error.
            if (serviceParam != null && serviceParam.getRequestSource() != RepositoryParam.RequestSourceType.REST_CLIENT) {
                // A null serviceParam also reaches the error branch, because only a non-null param
                // from a non-REST source gets the existing entity back.
                LOGGER.warn("An existing BGP entity instance found, ignoring the current create operation and "
                        + "returning the existing entity since this is an internal operation");
                // This is not a REST Client, a BGPGeneralSettings instance already exists, behave as a No operation.
                return entityList.getEntities().stream().findFirst().orElse(null);
            } else {
                throw new NGFWApplicationException(new ApplicationException("VAL.sameOperationInprogress"));
            }
        }
    }

    @Override
    public BGPGeneralSettings update(@NotNull Class<BGPGeneralSettings> entityClass,
            @NotNull BGPGeneralSettings bgpSetting, @NotNull ServiceParam serviceParam,
            NgfwCallable<BGPGeneralSettings> entityService) throws NGFWApplicationException {
        // Every BGP process is loaded before locking, so each can be checked against the incoming
        // router id.
        final Collection<BGP> allBGPObjects = configurationEntityRepository.getAll(BGP.class, (RepositoryParam) serviceParam)
                .getEntities();
        boolean lockAquired = SINGLETON_LOCK.tryLock();
        if (lockAquired) {
            try {
                String bgpSettingRouterId = bgpSetting.getRouterId();
                for (BGP bgp : allBGPObjects) {
                    String bgpRouterId = bgp.getRouterId();
                    if ((!bgp.getInheritedRouterIdFlag() && !Objects.isNull(bgpRouterId)) ||
                            StringUtils.equals(bgpSettingRouterId, bgpRouterId)) {
                        continue;
                    }
                    bgp.setRouterId(bgpSettingRouterId);
                    // Each changed process is saved inside the loop, so an exception part way
                    // leaves the earlier processes already updated.
                    configurationEntityRepository.update(BGP.class, bgp, (RepositoryParam) serviceParam);
                }
            } finally {
                SINGLETON_LOCK.unlock();
            }
            // The settings update itself runs after unlock, outside the lock.
            return entityService.call();
        } else {
            throw new NGFWApplicationException(new ApplicationException("VAL.sameOperationInprogress"));
        }
    }
}
