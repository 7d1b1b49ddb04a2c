/*
 * Abstract base for firewall rules stored as Neo4j nodes. It holds a rule ID, source and
 * destination zones, networks and ports in sorted sets, and outgoing NEXT relationships to other
 * nodes. The transient rulePosition is never persisted and is left out of JSON while it is 0. The
 * name getter carries a pattern that allows inner spaces, and two helpers report whether either
 * network side holds geolocation entries.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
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
import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

@NodeEntity
public abstract class FTDRuleBase extends ConfigEntity implements ContainedObject {
    /**
     * Boxed, so it stays null until assigned.
     */
    protected Long ruleId;

    /**
     * Each side keeps its zones, networks and ports in TreeSets, so entries are held in sorted
     * order and duplicates under that ordering collapse.
     */
    protected SortedSet<ZoneBase> sourceZones = new TreeSet<>();

    protected SortedSet<ZoneBase> destinationZones = new TreeSet<>();

    protected SortedSet<Network> sourceNetworks = new TreeSet<>();

    protected SortedSet<Network> destinationNetworks = new TreeSet<>();

    protected SortedSet<PortObjectBase> sourcePorts = new TreeSet<>();

    protected SortedSet<PortObjectBase> destinationPorts = new TreeSet<>();

    /**
     * Kept out of JSON and mapped by Neo4j OGM as outgoing NEXT relationships;
     * getNextRelationships returns this list itself, not a copy.
     */
    @JsonIgnore
    @Relationship(type = "NEXT", direction = "OUTGOING")
    private List<Next> nextRelationships = new ArrayList<>();

    /*
     * Position may not be same as the ID because of deletions.So add a new
     * field in Rule Base object which is not stored in the Database
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    /**
     * A single character such as A matches the first branch. Longer names must start with a
     * letter, digit or underscore and end with one of those or one of . + -, with spaces allowed
     * only inside: ab c passes, but a name with a trailing space fails. Null fails with
     * VAL.nullValue, and the limit is 128 characters.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
    message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    public Long getRuleId() {
        return ruleId;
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

    /**
     * Util method to determine if this rule has location based networks on its source side
     *
     * @return true if it has source side location based networks
     */
    public boolean hasSourceGeoLocations() {
        // Passes the source set to hasGeoLocations, so a null set counts as having no
        // geolocations.
        return hasGeoLocations(sourceNetworks);
    }

    /**
     * Util method to determine if this rule has location based networks on its destination side
     *
     * @return true if it has destination side location based networks
     */
    public boolean hasDestinationGeoLocations() {
        return hasGeoLocations(destinationNetworks);
    }

    /**
     * Returns true at the first network that is a GeoLocation or a CountryBase. A null or empty
     * iterable, or one holding only other network types, gives false.
     */
    public static boolean hasGeoLocations(Iterable<Network> networks) {
        if (networks == null) {
            return false;
        }

        for (Network nw : networks) {
            if (nw instanceof GeoLocation || nw instanceof CountryBase) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    /**
     * Set on the in-memory object only; OGM does not store it, so a rule loaded again reads 0
     * until it is set again.
     */
    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }

    public int getRulePosition() {
        return rulePosition;
    }
}
