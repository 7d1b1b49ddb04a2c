package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.relations.Next;

import java.util.List;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * An object that the {@link Next} relationship will be directed into. It surely is an entity that can be contained in
 * its container object. i.e. An entity which extends this interface.
 *
 */
@NodeEntity
public interface ContainedObject {

    List<Next> getNextRelationships();

    void setNextRelationships(List<Next> nextRelationships);

    int getRulePosition();

    void setRulePosition(int rulePosition);

    /**
     * Linear scan over all next relationships; returns null when none belongs to the given
     * container. A relationship with a null container uuid throws a NullPointerException here.
     */
    default Next getNext(String containerUuid) {
        for (Next n : getNextRelationships()) {
            if (n.getContainerUuid().equals(containerUuid)) {
                return n;
            }
        }
        return null;
    }
}
