/*
 * Exports IPS variables, taking the name column from the entity itself. The JSON is built from the
 * latest copy fetched from the context rather than from the one passed in.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPSVariablesEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;

public class IPSVariablesSnortExporter extends BasePolicyObjectSnortExporter<IPSVariables> {

    @Override
    protected String getName(IPSVariables configEntity) {
        return configEntity.getName();
    }

    @Override
    protected String serializeEntityToJson(IPSVariables configEntity, final DeltaGenContext context) {
        // Only the uuid of the passed entity is used here; the refetched copy goes to the base
        // serializer.
        final IPSVariables ipsVariables = context.fetchLatestEntity(IPSVariables.class, configEntity.getUuid(), 2);
        return super.serializeEntityToJson(ipsVariables, context);
    }

    protected Class<?> getEODataClass() {
        return IPSVariablesEOData.class;
    }
}
