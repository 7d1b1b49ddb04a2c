/*
 * An importer parameter preset to mark requests as coming from HA import/export.
 */
package com.cisco.ngfw.onbox.backend.repositories;

public class HAImporterParam extends ImporterParam {

    public HAImporterParam() {
        this.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);
    }
}
