/*
 * Applies the same community rule as the v1 validator to SNMP v2c hosts: a value longer than 32
 * characters, or one containing a space, adds one violation located at the community field.
 * Nothing else in the configuration is checked.
 */
package com.cisco.ngfw.onbox.backend.validators.security.configuration;

import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPv2cSecurityConfiguration;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SNMPv2cSecurityConfigurationValidator implements SNMPSecurityConfigurationValidator {
    private static final String COMMUNITY_LOCATION = "securityConfiguration.community";

    @Override
    public void validate(SNMPHost snmpHost, List<MessageData> constraintViolations, ValidationContext context) {
        // The cast assumes a v2c configuration; a host of another version throws
        // ClassCastException here.
        SNMPv2cSecurityConfiguration securityConfiguration =
                (SNMPv2cSecurityConfiguration) snmpHost.getSecurityConfiguration();

        final String encryptedString = securityConfiguration.getCommunity().getEncryptedString();
        // A value of exactly 32 characters with no spaces passes; "pub lic" fails.
        if (encryptedString.length() > 32 || containsSpaces(encryptedString)) {
            constraintViolations.add(new MessageData("VAL.snmpInvalidCommunityString", COMMUNITY_LOCATION, snmpHost));
        }
    }

    private boolean containsSpaces(String encryptedString) {
        return encryptedString.contains(" ");
    }
}
