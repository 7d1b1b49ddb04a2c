/*
 * Exports URL reputation entities for Snort by building a URLReputationEOData from the entity's
 * name, UUID, index, start and end percentage and unknown flag, then writing it as JSON with the
 * inherited object writer.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLReputationEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.fasterxml.jackson.core.JsonProcessingException;

public class URLReputationSnortExporter extends BasePolicyObjectSnortExporter<URLReputation> {

    @Override
    protected Class<?> getEODataClass() {
        return URLReputationEOData.class;
    }

    @Override
    protected String serializeEntityToJson(URLReputation configEntity, DeltaGenContext context) {
        URLReputationEOData urlReputationEOData = new URLReputationEOData(configEntity.getName(), configEntity.getUuid(),
                configEntity.getIndex(), configEntity.getStartPercentage(), configEntity.getEndPercentage(),
                configEntity.getUnknown());
        try {
            return objectWriter.writeValueAsString(urlReputationEOData);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown as an unchecked IllegalStateException, so it
            // reaches the caller instead of returning any JSON.
            throw new IllegalStateException(e);
        }
    }
}
