package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for queries pertaining to ECMP zones.
 */
public interface ECMPZoneRepository {
    /**
     * Get all security zone combinations referenced by a given rule type, and the number of each such combinations present.
     *
     * @param ruleClass specific rule class being analyzed
     * @return a map of each combination of security zones, and how many rules have that combination for its destination security zones.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    Map<Set<String>, Long> getRuleDestinationSecurityZoneCombinations(Class<? extends ConfigEntity> ruleClass);

    /**
     * Get all ECMP zone to security zone combinations.
     *
     * @return a map of each ECMP zone UUID, and the set of security zones under that ECMP zone
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    Map<String, Set<String>> getECMPZoneSecurityZoneCombinations();

    /**
     * Get the basic information of all the existing committed entities.
     *
     * @param entityTypes entity types for the entities to get information of
     * @return a collection of maps where each map is representing a committed entity and the map contains basic entity
     * information like uuid, name, version, entity type, etc.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    Collection<Map<String, String>> getCommittedEntities(Collection<String> entityTypes);
}
