/*
 * Exports NetworkObject entities by serializing a reduced copy that carries only the name, FQDN
 * id, UUID and value. serializeEntityToJson builds that copy and hands it to the base serializer,
 * and NetworkObjectEOData is named as the data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.NetworkObjectEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Handles exporting of {@link NetworkObject} object to snort
 *
 */
public class NetworkObjectSnortExporter extends BasePolicyObjectSnortExporter<NetworkObject> {

    protected Class<?> getEODataClass() {
        return NetworkObjectEOData.class;
    }

    @Override
    protected String serializeEntityToJson(NetworkObject configEntity, DeltaGenContext context) {
        NetworkObjectWrapper networkObjectWrapper = new NetworkObjectWrapper(configEntity);
        return super.serializeObjectToJson(networkObjectWrapper);
    }

    private static class NetworkObjectWrapper extends NetworkObject {

        @Override
        @JsonIgnore(false)
        public Long getFqdnId() {
            return fqdnId;
        }

        /**
         * Only these four properties are copied; every other NetworkObject property keeps the
         * value left by the no-argument parent constructor.
         */
        public NetworkObjectWrapper(NetworkObject configEntity) {
            setName(configEntity.getName());
            setFqdnId(configEntity.getFqdnId());
            setUuid(configEntity.getUuid());
            setValue(configEntity.getValue());
        }
    }
}
