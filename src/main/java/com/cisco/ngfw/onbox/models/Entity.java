/*
 * Base for models stored as graph nodes and serialized to JSON. The graph store generates the node
 * id, which JSON never sees, while the JSON "type" property is derived from the runtime class
 * name. Unknown JSON properties are ignored on read.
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
/**
 * Root superclass for all entities.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Entity implements Serializable, Cloneable {

    @GeneratedValue
    @Id
    @JsonIgnore
    private Long nodeId;

    @Index
    @JsonIgnore
    private String concreteType = getClass().getSimpleName();

    public static final String KIND = "type";

    /**
     * Gives the same lower-cased name as toJsonTypeString for the class, so FilePolicy becomes
     * "filepolicy".
     */
    @JsonProperty(KIND)
    public String getKind() {
        return getClass().getSimpleName().toLowerCase();
    }

    public Long getNodeId() { return nodeId; }

    public void setNodeId(Long nodeId) { this.nodeId = nodeId; }

    @Override
    public String toString() {
        String className = getClass().getSimpleName();

        StringBuilder description = new StringBuilder(256)
            .append(className).append('(');

        // nodeId stays null until the graph store assigns one, so the output then reads
        // "FilePolicy(n/a)" rather than, for example, "FilePolicy(42)".
        if (null != nodeId) {
            description.append(nodeId);
        } else {
            description.append("n/a");
        }

        description.append(')');

        return description.toString();
    }

    /**
     * The "type" name of a model class: its simple name in lower case.
     */
    public static String toJsonTypeString(Class<? extends Entity> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }
}
