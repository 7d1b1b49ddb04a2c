/*
 * Validates manual NAT rules by adding MessageData violations to a list that each check receives,
 * rather than throwing. validateDependentChange first collects the base validator's violations,
 * then uses the name of the changed relationship to pick which of the port, IP-version and
 * translated-source-subnet checks to run; a null or blank name runs all three. checkAllRuleFields
 * runs this class's field-consistency checks in a fixed order and only then the base class checks,
 * so the subclass violations come first in the list. addUnSupportedFields adds this rule type's
 * extra field name to the base class's list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that specializes the generic NAT rule validator for ManualNatRule, adding
 * checks for the fields only manual rules have: original and translated destinations, the four
 * port references, route lookup and the interface-as-address flags.
 */
@Component
public class ManualNatRuleValidator extends NatRuleBaseValidator<ManualNatRule> {

    @Autowired
    public ManualNatRuleValidator( CommonRules commonRules) {
        super( commonRules);
    }

    @Override
    public List<MessageData> validateDependentChange( ManualNatRule entity,
            ConfigEntity target,
            String relName,
            int traversalDepth,
            ValidationContext context) {

        // The base class's violations start the list, and every check below appends to this same
        // list, which is what gets returned.
        List<MessageData> constraintViolations =
                super.validateDependentChange( entity, target, relName, traversalDepth, context);


        // A change to any of the four port relationships can only break the port rules, so only
        // those are re-checked here.
        if ("ORIGINAL_SOURCE_PORT".equals( relName) || "TRANSLATED_SOURCE_PORT".equals( relName) ||
                "ORIGINAL_DESTINATION_PORT".equals( relName) || "TRANSLATED_DESTINATION_PORT".equals( relName)) {

            validatePortReferences( entity, context, constraintViolations);

        } else if ("ORIGINAL_SOURCE".equals( relName) || "ORIGINAL_DESTINATION".equals( relName) ||
                "TRANSLATED_SOURCE".equals( relName) || "TRANSLATED_DESTINATION".equals( relName) ||
                "SOURCE_INTERFACE".equals( relName) || "DESTINATION_INTERFACE".equals( relName)) {

            // Network or interface changes affect IP versions and interface IPv6 state, but the
            // dynamic-subnet rule reads only the translated source, so it runs only when that
            // relationship changed.
            validateIpAddressVersion( entity, context, constraintViolations);
            if ( "TRANSLATED_SOURCE".equals( relName)) {
                validateTranslatedSourceSubnet( entity, context, constraintViolations);
            }

        } else if (relName == null || relName.trim().isEmpty()) {

            // No relationship name means the whole rule is checked, so all three dependent checks
            // run.
            validatePortReferences( entity, context, constraintViolations);
            validateTranslatedSourceSubnet( entity, context, constraintViolations);
            validateIpAddressVersion( entity, context, constraintViolations);
        }

        return constraintViolations;
    }

    @Override
    protected void addUnSupportedFields( NatRuleBase natRule, StringBuilder fields) {
        super.addUnSupportedFields( natRule, fields);

        // The cast relies on this validator only receiving ManualNatRule instances, which the
        // generic type parameter implies.
        ManualNatRule manualNatRule = (ManualNatRule) natRule;

        // The string is appended with a leading comma, so the base method is expected to have
        // started the list.
        if (isTrue( manualNatRule.getUnidirectional())) {
            fields.append( ", unidirectional");
        }
    }

    /**
     * Gathers the concrete network objects behind all four address fields, then checks that each
     * field holds a single IP version, that the interfaces in use have IPv6 enabled when IPv6
     * addresses pass through them, and that source and destination agree on version. The two
     * mapping checks in the base class finish it.
     */
    private void validateIpAddressVersion( ManualNatRule manualNatRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        NetworkObjectBase origSrc = manualNatRule.getOriginalSource();
        NetworkObjectBase transSrc = manualNatRule.getTranslatedSource();

        // Both maps are keyed by network object UUID and filled from all four fields, so the later
        // lookups and the mapping checks can resolve any object the rule references.
        Map<String, IPAddress> nwUuidtoIpAddrMap = new HashMap<>();
        Map<String, IPMask> nwUuidToIpMaskMap = new HashMap<>();

        List<NetworkObject> realSrcObjs = extractNetworkObjects( origSrc, context);
        populateAddressMaps( realSrcObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        List<NetworkObject> mappedSrcObjs = extractNetworkObjects( transSrc, context);
        populateAddressMaps( mappedSrcObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        NetworkObjectBase origDest = manualNatRule.getOriginalDestination();
        NetworkObjectBase transDest = manualNatRule.getTranslatedDestination();

        // For the destination pair, the "real" list is built from the translated destination and
        // the "mapped" list from the original destination; the message keys below follow that
        // pairing (real means TransDest, mapped means OrigDest).
        List<NetworkObject> realDestObjs = extractNetworkObjects( transDest, context);
        populateAddressMaps( realDestObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        List<NetworkObject> mappedDestObjs = extractNetworkObjects( origDest, context);
        populateAddressMaps( mappedDestObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        // Lists are sized to the object count, since addToIpAddresses turns each object into
        // addresses via the UUID map.
        List<IPAddress> realIpAddrsSrc = new ArrayList<>( realSrcObjs.size());
        addToIpAddresses( realIpAddrsSrc, realSrcObjs, nwUuidtoIpAddrMap);
        if (hasMixedIpv4AndIpv6( realIpAddrsSrc)) {
            MessageData violationData = new MessageData( "VAL.manualNatOrigSrcHasIpv6AndIpv4Addresses",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        List<IPAddress> mappedIpAddrsSrc = new ArrayList<>( mappedSrcObjs.size());
        addToIpAddresses( mappedIpAddrsSrc, mappedSrcObjs, nwUuidtoIpAddrMap);
        if (hasMixedIpv4AndIpv6( mappedIpAddrsSrc)) {
            MessageData violationData = new MessageData( "VAL.manualNatTransSrcHasIpv6AndIpv4Addresses",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        } else if (countIpv6Addresses( mappedIpAddrsSrc) > 0 &&
                isTrue( manualNatRule.getInterfaceInTranslatedSource())) {

            // Even without mixed addresses in the objects, IPv6 translated-source addresses
            // combined with using the interface as translated source are reported under the same
            // mixed-version key.
            MessageData violationData = new MessageData( "VAL.manualNatTransSrcHasIpv6AndIpv4Addresses",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // IPv6 in the translated source needs IPv6 on the destination interface; the check only
        // runs when a destination interface is set.
        if (countIpv6Addresses( mappedIpAddrsSrc) > 0 &&
                (manualNatRule.getDestinationInterface() != null)) {
            InterfaceBase destIntf = resolveReferencedEntity( InterfaceBase.class,
                    manualNatRule.getDestinationInterface(), context);
            // An interface with no IPv6 settings object counts as IPv6 disabled.
            boolean ipv6Enabled = destIntf.getIpv6() == null ? false : destIntf.getIpv6().isEnabled();
            if (!ipv6Enabled) {
                MessageData violationData = new MessageData( "VAL.manualNatDestIntfIpv6DisabledWithIpv6InTransSrc",
                        manualNatRule,
                        new String[] {destIntf.getName()});
                constraintViolations.add( violationData);
            }
        }

        // The source pair is checked using the rule's own NAT type, and the returned mapping type
        // decides the no-destination case below.
        IpMappingType sourceMappingType = validateIpAddresssMapping( manualNatRule, context, constraintViolations,
                manualNatRule.getNatType(), realSrcObjs, mappedSrcObjs,
                nwUuidtoIpAddrMap, nwUuidToIpMaskMap, AddressFieldType.MANUAL_SOURCE);

        // Without a translated destination, a 4-to-6 or 6-to-4 source translation is reported,
        // because such a translation needs destination NAT too.
        if (transDest == null) {
            if (sourceMappingType == IpMappingType.IPV4_TO_IPV6) {
                MessageData violationData = new MessageData( "VAL.manualNatNoDestNatWithSrcNat46",
                        manualNatRule,
                        new String[] {});
                constraintViolations.add( violationData);
            }
            if (sourceMappingType == IpMappingType.IPV6_TO_IPV4) {
                MessageData violationData = new MessageData( "VAL.manualNatNoDestNatWithSrcNat64",
                        manualNatRule,
                        new String[] {});
                constraintViolations.add( violationData);
            }
            // Returning here skips every destination check that follows, including the final
            // destination mapping check.
            return;
        }

        // Reached only when a translated destination exists, so the translated (real) list and the
        // original (mapped) list are both checked for mixed versions.
        List<IPAddress> realIpAddrsDest = new ArrayList<>( realDestObjs.size());
        addToIpAddresses( realIpAddrsDest, realDestObjs, nwUuidtoIpAddrMap);
        if (hasMixedIpv4AndIpv6( realIpAddrsDest)) {
            MessageData violationData = new MessageData( "VAL.manualNatTransDestHasIpv6AndIpv4Addresses",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        List<IPAddress> mappedIpAddrsDest = new ArrayList<>( mappedDestObjs.size());
        addToIpAddresses( mappedIpAddrsDest, mappedDestObjs, nwUuidtoIpAddrMap);
        if (hasMixedIpv4AndIpv6( mappedIpAddrsDest)) {
            MessageData violationData = new MessageData( "VAL.manualNatOrigDestHasIpv6AndIpv4Addresses",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // Mirrors the source-side interface check: IPv6 in the original destination needs IPv6
        // enabled on the source interface.
        if (countIpv6Addresses( mappedIpAddrsDest) > 0 && manualNatRule.getSourceInterface() != null) {
            InterfaceBase srcIntf = resolveReferencedEntity( InterfaceBase.class,
                    manualNatRule.getSourceInterface(), context);
            boolean ipv6Enabled = srcIntf.getIpv6() == null ? false : srcIntf.getIpv6().isEnabled();
            if (!ipv6Enabled) {
                MessageData violationData = new MessageData( "VAL.manualNatSrcIntfIpv6DisabledWithIpv6InOrigDest",
                        manualNatRule,
                        new String[] {srcIntf.getName()});
                constraintViolations.add( violationData);
            }
        }

        // Runs when an original source exists and the original destination is either a network or
        // the interface flag. For example, an all-IPv6 original source with an all-IPv4 original
        // destination gives true != false and adds a mismatch.
        if (origSrc != null && (origDest != null || isTrue( manualNatRule.getInterfaceInOriginalDestination()))) {

            // A side counts as IPv6 if it holds at least one IPv6 address; mixed sides were
            // already reported above.
            boolean origSrcIsIpv6 = countIpv6Addresses( realIpAddrsSrc) > 0;
            boolean origDestIsIpv6 = countIpv6Addresses( mappedIpAddrsDest) > 0;

            if (origSrcIsIpv6 != origDestIsIpv6) {
                MessageData violationData = new MessageData( "VAL.manualNatOrigSrcAndDestIpVersionMismatch",
                        manualNatRule,
                        new String[] {});
                constraintViolations.add( violationData);
            }
        }

        // The translated pair is compared the same way, counting the
        // interface-in-translated-source flag as a translated source being present.
        if ((transSrc != null || isTrue( manualNatRule.getInterfaceInTranslatedSource())) && transDest != null) {

            boolean transSrcIsIpv6 = countIpv6Addresses( mappedIpAddrsSrc) > 0;
            boolean transDestIsIpv6 = countIpv6Addresses( realIpAddrsDest) > 0;

            if (transSrcIsIpv6 != transDestIsIpv6) {
                MessageData violationData = new MessageData( "VAL.manualNatTransSrcAndDestIpVersionMismatch",
                        manualNatRule,
                        new String[] {});
                constraintViolations.add( violationData);
            }
        }

        // The destination pair is always checked as STATIC, whatever the rule's NAT type, and its
        // returned mapping type is not used.
        validateIpAddresssMapping( manualNatRule, context, constraintViolations,
                NatRuleBase.NatType.STATIC, realDestObjs, mappedDestObjs,
                nwUuidtoIpAddrMap, nwUuidToIpMaskMap, AddressFieldType.MANUAL_DEST);
    }

    /**
     * For dynamic rules, reports in one violation every translated-source object whose subtype is
     * NETWORK, since subnets are not allowed there.
     */
    private void validateTranslatedSourceSubnet( ManualNatRule manualNatRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        NetworkObjectBase transNw = manualNatRule.getTranslatedSource();

        // Static rules and rules with no translated source have nothing to check.
        if (transNw == null || manualNatRule.getNatType() == NatRuleBase.NatType.STATIC) {
            return;
        }

        List<NetworkObject> networkObjects = extractNetworkObjects( transNw, context);
        // Names are comma-joined, so subnets named netA and netB give the single argument "netA,
        // netB".
        StringBuilder sb = new StringBuilder( "");
        for (NetworkObject nw : networkObjects) {
            if (nw.getSubType() == NetworkObjectType.NETWORK) {
                if (sb.length() == 0) {
                    sb.append( nw.getName());
                } else {
                    sb.append( ", ").append( nw.getName());
                }
            }
        }
        // An empty builder means no subnet was found and nothing is reported.
        if (sb.length() > 0) {
            MessageData violationData = new MessageData( "VAL.manualNatSubnetNotAllowedInDynamicRuleTransSrc",
                    manualNatRule,
                    new String[] {sb.toString()});
            constraintViolations.add( violationData);
        }
    }

    /**
     * Resolves the four port references, checks the source and destination pairs with the base
     * class's pair check, then requires that all ports present be TCP or all be UDP.
     */
    private void validatePortReferences( ManualNatRule manualNatRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        GenericPortObject origSrcPort = resolveReferencedEntity( GenericPortObject.class,
                manualNatRule.getOriginalSourcePort(), context);
        GenericPortObject transSrcPort = resolveReferencedEntity( GenericPortObject.class,
                manualNatRule.getTranslatedSourcePort(), context);

        // The original and translated ports of the source are validated together, and the
        // destination ports likewise, as the overload takes one pair at a time.
        validatePortReferences( manualNatRule, origSrcPort, transSrcPort, context, constraintViolations);

        GenericPortObject origDestPort = resolveReferencedEntity( GenericPortObject.class,
                manualNatRule.getOriginalDestinationPort(), context);
        GenericPortObject transDestPort = resolveReferencedEntity( GenericPortObject.class,
                manualNatRule.getTranslatedDestinationPort(), context);

        validatePortReferences( manualNatRule, origDestPort, transDestPort, context, constraintViolations);


        if (origSrcPort == null && transSrcPort == null &&
                origDestPort == null && transDestPort == null) {
            // All ports are empty
            return;
        }


        // Only non-null ports are collected, so an absent port never breaks the protocol match.
        List<GenericPortObject> ports = new ArrayList<>( 4);
        if (origSrcPort != null) {
            ports.add( origSrcPort);
        }
        if (transSrcPort != null) {
            ports.add( transSrcPort);
        }
        if (origDestPort != null) {
            ports.add( origDestPort);
        }
        if (transDestPort != null) {
            ports.add( transDestPort);
        }

        // Ports that are neither TCP nor UDP raise neither counter.
        int numTcpPorts = 0;
        int numUdpPorts = 0;
        for (GenericPortObject port : ports) {
            if (port instanceof TCPPortObject) {
                numTcpPorts ++;
            } else if (port instanceof UDPPortObject) {
                numUdpPorts ++;
            }
        }

        // The violation fires unless one counter equals the list size. For example, one TCP and
        // one UDP port give 1 and 1 against a size of 2, which is a violation; a single port of
        // some other protocol gives 0 and 0 against 1, also a violation.
        if (numTcpPorts != ports.size() && numUdpPorts != ports.size()) {
            MessageData violationData = new MessageData( "VAL.manualNatPortsNotAllTcpOrAllUdp",
                    manualNatRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
    }

    /**
     * Checks the relationships among the rule's own fields. Each check appends independently, so
     * one rule can get several violations.
     */
    @Override
    protected void checkAllRuleFields( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Duplicate detection runs first, so its violation leads the list when present.
        checkDuplicateRuleSignature( natRule, context, constraintViolations);

        checkStaticAnyAnyRule( natRule, context, constraintViolations);

        checkFieldInterfaceInTranslatedSource( natRule, context, constraintViolations);
        checkFieldInterfaceInOriginalDestination( natRule, context, constraintViolations);
        checkFieldDestinationNetworks( natRule, context, constraintViolations);

        checkFieldRouteLookup( natRule, context, constraintViolations);

        checkPortFieldsAndFlags( natRule, context, constraintViolations);

        // The base class checks run last, after every manual-rule check.
        super.checkAllRuleFields( natRule, context, constraintViolations);
    }

    /**
     * Any port reference combined with the DNS flag is reported.
     */
    private void checkPortFieldsAndFlags( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        if (natRule.getOriginalSourcePort() != null || natRule.getTranslatedSourcePort() != null ||
                natRule.getOriginalDestinationPort() != null || natRule.getTranslatedDestinationPort() != null) {
            // There are port references

            if (isTrue( natRule.getDns())) {
                MessageData violationData = new MessageData( "VAL.manualNatPortNotAllowedWithDnsEnabled",
                        natRule,
                        new String[] {});
                constraintViolations.add( violationData);
            }
        }
    }

    /**
     * Compares this rule's signature with every signature in every manual rule container, skipping
     * the entry whose key is this rule's own UUID, so a rule saved earlier does not match itself.
     */
    private void checkDuplicateRuleSignature( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Zero reference levels fetches containers without expanding their references, scoped to
        // the current request's user.
        ContextParam param = new ContextParam().userName( context.getParam().getUserName()).numRefLevels(0);
        Collection<ManualNatRuleContainer> containers = context.getAll( ManualNatRuleContainer.class, param);
        if (containers == null || containers.isEmpty()) {
            return;
        }

        for (ManualNatRuleContainer container : containers) {
            if (container == null) {
                continue;
            }

            // Each map entry pairs a rule UUID (the key) with that rule's signature.
            Map<String, String> signatureMap = container.getRuleSignatureMap();
            String ruleSignature = natRule.getRuleSignature();
            for (String key : signatureMap.keySet()) {
                String sig = signatureMap.get( key);
                // Each match adds its own violation, so two other rules with the same signature
                // give two duplicate messages.
                if (ruleSignature.equals( sig) && !key.equals( natRule.getUuid())) {
                    MessageData violationData = new MessageData( "VAL.manualNatDuplicateRule",
                            natRule,
                            new String[] {});
                    constraintViolations.add( violationData);
                }
            }
        }
    }

    /**
     * A static rule must name at least one interface, port, network or interface flag. Each early
     * return below leaves once any such field is present, and the violation is added only when all
     * of them are absent.
     */
    private void checkStaticAnyAnyRule( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        if (natRule.getNatType() != NatRuleBase.NatType.STATIC) {
            // Not a manual static nat rule
            return;
        }

        if (natRule.getSourceInterface() != null || natRule.getDestinationInterface() != null) {
            // There are intf references
            return;
        }

        if (natRule.getOriginalSourcePort() != null || natRule.getTranslatedSourcePort() != null ||
                natRule.getOriginalDestinationPort() != null || natRule.getTranslatedDestinationPort() != null) {
            // There are port references
            return;
        }

        if (natRule.getOriginalSource() != null || natRule.getTranslatedSource() != null ||
                isTrue( natRule.getInterfaceInTranslatedSource())) {
            // There are source networks or interface references
            return;
        }

        if (natRule.getOriginalDestination() != null || isTrue( natRule.getInterfaceInOriginalDestination()) ||
                natRule.getTranslatedDestination() != null) {
            // There are dest networks or interface references
            return;
        }

        // Reached only by a static rule with every match and translation field empty.
        MessageData violationData = new MessageData( "VAL.manualNatStaticRuleEmpty",
                natRule,
                new String[] {});
        constraintViolations.add( violationData);
    }

    /**
     * Keeps the interface-in-translated-source flag consistent with the destination interface and
     * with the translated source network.
     */
    private void checkFieldInterfaceInTranslatedSource( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Using the interface as translated source needs a destination interface to take the
        // address from.
        if (isTrue( natRule.getInterfaceInTranslatedSource()) && natRule.getDestinationInterface() == null) {
            MessageData violationData = new MessageData( "VAL.manualNatDestIntfIsNullWithIntfInTransSrc",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
        // A translated source is required for dynamic rules, and for static rules that name an
        // original source. For example, a static rule with an original source, no translated
        // source and the flag false is reported, while a static rule with neither source is not
        // reported here.
        if (!isTrue( natRule.getInterfaceInTranslatedSource()) && natRule.getTranslatedSource() == null &&
                (natRule.getNatType() == NatRuleBase.NatType.DYNAMIC || natRule.getOriginalSource() != null)) {

            MessageData violationData = new MessageData( "VAL.manualNatTransSrcIsNullAndIntfInTransSrcIsFalse",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // For static rules, the interface flag and an explicit translated source cannot both be
        // given.
        if (natRule.getNatType() == NatRuleBase.NatType.STATIC && isTrue( natRule.getInterfaceInTranslatedSource()) &&
                natRule.getTranslatedSource() != null) {

            MessageData violationData = new MessageData( "VAL.manualNatStaticTransSrcNotNullAndIntfInTransSrcIsTrue",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
    }

    /**
     * Keeps the interface-in-original-destination flag consistent with the source interface and
     * with the original destination network.
     */
    private void checkFieldInterfaceInOriginalDestination( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Using the interface as original destination needs a source interface.
        if (isTrue( natRule.getInterfaceInOriginalDestination()) && natRule.getSourceInterface() == null) {
            MessageData violationData = new MessageData( "VAL.manualNatSrcIntfIsNullWithIntfInOrigDest",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // The flag and an explicit original destination cannot both be given.
        if (isTrue( natRule.getInterfaceInOriginalDestination()) && natRule.getOriginalDestination() != null) {
            MessageData violationData = new MessageData( "VAL.manualNatOrigDestNotNullAndIntfInOrigDestIsTrue",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
    }

    /**
     * Original and translated destinations must be given together, with the interface flag
     * counting as an original destination; DNS cannot be combined with a destination.
     */
    private void checkFieldDestinationNetworks( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        boolean origDestSpecified = natRule.getOriginalDestination() != null ||
                isTrue( natRule.getInterfaceInOriginalDestination());
        // The else-if means at most one of the two pairing violations is added.
        if (origDestSpecified && natRule.getTranslatedDestination() == null) {
            MessageData violationData = new MessageData( "VAL.manualNatTransDestIsNull",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);

        } else if (!origDestSpecified && natRule.getTranslatedDestination() != null) {

            MessageData violationData = new MessageData( "VAL.manualNatOrigDestIsNull",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // This check is independent of the pairing above, so a rule with an original destination,
        // no translated destination and DNS gets two violations.
        if (origDestSpecified && isTrue( natRule.getDns())) {
            MessageData violationData = new MessageData( "VAL.manualNatDnsNotAllowedWithDest",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
    }

    /**
     * Checks route lookup only when the rule enables it.
     */
    private void checkFieldRouteLookup( ManualNatRule natRule,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        if (!isTrue( natRule.getRouteLookup())) {
            return;
        }


        // Dynamic rules get this single violation and skip the static-only checks below.
        if (natRule.getNatType() != NatRuleBase.NatType.STATIC) {
            MessageData violationData = new MessageData( "VAL.natDynamicRuleNotSupportRouteLookup",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);

            return;
        }

        // Route lookup needs at least one of the two interfaces.
        if (natRule.getSourceInterface() == null && natRule.getDestinationInterface() == null) {
            MessageData violationData = new MessageData( "VAL.manualNatNoInterfaceSelectedWithRouteLookup",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // Each interface flag is reported separately, so setting both gives two violations.
        if (isTrue( natRule.getInterfaceInTranslatedSource())) {
            MessageData violationData = new MessageData( "VAL.manualNatRouteLookupAndIntfInTransSrc",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        if (isTrue( natRule.getInterfaceInOriginalDestination())) {
            MessageData violationData = new MessageData( "VAL.manualNatRouteLookupAndIntfInOrigDest",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // The sources count as identical when both are absent or both resolve to entities with the
        // same UUID; only one being set counts as a mismatch.
        boolean sourceIdentical = true;
        if (natRule.getOriginalSource() == null && natRule.getTranslatedSource() != null ||
                natRule.getOriginalSource() != null && natRule.getTranslatedSource() == null) {

            sourceIdentical = false;
        } else if (natRule.getOriginalSource() != null && natRule.getTranslatedSource() != null) {

            NetworkObjectBase origSource = resolveReferencedEntity(
                    NetworkObjectBase.class, natRule.getOriginalSource(), context);
            NetworkObjectBase transSource = resolveReferencedEntity(
                    NetworkObjectBase.class, natRule.getTranslatedSource(), context);

            // UUIDs are compared after resolving both references. For example, original source A
            // and translated source B give different UUIDs, which is reported as a mismatch.
            if (!origSource.getUuid().equals( transSource.getUuid())) {
                sourceIdentical = false;
            }
        }
        if (!sourceIdentical) {
            MessageData violationData = new MessageData( "VAL.manualNatRouteLookupSrcNetworkMismatch",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }

        // The destination pair follows the same rule as the source pair, and its mismatch is
        // reported under its own key.
        boolean destIdentical = true;
        if (natRule.getOriginalDestination() == null && natRule.getTranslatedDestination() != null ||
                natRule.getOriginalDestination() != null && natRule.getTranslatedDestination() == null) {

            destIdentical = false;
        } else if (natRule.getOriginalDestination() != null && natRule.getTranslatedDestination() != null) {

            NetworkObjectBase origDest = resolveReferencedEntity(
                    NetworkObjectBase.class, natRule.getOriginalDestination(), context);
            NetworkObjectBase transDest = resolveReferencedEntity(
                    NetworkObjectBase.class, natRule.getTranslatedDestination(), context);

            if (!origDest.getUuid().equals( transDest.getUuid())) {
                destIdentical = false;
            }
        }
        if (!destIdentical) {
            MessageData violationData = new MessageData( "VAL.manualNatRouteLookupDestNetworkMismatch",
                    natRule,
                    new String[] {});
            constraintViolations.add( violationData);
        }
    }
}
