/*
 * Abstract root of the model that carries the generated graph node id and the runtime simple class
 * name, and publishes a lowercase class name as the JSON "type" property.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Entity implements Serializable, Cloneable {
    @GeneratedValue
    @Id
    @JsonIgnore
    private Long nodeId;

    /**
     * Set per instance from the runtime class, so each subclass stores its own simple name,
     * indexed and hidden from JSON.
     */
    @Index
    @JsonIgnore
    private String concreteType = getClass().getSimpleName();

    public static final String KIND = "type";

    @JsonProperty(KIND)
    public String getKind() {
        return toJsonTypeString(getClass());
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Renders the simple class name and node id, e.g. "IPv6Address(42)", or "IPv6Address(n/a)"
     * before a node id is assigned.
     */
    @Override
    public String toString() {
        String className = getClass().getSimpleName();
        StringBuilder description = new StringBuilder(256).append(className).append('(');
        if (null != nodeId) {
            description.append(nodeId);
        } else {
            description.append("n/a");
        }
        description.append(')');
        return description.toString();
    }

    /**
     * Lowercases the simple name, so IPv6Address gives "ipv6address"; getKind applies it to the
     * runtime class.
     */
    public static String toJsonTypeString(Class<? extends Entity> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }
}
