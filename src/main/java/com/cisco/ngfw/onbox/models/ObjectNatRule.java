/*
 * Holds one object NAT rule: the original and translated network and port objects, a flag for
 * using the interface in the translated network, outgoing NEXT graph relationships, and a rule
 * position that is never persisted. Only the two network fields are checked by an annotation
 * against allowed object types. The accessors only store and return values and never check fields
 * against each other.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.relations.Next;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

/**
 * An extended nat rule with all nat-specific fields
 */
public class ObjectNatRule extends NatRuleBase implements ContainedObject {

    /**
     * Accepts only NETWORK, HOST or RANGE objects and is typed as NetworkObject, while the
     * translated side takes the wider NetworkObjectBase with the same allowed types.
     */
    @SupportedNetworkObject(
            allowedTypes = {NetworkObjectType.NETWORK, NetworkObjectType.HOST, NetworkObjectType.RANGE}, 
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObject originalNetwork;

    @SupportedNetworkObject(
            allowedTypes = {NetworkObjectType.HOST, NetworkObjectType.RANGE, NetworkObjectType.NETWORK}, 
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObjectBase translatedNetwork;

    private GenericPortObject originalPort;
    private GenericPortObject translatedPort;

    /**
     * Boxed, starting at false; the setter stores whatever it gets, including null.
     */
    private Boolean interfaceInTranslatedNetwork = false;

    // relationship
    @JsonIgnore
    @Relationship(type = "NEXT", direction = Relationship.OUTGOING)
    private List<Next> nextRelationships = new ArrayList<>();

    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    public NetworkObject getOriginalNetwork() {
        return originalNetwork;
    }

    public void setOriginalNetwork(NetworkObject originalNetwork) {
        this.originalNetwork = originalNetwork;
    }

    public NetworkObjectBase getTranslatedNetwork() {
        return translatedNetwork;
    }

    public void setTranslatedNetwork(NetworkObjectBase translatedNetwork) {
        this.translatedNetwork = translatedNetwork;
    }

    public GenericPortObject getOriginalPort() {
        return originalPort;
    }

    public void setOriginalPort(GenericPortObject originalPort) {
        this.originalPort = originalPort;
    }

    public GenericPortObject getTranslatedPort() {
        return translatedPort;
    }

    public void setTranslatedPort(GenericPortObject translatedPort) {
        this.translatedPort = translatedPort;
    }

    public Boolean getInterfaceInTranslatedNetwork() {
        return interfaceInTranslatedNetwork;
    }

    public void setInterfaceInTranslatedNetwork(Boolean interfaceInTranslatedNetwork) {
        this.interfaceInTranslatedNetwork = interfaceInTranslatedNetwork;
    }

    /**
     * Returns the stored list itself, so a caller adding or removing elements changes this rule's
     * relationships directly.
     */
    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    public int getRulePosition() {
        return rulePosition;
    }

    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }
}
