/*
 * Nested settings holding the DNS reputation enforcement flag, which defaults to enabled and must
 * not be null to pass validation.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

public class AdvancedSettings extends NestedEntity {

    @NotNull
    private Boolean dnsReputationEnforcementEnabled = Boolean.TRUE;

    public Boolean getDnsReputationEnforcementEnabled() {
        return dnsReputationEnforcementEnabled;
    }

    public void setDnsReputationEnforcementEnabled(Boolean dnsReputationEnforcementEnabled) {
        this.dnsReputationEnforcementEnabled = dnsReputationEnforcementEnabled;
    }
}
