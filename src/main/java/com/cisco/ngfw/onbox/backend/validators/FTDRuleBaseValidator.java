/*
 * Shared validation for firewall rules when a related entity changes. validateDependentChange
 * picks checks by relationship name: port checks, IPv4/IPv6 network checks, or zone interface
 * naming plus zone mode consistency. With no name it runs all of these, plus a country/continent
 * overlap check. Referenced entities are re-read through resolveReferencedEntity before their
 * fields are read, and the heavier comparisons are handed to ValidationUtils. Every check appends
 * to one list, which the method returns.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.ZoneBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FTDRuleBaseValidator<T extends FTDRuleBase> extends ConfigEntityValidator<T> {

    /**
     * Relationship names are matched against relName; any other non-empty name matches no branch
     * and yields an empty list.
     */
    static final String SOURCE_NETWORKS = "SOURCE_NETWORKS";

    static final String DESTINATION_NETWORKS = "DESTINATION_NETWORKS";

    static final String SOURCE_ZONES = "SOURCE_ZONES";

    static final String DESTINATION_ZONES = "DESTINATION_ZONES";

    static final String SOURCE_PORTS = "SOURCE_PORTS";

    static final String DESTINATION_PORTS = "DESTINATION_PORTS";

    @Override
    protected List<MessageData> validateDependentChange(T entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        T accessRule = entity;
        List<MessageData> constraintViolations = new ArrayList<>();
        // Either port relation re-checks both port sides, since the helper receives source and
        // destination together.
        if (SOURCE_PORTS.equals(relName) || DESTINATION_PORTS.equals(relName)) {
            // Validate source and destination ports
            this.validateSourceAndDestinationPorts(accessRule, context, constraintViolations);
        } else if (SOURCE_NETWORKS.equals(relName) || DESTINATION_NETWORKS.equals(relName)) {
            // Validate source and destination IP/v6 network objects
            this.validateIpv4Ipv6NetworkObjects(accessRule, context, constraintViolations);
        } else if (SOURCE_ZONES.equals(relName)) {
            // Validate zone references (actually the interfaces within each zone)
            this.validateZoneReferences(accessRule, context, constraintViolations, true);
            // Validate the consistency of the mode of the security zone references
            this.validateModeOfSecurityZoneReference(accessRule, context, constraintViolations);
        } else if (DESTINATION_ZONES.equals(relName)) {
            // Validate zone references (actually the interfaces within each zone)
            this.validateZoneReferences(accessRule, context, constraintViolations, false);
            // Validate the consistency of the mode of the security zone references
            this.validateModeOfSecurityZoneReference(accessRule, context, constraintViolations);
        } else if (relName == null || relName.isEmpty()) {
            // Validate the consistency of the mode of the security zone references
            this.validateModeOfSecurityZoneReference(accessRule, context, constraintViolations);

            // validate source and dest zones - all interfaces should be named interfaces
            validateZoneReferences(accessRule, context, constraintViolations, true);
            validateZoneReferences(accessRule, context, constraintViolations, false);

            // validate source and destination ports
            this.validateSourceAndDestinationPorts(accessRule, context, constraintViolations);

            // The country/continent overlap check runs only in this full pass, never when a single
            // network relation changes.
            validateNetworkReferences(accessRule, context, constraintViolations, true);
            validateNetworkReferences(accessRule, context, constraintViolations, false);

            // Validate source and destination IP/v6 network objects
            this.validateIpv4Ipv6NetworkObjects(accessRule, context, constraintViolations);
        }

        // Always returns a list, empty when no check found a problem.
        return constraintViolations;
    }

    /**
     * Reports each country listed both directly and through a listed continent on the same side of
     * the rule. For example, source networks {Country X, Continent E} where E contains X give one
     * violation naming X and E. Adding a second continent that also contains X gives a second
     * violation.
     */
    private void validateNetworkReferences(FTDRuleBase accessRule,
                                           ValidationContext context,
                                           List<MessageData> constraintViolations,
                                           boolean isSourceNetworks) {
        Collection<Network> networks = isSourceNetworks ?
                accessRule.getSourceNetworks() : accessRule.getDestinationNetworks();
        if (networks == null || networks.isEmpty()) {
            return;
        }
        Set<Country> countries = new HashSet<>();
        Set<Continent> continents = new HashSet<>();
        for (Network network : networks) {
            if (network instanceof Country) {
                countries.add((Country) network);
            } else if (network instanceof Continent) {
                continents.add((Continent) network);
            }
        }

        // An overlap needs at least one country and one continent; other network types are ignored
        // by this check.
        if (countries.isEmpty() || continents.isEmpty()) {
            return;
        }

        Map<String, Country> countryUuidToCountryMap = new HashMap<>();
        for (Country cty : countries) {
            // The map is keyed by the resolved country's uuid, so it matches the resolved
            // continent members looked up below.
            cty = resolveReferencedEntity(Country.class, cty, context);
            countryUuidToCountryMap.put(cty.getUuid(), cty);
        }

        for (Continent continent : continents) {
            continent = resolveReferencedEntity(Continent.class, continent, context);
            // A continent with no country list cannot overlap and is skipped.
            if (continent.getCountries() == null) {
                continue;
            }
            for (Country cty : continent.getCountries()) {
                cty = resolveReferencedEntity(Country.class, cty, context);
                if (countryUuidToCountryMap.containsKey(cty.getUuid())) {
                    String msgKey = isSourceNetworks ?
                            "VAL.acRuleOverlapCountryContinentSrcNetworks" :
                            "VAL.acRuleOverlapCountryContinentDestNetworks";
                    // The message names the directly listed country, taken from the map, and the
                    // continent that also covers it.
                    MessageData violationData = new MessageData(msgKey, accessRule,
                            countryUuidToCountryMap.get(cty.getUuid()).getName(), continent.getName());
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Both sides are flattened the same way into plain network objects, then ValidationUtils
     * compares the two lists against the rule.
     */
    private void validateIpv4Ipv6NetworkObjects(FTDRuleBase accessRule,
                                                ValidationContext context,
                                                List<MessageData> constraintViolations) {
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(0)
                .includeCurrent(false);

        List<NetworkObject> sourceNetworkObjects =
                extractNetworkObjects(accessRule.getSourceNetworks(), context, contextParam);

        List<NetworkObject> destNetworkObjects =
                extractNetworkObjects(accessRule.getDestinationNetworks(), context, contextParam);

        ValidationUtils.validateSourceAndDestinationNetworks(accessRule, sourceNetworkObjects,
                destNetworkObjects, constraintViolations);
    }

    /**
     * Groups are expanded, nested groups included, into the shared list by ValidationUtils, and
     * single objects are resolved and added. Other network types, such as countries or continents,
     * are left out. A null or empty input returns a new empty list.
     */
    private List<NetworkObject> extractNetworkObjects(Collection<Network> networks,
                                                      ValidationContext context,
                                                      ContextParam contextParam) {
        List<NetworkObject> nwList = new ArrayList<>();
        if (networks == null || networks.isEmpty()) {
            return nwList;
        }
        for (Network nw : networks) {
            if (nw instanceof NetworkObjectGroup) {
                ValidationUtils.extractNetworkObjectsFromNestedNetworkGroups
                        (nwList, (NetworkObjectGroup) nw, context, this);
            } else if (nw instanceof NetworkObject) {
                NetworkObject networkObject = resolveReferencedEntity(NetworkObject.class,
                        (NetworkObject) nw, context);
                nwList.add(networkObject);
            }
        }
        return nwList;
    }

    private void validateSourceAndDestinationPorts(FTDRuleBase accessRule,
                                                   ValidationContext context,
                                                   List<MessageData> constraintViolations) {
        // Passes this validator and the context along with both port collections, so
        // ValidationUtils checks source and destination ports in one call.
        ValidationUtils.validateSourceAndDestinationPorts(accessRule, accessRule.getSourcePorts(),
                accessRule.getDestinationPorts(), this, context, constraintViolations);
    }

    private void validateZoneReferences(FTDRuleBase accessRule,
                                        ValidationContext context,
                                        List<MessageData> constraintViolations,
                                        boolean isSourceZones) {
        // A null or empty zone collection on the chosen side skips the check.
        Collection<ZoneBase> zones = isSourceZones ? accessRule.getSourceZones() : accessRule.getDestinationZones();
        if (zones == null || zones.isEmpty()) {
            return;
        }

        for (ZoneBase zone : zones) {
            // Only security zones are inspected; null entries and other ZoneBase types are passed
            // over.
            if (zone != null && zone instanceof SecurityZone) {
                validateSecurityZoneReference(accessRule, (SecurityZone)zone, context, constraintViolations, isSourceZones);
            }
        }
    }

    /**
     * Flags a zone that contains an interface whose resolved name is null, empty or only
     * whitespace. The flag tells whether the zone is on the source side or the destination side,
     * and that choice picks the message key.
     */
    private void validateSecurityZoneReference(FTDRuleBase accessRule,
                                               SecurityZone secZone,
                                               ValidationContext context,
                                               List<MessageData> constraintViolations,
                                               boolean isSourceZones) {
        secZone = resolveReferencedEntity(SecurityZone.class, secZone, context);
        Iterable<InterfaceBase> interfaces = secZone.getInterfaces();
        if (interfaces == null) {
            return;
        }
        for (InterfaceBase intf : interfaces) {
            intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
            String name = intf.getName();
            if (name == null || name.trim().isEmpty()) {
                String tmplName = isSourceZones ?
                        "VAL.acRuleUnnamedInterfaceInSourceZone" : "VAL.acRuleUnnamedInterfaceInDestZone";
                MessageData violationData = new MessageData(tmplName, accessRule, secZone.getName());
                constraintViolations.add(violationData);
                // Stops at the first unnamed interface, so each zone yields at most one violation
                // however many of its interfaces lack names.
                break; //From the for loop
            }
        }
    }

    /**
     * Validate the mode of all the source and destination security zone references
     *
     * @param accessRule
     * @param context
     * @param constraintViolations
     */
    public void validateModeOfSecurityZoneReference(T accessRule,
                                                         ValidationContext context,
                                                         List<MessageData> constraintViolations) {
        // Both zone collections go to ValidationUtils in a single call, so the mode check sees
        // source and destination together.
        ValidationUtils.validateSourceAndDestinationZones(accessRule, accessRule.getSourceZones(),
                accessRule.getDestinationZones(), this, context, constraintViolations);
    }
}
