/*
 * Version 3 settings point at one SNMPAuthentication, such as an SNMPUser or an SNMPUserGroup; it
 * must be set, but no @Valid cascades into it.
 */
package com.cisco.ngfw.onbox.models.snmp;

import javax.validation.constraints.NotNull;

public class SNMPv3SecurityConfiguration extends SNMPSecurityConfiguration {
    @NotNull
    private SNMPAuthentication authentication;

    public SNMPAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(SNMPAuthentication authentication) {
        this.authentication = authentication;
    }
}
