/*
 * Exports port object groups through the base JSON path: the row name is the group's name, and the
 * data column holds the group converted to PortObjectGroupEOData.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PortObjectGroupEOData;
import com.cisco.ngfw.onbox.models.PortObjectGroup;

import org.springframework.stereotype.Component;

@Component
public class PortObjectGroupExporter extends ObjectExporterBase<PortObjectGroup> {

    @Override
    protected String getName(PortObjectGroup portObjGroup) {
        return portObjGroup.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PortObjectGroupEOData.class;
    }
}
