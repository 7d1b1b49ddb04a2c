/*
 * Security settings for SNMP version 1, holding only a community string, which must be present;
 * @Valid also runs the EncryptedString's own constraints.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.models.EncryptedString;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class SNMPv1SecurityConfiguration extends SNMPSecurityConfiguration {
    @Valid
    @NotNull
    private EncryptedString community;

    public EncryptedString getCommunity() {
        return community;
    }

    public void setCommunity(EncryptedString community) {
        this.community = community;
    }
}
