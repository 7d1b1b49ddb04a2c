/*
 * Matches an incoming Country to a stored one by name during delta imports. A match gives the
 * entity the stored node id and suppresses its save; no match lets it be saved as new. Full
 * imports save every country.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.Country;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CountryHaImporter extends IdEntityHaImporterBase<Country> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(Country idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(Country idEntity, IdEntityImportContext importContext) {

        // On a full import no name lookup is made.
        if(! importContext.isDeltaImport())
            return true;

        // Countries are matched by name, not by UUID.
        Country country = configurationEntityRepository.getObjectByName(Country.class, idEntity.getName(), new RepositoryParam());

        if(country != null) {
            idEntity.setNodeId(country.getNodeId());
            // False prevents a second node. The entity now carries the existing country's node id.
            return false;
        } else {
            return true;
        }
    }
}
