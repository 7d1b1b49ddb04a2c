/*
 * Builds the parts of a NAT command that object NAT and manual NAT rules have in common, appending
 * to a StringBuilder the caller owns. Each instance holds one rule, the runtime, and a flag that
 * chooses whether referenced entities resolve against the deploying or the deployed configuration.
 * Callers append the interface block and the trailing options in their own order around their
 * type-specific tokens.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.nat;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.NatRuleBase;

/**
 * Helper class for common logic shared by Object NAT and NAT (MANUAL) rules.
 *
 */
public class NatRuleHelper {

    /**
     * Returns true iff a non-null Boolean is true (otherwise, returns false)
     */
    public static boolean isTrue(Boolean warppedBool) {
        // The null check comes before unboxing, so an unset flag counts as false instead of
        // throwing a NullPointerException.
        return (warppedBool != null && warppedBool);
    }

    public static String getNatTypeToken(NatRuleBase.NatType natType) {
        // Any type other than STATIC, null included, yields "dynamic".
        return (natType == NatRuleBase.NatType.STATIC) ? "static" : "dynamic";
    }

    private NatRuleBase natRuleEntry = null;
    private DeltaCliRuntime deltaCliRuntime = null;
    /**
     * Passed to resolveReferencedEntity, so names are read from the version of the configuration
     * that the rule belongs to.
     */
    private boolean isForDeploying = false;

    public NatRuleHelper(NatRuleBase natRuleEntry, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        this.natRuleEntry = natRuleEntry;
        this.deltaCliRuntime = deltaCliRuntime;
        this.isForDeploying = isForDeploying;
    }

    public void appendInterfaceBlock(StringBuilder sb) {
        String origIntfName = null, mappedIntfName = null;
        if (natRuleEntry.getSourceInterface() != null) {
            origIntfName = deltaCliRuntime.resolveReferencedEntity(
                    natRuleEntry.getSourceInterface(), isForDeploying).getName();
        }
        if (natRuleEntry.getDestinationInterface() != null) {
            mappedIntfName = deltaCliRuntime.resolveReferencedEntity(
                    natRuleEntry.getDestinationInterface(), isForDeploying).getName();
        }
        // The block is written only when at least one side is set, and a missing side prints as
        // "any": source "inside" with no destination gives " (inside,any)".
        if (origIntfName != null || mappedIntfName != null) {
            sb.append(" (").append((origIntfName != null) ? origIntfName : "any").append(",");
            sb.append((mappedIntfName != null) ? mappedIntfName : "any").append(")");
        }
    }

    public void appendOtherOptions(StringBuilder sb) {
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
        // Unidirectional and inactive apply only to manual rules.
        if (natRuleEntry instanceof ManualNatRule && isTrue(((ManualNatRule)natRuleEntry).getUnidirectional())) {
            sb.append(" unidirectional");
        }
        // A manual rule whose enabled flag is null or false is emitted with " inactive" instead of
        // being left out.
        if (natRuleEntry instanceof ManualNatRule && !isTrue(natRuleEntry.getEnabled())) {
            sb.append(" inactive");
        }
    }
}
