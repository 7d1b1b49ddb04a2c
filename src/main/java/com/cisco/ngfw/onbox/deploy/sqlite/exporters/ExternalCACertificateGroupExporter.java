/*
 * Exports ExternalCACertificateGroup entities through the unchanged ObjectExporterBase flow,
 * supplying the group name and PKI_ExternalCACertGroupEOData as the EO data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCACertGroupEOData;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateGroupExporter extends ObjectExporterBase<ExternalCACertificateGroup> {

    @Override
    protected String getName(ExternalCACertificateGroup configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_ExternalCACertGroupEOData.class;
    }
}
