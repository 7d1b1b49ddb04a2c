/*
 * Prepares an imported intrusion policy during HA import so that the SRU intrusion policy it links
 * to exists locally. Before sanitizing, it looks up the linked SRU policy by UUID. If that lookup
 * finds nothing, it turns the imported reference into a deployed stub named after the parent
 * policy, persists the stub and relinks the parent policy to the persisted copy. The save hook
 * adds nothing and lets the import continue.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.relations.ObjectState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("squid:S3740")
public class IntrusionPolicyHaImporter extends IdEntityHaImporterBase<IntrusionPolicy> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyHaImporter.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    public IntrusionPolicyHaImporter() {
    }

    @Override
    public boolean beforeSanitizeEntity(IntrusionPolicy intrusionPolicy, IdEntityImportContext importContext) {
        // Both the lookup and the stub persist below carry this HA import/export request source.
        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);
        if (null != intrusionPolicy.getSRUIntrusionPolicy()) {
            SRUIntrusionPolicy sruIntrusionPolicy = configurationEntityRepository.getObjectByUuid(SRUIntrusionPolicy.class,
                                                                              intrusionPolicy.getSRUIntrusionPolicy().getUuid(),
                                                                              param);
            if (null == sruIntrusionPolicy) {
                LOGGER.info("Unable to find SRU Policy so creating a stub policy for {}", intrusionPolicy.getName());
                SRUIntrusionPolicy sruPolicy = intrusionPolicy.getSRUIntrusionPolicy();
                // The node id from the export is cleared and the state is forced to DEPLOYED
                // before persisting. The object returned by persist, not the imported reference,
                // is then linked back to the parent policy.
                sruPolicy.setNodeId(null);
                sruPolicy.setObjectState(ObjectState.DEPLOYED);
                sruPolicy.setName(intrusionPolicy.getName());
                sruPolicy = configurationEntityRepository.persist(SRUIntrusionPolicy.class, sruPolicy, param);
                intrusionPolicy.setSRUIntrusionPolicy(sruPolicy);
            }
        }
        // Returning true lets the import continue whether or not a stub was made.
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(IntrusionPolicy idEntity, IdEntityImportContext importContext) {
        return true;
    }
}
