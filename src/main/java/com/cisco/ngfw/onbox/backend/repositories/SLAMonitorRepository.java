package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SLAMonitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class to interact with persistence store for SLA Monitor configuration.
 */
@Component
public class SLAMonitorRepository {

    private static final String SLA_ID_FIELD_NAME = "slaId";

    private static final String TRACK_ID_FIELD_NAME = "trackId";

    /**
     * The query keeps only the newest version of each SLA Monitor: a node with an incoming
     * PREDECESSOR edge has been superseded, and one whose outgoing PREDECESSOR edge carries action
     * 'DEL' is a pending delete. The %s is filled with the property name to return.
     */
    private static final String SLA_MONITOR_IDS_QUERY = "MATCH (n:SLAMonitor:ConfigEntity) " +
                                                        "WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:" +
                                                        "PREDECESSOR {action:'DEL'}]->())) " +
                                                        "RETURN n.%s";

    @Autowired
    private NgfwTemplate template;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Finds all SLA Monitor IDs (committed or pending) of SLA Monitors that are not deleted.
     *
     * @return {@link Iterable} collection of IDs
     */
    public Iterable<Integer> getAllSlaIds() {
        return getIds(SLA_ID_FIELD_NAME);
    }

    /**
     * Finds all SLA Monitor Track IDs (committed or pending) of SLA Monitors that are not deleted.
     *
     * @return {@link Iterable} collection of IDs
     */
    public Iterable<Integer> getAllTrackIds() {
        return getIds(TRACK_ID_FIELD_NAME);
    }

    /**
     * Gets an instance of {@link SLAMonitor} object by UUID.
     *
     * @param uuid - {@link SLAMonitor} object UUID
     * @param repositoryParam - repository parameters for any other information required
     *
     * @return a found instance of {@link SLAMonitor} object.
     */
    public SLAMonitor getSLAMonitorByUuid(String uuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(SLAMonitor.class, uuid, repositoryParam);
    }

    /**
     * Updates an instance of {@link SLAMonitor} object
     *
     * @param slaMonitor - object with which current {@link SLAMonitor} object is to be updated
     * @param repositoryParam - repository parameters for any other information required
     *
     * @return an updated instance of {@link SLAMonitor} object.
     */
    public SLAMonitor updateSLAMonitor(SLAMonitor slaMonitor, RepositoryParam repositoryParam) {
        return configurationEntityRepository.update(SLAMonitor.class, slaMonitor, repositoryParam);
    }

    /**
     * Checks whether any config entity other than the given one references the SLA Monitor.
     *
     * @param slaMonitor - referenced {@link SLAMonitor} object
     * @param entityToExclude - entity not to be counted as a reference
     * @return true if another config entity references the SLA Monitor
     */
    public boolean hasIncomingConfigEntitiesExcludingObject(SLAMonitor slaMonitor, ConfigEntity entityToExclude) {
        String excludeUuid = entityToExclude.getUuid();
        ContextParam contextParam = new ContextParam();
        // Zero reference levels is used because only the referrers' UUIDs are compared, not their
        // nested references.
        contextParam.numRefLevels(0);
        Collection<ConfigEntity> incomingConfigEntities = configurationEntityRepository.getIncomingConfigEntities(SLAMonitor.class,
                                                                                                                 Collections.singleton(slaMonitor.getNodeId()),
                                                                                                                 Collections.singletonList(ConfigEntity.class),
                                                                                                                 contextParam);
        // Referrers are matched by UUID, so entityToExclude must have a non-null UUID. A referrer
        // with a null UUID throws here.
        long numIncomingConfigEntities = incomingConfigEntities.stream().filter(o -> !o.getUuid().equals(excludeUuid)).count();
        return numIncomingConfigEntities > 0;
    }

    /**
     * The field name is formatted straight into the query text, so it must be one of the constant
     * property names above and never caller input.
     */
    private Iterable<Integer> getIds(String idFieldName) {
        String query = String.format(SLA_MONITOR_IDS_QUERY, idFieldName);
        return template.queryForObjects(Integer.class, query, new HashMap<>());
    }
}
