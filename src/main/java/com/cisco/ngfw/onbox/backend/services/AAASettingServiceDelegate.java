/*
 * Wraps each AAASetting read and write so registered event listeners run around the actual
 * operation. Each method receives the real work as an NgfwCallable: it calls every listener's pre
 * hook, invokes the callable, then calls every post hook and returns the callable's result. Read
 * hooks get the fetched entities, while write hooks get the entity and its action type. The
 * listener list is the only shared state, and an exception from the callable skips the post hooks.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service Delegate for CRUD operations on {@link AAASetting} entity
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AAASettingServiceDelegate implements EntityServiceDelegate<AAASetting> {

    /**
     * Used only by delete, to load the entity before it is removed.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Spring injects every AAASettingEventListener bean; with required=false and no such beans the
     * field keeps this empty list, so every forEach below simply does nothing.
     */
    @Autowired(required = false)
    List<AAASettingEventListener> aaaSettingEventListenerList = Collections.emptyList();

    @Autowired
    public AAASettingServiceDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public AAASetting getObjectByUuid(@NotNull Class<AAASetting> entityClass, @NotEmpty String uuid,
                                      @NotNull ServiceParam param, NgfwCallable<AAASetting> entityService)
                          throws NGFWApplicationException {

        // Listeners are notified in list order; if the callable throws, the exception propagates
        // and no post-read hook runs.
        aaaSettingEventListenerList.forEach(s -> s.onPreRead(param));
        AAASetting aaaSetting = entityService.call();
        // The single result is wrapped in a one-element list so onPostRead receives the same
        // collection shape that getAll supplies.
        aaaSettingEventListenerList.forEach(s -> s.onPostRead(Collections.singletonList(aaaSetting), param));
        return aaaSetting;
    }

    @Override
    public AAASetting getObjectByName(Class<AAASetting> entityClass,  String name, ServiceParam param,
                                      NgfwCallable<AAASetting> entityService) throws NGFWApplicationException {
        aaaSettingEventListenerList.forEach(s -> s.onPreRead(param));
        AAASetting aaaSetting = entityService.call();
        aaaSettingEventListenerList.forEach(s -> s.onPostRead(Collections.singletonList(aaaSetting), param));
        return aaaSetting;
    }

    public EntityList<AAASetting> getAll(@NotNull Class<AAASetting> entityClass, Collection<String> sortBy,
                                         Long skip, Long limit, @NotNull ServiceParam serviceParam,
                                         NgfwCallable<EntityList<AAASetting>> entityService)
                                 throws NGFWApplicationException {

        aaaSettingEventListenerList.forEach(s -> s.onPreRead(serviceParam));
        EntityList<AAASetting> aaaSetting = entityService.call();
        // Listeners get the page's entity collection, not the EntityList wrapper, so any paging
        // details on the wrapper are not passed to them.
        aaaSettingEventListenerList.forEach(s -> s.onPostRead(aaaSetting.getEntities(), serviceParam));
        return aaaSetting;
    }

    @Override
    public AAASetting create(@NotNull Class<AAASetting> entityClass, @NotNull AAASetting object,
                            @NotNull ServiceParam serviceParam, NgfwCallable<AAASetting> entityService)
                         throws NGFWApplicationException {
        aaaSettingEventListenerList.forEach(s -> s.onPreWrite(object, ActionType.CREATE, serviceParam));
        AAASetting aaaSetting = entityService.call();
        // Post-write hooks receive the object passed in, not the aaaSetting returned by the
        // callable.
        aaaSettingEventListenerList.forEach(s -> s.onPostWrite(object, ActionType.CREATE, serviceParam));
        return aaaSetting;
    }

    @Override
    public AAASetting update(@NotNull Class<AAASetting> entityClass, @NotNull AAASetting object,
                            @NotNull ServiceParam serviceParam, NgfwCallable<AAASetting> entityService)
                         throws NGFWApplicationException {
        // Updates reach listeners as ActionType.EDIT, with the same pre, call, post order as
        // create.
        aaaSettingEventListenerList.forEach(s -> s.onPreWrite(object, ActionType.EDIT, serviceParam));
        AAASetting aaaSetting = entityService.call();
        aaaSettingEventListenerList.forEach(s -> s.onPostWrite(object, ActionType.EDIT, serviceParam));
        return aaaSetting;
    }

    @Override
    public AAASetting delete(@NotNull Class<AAASetting> entityClass, @NotNull String uuid,
                            @NotNull ServiceParam serviceParam, NgfwCallable<AAASetting> entityService)
                         throws NGFWApplicationException {
        // Only a uuid arrives, so the stored entity is fetched first; that same instance goes to
        // both the pre-delete and post-delete hooks.
        AAASetting object = configurationEntityRepository.getObjectByUuid(AAASetting.class, uuid, serviceParam);
        aaaSettingEventListenerList.forEach(s -> s.onPreWrite(object, ActionType.DEL, serviceParam));
        AAASetting aaaSetting = entityService.call();
        aaaSettingEventListenerList.forEach(s -> s.onPostWrite(object, ActionType.DEL, serviceParam));
        return aaaSetting;
    }
}
