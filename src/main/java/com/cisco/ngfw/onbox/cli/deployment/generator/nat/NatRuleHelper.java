/*
 * Static helpers for building NAT rule CLI text: null-tolerant Boolean checks, the static/dynamic
 * keyword, the parenthesised interface pair and the trailing option keywords, the last two
 * appending to a caller's StringBuilder.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.nat;

import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.NatRuleBase;

public class NatRuleHelper {
    public static boolean isTrue(Boolean warppedBool) {
        // Treats null as false.
        return (warppedBool != null && warppedBool.booleanValue());
    }

    public static String getNatTypeToken(NatRuleBase.NatType natType) {
        return natType == NatRuleBase.NatType.STATIC ? "static" : "dynamic";
    }

    public static void appendInterfaceBlock(StringBuilder sb, String origIntfName, String mappedIntfName) {
        if (origIntfName != null || mappedIntfName != null) {
            // Example: only a source interface "inside" gives " (inside,any)"; with neither name
            // nothing is appended.
            sb.append(" (").append(origIntfName != null ? origIntfName : "any").append(",");
            sb.append(mappedIntfName != null ? mappedIntfName : "any").append(")");
        }
    }

    /**
     * Keywords are appended in a fixed order; unidirectional and inactive apply only to
     * ManualNatRule instances.
     */
    public static void appendOtherOptions(StringBuilder sb, NatRuleBase natRuleEntry) {
        if (isTrue(natRuleEntry.getNetToNet())) {
            sb.append(" net-to-net");
        }

        if (isTrue(natRuleEntry.getDns())) {
            sb.append(" dns");
        }

        if (isTrue(natRuleEntry.getNoProxyArp())) {
            sb.append(" no-proxy-arp");
        }

        if (isTrue(natRuleEntry.getRouteLookup())) {
            sb.append(" route-lookup");
        }

        if (natRuleEntry instanceof ManualNatRule) {
            if (isTrue(((ManualNatRule) natRuleEntry).getUnidirectional())) {
                sb.append(" unidirectional");
            }
        }

        if (natRuleEntry instanceof ManualNatRule) {
            // A null enabled flag counts as disabled, so such a rule is written inactive.
            if (!isTrue(natRuleEntry.getEnabled())) {
                sb.append(" inactive");
            }
        }
    }
}
