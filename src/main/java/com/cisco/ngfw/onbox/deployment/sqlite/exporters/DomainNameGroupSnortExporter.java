/*
 * Exports domain-name groups through the base policy-object exporter. It only supplies
 * DomainNameGroupEOData as the class for the exported data.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.DomainNameGroupEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameGroup;

public class DomainNameGroupSnortExporter extends BasePolicyObjectSnortExporter<DomainNameGroup> {
    protected Class<?> getEODataClass() {
        return DomainNameGroupEOData.class;
    }
}
