/*
 * Exports local identity sources through the inherited export logic. It supplies only the entity
 * name and LocalIdentitySourceEOData as the class the entity is converted into.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.LocalIdentitySourceEOData;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

import org.springframework.stereotype.Component;

@Component
public class LocalIdentitySourceExporter extends ObjectExporterBase<LocalIdentitySource> {

    @Override
    protected String getName(LocalIdentitySource obj) {
        return obj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return LocalIdentitySourceEOData.class;
    }
}
