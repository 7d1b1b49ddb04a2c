/*
 * Filters certificate entities during config export. When the export parameters exclude
 * system-defined objects, an entity whose isSystemDefined flag is true is dropped by returning
 * null. Otherwise the entry is passed on by itself in a new one-element list. Subclasses only fix
 * the certificate type and inherit this filter unchanged.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.CertificateBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for config export handler classes with {@link CertificateBase} inheritance hierarchy.
 * */
public abstract class CertificateBaseCfgExportHandlerBase<T extends CertificateBase> extends ConfigExportHandlerBase<T> {

    @SuppressWarnings("unchecked")
    @Override
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(IdEntityExportEntry<T> idEntityEntry, CfgExportContext exportContext) {
        if (!exportContext.getExportParam().isIncludeSystemDefined()) {
            // A null flag counts as not system defined, so such certificates are still exported.
            Boolean isSysDefined = ((IdEntityExportEntry<CertificateBase>) idEntityEntry).getIdEntity().getIsSystemDefined();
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
