/*
 * Shared exporter for SHA lists: subclasses such as the clean list and custom detection list
 * exporters inherit SHAListEOData as their data class and the fixed type tag SHAList, so both
 * kinds export under the same type.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.SHAListEOData;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;

/**
 * Base class for clean and custom detection lists exporters
 */
public abstract class SHAListSnortExporterBase<T extends SHAList>  extends BasePolicyObjectSnortExporter<T> {

    private static final String SHA_LIST_TYPE = "SHAList";

    protected Class<?> getEODataClass() {
        return SHAListEOData.class;
    }

    @Override
    protected String getEoType(T configEntity) {
        return SHA_LIST_TYPE;
    }
}
