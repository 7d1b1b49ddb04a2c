/*
 * Lazily collects every implementation of ConfigImpexpModelClasses in this package as Spring beans
 * and serves as one facade over them. On the first call to any public method, checkAndResolveBeans
 * resolves the beans once, unions their include, exclude and skip-validation class sets into five
 * insertion-ordered sets, and then publishes the bean collection. Each getter returns the shared
 * merged set itself. Each callback method passes its arguments unchanged to every resolved bean in
 * collection order, so an exception from one bean stops the loop before later beans run.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.common;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.IdEntityReferenceResolver;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ImpexpModelClassProvider {
    /**
     * Null means not yet resolved; once non-null, this class adds nothing more to the sets below.
     */
    private volatile Collection<ConfigImpexpModelClasses> resolvedModelClasses = null;

    /**
     * LinkedHashSet keeps the order in which classes were first contributed and drops duplicates,
     * so a class listed by two beans appears once.
     */
    private final Set<Class<?>> allExcConfigEntityClasses = new LinkedHashSet<>();

    private final Set<Class<?>> allIncConfigEntityClasses = new LinkedHashSet<>();

    private final Set<Class<?>> allExcManagementEntityClasses = new LinkedHashSet<>();

    private final Set<Class<?>> allIncManagementEntityClasses = new LinkedHashSet<>();

    private final Set<Class<?>> allSkipValidationIdEntityClasses = new LinkedHashSet<>();

    /**
     * Used only during resolution, to turn the implementation classes into bean instances.
     */
    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * If resolution throws, resolvedModelClasses stays null and the next call retries; sets may
     * already hold classes from beans processed before the failure, and re-adding them is harmless
     * because sets drop duplicates.
     */
    protected void checkAndResolveBeans() {
        if (resolvedModelClasses != null) {
            return;
        }

        // Double-checked locking: resolvedModelClasses is volatile and assigned last, so a thread that sees it
        // non-null also sees the fully populated class sets.
        synchronized (this) {
            if (resolvedModelClasses == null) {

                // all non-abstract implementations of ConfigImpexpModelClasses in this package
                Collection<Class<? extends ConfigImpexpModelClasses>> subTypes = NgfwReflections
                        .getAllNonAbstractSubTypesOf(ConfigImpexpModelClasses.class,
                                ImpexpModelClassProvider.class.getPackage().getName());

                // From here on, the loop below and every forwarding method work on these bean
                // instances, not on the classes.
                Collection<ConfigImpexpModelClasses> objs = NgfwReflections.resolveToBeans(subTypes, applicationContext);

                // collect the entity classes declared by each implementation
                for (ConfigImpexpModelClasses obj : objs) {
                    // Each getter is called twice, once for the null check and once for the copy;
                    // a null result just contributes nothing.
                    if (obj.getExcludeConfigEntityClasses() != null) {
                        allExcConfigEntityClasses.addAll(obj.getExcludeConfigEntityClasses());
                    }
                    if (obj.getIncludeConfigEntityClasses() != null) {
                        allIncConfigEntityClasses.addAll(obj.getIncludeConfigEntityClasses());
                    }
                    if (obj.getExcludeManagementEntityClasses() != null) {
                        allExcManagementEntityClasses.addAll(obj.getExcludeManagementEntityClasses());
                    }
                    if (obj.getIncludeManagementEntityClasses() != null) {
                        allIncManagementEntityClasses.addAll(obj.getIncludeManagementEntityClasses());
                    }
                    if (obj.getSkipValidationIdEntityClasses() != null) {
                        allSkipValidationIdEntityClasses.addAll(obj.getSkipValidationIdEntityClasses());
                    }
                }

                resolvedModelClasses = objs;
            }
        }
    }

    /**
     * Returns the live merged set, not a copy, so a caller that modifies it changes what every
     * later caller sees.
     */
    public Set<Class<?>> getAllExcludeConfigEntityClasses() {
        checkAndResolveBeans();
        return allExcConfigEntityClasses;
    }

    public Set<Class<?>> getAllIncludeConfigEntityClasses() {
        checkAndResolveBeans();
        return allIncConfigEntityClasses;
    }

    public Set<Class<?>> getAllExcludeManagementEntityClasses() {
        checkAndResolveBeans();
        return allExcManagementEntityClasses;
    }

    public Set<Class<?>> getAllIncludeManagementEntityClasses() {
        checkAndResolveBeans();
        return allIncManagementEntityClasses;
    }

    public Set<Class<?>> getAllSkipValidationIdEntityClasses() {
        checkAndResolveBeans();
        return allSkipValidationIdEntityClasses;
    }

    /**
     * Every bean receives the same map in turn; keys written by earlier beans are visible to later
     * ones.
     */
    public void populateExportMetaInfoMap(Map<String, Object> exportedMetaInfo) {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.populateExportMetaInfoMap(exportedMetaInfo);
        }
    }

    public void updateObjectMapper(ObjectMapper objectMapper) {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.updateObjectMapper(objectMapper);
        }
    }

    public void populateExportedParamMap(IdEntity idEntity, ContainerObject<?> containerObj,
            Map<String, String> paramMap) {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.populateExportedParamMap(idEntity, containerObj, paramMap);
        }
    }

    /**
     * No filtering happens here: each bean is called for every model class and action, whatever
     * classes it declared.
     */
    public <T extends IdEntity> void callEntitySyncer(Class<T> modelClass, T entity,
            ConfigImpexpModelClasses.EntitySyncAction action) {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.callEntitySyncer(modelClass, entity, action);
        }
    }

    /**
     * abortIfSyncerFails is passed through untouched, and this loop catches nothing, so a bean
     * that throws skips the remaining beans.
     */
    public void discardPendingChanges(RepositoryParam param, boolean abortIfSyncerFails)
            throws NGFWApplicationException {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.discardPendingChanges(param, abortIfSyncerFails);
        }
    }

    public void checkDbBeforeImport(ConfigImporterParam importParam) throws ConfigImportFailedException {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.checkDbBeforeImport(importParam);
        }
    }

    public void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.beforeValidateAllEntities(cfgImportContext);
        }
    }

    public void startDeployment(String msg, ServiceParam serviceParam) throws NGFWApplicationException {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.startDeployment(msg, serviceParam);
        }
    }

    /**
     * Both dependency maps are shared across beans, so what one bean adds or removes is seen by
     * the beans called after it.
     */
    public void processSepcialObjectsDependencies(CfgImportContext importContext, Map<String, String> oneToOneDepMap,
            Map<String, Collection<String>> oneToManyDepMap, IdEntityReferenceResolver idEntityReferenceResolver)
            throws ConfigImportFailedException {
        checkAndResolveBeans();
        for (ConfigImpexpModelClasses obj : resolvedModelClasses) {
            obj.processSepcialObjectsDependencies(importContext, oneToOneDepMap, oneToManyDepMap,
                    idEntityReferenceResolver);
        }
    }
}
