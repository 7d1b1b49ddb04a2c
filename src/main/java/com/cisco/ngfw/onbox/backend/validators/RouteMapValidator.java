/*
 * Validates route map configuration and gathers problems as MessageData violations in a list
 * instead of throwing. Create and update run the per-entry rules and then a check that sequence
 * numbers are unique across entries. Dependent changes run only the per-entry rules, and delete
 * always passes. The per-entry rules are split over three validateEntry overloads: IPv4
 * prefix/access list pairs, IPv6 single prefix/access pairs, and a main loop that adds metric
 * type, next hop and numeric range rules. The tracer passed to each addViolation call picks the
 * field that message is reported against.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.constraintvalidators.IPValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.routemap.IPV4NextHopType;
import com.cisco.ngfw.onbox.models.routemap.IPV6NextHopType;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Provides validation for ConfigurationEntity type RouteMap for Smart CLI.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("RouteMapValidator")
public class RouteMapValidator extends SmartCLIEntityValidator<RouteMap> {

    /**
     * Lower bound for tag values, which may be zero, unlike metric and AS-path prepend values.
     */
    private static final Long ZERO_MIN_VALUE = Long.valueOf(0L);

    /**
     * Lower bound shared by metric route values and AS-path prepend values.
     */
    private static final Long MIN_VALUE = Long.valueOf(1L);

    /**
     * Upper bound for all three ranges, 2^32 - 1, the largest unsigned 32-bit value.
     */
    private static final Long MAX_VALUE = Long.valueOf(4294967295L);

    /**
     * Objects needed by the helpers.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The common helper operations.
     */
    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType actionType, Tracer<RouteMap> routeMapTracer,
                                               ValidationContext context) {

        // Both checks always run, even when the first finds problems, so the caller gets every
        // message from one pass.
        List<MessageData> violations = new ArrayList<>();
        validateEntry(violations, routeMapTracer);
        validateEntriesSequenceNumber(violations, routeMapTracer);

        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType actionType, Tracer<RouteMap> routeMapTracer,
                                               ValidationContext context) {

        // Update applies exactly the same rules as create, so a change to either rule set should
        // be made in both places.
        List<MessageData> violations = new ArrayList<>();
        validateEntry(violations, routeMapTracer);
        validateEntriesSequenceNumber(violations, routeMapTracer);

        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType actionType, Tracer<RouteMap> routeMapTracer,
                                               ValidationContext context) {

        // Deletion is never rejected here; the result is an immutable empty list.
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<RouteMap> routeMapTracer,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int currentDepth,
                                                        ValidationContext context) {
        // Only per-entry rules are rechecked when a related entity changes; sequence number
        // uniqueness is not checked on this path.
        List<MessageData> violations = new ArrayList<>();
        validateEntry(violations, routeMapTracer);
        return violations;
    }

    /**
     * Validate entry object for relation: if prefixLists not null, accessLists should be null,
     * and accessLists may not mix StandardAccessList and ExtendedAccessList.
     */
    private void validateEntry(
            List<MessageData> violations, Tracer<RouteMapEntry> entryTracer,
            TracerList<IPV4PrefixList> ipv4PrefixLists, TracerList<AccessListBase> ipv4AccessLists) {
        // An entry may match IPv4 through prefix lists or through access lists, not both; the
        // violation is attached to the entry.
        if (ipv4PrefixLists.isPresent() && ipv4AccessLists.isPresent()) {
            addViolation(violations, "VAL.onlyPrefixOrAccessList", entryTracer);
        }
        // Each filterList pass keeps one access list type, so the rule fires only when at least
        // one standard and at least one extended list are present. For example, [standard,
        // extended] is flagged, while [standard, standard] or an empty list passes.
        if (!ipv4AccessLists.filterList(StandardAccessList.class::isInstance).isEmpty()
                && !ipv4AccessLists.filterList(ExtendedAccessList.class::isInstance).isEmpty()) {
            addViolation(violations, "VAL.onlyStandardOrExtendedAccessList", entryTracer);
        }
    }

    private void validateEntry(
            List<MessageData> violations, Tracer<RouteMapEntry> entryTracer,
            Tracer<IPV6PrefixList> ipv6PrefixList, Tracer<ExtendedAccessList> ipv6AccessList) {
        // The IPv6 side holds single references, and the access list is always extended, so only
        // the prefix-or-access rule applies; unlike IPv4, the violation is attached to the access
        // list field.
        if (ipv6PrefixList.isPresent() && ipv6AccessList.isPresent()) {
            addViolation(violations, "VAL.onlyPrefixOrAccessList", ipv6AccessList);
        }
    }

    /**
     * Validate entry object for relation: if prefixLists not null, accessLists should be null,
     * and accessLists may not mix StandardAccessList and ExtendedAccessList.
     * If MetricType is set, MetricBandwidth is required.
     * If specific IPs are set, next hop is required; if next hop is specific IP, at least one IP is required.
     * Metric value, custom tag value and Prepend 'AS-Path' should be in range specified
    */
    private void validateEntry(List<MessageData> violations, Tracer<RouteMap> routeMapTracer) {
        // Each entry is checked three times for IPv4 and three times for IPv6, once each for
        // address matching, next hop matching and route source matching.
        for (Tracer<RouteMapEntry> entryTracer : routeMapTracer.getList(RouteMap::getEntries)) {
            validateEntry(violations, entryTracer, entryTracer.getList(RouteMapEntry::getIpv4PrefixListAddresses),
                entryTracer.getList(RouteMapEntry::getIpv4AccessListAddresses));
            validateEntry(violations, entryTracer, entryTracer.getList(RouteMapEntry::getIpv4PrefixListNextHops),
                entryTracer.getList(RouteMapEntry::getIpv4AccessListNextHops));
            validateEntry(violations, entryTracer, entryTracer.getList(RouteMapEntry::getIpv4PrefixListRouteSources),
                entryTracer.getList(RouteMapEntry::getIpv4AccessListRouteSources));
            validateEntry(violations, entryTracer, entryTracer.get(RouteMapEntry::getIpv6PrefixListAddress),
                entryTracer.get(RouteMapEntry::getIpv6AccessListAddress));
            validateEntry(violations, entryTracer, entryTracer.get(RouteMapEntry::getIpv6PrefixListNextHop),
                entryTracer.get(RouteMapEntry::getIpv6AccessListNextHop));
            validateEntry(violations, entryTracer, entryTracer.get(RouteMapEntry::getIpv6PrefixListRouteSource),
                entryTracer.get(RouteMapEntry::getIpv6AccessListRouteSource));

            final EnumTracer metricTypeEnumTracer = entryTracer.getEnum(RouteMapEntry::getMetricType);
            // A metric type without a metric bandwidth is flagged on the metric type field.
            if (metricTypeEnumTracer.isPresent()
                    && !entryTracer.getLong(RouteMapEntry::getMetricBandwidth).isPresent()) {
                addViolation(violations, "VAL.metricBandwidthNullMetricTypeNotNull", metricTypeEnumTracer);
            }

            // Specific IPv4 next hop addresses are copied out as plain strings so that blank and
            // format checks can run on them.
            List<String> specificIPv4Settings = new ArrayList<>();
            for (Tracer<String> specificIPv4tracer : entryTracer.getList(RouteMapEntry::getSpecificIPsIPV4Setting)) {
                specificIPv4Settings.add(Tracer.getString(specificIPv4tracer));
            }
            // Stays null when no IPv4 next hop setting is given, so neither enum comparison below
            // matches.
            IPV4NextHopType nextHopTypeIPv4 = null;
            EnumTracer nextHopSettingTracer = entryTracer.getEnum(RouteMapEntry::getNextHopIPV4Setting);
            if (null != nextHopSettingTracer.value()) {
                nextHopTypeIPv4 = entryTracer.getEnum(RouteMapEntry::getNextHopIPV4Setting).value();
            }
            // Listing addresses needs a next hop setting; a missing setting and USE_PEER_ADDRESS
            // are each flagged.
            if (CollectionUtils.isNotEmpty(specificIPv4Settings)) {
                if (null == nextHopSettingTracer.value()) {
                    addViolation(violations, "VAL.nextHopNullSpecificIPNotNull", nextHopSettingTracer);
                }
                if (nextHopTypeIPv4 == IPV4NextHopType.USE_PEER_ADDRESS) {
                    //invalid
                    addViolation(violations, "VAL.nextHopInvalidSettingCombination", nextHopSettingTracer);
                } else if (nextHopTypeIPv4 == IPV4NextHopType.SPECIFIC_IP) {
                    // Blank addresses are flagged as invalid and are still passed to
                    // validateIPAddressField, whose message, if it returns one, is added as a
                    // second violation.
                    IPValidator ipValidator = new IPValidator();
                    for (String ipAddress : new ArrayList<>(specificIPv4Settings)) {
                        if (StringUtils.isBlank(ipAddress)) {
                            addViolation(violations, "VAL.invalidIpAddress", nextHopSettingTracer);
                        }
                        String ipValidatorMessage = ipValidator.validateIPAddressField(ipAddress, false, false, false);
                        if (null != ipValidatorMessage) {
                            addViolation(violations, ipValidatorMessage, nextHopSettingTracer);
                        }
                    }
                }
            } else if (CollectionUtils.isEmpty(specificIPv4Settings)) {
                // A SPECIFIC_IP next hop with no addresses is flagged, because at least one
                // address is required.
                if (nextHopTypeIPv4 == IPV4NextHopType.SPECIFIC_IP) {
                    addViolation(violations, "VAL.atLeastOneEntryRequired", nextHopSettingTracer);
                }
            }

            // IPv6 follows the same pattern as IPv4, with extra address checks.
            List<String> specifcIPv6Settings = new ArrayList<>();
            for (Tracer<String> specificIPv6tracer : entryTracer.getList(RouteMapEntry::getSpecificIPsIPV6Setting)) {
                specifcIPv6Settings.add(Tracer.getString(specificIPv6tracer));
            }

            IPV6NextHopType nextHopTypeIPv6 = null;
            // The tracer variable is reused, so from here on violations point at the IPv6 next hop
            // setting and not the IPv4 one.
            nextHopSettingTracer = entryTracer.getEnum(RouteMapEntry::getNextHopIPV6Setting);
            if (nextHopSettingTracer.value() != null) {
                nextHopTypeIPv6 = entryTracer.getEnum(RouteMapEntry::getNextHopIPV6Setting).value();
            }

            if (CollectionUtils.isNotEmpty(specifcIPv6Settings)) {
                if (null == nextHopSettingTracer.value()) {
                    addViolation(violations, "VAL.nextHopNullSpecificIPNotNull", nextHopSettingTracer);
                }
                if (nextHopTypeIPv6 == IPV6NextHopType.USE_PEER_ADDRESS) {
                    //invalid
                    addViolation(violations, "VAL.nextHopInvalidSettingCombination", nextHopSettingTracer);
                } else if (nextHopTypeIPv6 == IPV6NextHopType.SPECIFIC_IP) {
                    for (String ipAddress : specifcIPv6Settings) {
                        // Blank or malformed IPv6 strings are flagged here and skip the finer
                        // checks in the else branch.
                        if (StringUtils.isBlank(ipAddress) || !IPV6Utils.isValidIPAddress(ipAddress)) {
                            addViolation(violations, "VAL.invalidIpAddress", nextHopSettingTracer);
                        } else {
                            IPValidator ipValidator = new IPValidator();
                            String ipValidatorMessage = ipValidator.validateIPAddressField(
                                    ipAddress, false, false, false);
                            if (null != ipValidatorMessage) {
                                // Unlike the other next hop messages, this one is attached to the
                                // entry and carries the address as an argument.
                                addViolation(violations, ipValidatorMessage, entryTracer, ipAddress);
                            } else {
                                //check if address is of type link-local i.e. FE80::/10
                                IPAddress ip = new IPAddress(ipAddress);
                                // Checks run in order: link-local first, then the exact
                                // unspecified address "::", then any other address starting with
                                // "::", such as "::1". Testing for equality before startsWith
                                // gives "::" its own message, since startsWith would also match
                                // it.
                                if (ip.isLinkLocal()) {
                                    addViolation(violations, "VAL.linkLocalIPAddressNotAllowed", nextHopSettingTracer,
                                            ipAddress);
                                } else if ("::".equals(ipAddress)) {
                                    addViolation(violations, "VAL.useOfUnspecifiedIPAddressOnly", nextHopSettingTracer,
                                            ipAddress);
                                } else if (ipAddress.startsWith("::")) {
                                    addViolation(violations, "VAL.invalidAddress", nextHopSettingTracer);
                                }
                            }
                        }
                    }
                }
            } else if (CollectionUtils.isEmpty(specifcIPv6Settings)) {
                if (nextHopTypeIPv6 == IPV6NextHopType.SPECIFIC_IP) {
                    addViolation(violations, "VAL.atLeastOneEntryRequired", nextHopSettingTracer);
                }
            }

            // Metric values must be 1..4294967295, tag values 0..4294967295, and AS-path prepend
            // values 1..4294967295.
            validateRange(violations, entryTracer.getList(RouteMapEntry::getMetricRouteValues), MIN_VALUE, MAX_VALUE,
                    "Metric");
            validateRange(violations, entryTracer.getList(RouteMapEntry::getTagValues), ZERO_MIN_VALUE, MAX_VALUE,
                    "Tag");
            validateRange(violations, entryTracer.getList(RouteMapEntry::getAsPathPrependASPath), MIN_VALUE, MAX_VALUE,
                    "AS Path Prepend-AS-Path");
        }
    }

    /**
     * validate unique sequence number for all entries in routemap.
     */
    private void validateEntriesSequenceNumber(List<MessageData> violations, Tracer<RouteMap> routeMapTracer) {
        // HashSet.add returns false for a value already seen, so for sequences 10, 20, 10 only the
        // third entry is flagged. A null sequence is stored like any other value, so a second
        // entry without a sequence is flagged too.
        Set<Integer> sequenceNumbers = new HashSet<>();
        routeMapTracer.getList(RouteMap::getEntries).forEach(entryTracer -> {
            IntegerTracer sequenceTracer = entryTracer.getInteger(RouteMapEntry::getSequence);
            if (!sequenceNumbers.add(sequenceTracer.value())) {
                addViolation(violations, "VAL.sequenceNumberNotUnique", sequenceTracer);
            }
        });
    }

    private void validateRange(
            List<MessageData> violations,
            TracerList<Long> valueTracers,
            Long minValue,
            Long maxValue,
            String variableName) {
        // filterList keeps only out-of-range values and each one adds a violation, all reported
        // against the list tracer with the name and bounds. For example, tags [5, 4294967296]
        // yield one violation.
        valueTracers
                .filterList(v -> v < minValue || v > maxValue)
                .forEach(t -> addViolation(violations, "VAL.valueNotInRange", valueTracers, variableName,
                        minValue.toString(), maxValue.toString()));
    }
}
