/*
 * Root model of an EIGRP routing process. It validates the autonomous system number and cascades
 * validation into the process configuration, distribute-list filters, neighbors, networks and
 * redistributed protocols. Every collection and the process configuration start non-empty-safe (an
 * empty list or a fresh default object), so a new instance passes the NotNull checks until a
 * caller sets one to null. The routing-interface set is the one field whose setter substitutes a
 * default. A null argument there becomes an empty passive set instead of staying null.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeProtocol;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

@Template(name = "EIGRP", category = "Routing")
public class EIGRP extends RoutingProtocol {

    /**
     * Kept as a string but checked two ways. The pattern allows a single digit or a number without
     * a leading zero, and the range bound limits it to 1 to 65535. So "0" matches the pattern but
     * fails the range, "065" fails the pattern, and "65535" passes both.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "\\d|[1-9]\\d+",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @Range(min = 1, max = 65535)
    @JsonPropertyDescription("Identifier for the EIGRP Process.")
    @JsonProperty("autonomousSystemNumber")
    private String asNumber;

    /**
     * Starts as a default configuration, so the nested defaults (distances, metric, neighbor
     * logging) apply unless the caller replaces the object. Setting it to null fails validation.
     */
    @Valid
    @NotNull
    @JsonPropertyDescription("An object of type EIGRP process configuration that represents advanced configuration for this process.")
    private EigrpProcessConfiguration processConfiguration = new EigrpProcessConfiguration();


    /**
     * Optional in both directions. Neither default-route list is NotNull or cascaded with Valid,
     * so null is accepted.
     */
    @JsonPropertyDescription("An object of type standard access list that accepts input default routing information.")
    private StandardAccessList defaultRouteDistributionIn;

    @JsonPropertyDescription("An object of type standard access list that accepts output default routing information.")
    private StandardAccessList defaultRouteDistributionOut;

    /**
     * May be empty but not null. Each element is validated through its concrete subclass, either
     * an incoming or an outgoing filter.
     */
    @Valid
    @NotNull (message = "VAL.nullValue")
    @JsonPropertyDescription("An object of type EIGRP distribution list that represents the configuration of filtering incoming or outgoing routes using access control lists.")
    private List<EigrpDistributeList> distributionList = new ArrayList<>();

    /**
     * Starts null because there is no initializer. The null-to-passive substitution happens only
     * when setRoutingInterfaces is called, so a freshly built instance still holds null here.
     */
    @JsonPropertyDescription("An object of type EIGRP routing interfaces to suppress routing information on the listed interfaces.")
    private EigrpRoutingInterfaces routingInterfaces;

    @Valid
    @NotNull (message = "VAL.nullValue")
    @JsonPropertyDescription("A list of objects of type EIGRP neighbor to configure the neighbor interfaces and IPv4 address to be configured for the process.")
    private List<EigrpNeighbor> neighbors = new ArrayList<>();

    /**
     * Each element must be an IPv4 network object. Any other kind fails with the IPv4-only message
     * key, and an empty list passes.
     */
    @Valid
    @NotNull (message = "VAL.nullValue")
    @Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
    @JsonPropertyDescription("A list of network objects that accepts IPv4 addresses to enable routing.")
    private List<NetworkObject> networks = new ArrayList<>();

    /**
     * May be empty but not null. Elements are cascade-validated.
     */
    @Valid
    @NotNull (message = "VAL.nullValue")
    @JsonPropertyDescription("A list of objects or type EIGRP redistribute protocol that represents the redistributed routes.")
    private List<EigrpRedistributeProtocol> redistributeProtocols = new ArrayList<>();

    public String getAsNumber() {
        return asNumber;
    }

    public void setAsNumber(String asNumber) {
        this.asNumber = asNumber;
    }

    public StandardAccessList getDefaultRouteDistributionIn() {
        return defaultRouteDistributionIn;
    }

    public void setDefaultRouteDistributionIn(StandardAccessList defaultRouteDistributionIn) {
        this.defaultRouteDistributionIn = defaultRouteDistributionIn;
    }

    public StandardAccessList getDefaultRouteDistributionOut() {
        return defaultRouteDistributionOut;
    }

    public void setDefaultRouteDistributionOut(StandardAccessList defaultRouteDistributionOut) {
        this.defaultRouteDistributionOut = defaultRouteDistributionOut;
    }

    public EigrpProcessConfiguration getProcessConfiguration() {
        return processConfiguration;
    }

    public void setProcessConfiguration(EigrpProcessConfiguration processConfiguration) {
        this.processConfiguration = processConfiguration;
    }

    public List<EigrpDistributeList> getDistributionList() {
        return distributionList;
    }

    public void setDistributionList(List<EigrpDistributeList> distributionList) {
        this.distributionList = distributionList;
    }

    public EigrpRoutingInterfaces getRoutingInterfaces() {
        return routingInterfaces;
    }

    /**
     * A null argument is replaced by a passive set with an empty member list rather than stored.
     * That passive default is created through EigrpPassiveInterfaces, whose setPassive forces true
     * whatever is passed. A non-null argument is stored as given, including an active set.
     */
    public void setRoutingInterfaces(EigrpRoutingInterfaces routingInterfaces) {
        if(routingInterfaces == null) {
            EigrpRoutingInterfaces eigrpPassiveInterfaces = new EigrpPassiveInterfaces();
            eigrpPassiveInterfaces.setMembers(new ArrayList<>());
            eigrpPassiveInterfaces.setPassive(true);
            routingInterfaces = eigrpPassiveInterfaces;
        }
        this.routingInterfaces = routingInterfaces;
    }

    public List<EigrpNeighbor> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(List<EigrpNeighbor> neighbors) {
        this.neighbors = neighbors;
    }

    public List<NetworkObject> getNetworks() {
        return networks;
    }

    public void setNetworks(List<NetworkObject> networks) {
        this.networks = networks;
    }

    public List<EigrpRedistributeProtocol> getRedistributeProtocols() {
        return redistributeProtocols;
    }

    public void setRedistributeProtocols(List<EigrpRedistributeProtocol> redistributeProtocols) {
        this.redistributeProtocols = redistributeProtocols;
    }
}
