/*
 * Exports network objects, and through the type parameter any subclass of NetworkObject, under the
 * bean name NetworkObjectExporter. Serialization copies name, fqdnId, uuid and value into a
 * private wrapper subclass whose getter makes fqdnId visible to Jackson. The wrapper is converted
 * into NetworkObjectEOData and written as JSON, and a write failure becomes an
 * IllegalStateException.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.NetworkObjectEOData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.stereotype.Component;

@Component("NetworkObjectExporter")
public class NetworkObjectExporter<T extends NetworkObject> extends ObjectExporterBase<T> {

    @Override
    protected String getName(NetworkObject nwObj) {
        return nwObj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return NetworkObjectEOData.class;
    }

    @Override
    protected String serializeEntityToJson(T configEntity) {
        // Only the four properties copied in the wrapper's constructor come from the entity; any
        // other property of a subclass is not carried into the EO data.
        NetworkObjectWrapper wrapper = new NetworkObjectWrapper(configEntity);
        NetworkObjectEOData networkObjectEOData = (NetworkObjectEOData) objectMapper.convertValue(wrapper,
                getEODataClass());
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(networkObjectEOData);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    /*
     * This class is in place to include fqdnId field in exported EO data.
     */
    private static class NetworkObjectWrapper extends NetworkObject {
        // Override the ignore fqdnId to be included in exported data.
        @Override
        @JsonIgnore(false)
        public Long getFqdnId() {
            // This reads the inherited field directly, because the wrapper only changes the
            // getter's annotation.
            return fqdnId;
        }

        public NetworkObjectWrapper(NetworkObject configEntity) {
            this.setName(configEntity.getName());
            this.setFqdnId(configEntity.getFqdnId());
            this.setUuid(configEntity.getUuid());
            this.setValue(configEntity.getValue());
        }
    }
}
