/*
 * Rejects an SNMP v3 host whose manager address is a single host object while its authentication
 * is a user group, adding one violation at the security configuration. Every other combination
 * adds nothing, for example a host manager with a single user, or a non-host manager with a group.
 */
package com.cisco.ngfw.onbox.backend.validators.security.configuration;

import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPUserGroup;
import com.cisco.ngfw.onbox.models.snmp.SNMPv3SecurityConfiguration;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SNMPv3SecurityConfigurationValidator implements SNMPSecurityConfigurationValidator {

    /**
     * Unlike the v1 and v2c validators, this location path starts with "snmphost.".
     */
    private static final String SECURITY_CONFIGURATION_LOCATION = "snmphost.securityConfiguration";
    public SNMPv3SecurityConfigurationValidator() {
    }

    @Override
    public void validate(SNMPHost snmpHost, List<MessageData> constraintViolations, ValidationContext context) {
        SNMPv3SecurityConfiguration securityConfiguration =
                (SNMPv3SecurityConfiguration) snmpHost.getSecurityConfiguration();

        // The host test runs first, and a null manager address makes it throw
        // NullPointerException. A null authentication just makes the instanceof test false.
        if (isSnmpHostType(snmpHost) &&
                isSnmpUserGroupAuthentication(securityConfiguration)) {
            constraintViolations.add(new MessageData("VAL.snmpUsersGroupHostType", SECURITY_CONFIGURATION_LOCATION, snmpHost));
        }
    }

    private boolean isSnmpUserGroupAuthentication(SNMPv3SecurityConfiguration securityConfiguration) {
        return securityConfiguration.getAuthentication() instanceof SNMPUserGroup;
    }

    private boolean isSnmpHostType(SNMPHost snmpHost) {
        NetworkObject managerAddress = snmpHost.getManagerAddress();
        NetworkObjectType subType = managerAddress.getSubType();

        // Only the HOST subtype counts; any other subtype, or a null one, gives false.
        return subType == NetworkObjectType.HOST;
    }
}
