/*
 * Checks the community string of an SNMP v1 host and appends one violation when it is longer than
 * 32 characters or contains a space. The list passed in is only appended to, so one list can
 * gather results from several validators.
 */
package com.cisco.ngfw.onbox.backend.validators.security.configuration;

import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPv1SecurityConfiguration;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SNMPv1SecurityConfigurationValidator implements SNMPSecurityConfigurationValidator {

    private static final String COMMUNITY_LOCATION = "securityConfiguration.community";

    @Override
    public void validate(SNMPHost snmpHost, List<MessageData> constraintViolations, ValidationContext context) {
        // The cast assumes a v1 configuration, which holds when the factory chose this validator;
        // any other type throws ClassCastException.
        SNMPv1SecurityConfiguration securityConfiguration =
                (SNMPv1SecurityConfiguration) snmpHost.getSecurityConfiguration();

        final String encryptedString = securityConfiguration.getCommunity().getEncryptedString();
        // A 33-character value adds the violation, and so does "ab c"; an empty string passes.
        if (encryptedString.length() > 32 || containsSpaces(encryptedString)) {
            constraintViolations.add(new MessageData("VAL.snmpInvalidCommunityString", COMMUNITY_LOCATION, snmpHost));
        }
    }

    private boolean containsSpaces(String encryptedString) {
        return encryptedString.contains(" ");
    }
}
