package com.cisco.ngfw.onbox.backend.validators.security.configuration;

import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;

import java.util.List;

/**
 * Implemented once per SNMP security configuration kind; the factory picks the implementation by
 * the runtime type of the host's security configuration.
 */
public interface SNMPSecurityConfigurationValidator {

    /**
     * Performs validation on the SNMP host object and stores any violations
     * inside the constraint violations.
     *
     * @param snmpHost SNMP host
     * @param constraintViolations a list of constraint violations
     * @param context validation context
     */
    void validate(SNMPHost snmpHost, List<MessageData> constraintViolations, ValidationContext context);

}
