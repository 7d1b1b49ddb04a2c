/*
 * Picks the SNMP security-configuration validator that matches the runtime class of a host's
 * security configuration, so callers can validate any SNMP version through one interface. Spring
 * injects the v1, v2c and v3 validators once through the constructor, and every call shares them.
 * getValidator only tests the argument's type and returns one of them.
 */
package com.cisco.ngfw.onbox.backend.validators.security.configuration;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv1SecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv2cSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv3SecurityConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPSecurityConfigurationValidatorFactory {

    private final SNMPv2cSecurityConfigurationValidator securityConfigV2cValidator;
    private final SNMPv3SecurityConfigurationValidator securityConfigV3Validator;
    private final SNMPv1SecurityConfigurationValidator securityConfigV1Validator;

    @Autowired
    public SNMPSecurityConfigurationValidatorFactory(SNMPv1SecurityConfigurationValidator securityConfigV1Validator,
                                                     SNMPv2cSecurityConfigurationValidator securityConfigV2cValidator,
                                                     SNMPv3SecurityConfigurationValidator securityConfigV3Validator) {
        this.securityConfigV1Validator = securityConfigV1Validator;
        this.securityConfigV2cValidator = securityConfigV2cValidator;
        this.securityConfigV3Validator = securityConfigV3Validator;
    }

    /**
     * Dispatch is by instanceof, so a subclass of a version class gets that version's validator. A
     * null argument fails every test and ends in the exception below.
     */
    public SNMPSecurityConfigurationValidator getValidator(SNMPSecurityConfiguration securityConfiguration) {
        if (securityConfiguration instanceof SNMPv1SecurityConfiguration) {
            return securityConfigV1Validator;
        } else if (securityConfiguration instanceof SNMPv2cSecurityConfiguration) {
            return securityConfigV2cValidator;
        } else if (securityConfiguration instanceof SNMPv3SecurityConfiguration) {
            return securityConfigV3Validator;
        } else {

            // An unsupported type is thrown as an ApplicationException carrying a message key, so
            // it propagates to the caller instead of being collected as a violation.
            throw new ApplicationException(new MessageData("VAL.snmpUnsupportedSecurityConfiguration"));
        }
    }

}
