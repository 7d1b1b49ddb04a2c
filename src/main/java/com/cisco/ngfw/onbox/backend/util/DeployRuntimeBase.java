/*
 * Holds per-deploy state for subclasses that supply the repository and set the deploy-entries
 * processor. Entity lookups by UUID first ask the processor for a cached deploy entry and only
 * then query the repository, keeping the copy whose state matches. The resolve methods pass a deep
 * clone of an entity through the scanner with the inner visitor, which swaps each referenced
 * IdEntity for the copy those lookups return. A per-container map memoizes contained-UUID info
 * computed by the processor, and a plain string-keyed map lets callers share arbitrary values
 * across one deploy.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.deploy.EntityDeployEntriesRepository;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.ngfw.utils.DbEntityNodeScanner;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-deploy state: a string-keyed data cache, lookups of DEPLOYED or DEPLOYING entity copies, and
 * a cache of contained-UUID info per container.
 */
public abstract class DeployRuntimeBase
{

    /**
     * One logger shared by all instances and by the inner visitor.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(DeployRuntimeBase.class);

    /**
     * Nothing in this class assigns this field, yet every entity lookup and
     * getContainerContainedUuidInfo dereference it, so a subclass must set it before any of those
     * calls.
     */
    protected ConfigEntityDeployEntriesProcessor configEntityDeployEntriesProcessor;

    /**
     * Plain HashMap; unlike containedInfoMap it is not synchronized.
     */
    private Map<String, Object> dataCacheMap = new HashMap<String, Object>();

    /**
     * The synchronized wrapper makes each single get or put atomic, but not the get-then-put
     * sequence in getContainerContainedUuidInfo.
     */
    private Map<String, ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo> containedInfoMap = Collections
            .synchronizedMap(new HashMap<String, ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo>());

    public ConfigEntityDeployEntriesProcessor getConfigEntityDeployEntriesProcessor()
    {
        return configEntityDeployEntriesProcessor;
    }

    /**
     * Returns null both for an absent key and for a key stored with null; hasCachedData tells the
     * two apart.
     */
    public Object getCachedData(String key)
    {
        return dataCacheMap.get(key);
    }

    /**
     * Returns the existing value even when it is null, since presence is tested by key.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrPutCachedData(String key, Object putValue)
    {
        // Example: after putCachedData("k", null), getOrPutCachedData("k", x) returns null and
        // leaves x unstored.
        if (hasCachedData(key))
        {
            return (T) dataCacheMap.get(key);
        }
        else
        {
            dataCacheMap.put(key, putValue);
            // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
            // caller assigns the result.
            return (T) putValue;
        }
    }

    public void putCachedData(String key, Object value)
    {
        dataCacheMap.put(key, value);
    }

    public boolean hasCachedData(String key)
    {
        return dataCacheMap.containsKey(key);
    }

    /**
     * Returns the removed value, or null if the key was absent or mapped to null.
     */
    public Object removeCachedData(String key)
    {
        return dataCacheMap.remove(key);
    }

    /**
     * Subclasses supply the repository that the lookup methods query when no deploy entry exists.
     */
    public abstract ConfigurationEntityRepository getConfigurationEntityRepository();

    /**
     * Returns the first entity matching both uuid and state; uuid must be non-null.
     */
    private ConfigEntity findConfigEntityByUuidAndState(Collection<ConfigEntity> configEntities,
            String uuid, ObjectState objectState)
    {
        // A null or empty query result yields null rather than an exception.
        if (configEntities == null || configEntities.isEmpty())
        {
            return null;
        }
        for (ConfigEntity e : configEntities)
        {
            // Calling equals on uuid makes a null uuid throw here, and the state is compared by
            // reference with ==.
            if (uuid.equals(e.getUuid()) && objectState == e.getObjectState())
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Deploy entries take precedence; the graph query runs only when no entry exists for the UUID.
     * The entry's result is returned as is, even when null.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> T getDeployedEntityByUuid(String uuid)
    {
        ConfigEntityDeployEntry entry = configEntityDeployEntriesProcessor
                .getEntryByUuid(uuid);
        // Once an entry exists, its deployed copy is returned even if null; the repository is not
        // consulted.
        if (entry != null)
        {
            return (T) entry.getDeployedEntity();
        }
        LOGGER.info(
                "Cannot get DEPLOYED ConfigEntity from cached deploy-entries, try Neo4j query with UUID {}",
                uuid);

        // Asks for one level of references, marks the call as not coming from a client request,
        // and passes an empty user name.
        RepositoryParam param = new RepositoryParam<>().numRefLevels(1)
                .fromClientRequest(false).userName("");
        // The filter below keeps only the entity with this exact UUID in the wanted state, so any
        // other entries in the list are ignored.
        List<ConfigEntity> configEntities = getConfigurationEntityRepository()
                .getObjsAndRefsByUuids(ConfigEntity.class, Arrays.asList(uuid), param);

        ConfigEntity entity = findConfigEntityByUuidAndState(configEntities, uuid,
                ObjectState.DEPLOYED);

        return (T) entity;
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> T getDeployingEntityByUuid(String uuid)
    {
        // Same flow as getDeployedEntityByUuid, but the entry's DEPLOYING copy is returned and the
        // fallback filter wants DEPLOYING.
        ConfigEntityDeployEntry entry = configEntityDeployEntriesProcessor
                .getEntryByUuid(uuid);
        if (entry != null)
        {
            return (T) entry.getDeployingEntity();
        }
        LOGGER.info(
                "Cannot get DEPLOYING ConfigEntity from cached deploy-entries, try Neo4j query with UUID {}",
                uuid);

        RepositoryParam param = new RepositoryParam<>().numRefLevels(1)
                .fromClientRequest(false).userName("");
        List<ConfigEntity> configEntities = getConfigurationEntityRepository()
                .getObjsAndRefsByUuids(ConfigEntity.class, Arrays.asList(uuid), param);
        ConfigEntity entity = findConfigEntityByUuidAndState(configEntities, uuid,
                ObjectState.DEPLOYING);
        return (T) entity;
    }

    /**
     * When an entry has no match, the DEPLOYING copy is preferred over the DEPLOYED one.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> T getDeployingOrDeployedEntityByUuid(String uuid)
    {
        ConfigEntityDeployEntry entry = configEntityDeployEntriesProcessor
                .getEntryByUuid(uuid);
        if (entry != null)
        {
            return (T) entry.getDeployingOrDeployedEntity();
        }
        LOGGER.info(
                "Cannot get DEPLOYING-or-DEPLOYED ConfigEntity from cached deploy-entries, try Neo4j query with UUID {}",
                uuid);

        RepositoryParam param = new RepositoryParam<>().numRefLevels(1)
                .fromClientRequest(false).userName("");
        List<ConfigEntity> configEntities = getConfigurationEntityRepository()
                .getObjsAndRefsByUuids(ConfigEntity.class, Arrays.asList(uuid), param);
        // Example: if the query holds only a DEPLOYED copy, this search yields null and the next
        // one returns the DEPLOYED copy; if neither state is present, null is returned.
        ConfigEntity entity = findConfigEntityByUuidAndState(configEntities, uuid,
                ObjectState.DEPLOYING);
        if (entity == null)
        {
            entity = findConfigEntityByUuidAndState(configEntities, uuid, ObjectState.DEPLOYED);
        }

        return (T) entity;

    }

    /**
     * Never returns null for a non-null input: if no copy is found, the given entity is returned.
     * The warning is suppressed for classes skipped by deploy-entry caching, where a miss is
     * expected.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> T resolveReferencedEntity(T referencedEntity,
            boolean isForDeploying)
    {
        if (referencedEntity == null)
        {
            return referencedEntity;
        }
        // Without a UUID there is nothing to look up, so the entity comes back unchanged and no
        // warning is logged.
        if (referencedEntity.getUuid() == null)
        {
            return referencedEntity;
        }

        T resolvedEntity = null;

        // The flag picks the lookup: DEPLOYING-or-DEPLOYED while deploying, otherwise DEPLOYED
        // only.
        if (isForDeploying)
        {
            resolvedEntity = (T) getDeployingOrDeployedEntityByUuid(referencedEntity.getUuid());
            if (null == resolvedEntity)
            {
                if (!EntityDeployEntriesRepository
                        .isSkippedForCaching(referencedEntity.getClass()))
                {
                    LOGGER.warn("Could not find cached deployingOrDeployed copy of reference entity "
                            + referencedEntity.toString() + ", returning referenced entity itself");
                }
                // Falling back to the input keeps callers free of null checks at the cost of
                // possibly using a non-deploy-state copy.
                resolvedEntity = referencedEntity;
            }
        }
        else
        {
            resolvedEntity = (T) getDeployedEntityByUuid(referencedEntity.getUuid());
            if (null == resolvedEntity)
            {
                if (!EntityDeployEntriesRepository
                        .isSkippedForCaching(referencedEntity.getClass()))
                {
                    LOGGER.warn("Could not find cached deployed copy of referenced entity "
                            + referencedEntity.toString() + ", returning referenced entity itself");
                }
                resolvedEntity = referencedEntity;
            }
        }

        return resolvedEntity;
    }

    /**
     * Deep-clones the entity while replacing each referenced IdEntity with its deploy-state copy;
     * referenced entities themselves are not descended into. Reflection failures become
     * IllegalStateException.
     */
    public ConfigEntity resolveFirstLevelReferences(ConfigEntity entity, boolean isForDeploying)
    {
        if (entity == null)
        {
            return null;
        }
        // A fresh scanner and visitor per call; this visitor's fullyResolve stays false, so
        // resolved references are left as returned.
        DbEntityNodeScanner scanner = new DbEntityNodeScanner();
        DbNodeDeployRefVisitor visitor = new DbNodeDeployRefVisitor(isForDeploying);
        try
        {
            // The scanner's return value, not the input, carries the replaced references, because
            // the visitor asks for a deep clone.
            return scanner.scanIdEntity(entity, visitor);
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            LOGGER.error("Failed to resolve first level references for " + entity, e);
            // Wrapping turns the checked reflection exception into an unchecked one, so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like resolveFirstLevelReferences, but the scanner also descends into each resolved
     * reference.
     */
    public ConfigEntity resolveReferencesFully(ConfigEntity entity, boolean isForDeploying)
    {
        if (entity == null)
        {
            return null;
        }
        DbEntityNodeScanner scanner = new DbEntityNodeScanner();
        // Passing true for fullyResolve is the only difference from resolveFirstLevelReferences.
        DbNodeDeployRefVisitor visitor = new DbNodeDeployRefVisitor(isForDeploying, true);
        try
        {
            return scanner.scanIdEntity(entity, visitor);
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            LOGGER.error("Failed to resolve first level references for " + entity, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * An inner (non-static) class, so each visitor calls the enclosing instance's lookup methods
     * and therefore uses its processor and repository.
     */
    protected class DbNodeDeployRefVisitor implements DbEntityNodeScanner.DbNodeVisitor
    {
        /**
         * Both flags are set only by the constructors and read on every IdEntity visit.
         */
        protected boolean isForDeploying = false;
        protected boolean fullyResolve = false;

        public DbNodeDeployRefVisitor(boolean isForDeploying)
        {
            this.isForDeploying = isForDeploying;
        }

        public DbNodeDeployRefVisitor(boolean isForDeploying, boolean fullyResolve)
        {
            this(isForDeploying);
            this.fullyResolve = fullyResolve;
        }

        /**
         * Returning true requests a deep clone from the scanner, which is why both resolve methods
         * return the scanner's result.
         */
        @Override
        public boolean isDeepClone()
        {
            return true;
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitIdEntityNode(IdEntity idEntity, Object directParent,
                Field fieldOnParent, boolean fieldIsCollection)
        {
            // A null UUID is logged and the original IdEntity is kept in place.
            String uuid = idEntity.getUuid();
            Object returnValue = idEntity;
            if (uuid == null)
            {
                LOGGER.error(
                        "idEntity uuid is null! idEndity is {}, directParent is {}, fieldName is {}",
                        idEntity.toString(), directParent.toString(), fieldOnParent.getName());
            }
            else
            {
                // A null lookup result leaves returnValue as the original IdEntity, so an
                // unresolved reference is kept rather than removed.
                ConfigEntity resolvedEntity = isForDeploying
                        ? getDeployingOrDeployedEntityByUuid(uuid)
                        : getDeployedEntityByUuid(uuid);
                if (resolvedEntity != null)
                {
                    returnValue = resolvedEntity;
                }
            }
            // The first argument tells the scanner whether to descend into this node; only full
            // resolution descends.
            return new DbEntityNodeScanner.VisitNodeResult(fullyResolve, returnValue);
        }

        /**
         * Nested entities are never replaced; only the descent flag is returned.
         */
        @Override
        public DbEntityNodeScanner.VisitNodeResult visitNestedEntityNode(NestedEntity nestedEntity,
                Object directParent, Field fieldOnParent, boolean fieldIsCollection)
        {
            // Nested entities are always descended into so references inside them get resolved.
            return new DbEntityNodeScanner.VisitNodeResult(true);
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitCustomRelationNode(Object customRelation, Field graphIdField,
                Field startNodeField, Field endNodesField, Object directParent,
                Field fieldOnParent, boolean fieldIsCollection)
        {
            // Custom relation nodes are never descended into.
            return new DbEntityNodeScanner.VisitNodeResult(false);
        }
    }

    /**
     * The first result per container is kept for the lifetime of this object. Two threads missing
     * at once may both compute it; the last put wins.
     */
    public ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo getContainerContainedUuidInfo(String containerUuid)
    {
        // A cached null is indistinguishable from a miss here, so a null result from the processor
        // is recomputed on every call.
        ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo uuidInfo = containedInfoMap
                .get(containerUuid);
        if (uuidInfo != null)
        {
            LOGGER.info("Returning cached ContainerContainedUuidInfo for container UUID {}",
                    containerUuid);
            return uuidInfo;
        }
        // Computed only on a miss and stored under the container UUID for later calls on this
        // object.
        uuidInfo = configEntityDeployEntriesProcessor.getSortedContainedObjectUuids(containerUuid);
        containedInfoMap.put(containerUuid, uuidInfo);
        return uuidInfo;
    }
}
