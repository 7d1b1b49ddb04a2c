/*
 * Version 2c settings, built the same way as version 1: a required community string whose contents
 * are validated through @Valid.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.models.EncryptedString;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class SNMPv2cSecurityConfiguration extends SNMPSecurityConfiguration {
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
