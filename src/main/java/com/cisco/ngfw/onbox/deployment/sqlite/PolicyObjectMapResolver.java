/*
 * Rewrites policy_object_map so that rows recorded under contained UUIDs are moved under their
 * container's UUID. It first builds a map from container UUIDs to contained UUIDs. The keys are
 * the UUIDs of all objects of the container classes listed in
 * PolicyObjectMapGenerator.ROOT_CONTAINED_TO_CONTAINER_MAP, plus the root ids named by custom
 * Snort mappers. For each entry it reads the object UUIDs mapped to the contained UUIDs, deletes
 * those rows and reinserts the objects under the container. Only mappers whose
 * resolveMappingOnDeployment returns true take part, and that filter is applied once at
 * construction.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeployInitDbWrapper;
import com.cisco.ngfw.onbox.deploy.sqlite.PolicyObjectMapGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class PolicyObjectMapResolver {
    private static final Logger logger = LoggerFactory.getLogger(PolicyObjectMapResolver.class);

    private final ContainerEntityRepository containerEntityRepository;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final List<CustomSnortMapper> customSnortMappersToResolve;

    @Autowired
    public PolicyObjectMapResolver(ContainerEntityRepository containerEntityRepository, 
                                   ConfigurationEntityRepository configurationEntityRepository, 
                                   List<CustomSnortMapper> customSnortMappers) {
        this.containerEntityRepository = containerEntityRepository;
        this.configurationEntityRepository = configurationEntityRepository;
        this.customSnortMappersToResolve = customSnortMappers.stream()
                .filter(CustomSnortMapper::resolveMappingOnDeployment)
                .collect(Collectors.toList());
    }

    /**
     * The param is passed to every repository lookup, while all table changes go through the
     * wrapper's JdbcTemplate; the whole map is built before any row is changed.
     */
    public void resolve(DeployInitDbWrapper deployInitDbWrapper, RepositoryParam param) {
        long timeStart = System.currentTimeMillis();
        Map<String, List<String>> containerToContainedUuids = getExpectedToActualMappingIds(param);

        exchangeActualAndExpectedIds(deployInitDbWrapper.getTemplate(), containerToContainedUuids);

        long timeFinish = System.currentTimeMillis();
        logger.info("Exchanged UUIDs in policy_object_map table in {} ms", timeFinish - timeStart);
    }

    private void exchangeActualAndExpectedIds(JdbcTemplate template, Map<String, List<String>> containerToContainedUuids) {
        for (Map.Entry<String, List<String>> entry : containerToContainedUuids.entrySet()) {
            String containerUuid = entry.getKey();
            List<String> containedUuids = entry.getValue();
            // Collects the distinct object UUIDs currently stored under any of the contained UUIDs
            // as policy_uuid.
            Set<String> objectUuids = PolicyObjectSqlDelegate.selectObjectUuids(containedUuids, template);
            // Example: container P with contained [R1, R2] and rows (R1,O1), (R2,O2), (R2,O1)
            // yields {O1, O2}. The rows for R1 and R2 are deleted and (P,O1), (P,O2) are inserted.
            // When no contained UUID has rows, the entry changes nothing.
            if (!objectUuids.isEmpty()) {
                PolicyObjectSqlDelegate.removeFromPolicyObjectMap(containedUuids, template);
                PolicyObjectSqlDelegate.insertToPolicyObjectMap(containerUuid, new ArrayList<>(objectUuids), template);
            }
        }
    }

    private Map<String, List<String>> getExpectedToActualMappingIds(RepositoryParam param) {
        List<ConfigEntity> policyList = getPolicyList(param);

        Map<String, List<String>> expectedToActualMappingIds = new HashMap<>();
        policyList.forEach(policy -> {
            // The intersection cast satisfies getContainedUuids, which needs an entity that is
            // both a ConfigEntity and a ContainerObject; a second policy with the same UUID would
            // overwrite the earlier entry.
            List<String> containedIds = containerEntityRepository.getContainedUuids((ConfigEntity & ContainerObject) policy, param);
            expectedToActualMappingIds.put(policy.getUuid(), containedIds);
        });
        // Custom mappers run after the policy entries so their entities can be appended to lists
        // already present for the same root id.
        resolveMappingForCustomMappers(expectedToActualMappingIds, param);
        return expectedToActualMappingIds;
    }

    private void resolveMappingForCustomMappers(Map<String, List<String>> expectedToActualMappingUuids, RepositoryParam param) {
        customSnortMappersToResolve.forEach(mapperToResolve -> {
            Class<ConfigEntity> mapperEntityClass = mapperToResolve.getEntityClass();
            Collection<ConfigEntity> allEntities = configurationEntityRepository.getAllObjectsOfType(mapperEntityClass, param);
            // A copy is filtered so that allEntities stays whole for the counterpart lookup inside
            // removeIf. Because && binds tighter than ||, the DEPLOYING check applies only to
            // DEPLOYED objects, and any other state passes through.
            List<ConfigEntity> deployingOrDeployed = Lists.newArrayList(allEntities);

            // Drop committed entities and deployed ones that have a deploying counterpart
            deployingOrDeployed.removeIf(object -> object.getObjectState() == ObjectState.COMMITTED ||
                    object.getObjectState() == ObjectState.DEPLOYED &&
                            allEntities.stream()
                            .anyMatch(e -> e.getUuid().equals(object.getUuid()) && e.getObjectState() == ObjectState.DEPLOYING));

            deployingOrDeployed.forEach(entity -> {
                // The mapper names the root under which this entity's rows belong. Example: a
                // mapper returning P for entity E turns P's list [R1] into [R1, E], or creates [E]
                // when P had no entry.
                String expectedRootId = mapperToResolve.getExpectedRootIdForMappedObjects(entity);
                List<String> actualRootIds = expectedToActualMappingUuids.getOrDefault(expectedRootId,
                        Lists.newArrayList());
                actualRootIds.add(entity.getUuid());
                expectedToActualMappingUuids.put(expectedRootId, actualRootIds);
            });
        });
    }

    private List<ConfigEntity> getPolicyList(RepositoryParam param) {
        List<ConfigEntity> policyList = new ArrayList<>();
        // Loads every object of each container class in the map's values; the raw casts let the
        // mixed class types flow into one ConfigEntity list.
        PolicyObjectMapGenerator.ROOT_CONTAINED_TO_CONTAINER_MAP.values().stream()
                .map(c -> containerEntityRepository.getAllObjectsOfType((Class) c, param))
                .forEach(l -> policyList.addAll((List) l));
        return policyList;
    }
}
