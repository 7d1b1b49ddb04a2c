/*
 * Export handler for external CA certificate groups that applies the same filter as the
 * certificate handlers. Unless system-defined objects are requested, a group flagged as system
 * defined yields null and is left out. Any other group is returned unchanged as the single entry
 * of a new list.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateGroupCfgExportHandler extends ConfigExportHandlerBase<ExternalCACertificateGroup> {

    @Override
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(IdEntityExportEntry<ExternalCACertificateGroup> idEntityEntry, CfgExportContext exportContext) {
        if (!exportContext.getExportParam().isIncludeSystemDefined()) {
            Boolean isSysDefined = idEntityEntry.getIdEntity().getIsSystemDefined();
            // Only a true flag skips the group; null or false falls through to export.
            if (isSysDefined != null && isSysDefined) {
                // skip config entity which is system defined
                return null;
            }
        }
        List<IdEntityExportEntry> list = new ArrayList<IdEntityExportEntry>(1);
        list.add((IdEntityExportEntry) idEntityEntry);
        return list;
    }

}
