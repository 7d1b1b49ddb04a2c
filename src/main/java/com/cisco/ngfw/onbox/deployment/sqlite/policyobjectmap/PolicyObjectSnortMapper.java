/*
 * Keeps the Snort database's policy object tables in step with configuration entities. For a root
 * entity, it collects the UUIDs of all outgoing descendants of the allowed export classes and
 * deletes the entity's existing map rows. It then inserts one row per descendant, translating each
 * descendant UUID through ObjectUuidSnortMapper. Incoming-relationship metadata is resolved to
 * root classes by simple name before remapping. Single entities can be inserted into or removed
 * from the info table under their mapped UUID, and all SQL goes through PolicyObjectSqlDelegate
 * with the Snort database's JdbcTemplate.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.deploy.sqlite.PolicyObjectMapGenerator;
import com.cisco.ngfw.onbox.deployment.sqlite.PolicyObjectSqlDelegate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PolicyObjectSnortMapper {

    private final SnortDbOperations dbOperations;
    private final ConfigurationEntityRepository configurationEntityRepository;

    private final ObjectUuidSnortMapper objectUuidSnortMapper;

    @Autowired
    public PolicyObjectSnortMapper(SnortDbOperations dbOperations,
                                   ConfigurationEntityRepository configurationEntityRepository,
                                   ObjectUuidSnortMapper objectUuidSnortMapper) {
        this.dbOperations = dbOperations;
        this.configurationEntityRepository = configurationEntityRepository;
        this.objectUuidSnortMapper = objectUuidSnortMapper;
    }

    public void mapRootEntity(ConfigEntity target) {
        // The graph search starts from this one entity's node ID.
        Collection<Long> nodeIdList = Collections.singletonList(target.getNodeId());

        Set<String> descendantsUuids = findReferenceDescendants(nodeIdList,
                PolicyObjectMapGenerator.PERL_EXPORT_CLASSES, PolicyObjectMapGenerator.COMPLETELY_EXCLUDE);
        Map<String, Set<String>> mapInfo = new HashMap<>();
        String containerUuid = target.getUuid();
        // The parent key is the raw container UUID and is not passed through the UUID mapper. Only
        // the descendants are mapped, at insert time.
        mapInfo.put(containerUuid, descendantsUuids);

        // Deleting before inserting makes this a full rebuild, so descendants no longer referenced
        // by the entity drop out of the map.
        removeFromPolicyObjectMap(containerUuid);
        insertPolicyObjectMapping(mapInfo);

    }

    /**
     * Entities defined in this collection {@link PolicyObjectMapGenerator#ROOT_ENTITIES}
     * are stored in Snort db. For each incoming relationship that points at such a root entity,
     * the entity is fetched from the repository and its policy object map, which encapsulates
     * all outgoing descendant references, is rebuilt.
     */
    public void findAndMapRootEntity(List<IncomingEntityMetadata> incomingRelationships, RepositoryParam repositoryParam) {
        for (IncomingEntityMetadata metadata : incomingRelationships) {
            Class<? extends ConfigEntity> rootEntityClass = getRootEntityClass(metadata.getType());
            // Relationships from types outside ROOT_ENTITIES are skipped.
            if (rootEntityClass != null) {
                ConfigEntity rootEntity = configurationEntityRepository.getObjById(rootEntityClass,
                        metadata.getId(), repositoryParam);
                // Each matching relationship triggers a full rebuild, so two relationships from
                // the same root rebuild its map twice.
                mapRootEntity(rootEntity);
            }
        }
    }

    private Class<? extends ConfigEntity> getRootEntityClass(String type) {
        // Matches on simple class name and takes the first hit; a type with no match yields null.
        return (Class) PolicyObjectMapGenerator.ROOT_ENTITIES.stream()
                .filter(e -> e.getSimpleName().equals(type))
                .findFirst()
                .orElse(null);
    }

    public <T extends ConfigEntity> void removeFromPolicyObjectInfo(T entity) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        // The row is keyed by the mapped UUID, the same key insertPolicyObjectInfo uses, so a
        // continent is removed under its generated Snort UUID.
        String entityUuid = objectUuidSnortMapper.map(entity.getUuid());
        PolicyObjectSqlDelegate.removeFromPolicyObjectInfo(entityUuid, jdbcTemplate);
    }

    public void removeFromPolicyObjectMap(String uuid) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        PolicyObjectSqlDelegate.removeFromPolicyObjectMap(uuid, jdbcTemplate);
    }

    public <T extends ConfigEntity> void insertPolicyObjectInfo(T entity) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        String objectUuid = objectUuidSnortMapper.map(entity.getUuid());
        PolicyObjectSqlDelegate.insertToPolicyObjectInfo(entity, objectUuid, jdbcTemplate);
    }

    private void insertPolicyObjectMapping(Map<String, Set<String>> mapInfo) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();

        mapInfo.forEach((parentUuid, dependentUuids) -> {
            // An empty descendant set inserts nothing, which leaves the container with no map rows
            // after the preceding delete.
            dependentUuids.forEach(dependentRow -> PolicyObjectSqlDelegate.insertToPolicyObjectMap(
                    parentUuid, objectUuidSnortMapper.map(dependentRow), jdbcTemplate));
        });
    }

    private Set<String> findReferenceDescendants(Collection<Long> sourceNodeIds,
                                                 Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                 Collection<Class<? extends ConfigEntity>> entitiesToExclude) {

        Iterable<String> entityIds = configurationEntityRepository.getAllOutgoingEntityUuids(sourceNodeIds, entitiesToFind, entitiesToExclude);
        // Copying into a set removes duplicate UUIDs from the traversal, so each descendant yields
        // one map row.
        return Sets.newHashSet(entityIds);
    }

}
