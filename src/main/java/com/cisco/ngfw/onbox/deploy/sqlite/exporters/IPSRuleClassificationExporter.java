/*
 * Exports IPSRuleClassification entities through ObjectExporterBase with their name and
 * IPSRuleClassificationEOData. It also overrides getAuthority, so every classification is exported
 * with one constant authority value.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPSRuleClassificationEOData;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;

import org.springframework.stereotype.Component;

@Component
public class IPSRuleClassificationExporter extends ObjectExporterBase<IPSRuleClassification> {

    @Override
    protected String getName(IPSRuleClassification configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return IPSRuleClassificationEOData.class;
    }

    @Override
    protected String getAuthority(IPSRuleClassification configEntity) {
        // Same fixed authority for every classification
        return "63e0799a-9aeb-11d9-90c8-000d56c722b0";
    }
}
