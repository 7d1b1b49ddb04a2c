/*
 * Plugs PKI_ExternalCertEOData into the base policy and object exporter as the data class for
 * external certificates.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCertEOData;
import com.cisco.ngfw.onbox.models.ExternalCertificate;

public class ExternalCertificateSnortExporter extends BasePolicyObjectSnortExporter<ExternalCertificate> {
    protected Class<?> getEODataClass() {
        return PKI_ExternalCertEOData.class;
    }
}
