/*
 * Routes entity create, update and delete events from the database layer either to the Perl syncer
 * or to the platform syncer. The choice depends on which marker interfaces the entity class
 * implements and on whether it carries the AllowPerlSyncer annotation. Every post* listener
 * callback goes through syncEntity, which decides from the entity type and request source whether
 * to sync right away, and then calls this class's own create, update or delete. Those methods pick
 * the target syncer and may turn on a Snort deployment. Files whose paths come from configuration
 * can switch off the platform branch or the SyncToPerl branch.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.annotations.AllowPerlSyncer;
import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.SyncToPerlOnDeployment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Each method makes a call to either the perl or the platform syncer
 * based on the respective annotation on the FDM object.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(Ordered.LOWEST_PRECEDENCE - 10)
public class NGFWSyncerResolver implements NGFWSyncer, ConfigEntityDbActionListener, ManagementEntityDbActionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(NGFWSyncerResolver.class);

    private static final String SETTINGS_TO_PLATFORM = " settings to platform";

    private PlatformSyncer platformSyncer;
    private PerlSyncer perlSyncer;
    private NextDeploymentConfigurator deploymentConfigurator;
    private final EntitySyncListenersRegistry entitySyncListenersRegistry;

    @Value("${PerlSyncer.disable}")
    private String perlSyncerDisableFilePath;
    /**
     * The File object is built from the configured path the first time it is needed and reused
     * after that; whether the file exists is checked again on every call.
     */
    private File perlSyncerDisableFile = null;

    @Value("${PlatformSyncer.disable}")
    private String platformSyncerDisableFilePath;
    private File platformSyncerDisableFile = null;

    @Autowired
    public NGFWSyncerResolver(PlatformSyncer platformSyncer, PerlSyncer perlSyncer,
            NextDeploymentConfigurator deploymentConfigurator, EntitySyncListenersRegistry entitySyncListenersRegistry) {
        this.platformSyncer = platformSyncer;
        this.perlSyncer = perlSyncer;
        this.deploymentConfigurator = deploymentConfigurator;
        this.entitySyncListenersRegistry = entitySyncListenersRegistry;
    }

    @Override
    public <T extends ConfigEntity> void postCreateConfig(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        syncEntity(entityClass, entity, param, this::create, true);
    }

    @Override
    public <T extends ManagementEntity> void postCreateManagement(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        syncEntity(entityClass, entity, param, this::create, true);
    }

    @Override
    public <T extends ConfigEntity> void postUpdateConfig(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        // Updates pass false, so an update coming from any source other than a REST client or
        // config import/export is not synced right away, while creates and deletes from such
        // sources are.
        syncEntity(entityClass, entity, param, this::update, false);
    }

    @Override
    public <T extends ManagementEntity> void postUpdateManagement(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        syncEntity(entityClass, entity, param, this::update, false);
    }

    @Override
    public <T extends ConfigEntity> void postDeleteConfig(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        syncEntity(entityClass, entity, param, this::delete, true);
    }

    @Override
    public <T extends ManagementEntity> void postDeleteManagement(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        syncEntity(entityClass, entity, param, this::delete, true);
    }

    /**
     * Only SaveAndApply or SyncToPerl classes are synced here. A REST client or config
     * import/export source always syncs; any other source syncs only when allowSync is true. The
     * SyncToPerlOnDeployment check that follows runs in every case, including when nothing was
     * synced.
     */
    private <T extends Entity> void syncEntity(Class<T> entityClass, T entity, RepositoryParam param, ActionSyncer actionSyncer, boolean allowSync) {
        if (shouldSyncImmedately(entityClass)) {
            if (param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                LOGGER.info("requestSource is " + param.getRequestSource() + ". Syncing " + entityClass.getName() +
                    SETTINGS_TO_PLATFORM);
                actionSyncer.accept(entityClass, entity, param);
            }
            else if (allowSync) {
                LOGGER.info("Sync requested by system, perhaps for internal operation such as bootstrap. Syncing " +
                        entityClass.getName() + SETTINGS_TO_PLATFORM);
                actionSyncer.accept(entityClass, entity, param);
            }
            else {
                // This branch is reached for updates from other sources, for example an INTERNAL
                // update of a SaveAndApply entity.
                LOGGER.info("requestSource is " + param.getRequestSource() + " not set. Not syncing " + entityClass.getName() + SETTINGS_TO_PLATFORM);
            }
        }
        if (SyncToPerlOnDeployment.class.isAssignableFrom(entityClass)) {
            // The cast requires every SyncToPerlOnDeployment entity to also be an IdEntity.
            LOGGER.info("{}:{} is changed, SNORT_DEPLOYMENT_REQUIRED set to true", entityClass.getSimpleName(),
                    ((IdEntity)entity).getUuid());
            deploymentConfigurator.enableSnortDeployment();
        }
    }

    private <T extends Entity> boolean shouldSyncImmedately(Class<T> entityClass) {
        return SaveAndApply.class.isAssignableFrom(entityClass) || SyncToPerl.class.isAssignableFrom(entityClass);
    }

    /**
     * Get the file object that is used to disable perl syncer
     */
    public File getDisablePerlSyncerFile() {
        if (perlSyncerDisableFile == null) {
            perlSyncerDisableFile = new File(perlSyncerDisableFilePath);
        }
        return perlSyncerDisableFile;
    }

    /**
     * Check if we should skip syncing to perl
     */
    public boolean shouldSkipPerlSync() {
        // Because existence is checked on each call, creating or removing the file takes effect on
        // the next sync without a restart.
        return getDisablePerlSyncerFile().exists();
    }

    /**
     * Get the file object that is used to disable platform syncer
     */
    public File getDisablePlatformSyncerFile() {
        if (platformSyncerDisableFile == null) {
            platformSyncerDisableFile = new File(platformSyncerDisableFilePath);
        }
        return platformSyncerDisableFile;
    }

    /**
     * Check if we should skip syncing to platform syncer
     */
    public boolean shouldSkipPlatformSync() {
        return getDisablePlatformSyncerFile().exists();
    }

    @Override
    public <T extends Entity> void create(Class<T> entityClass, T createdObject, Object ... args) {

        //restore nested entity ordering so that the created object DTOs will have the same ordering as the
        //request DTOs
        restoreNestedEntityOrdersInReferredAttributes(createdObject);

        // The order of the branches matters. SaveAndApply classes with AllowPerlSyncer go to Perl,
        // and neither disable file is checked. Other SaveAndApply classes go to the platform
        // unless its disable file exists. A class that is both SaveAndApply and SyncToPerl falls
        // through to the Perl branch when the platform file exists. A class matching no branch is
        // not synced at all.
        if (SaveAndApply.class.isAssignableFrom(entityClass) && entityClass.getAnnotation(AllowPerlSyncer.class) != null) {
            perlSyncer.create(entityClass, createdObject, args);
        } else if (SaveAndApply.class.isAssignableFrom(entityClass) && !shouldSkipPlatformSync()) {
            platformSyncer.create(entityClass, createdObject, args);
        } else if (SyncToPerl.class.isAssignableFrom(entityClass) && !shouldSkipPerlSync()) {
            perlSyncer.create(entityClass, createdObject, args);
            // Each Perl sync through the SyncToPerl branch also turns on a Snort deployment.
            deploymentConfigurator.enableSnortDeployment();
        }
    }

    @Override
    public <T extends Entity> void update(Class<T> entityClass, T updatedObject, Object ... args) {
        //restore nested entity ordering so that the updated object DTOs will have the same ordering as the
        //request DTOs

        restoreNestedEntityOrdersInReferredAttributes(updatedObject);
        if (SaveAndApply.class.isAssignableFrom(entityClass) && entityClass.getAnnotation(AllowPerlSyncer.class) != null) {
            perlSyncer.update(entityClass, updatedObject, args);
        } else if (SaveAndApply.class.isAssignableFrom(entityClass) && !shouldSkipPlatformSync()) {
            platformSyncer.update(entityClass, updatedObject, args);
        } else if (SyncToPerl.class.isAssignableFrom(entityClass) && !shouldSkipPerlSync()) {
            perlSyncer.update(entityClass, updatedObject, args);
            deploymentConfigurator.enableSnortDeployment();
        }
        // The edit listener registered for the class, if any, is notified after the branches, even
        // when no branch synced anything.
        entitySyncListenersRegistry.entitySyncListenerFor(entityClass)
            .ifPresent(l -> l.onSyncEdit(updatedObject));
    }


    @Override
    public <T extends Entity> void delete(Class<T> entityClass, T deletedObject, Object ... args) {
        // Unlike create and update, delete does not restore nested entity ordering.
        if (SaveAndApply.class.isAssignableFrom(entityClass) && entityClass.getAnnotation(AllowPerlSyncer.class) != null) {
            perlSyncer.delete(entityClass, deletedObject, args);
        } else if (SaveAndApply.class.isAssignableFrom(entityClass) && !shouldSkipPlatformSync()) {
            platformSyncer.delete(entityClass, deletedObject, args);
        } else if (SyncToPerl.class.isAssignableFrom(entityClass) && !shouldSkipPerlSync()) {
            perlSyncer.delete(entityClass, deletedObject, args);
            deploymentConfigurator.enableSnortDeployment();
        }
    }

    /**
     * call {@link NestedEntityOrderProcessor#restoreNestedEntityOrders} on all the
     * directly referred entities of passed in entityObject.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> void restoreNestedEntityOrdersInReferredAttributes(T entityObject) {
        // Reads every field, including inherited ones, whose declared type is assignable to
        // ConfigEntity, and collects the values that are not null. Only these directly referenced
        // entities are visited; for example, a field declared as a List is not a ConfigEntity type
        // and is skipped.
        List<ConfigEntity> entitiesToVisit = new ArrayList<>();
        try {
            for (Field field: ReflectionUtils.getAllFields(entityObject.getClass(),
                    ReflectionUtils.withTypeAssignableTo(ConfigEntity.class))) {
                // setAccessible lets the reflection read private fields; an IllegalAccessException
                // stops the walk, and it is only logged, so ordering is skipped.
                field.setAccessible(true);
                ConfigEntity entity = (ConfigEntity)field.get(entityObject);
                if (entity != null) entitiesToVisit.add(entity);
            }
            if (entitiesToVisit.size() > 0) {
                NestedEntityOrderProcessor.restoreNestedEntityOrders(entitiesToVisit);
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("Exception while ordering the Nested entities.");
        }
    }

    /**
     * Matches the signatures of create, update and delete, so syncEntity can take any of them as a
     * method reference.
     */
    private interface ActionSyncer {
        <T extends Entity> void accept(Class<T> entityClass, T entity, Object ... args);
    }
}
