/*
 * Exports network object groups through the inherited export logic, supplying the group's name and
 * NetworkObjectGroupEOData as the class the entity is converted into.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.NetworkObjectGroupEOData;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;

import org.springframework.stereotype.Component;

@Component
public class NetworkObjectGroupExporter extends ObjectExporterBase<NetworkObjectGroup> {

    @Override
    protected String getName(NetworkObjectGroup nwObjGroup) {
        return nwObjGroup.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return NetworkObjectGroupEOData.class;
    }

}
