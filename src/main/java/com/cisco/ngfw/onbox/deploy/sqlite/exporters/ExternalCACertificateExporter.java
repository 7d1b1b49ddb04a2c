/*
 * Exports ExternalCACertificate entities through ObjectExporterBase, supplying their name and
 * PKI_ExternalCAEOData as the EO data class; ExporterFactory finds this class through its
 * ExternalCACertificate branch.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCAEOData;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateExporter extends  ObjectExporterBase<ExternalCACertificate> {

    @Override
    protected String getName(ExternalCACertificate externalCACertificate) {
        return externalCACertificate.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_ExternalCAEOData.class;
    }
}
