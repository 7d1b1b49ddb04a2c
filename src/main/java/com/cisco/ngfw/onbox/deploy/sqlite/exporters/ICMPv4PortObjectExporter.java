/*
 * Exports ICMPv4PortObject entities through the unchanged ObjectExporterBase flow, supplying the
 * object name and ICMPv4PortObjectEOData as the EO data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ICMPv4PortObjectEOData;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;

import org.springframework.stereotype.Component;

@Component
public class ICMPv4PortObjectExporter extends ObjectExporterBase<ICMPv4PortObject> {

    @Override
    protected String getName(ICMPv4PortObject ivmpV4Obj) {
        return ivmpV4Obj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return ICMPv4PortObjectEOData.class;
    }
}
