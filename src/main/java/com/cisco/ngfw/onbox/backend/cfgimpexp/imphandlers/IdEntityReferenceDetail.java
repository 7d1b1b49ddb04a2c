package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;

import org.apache.commons.lang.StringUtils;

/**
 * Describes a referenced entity by its import row, its pre-import database entry, or an explicit
 * UUID.
 */
public class IdEntityReferenceDetail {
    /**
     * Import entry of the referenced entity, if any
     */
    public SqliteDbHandlerBase.EntityRow importInputEntry = null;

    /**
     * Pre-import database entry of the referenced entity, if any
     */
    public IdEntityInfoEntry preImportDbEntry = null;

    /**
     * Explicit UUID of the referenced entity; takes precedence over the entries
     */
    public String uuid = null;

    public IdEntityReferenceDetail(SqliteDbHandlerBase.EntityRow importInputEntry,
            IdEntityInfoEntry preImportDbEntry) {
        this(importInputEntry, preImportDbEntry, null);
    }

    public IdEntityReferenceDetail(SqliteDbHandlerBase.EntityRow importInputEntry,
            IdEntityInfoEntry preImportDbEntry, String uuid) {
        this.importInputEntry = importInputEntry;
        this.preImportDbEntry = preImportDbEntry;
        this.uuid = uuid;
    }

    public String getEntityUuid() {
        if (!StringUtils.isEmpty(uuid)) {
            return uuid;
        }

        // At least one entry must be non-null when no UUID is set; otherwise this throws a
        // NullPointerException.
        return importInputEntry != null? importInputEntry.uuid
                : preImportDbEntry.getUuid();
    }

    public String getEntityName() {
        // The name comes only from the pre-import entry, so it is null for references that exist
        // only in the import.
        return preImportDbEntry != null? preImportDbEntry.getName(): null;
    }
}
