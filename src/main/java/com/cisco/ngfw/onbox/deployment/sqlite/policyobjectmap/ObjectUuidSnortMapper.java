/*
 * Translates configuration entity UUIDs to the UUIDs used in the Snort database, and returns the
 * input unchanged when no mapping exists. The table is built lazily by the first call to any
 * public method. It is seeded with every continent from the repository, keyed by continent UUID
 * and valued by a UUID generated from the continent code. Later calls add or drop single entries.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Apply UUID mapping using location sequence number */
@Component
public class ObjectUuidSnortMapper {

    private final ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Null until the first map, updateMapping or removeMapping call runs init. After that it
     * persists for the life of this bean.
     */
    private Map<String, String> uuidMappings;

    @Autowired
    public ObjectUuidSnortMapper(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    public String map(String entityUuid) {
        if (uuidMappings == null) {
            init();
        }
        // Unmapped UUIDs pass through, so any UUID that is not a seeded or added key comes back as
        // itself.
        return uuidMappings.getOrDefault(entityUuid, entityUuid);
    }

    public void updateMapping(String entityUuid, String snortUuid) {
        if (uuidMappings == null) {
            init();
        }
        // put replaces any existing entry, including one seeded from the repository.
        uuidMappings.put(entityUuid, snortUuid);
    }

    public void removeMapping(String entityUuid) {
        if (uuidMappings == null) {
            init();
        }
        uuidMappings.remove(entityUuid);
    }

    private void init() {
        uuidMappings = new HashMap<>();
        initContinentMapping();
    }

    private void initContinentMapping() {
        // Initialize map for continent UUID -> Snort Format
        Collection<Continent> continents =
                configurationEntityRepository.getAll(Continent.class, RepositoryParam.internal()).getEntities();
        // Collectors.toMap without a merge function throws IllegalStateException if two continents
        // share a UUID.
        uuidMappings.putAll(continents.stream().collect(Collectors.toMap(IdEntity::getUuid, continent ->
                        UUIDUtils.generateContinentUuid(continent.getCode()))
        ));
    }

}
