/*
 * Plugs PKI_ExternalCAEOData into the base policy and object exporter as the data class for
 * external CA certificates.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCAEOData;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

public class ExternalCACertificateSnortExporter extends BasePolicyObjectSnortExporter<ExternalCACertificate> {
    protected Class<?> getEODataClass() {
        return PKI_ExternalCAEOData.class;
    }
}
