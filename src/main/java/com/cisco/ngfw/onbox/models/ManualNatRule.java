/*
 * Holds one manual NAT rule: original and translated source and destination networks and ports, on
 * top of the interfaces, NAT type and flags kept by NatRuleBase. The four network fields pass
 * validation only for host, range or network objects. getRuleSignature folds the NAT type and the
 * uuids of ten referenced objects into one comma-joined string, so two rules that point to the
 * same objects in the same roles give equal strings. Outgoing NEXT relationships are kept in a
 * list for the graph mapping and hidden from JSON, while rulePosition is not stored in the graph
 * and is set only through its setter.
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

public class ManualNatRule extends NatRuleBase implements ContainedObject {
    /**
     * Delimiter written before every part after the NAT type in getRuleSignature.
     */
    private static final String SEPARATER = ",";
    /**
     * Written in place of any part that is null, so a missing object still keeps its slot and the
     * parts after it stay in the same position.
     */
    private static final String NULL_CHAR = "_";

    /**
     * These boxed flags default to FALSE rather than null; neither is part of the rule signature.
     */
    private Boolean interfaceInOriginalDestination = Boolean.FALSE;
    private Boolean interfaceInTranslatedSource = Boolean.FALSE;

    /**
     * Only network, host and range objects pass this check; the same three types are allowed on
     * all four network fields.
     */
    @SupportedNetworkObject(
            allowedTypes = {
                    NetworkObjectType.NETWORK,
                    NetworkObjectType.HOST,
                    NetworkObjectType.RANGE},
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObjectBase originalSource;

    @SupportedNetworkObject(
            allowedTypes = {
                    NetworkObjectType.NETWORK,
                    NetworkObjectType.HOST,
                    NetworkObjectType.RANGE},
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObjectBase originalDestination;

    /**
     * Port fields have no type constraint of their own; each one is optional and shows up in the
     * signature as its uuid or as the null marker.
     */
    private GenericPortObject originalSourcePort;
    private GenericPortObject originalDestinationPort;

    @SupportedNetworkObject(
            allowedTypes = {
                    NetworkObjectType.HOST,
                    NetworkObjectType.RANGE,
                    NetworkObjectType.NETWORK},
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObjectBase translatedSource;

    @SupportedNetworkObject(
            allowedTypes = {
                    NetworkObjectType.HOST,
                    NetworkObjectType.RANGE,
                    NetworkObjectType.NETWORK},
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObjectBase translatedDestination;

    private GenericPortObject translatedSourcePort;
    private GenericPortObject translatedDestinationPort;
    /**
     * Not part of the signature, so two rules that differ only in direction produce equal
     * signatures.
     */
    private Boolean unidirectional = Boolean.FALSE;

    /**
     * Outgoing NEXT edges stored in the graph, kept out of JSON and exposed through the
     * ContainedObject override below; the list starts empty, but the setter accepts any list,
     * including null.
     */
    @JsonIgnore
    @Relationship(type = "NEXT", direction = Relationship.OUTGOING)
    private List<Next> nextRelationships = new ArrayList<>();

    /**
     * Not persisted to the graph, and JsonInclude NON_DEFAULT leaves it out of JSON while it holds
     * the int default 0.
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    /* ----- Config Getters Setters ------ */

    public Boolean getInterfaceInOriginalDestination() {
        return interfaceInOriginalDestination;
    }

    public void setInterfaceInOriginalDestination(
            Boolean interfaceInOriginalDestination) {
        this.interfaceInOriginalDestination = interfaceInOriginalDestination;
    }

    public Boolean getInterfaceInTranslatedSource() {
        return interfaceInTranslatedSource;
    }

    public void setInterfaceInTranslatedSource(
            Boolean interfaceInTranslatedSource) {
        this.interfaceInTranslatedSource = interfaceInTranslatedSource;
    }


    public NetworkObjectBase getOriginalSource() {
        return originalSource;
    }

    public void setOriginalSource(NetworkObjectBase originalSource) {
        this.originalSource = originalSource;
    }

    public NetworkObjectBase getOriginalDestination() {
        return originalDestination;
    }

    public void setOriginalDestination(NetworkObjectBase originalDestination) {
        this.originalDestination = originalDestination;
    }

    public GenericPortObject getOriginalSourcePort() {
        return originalSourcePort;
    }

    public void setOriginalSourcePort(GenericPortObject originalSourcePort) {
        this.originalSourcePort = originalSourcePort;
    }

    public GenericPortObject getOriginalDestinationPort() {
        return originalDestinationPort;
    }

    public void setOriginalDestinationPort(GenericPortObject originalDestinationPort) {
        this.originalDestinationPort = originalDestinationPort;
    }

    public NetworkObjectBase getTranslatedSource() {
        return translatedSource;
    }

    public void setTranslatedSource(NetworkObjectBase translatedSource) {
        this.translatedSource = translatedSource;
    }

    public NetworkObjectBase getTranslatedDestination() {
        return translatedDestination;
    }

    public void setTranslatedDestination(NetworkObjectBase translatedDestination) {
        this.translatedDestination = translatedDestination;
    }

    public GenericPortObject getTranslatedSourcePort() {
        return translatedSourcePort;
    }

    public void setTranslatedSourcePort(GenericPortObject translatedSourcePort) {
        this.translatedSourcePort = translatedSourcePort;
    }

    public GenericPortObject getTranslatedDestinationPort() {
        return translatedDestinationPort;
    }

    public void setTranslatedDestinationPort(GenericPortObject translatedDestinationPort) {
        this.translatedDestinationPort = translatedDestinationPort;
    }


    public Boolean getUnidirectional() {
        return unidirectional;
    }

    public void setUnidirectional(Boolean unidirectional) {
        this.unidirectional = unidirectional;
    }

    /**
     * Builds eleven comma-joined parts: the NAT type name, then the uuids of the source and
     * destination interfaces, the original source and destination networks and ports, and the
     * translated networks and ports, with each null part written as the marker. For a STATIC rule
     * with only source interface uuid a and original source uuid b, the result is
     * STATIC,a,_,b,_,_,_,_,_,_,_. Name, description, flags and PAT options are not included.
     */
    @JsonIgnore
    public String getRuleSignature() {
        StringBuilder sb = new StringBuilder();
        // natType is @NotNull in NatRuleBase, but this check still writes the marker if a rule
        // that was never validated has no type.
        sb.append(getNatType() == null ? NULL_CHAR : getNatType().name());
        appendSourceInterfaces(sb);
        appendDestinationInterfaces(sb);
        appendOriginalSourceNetwork(sb);
        appendOriginalDestinationNetwork(sb);
        appendOriginalSourcePort(sb);
        appendOriginalDestinationPort(sb);
        appendTranslatedSourceNetwork(sb);
        appendTranslatedDestinationNetwork(sb);
        appendTranslatedSourcePort(sb);
        appendTranslatedDestinationPort(sb);
        return sb.toString();
    }

    /**
     * Each helper writes the separator before its value, so the order of calls in getRuleSignature
     * fixes each part's position; reordering the calls changes every signature produced.
     */
    private void appendSourceInterfaces(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getSourceInterface() == null ? NULL_CHAR : getSourceInterface().getUuid());
    }

    private void appendDestinationInterfaces(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getDestinationInterface() == null ? NULL_CHAR : getDestinationInterface().getUuid());
    }

    private void appendOriginalSourceNetwork(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getOriginalSource() == null ? NULL_CHAR : getOriginalSource().getUuid());
    }

    private void appendOriginalDestinationNetwork(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getOriginalDestination() == null ? NULL_CHAR : getOriginalDestination().getUuid());
    }

    private void appendOriginalSourcePort(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getOriginalSourcePort() == null ? NULL_CHAR : getOriginalSourcePort().getUuid());
    }

    private void appendOriginalDestinationPort(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getOriginalDestinationPort() == null ? NULL_CHAR : getOriginalDestinationPort().getUuid());
    }

    private void appendTranslatedSourceNetwork(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getTranslatedSource() == null ? NULL_CHAR : getTranslatedSource().getUuid());
    }

    private void appendTranslatedDestinationNetwork(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getTranslatedDestination() == null ? NULL_CHAR : getTranslatedDestination().getUuid());
    }

    private void appendTranslatedSourcePort(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getTranslatedSourcePort() == null ? NULL_CHAR : getTranslatedSourcePort().getUuid());
    }

    private void appendTranslatedDestinationPort(final StringBuilder stringBuilder) {
        stringBuilder.append(SEPARATER).append(getTranslatedDestinationPort() == null ? NULL_CHAR : getTranslatedDestinationPort().getUuid());
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the list changes this rule's
     * NEXT edges.
     */
    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    /**
     * Get the rule Position of the Object in NAT ACL
     *
     * @return rule position of the Object
     */
    public int getRulePosition() {
        return rulePosition;
    }

    /**
     * Sets rule position of the Object in NAT ACL
     */
    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }
}
