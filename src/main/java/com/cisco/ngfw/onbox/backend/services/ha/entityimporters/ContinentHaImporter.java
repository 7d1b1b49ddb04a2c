/*
 * Matches an incoming Continent to a stored one by name during delta imports. On a match, the
 * entity takes the stored node id and is not saved again; otherwise it is saved as new. Full
 * imports save every continent without a lookup.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.Continent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContinentHaImporter  extends  IdEntityHaImporterBase<Continent>{

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(Continent idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(Continent idEntity, IdEntityImportContext importContext) {

        // Full imports skip the name lookup and always save.
        if(! importContext.isDeltaImport())
            return true;

        // Identity is decided by name here, not by UUID.
        Continent continent = configurationEntityRepository.getObjectByName(Continent.class, idEntity.getName(), new RepositoryParam());

        if(continent != null) {
            idEntity.setNodeId(continent.getNodeId());
            // False skips the save, leaving the entity carrying only the stored continent's node
            // id.
            return false;
        } else {
            return true;
        }
    }

}
