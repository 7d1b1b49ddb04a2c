/*
 * Maps a Neo4j OGM relationship of type PREDECESSOR from a start config entity to an end config
 * entity, and stores the ActionType of the change on it. The OGM fills objId and uses the
 * no-argument constructor. The three-argument constructor sets both nodes and the action when code
 * builds the link itself.
 */
package com.cisco.ngfw.onbox.relations;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.io.Serializable;

import org.neo4j.graphdb.RelationshipType;
import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.Property;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

@RelationshipEntity(type = "PREDECESSOR")
public class Predecessor implements Serializable {
    /**
     * Holds the same type name as the annotation, for Neo4j core API lookups, so the two strings
     * must stay in step.
     */
    public static final RelationshipType REL_TYPE = RelationshipType.withName("PREDECESSOR");

    @GeneratedValue
    @Id
    private Long objId;

    @StartNode
    private ConfigEntity start;
    @EndNode
    private ConfigEntity end;

    @Property
    private ActionType action;

    public Predecessor() { }

    public Predecessor(ConfigEntity start, ConfigEntity end, ActionType actionType) {
        this.start = start;
        this.end = end;
        this.action = actionType;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public ConfigEntity getEndNode() {
        return this.end;
    }

    public ConfigEntity getStartNode() {
        return this.start;
    }

    public Long getObjId() {
        return this.objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setStartNode(ConfigEntity startNode) {
        this.start = startNode;
    }

    public void setEndNode(ConfigEntity endNode) {
        this.end = endNode;
    }

    /**
     * Prints only the action and the end node, for example "-[:PREDECESSOR(EDIT)]->" followed by
     * end's toString. A null end throws NullPointerException, and a null action prints as "null".
     */
    @Override
    public String toString() {
        StringBuffer description = new StringBuffer(128);
        description.append("-[:PREDECESSOR(")
            .append(action)
            .append(")]->")
            .append(end.toString());
        return description.toString();
    }
}
