/*
 * Exports IPS rule classifications, taking the name column from the entity's own name and stamping
 * every row with a fixed authority string.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPSRuleClassificationEOData;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;

public class IPSRuleClassificationSnortExporter extends BasePolicyObjectSnortExporter<IPSRuleClassification> {

    @Override
    protected String getName(IPSRuleClassification configEntity) {
        return configEntity.getName();
    }

    protected Class<?> getEODataClass() {
        return IPSRuleClassificationEOData.class;
    }

    @Override
    protected String getAuthority() {
        // This constant replaces the local authority from SpringProfilesUtil for every row this
        // exporter writes.
        return "63e0799a-9aeb-11d9-90c8-000d56c722b0";
    }
}
