/*
 * Plugs PKI_ExternalCACertGroupEOData into the base policy and object exporter as the data class
 * for external CA certificate groups.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PKI_ExternalCACertGroupEOData;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

public class ExternalCACertificateGroupSnortExporter extends BasePolicyObjectSnortExporter<ExternalCACertificateGroup> {
    protected Class<?> getEODataClass() {
        return PKI_ExternalCACertGroupEOData.class;
    }
}
