package com.cisco.ngfw.onbox.backend.models.deployment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;

import org.junit.jupiter.api.Test;

class SecurityIntelligenceEODataTest {

    @Test
    void policyWithoutNetworkPolicyIsExported() {
        SecurityIntelligencePolicy policy = new SecurityIntelligencePolicy();
        policy.setLogEnabled(true);
        policy.setSecurityIntelligenceURLPolicy(new SecurityIntelligenceURLPolicy());

        SecurityIntelligenceEOData data = new SecurityIntelligenceEOData(policy);

        assertTrue(data.getNetworkWhitelist().getObject().isEmpty());
        assertTrue(data.getPseudoRules().isEmpty());
    }
}
