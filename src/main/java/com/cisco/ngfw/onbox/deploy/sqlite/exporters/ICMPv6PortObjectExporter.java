/*
 * Exports ICMPv6PortObject entities through the unchanged ObjectExporterBase flow, supplying the
 * object name and ICMPv6PortObjectEOData as the EO data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ICMPv6PortObjectEOData;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;

import org.springframework.stereotype.Component;

@Component
public class ICMPv6PortObjectExporter extends ObjectExporterBase<ICMPv6PortObject> {

    @Override
    protected String getName(ICMPv6PortObject ivmpV6Obj) {
        return ivmpV6Obj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return ICMPv6PortObjectEOData.class;
    }
}
