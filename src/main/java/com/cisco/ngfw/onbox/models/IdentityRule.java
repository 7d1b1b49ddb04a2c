/*
 * Model of one identity rule. It holds the match criteria (source and destination zones, networks
 * and ports), the realm, auth type, action, guest-access fallback and enabled flag. Outgoing NEXT
 * relationships link rules to each other in the graph, and rulePosition carries an in-memory
 * position that is never stored. The constructor creates all six criteria sets as empty TreeSets,
 * sets the action to NO_AUTH and enables the rule. getRuleId falls back to an id derived from the
 * uuid when no explicit id is set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.relations.Next;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

@DeployMetaInfo(requiresFirewallStatusUpdate = true)
public class IdentityRule extends ConfigEntity implements ContainedObject {
    private static final int MAX_NAME_LENGTH = 120;

    protected Long ruleId;

    /**
     * All criteria sets are TreeSets without a comparator, so their elements must be mutually
     * Comparable; an element that is not fails with ClassCastException when added.
     */
    protected SortedSet<ZoneBase> sourceZones;

    protected SortedSet<ZoneBase> destinationZones;

    /**
     * Only host, network and range subtypes are accepted here; any other network subtype fails
     * validation with the source-specific message key.
     */
    @SupportedNetworkObject(allowedTypes = { NetworkObjectType.HOST, NetworkObjectType.NETWORK,
                                                         NetworkObjectType.RANGE },
                                                 message = "VAL.invalidNetworkSubtypeForIdentityRuleSource")
    protected SortedSet<Network> sourceNetworks;

    @SupportedNetworkObject(allowedTypes = { NetworkObjectType.HOST, NetworkObjectType.NETWORK,
                                                         NetworkObjectType.RANGE },
                                                 message = "VAL.invalidNetworkSubtypeForIdentityRuleDestination")
    protected SortedSet<Network> destinationNetworks;

    protected SortedSet<PortObjectBase> sourcePorts;

    protected SortedSet<PortObjectBase> destinationPorts;

    /**
     * Typed by the interface, so it accepts any implementer, including subclasses of
     * IdentityRealmBase.
     */
    private TrafficIdentityRealmSequence realm;
    private Boolean guestAccessFallback;
    private AuthType authType;

    /**
     * The constructor defaults this to NO_AUTH, so validation fails only if setAction(null) was
     * called.
     */
    @NotNull(message = "VAL.nullValue")
    private AuthAction action;

    private Boolean enabled;

    /**
     * Left out of JSON output and stored as outgoing NEXT relationships in the graph.
     */
    @JsonIgnore
    @Relationship(type = "NEXT", direction = "OUTGOING")
    private List<Next> nextRelationships;

    /**
     * Not persisted to the graph, not indexed, and left out of JSON while it holds the int default
     * 0.
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    public IdentityRule() {
        sourceZones = new TreeSet<>();
        destinationZones = new TreeSet<>();
        sourceNetworks = new TreeSet<>();
        destinationNetworks = new TreeSet<>();
        sourcePorts = new TreeSet<>();
        destinationPorts = new TreeSet<>();
        action = AuthAction.NO_AUTH;
        enabled = true;
        nextRelationships = new ArrayList<>();
    }

    /**
     * Unlike realm names, spaces are allowed inside the name, but not as the first or last
     * character. A single character must be a letter, digit or underscore. For example "Rule 1"
     * passes, while "Rule " and " Rule" fail.
     */
    @Override
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
            message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() {
        return name;
    }

    /**
     * Returns null only when there is no usable explicit id (null or 0) and no uuid either.
     */
    public Long getRuleId() {
        if ((ruleId == null || ruleId == 0) && getUuid() == null)
            return null;

        long returnValue;
        if (ruleId == null || ruleId == 0) {
            // The derived id is the absolute value of the uuid's String hashCode, widened to long;
            // a hashCode of -42 gives 42. It is not stored back into ruleId, so it is recomputed
            // on each call and changes if the uuid changes.
            returnValue = Math.abs(this.getUuid().hashCode());
        }
        else {
            returnValue = ruleId;
        }

        return returnValue;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public SortedSet<ZoneBase> getSourceZones() {
        return sourceZones;
    }

    public void setSourceZones(SortedSet<ZoneBase> sourceZones) {
        this.sourceZones = sourceZones;
    }

    public SortedSet<ZoneBase> getDestinationZones() {
        return destinationZones;
    }

    public void setDestinationZones(SortedSet<ZoneBase> destinationZones) {
        this.destinationZones = destinationZones;
    }

    public SortedSet<Network> getSourceNetworks() {
        return sourceNetworks;
    }

    public void setSourceNetworks(SortedSet<Network> sourceNetworks) {
        this.sourceNetworks = sourceNetworks;
    }

    public SortedSet<Network> getDestinationNetworks() {
        return destinationNetworks;
    }

    public void setDestinationNetworks(SortedSet<Network> destinationNetworks) {
        this.destinationNetworks = destinationNetworks;
    }

    public SortedSet<PortObjectBase> getSourcePorts() {
        return sourcePorts;
    }

    public void setSourcePorts(SortedSet<PortObjectBase> sourcePorts) {
        this.sourcePorts = sourcePorts;
    }

    public SortedSet<PortObjectBase> getDestinationPorts() {
        return destinationPorts;
    }

    public void setDestinationPorts(SortedSet<PortObjectBase> destinationPorts) {
        this.destinationPorts = destinationPorts;
    }

    public TrafficIdentityRealmSequence getRealm() {
        return realm;
    }

    public void setRealm(TrafficIdentityRealmSequence realm) {
        this.realm = realm;
    }

    public Boolean getGuestAccessFallback() {
        return guestAccessFallback;
    }

    public void setGuestAccessFallback(Boolean guestAccessFallback) {
        this.guestAccessFallback = guestAccessFallback;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public AuthAction getAction() {
        return action;
    }

    public void setAction(AuthAction action) {
        this.action = action;
    }

    /**
     * Boxed value that can be null after setEnabled(null), although the constructor sets it to
     * true.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    /**
     * Returns 0 unless setRulePosition was called, because the field is never loaded from the
     * graph.
     */
    public int getRulePosition() {
        return rulePosition;
    }

    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }
}
