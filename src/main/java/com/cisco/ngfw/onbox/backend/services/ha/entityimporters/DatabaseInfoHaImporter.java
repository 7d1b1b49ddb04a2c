/*
 * Before an imported DatabaseInfo is saved, replaces its device serial number with this device's
 * own serial number from SerialNumberRepository. This applies to full and delta imports alike.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.DatabaseInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseInfoHaImporter  extends  IdEntityHaImporterBase<DatabaseInfo> {

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Override
    public boolean beforeSanitizeEntity(DatabaseInfo idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(DatabaseInfo idEntity, IdEntityImportContext importContext) {
        // The imported serial number is overwritten, so the saved record carries the local
        // device's serial number rather than the source's.
        idEntity.setDeviceSerialNumber(serialNumberRepository.getSerialNumber());
        return true;
    }
}
