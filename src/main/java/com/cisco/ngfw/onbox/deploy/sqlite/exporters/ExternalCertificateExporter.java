/*
 * Exports ExternalCertificate entities through ObjectExporterBase with their name and
 * PKI_ExternalCertEOData as the EO data class; ExporterFactory finds this class through its
 * ExternalCertificate branch.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCertEOData;
import com.cisco.ngfw.onbox.models.ExternalCertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCertificateExporter extends ObjectExporterBase<ExternalCertificate> {

    @Override
    protected String getName(ExternalCertificate externalCertificate) {
        return externalCertificate.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_ExternalCertEOData.class;
    }
}
