package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.RealmSequenceEOData;
import com.cisco.ngfw.onbox.models.RealmSequence;

/**
 * Handles exporting of {@link RealmSequence} object to snort
 */
public class RealmSequenceSnortExporter extends BasePolicyObjectSnortExporter<RealmSequence> {

    /**
     * This relies entirely on the base exporter, and only the EO data class differs.
     */
    protected Class<?> getEODataClass() {
        return RealmSequenceEOData.class;
    }

}
