/*
 * Base class for components that need, for a set of config entity node ids, the ids of the
 * entities each one references. The query runs in ConfigurationEntityRepository, and the grouping
 * by source happens here.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ReferenceGraphWalker {

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Builds a map from each source id to the set of target ids returned for it, filtered by the
     * entity types to find and to exclude. Every requested source gets an entry even with no rows,
     * repeated targets collapse into the set, and a row whose "s" was not requested still gets its
     * own entry.
     */
    protected Map<Long, Set<Long>> findReferenceDescendantsOfTypes(Collection<Long> sourceNodeIds,
                                                                   Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                                   Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
        Map<Long, Set<Long>> rootSourceIdToDescendant
            = new HashMap<>();
        for (Long sourceNodeId : sourceNodeIds) {
            rootSourceIdToDescendant.put(sourceNodeId, new HashSet<>());
        }
        
        Iterable<Map<String, Object>> maps = configurationEntityRepository
            .getAllOutgoingRelationshipsTargetsOfTypesForSource(sourceNodeIds, entitiesToFind, entitiesToExclude);
        
        for (Map<String, Object> map : maps) {
            Long srcId = (Long) map.get("s");
            Long targetId = (Long) map.get("t");

            Set<Long> descendantsForRootId = rootSourceIdToDescendant.get(srcId);
            if(null == descendantsForRootId) {
                descendantsForRootId = new HashSet<>();
                rootSourceIdToDescendant.put(srcId, descendantsForRootId);
            }

            descendantsForRootId.add(targetId);
        }
        
        return rootSourceIdToDescendant;
    }

}
