/*
 * Exports an ISE configuration as JSON. The ISE network filters are first replaced by what
 * resolveNetworkReferences returns for element type NetworkObjectBase, and the entity is then
 * serialized under the single key identityservicesengine.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IdentityServicesEngineEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.IdentityServicesEngine;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;

public class IdentityServicesEngineSnortExporter extends BasePolicyObjectSnortExporter<IdentityServicesEngine> {
    @Override
    protected Class<?> getEODataClass() {
        return IdentityServicesEngineEOData.class;
    }

    @Override
    protected String serializeEntityToJson(IdentityServicesEngine configEntity, DeltaGenContext context) {
        // This mutates the entity itself, so the filters stay resolved on this instance after
        // export.
        configEntity.setIseNetworkFilters(resolveNetworkReferences(NetworkObjectBase.class, configEntity.getIseNetworkFilters(), context));
        ISEWrapper wrapper = new ISEWrapper(configEntity);
        return serializeObjectToJson(wrapper);
    }

    public static class ISEWrapper {
        public IdentityServicesEngine identityservicesengine;

        ISEWrapper(IdentityServicesEngine identityservicesengine) {
            this.identityservicesengine = identityservicesengine;
        }
    }
}
