/*
 * Spring component that exports UDPPortObject entities through ObjectExporterBase. It supplies
 * only UDPPortObjectEOData as the export data class and the entity's own name.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.UDPPortObjectEOData;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import org.springframework.stereotype.Component;

@Component
public class UDPPortObjectExporter extends ObjectExporterBase<UDPPortObject> {

    @Override
    protected Class<?> getEODataClass() {
        return UDPPortObjectEOData.class;
    }

    @Override
    protected String getName(UDPPortObject udpObj) {
        return udpObj.getName();
    }
}
