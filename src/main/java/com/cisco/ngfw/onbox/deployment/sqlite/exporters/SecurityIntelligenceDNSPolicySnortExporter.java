/*
 * Exports the security intelligence DNS policy through the base policy-object exporter. It only
 * supplies DNSPolicyEOData as the class for its exported data.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.DNSPolicyEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceDNSPolicy;

public class SecurityIntelligenceDNSPolicySnortExporter extends BasePolicyObjectSnortExporter< SecurityIntelligenceDNSPolicy > {
    protected Class<?> getEODataClass() {
        return DNSPolicyEOData.class;
    }
}
