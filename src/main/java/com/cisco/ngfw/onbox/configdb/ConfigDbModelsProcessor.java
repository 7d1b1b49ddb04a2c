/*
 * Spring component that finds every concrete ConfigDbModelClasses implementation, resolves each
 * one to a bean once, and caches the list. Each public method fans the matching hook out to all
 * cached beans in list order. Void hooks run on every bean, and replacement maps are merged so
 * that later beans win. Reference lookups return the first non-empty answer.
 */
package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This class process ConfigDbModelClasses implemented classes and
 * provides mentod to collect the processed datas.
 *
 */
@Component
public class ConfigDbModelsProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDbModelsProcessor.class);

    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * Stays null until the first getAllImplBeans call; after that the same list is returned to
     * every caller.
     */
    private List<ConfigDbModelClasses> allImplBeans = null;

    public List<ConfigDbModelClasses> getAllImplBeans() {
        // The fast path reads the cached list without taking the lock.
        if (allImplBeans != null)
            return allImplBeans;
        synchronized (this) {
            // The check is repeated under the lock, so threads that race past the fast path still
            // trigger only one scan.
            if (allImplBeans == null) {
                // The scan is rooted at the interface's own package name.
                Collection<Class<? extends ConfigDbModelClasses>> subTypes =
                        NgfwReflections.getAllNonAbstractSubTypesOf(ConfigDbModelClasses.class,
                        ConfigDbModelClasses.class.getPackage().getName());
                Collection<ConfigDbModelClasses> beans = NgfwReflections.resolveToBeans(subTypes, applicationContext);
                LOGGER.info("Number of beans resolved from ConfigDbModelClasses: {}", beans.size());
                // The beans are copied into an ArrayList whose order, as returned by
                // resolveToBeans, decides the call order of every hook.
                allImplBeans = new ArrayList<>(beans);
            }
        }
        return allImplBeans;
    }

    public Map<Class, Map<Class, Class[]>> getClassRefReplacementMap() {
        // A new map is built on every call, so callers may change it without touching the
        // implementations' maps.
        Map<Class, Map<Class, Class[]>> classRefReplacementMap = new HashMap();
        List<ConfigDbModelClasses> list = getAllImplBeans();
        for (ConfigDbModelClasses impl : list) {
            Map<Class, Map<Class, Class[]>> replacementMap = impl.getClassRefReplacementMap();
            // putAll replaces whole inner maps on a duplicate key: if A maps X to {Y:[Z]} and a
            // later B maps X to {W:[V]}, the result for X is {W:[V]} only.
            if (replacementMap != null)
                classRefReplacementMap.putAll(replacementMap);
        }
        return classRefReplacementMap;
    }

    /**
     * The same map is passed to each implementation in turn, so each one sees the edits made by
     * the ones before it.
     */
    public void processClassReferenceMap(Map<Class, Collection<Class>> classRefMap) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        for (ConfigDbModelClasses impl : list)
            impl.processClassReferenceMap(classRefMap);
    }
    
    public void processSortedClasses(List<Class> sortedClasses) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        for (ConfigDbModelClasses impl : list)
            impl.processSortedClasses(sortedClasses);
    }

    public void populateExportMetaInfo(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, ObjectMapper objectMapper,
            RepositoryParam param) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        for (ConfigDbModelClasses impl : list) {
            // Every implementation runs and fills the shared exportMetaInfo; their boolean results
            // are discarded.
            impl.populateExportMetaInfo(exportMetaInfo, objectMapper, param);
        }
    }

    public void populateExportMetaInfoWithIdEntity(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, IdEntity idEntity,
            ObjectMapper objectMapper, RepositoryParam param) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        for (ConfigDbModelClasses impl : list) {
            impl.populateExportMetaInfoWithIdEntity(exportMetaInfo, idEntity, objectMapper, param);
        }
    }

    public Collection<String> getOneToManyReferenceUuids(IdEntity idEntity) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        Collection<String> uuids = null;
        for (ConfigDbModelClasses impl : list) {
            uuids = impl.getOneToManyReferenceUuids(idEntity);
            // The first non-empty collection wins; an empty collection is treated like null, and
            // later implementations are not asked.
            if (uuids != null && uuids.size() > 0) return uuids;
        }
        // When no implementation answers, the result is null rather than an empty collection.
        return null;
    }
    
    public String getOneToOneReferenceUuid(IdEntity idEntity) {
        List<ConfigDbModelClasses> list = getAllImplBeans();
        String uuid = null;
        for (ConfigDbModelClasses impl : list) {
            uuid = impl.getOneToOneReferenceUuid(idEntity);
            // isNotBlank skips null, "" and whitespace-only answers such as " ".
            if (StringUtils.isNotBlank(uuid)) return uuid;
        }
        return null;
    }
}
