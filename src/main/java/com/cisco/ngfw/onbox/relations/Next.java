package com.cisco.ngfw.onbox.relations;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.graphdb.RelationshipType;
import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.Property;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * Links a contained object to the object after it in one container; containerUuid picks which
 * container's chain this link belongs to.
 */
@RelationshipEntity(type = "NEXT")
public class Next implements Serializable {
    public static final RelationshipType REL_TYPE = RelationshipType.withName("NEXT");

    @GeneratedValue
    @Id
    private Long objId;

    @StartNode
    private ConfigEntity start;

    @EndNode
    private ConfigEntity end;

    @Property
    String containerUuid;

    public ConfigEntity getStart() {
        return start;
    }

    public void setStart(ConfigEntity start) {
        this.start = start;
    }

    public ConfigEntity getEnd() {
        return end;
    }

    public void setEnd(ConfigEntity end) {
        this.end = end;
    }

    public String getContainerUuid() {
        return containerUuid;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setContainerUuid(String containerUuid) {
        this.containerUuid = containerUuid;
    }

    /**
     * Internal use constructor for OGM
     */
    public Next() { }

    public Next(ConfigEntity start, ConfigEntity end, String containerUuid) {
        this.start = start;
        this.end = end;
        this.containerUuid = containerUuid;
    }

    @Override
    public String toString() {
        // Shows only the start's node id, so the output stays short when ends chain on.
        StringBuilder output = new StringBuilder("(")
            .append(getStart().getNodeId())
            .append(")--(:NEXT)-->")
            .append(getEnd().toString());

        return output.toString();
    }

    /**
     *
     * @param nextRels
     * @param containerUuid
     * @return the Next relationship for the given containerUuid in the list of nextRels.
     * returns null if no item in nextRels matches the given containerUuid.
     */
    public static Next getNextForContainer(List<Next> nextRels, String containerUuid) {
        // protect against illegal arguments
        if(nextRels == null || nextRels.isEmpty() || containerUuid == null) {
            return null;
        }

        // Returns the first match only; later links for the same container are ignored.
        for(Next next : nextRels) {
            if(containerUuid.equals(next.getContainerUuid())) {
                return next;
            }
        }
        return null;
    }

    public static int getNextRelIndexForContainer(List<Next> nextRels, String containerUuid) {
        Next next = getNextForContainer(nextRels, containerUuid);
        // indexOf(null) returns -1 when there is no match, so the result is -1 for not found, null
        // or empty.
        return (nextRels != null && !nextRels.isEmpty()? nextRels.indexOf(next) : -1);
    }

    /**
     * Given a Node entity, and a second Node/null, set a Relationship between
     * them by removing the existing relationship for the container in the Entity
     * and inserting a new one.
     *
     * NOTE: If the parameter nextContainedObj is null, the next relationships
     * of the containedObj are replaced by an empty list.
     *
     * @param containedObj         The source node
     * @param nextContainedObj     The destination node
     * @param containerUuid        The container Uuid
     */
    public static <T extends ConfigEntity & ContainedObject> T setNextForContainer(T containedObj,
                                                                                   T nextContainedObj,
                                                                                   String containerUuid) {
        // The list from the entity is changed in place unless it is null or gets replaced.
        List<Next> relationships = containedObj.getNextRelationships();
        if(relationships == null) {
            relationships = new ArrayList<>(0);
        }
        int idxOfExistingNext = getNextRelIndexForContainer(relationships, containerUuid);
        if(idxOfExistingNext < 0) {
            if(nextContainedObj != null) {
                relationships.add(new Next(containedObj, nextContainedObj, containerUuid));
            } else {
                // Clearing when there is no successor also removes the links this object has in
                // other containers.
                relationships = new ArrayList<>(0);
            }
        } else {
            // The old link is dropped before the new one is added, so at most one link per
            // container stays.
            Next existingNext = relationships.remove(idxOfExistingNext);
            existingNext = null;

            if(nextContainedObj != null) {
                relationships.add(new Next(containedObj, nextContainedObj, containerUuid));
            } else {
                // A null successor drops every link, not only this container's one.
                relationships = new ArrayList<>(0);
            }
        }

        // Written back so that a new or replaced list is seen by the entity.
        containedObj.setNextRelationships(relationships);

        return containedObj;
    }

    /**
     * Given a contained object and a container uuid, removes the object's
     * NEXT relationship for that container.
     * This method does not update the associated object's end item.
     *
     * @param connedObj source  container-contained object
     * @param containerUuid    The container uuid
     * @return the removed relationship, or null if none matched
     */
    public static <T extends ConfigEntity & ContainedObject> Next removeNextRelFromEntity(T connedObj,
                                                                                          String containerUuid) {
        int targetIndex = getNextRelIndexForContainer(connedObj.getNextRelationships(), containerUuid);
        if(targetIndex < 0) {
            return null;
        } else {
            // Safe to index because a non-negative index means the list is not null.
            return connedObj.getNextRelationships().remove(targetIndex);
        }
    }
}
