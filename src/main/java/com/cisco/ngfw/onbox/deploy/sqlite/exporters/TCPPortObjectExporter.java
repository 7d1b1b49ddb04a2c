/*
 * Spring component that exports TCPPortObject entities through ObjectExporterBase. It supplies
 * only TCPPortObjectEOData as the export data class and the entity's own name.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.TCPPortObjectEOData;
import com.cisco.ngfw.onbox.models.TCPPortObject;

import org.springframework.stereotype.Component;

@Component
public class TCPPortObjectExporter extends ObjectExporterBase<TCPPortObject> {

    @Override
    protected Class<?> getEODataClass() {
        return TCPPortObjectEOData.class;
    }

    @Override
    protected String getName(TCPPortObject tcpObj) {
        return tcpObj.getName();
    }
}
