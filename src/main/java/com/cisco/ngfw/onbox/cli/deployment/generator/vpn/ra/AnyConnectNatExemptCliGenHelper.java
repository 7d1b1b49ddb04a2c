/*
 * Builds one twice-static NAT line in which source and destination networks map to themselves.
 * Null interfaces and a null source network become "any", and a null destination drops the
 * destination clause. For example: "nat (inside,outside) 1 source static A A destination static B
 * B no-proxy-arp route-lookup".
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InterfaceBase;

/**
 * AnyConnect Nat Exempt CLI Generation helper.
 */
public class AnyConnectNatExemptCliGenHelper {

    // Used when no interface or source network is given.
    private static final String ANY =  "any";

    public static CliCommand generateOneNatExemptLine(InterfaceBase srcInterface, InterfaceBase destInterface,
            String srcNetworkName, String destNetworkName, CommandType cmdType, String ownerUuid, boolean isNegate) {
        StringBuilder sb = new StringBuilder();
        if (isNegate) {
            sb.append("no ");
        }
        sb.append("nat (");
        sb.append((srcInterface == null) ? ANY : srcInterface.getName());
        sb.append(",");
        sb.append((destInterface == null) ? ANY : destInterface.getName());
        sb.append(") ");
        // The rule position "1" appears only when adding. The negated form leaves it out and
        // otherwise repeats the same match text.
        if (! isNegate) {
            sb.append("1 ");
        }
        sb.append("source static ");
        sb.append((srcNetworkName == null) ? ANY : srcNetworkName);
        sb.append(" ");
        // The source network is written twice, as the real and the mapped object, which leaves
        // addresses untranslated.
        sb.append((srcNetworkName == null) ? ANY : srcNetworkName);
        if (destNetworkName != null) {
            sb.append(" destination static ");
            sb.append(destNetworkName).append(" ").append(destNetworkName);
        }

        sb.append(" no-proxy-arp route-lookup");
        return CliCommand.newCommand(ownerUuid, cmdType, sb.toString());
    }
}
