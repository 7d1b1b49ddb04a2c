/*
 * Builds the snmp-server group CLI line for an SNMPv3 security level, using the level's enum name
 * as the group name and a per-level template for the trailing noauth, auth or priv keyword.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityLevel;
import com.google.common.collect.ImmutableMap;

class SNMPSecurityGroupCliHelper {
    private static final String NOAUTH_SECURITY_GROUP_CLI = "snmp-server group %s v3 noauth";
    private static final String AUTH_SECURITY_GROUP_CLI = "snmp-server group %s v3 auth";
    private static final String PRIV_SECURITY_GROUP_CLI = "snmp-server group %s v3 priv";

    private static final ImmutableMap<SNMPSecurityLevel, String> SECURITY_GROUP_CLI_MAP = ImmutableMap.of(
        SNMPSecurityLevel.NOAUTH, NOAUTH_SECURITY_GROUP_CLI,
        SNMPSecurityLevel.AUTH, AUTH_SECURITY_GROUP_CLI,
        SNMPSecurityLevel.PRIV, PRIV_SECURITY_GROUP_CLI
    );

    /**
     * For example, SNMPSecurityLevel.AUTH gives the group name AUTH and the auth template,
     * producing snmp-server group AUTH v3 auth.
     */
    static String buildSecurityGroupCliLine(SNMPSecurityLevel securityLevel) {
        String groupName = getSecurityGroupName(securityLevel);
        String cliTemplate = getCommand(securityLevel);
        String cmd = String.format(cliTemplate, groupName);
        return cmd;
    }

    private static String getCommand(SNMPSecurityLevel securityLevel) {
        // Levels absent from the three-entry map are rejected here, before String.format could be
        // handed a null template.
        if (!SECURITY_GROUP_CLI_MAP.containsKey(securityLevel)) {
            throw new IllegalStateException("Invalid security level: " + securityLevel);
        }
        return SECURITY_GROUP_CLI_MAP.get(securityLevel);
    }

    static String getSecurityGroupName(SNMPSecurityLevel level) {
        return level.name();
    }
}
