/*
 * Abstract base for configuration nodes in the Neo4j graph. It holds a name, a full-text index
 * string, an outgoing PREDECESSOR relationship, an optional root node id and an indexed object
 * state. copyToTarget copies the ordinary bean properties and skips the identity and history
 * fields, and copyIdsToTarget copies exactly those fields, so calling both gives the target this
 * entity's full state. compareTo sorts entities by name and then by uuid.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.resolvers.ConfigEntityTitleResolver;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.google.common.collect.ComparisonChain;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * All the Neo4j entities related to configuration data need to be derived from this abstract class.
 *
 */
@EntityTitle(resolverType = ConfigEntityTitleResolver.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class)
@NodeEntity
public abstract class ConfigEntity extends IdEntity implements Comparable<Object> {

    /**
     * Used only by copyToTarget to log a failed property copy.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigEntity.class);

    /**
     * This defines whether the actual entity is going to be user editable from UI or NBAPI.
     * This needs to be over-ridden by entity to achieve the required behavior.
     *
     * @return true by default
     */
    public boolean userEditable() {
        // Subclasses override this to return false for entities that must not be edited.
        return true;
    }

    /**
     * A string that needs to be indexed to make the object full text search-able.
     */
    @JsonIgnore
    private String indexString;

    public String getIndexString() {
        return indexString;
    }
    public void setIndexString(String indexString) {
        this.indexString = indexString;
    }

    /**
     * Left out of JSON and skipped by copyToTarget; only copyIdsToTarget carries it to another
     * entity.
     */
    @JsonIgnore
    @Relationship(type = "PREDECESSOR", direction = Relationship.OUTGOING)
    private Predecessor predecessor;

    /**
     * Stays null unless set; getRootNodeId then falls back to the node's own id.
     */
    @JsonIgnore
    private Long rootNodeId;

    @JsonIgnore
    @Index
    private ObjectState objectState;

    /**
     * Builds and returns a new Predecessor from this entity, the target and the action, without
     * storing it in the predecessor field.
     */
    public <T extends ConfigEntity> Predecessor createPredecessorRel(T targetEntry, ActionType actionType) {
        return new Predecessor(this, targetEntry, actionType);
    }

    @Override
    public Long getRootNodeId() {

        // For example, with rootNodeId null and a node id of 42, the result is 42.
        if (null != rootNodeId) return rootNodeId;

        return getNodeId();
    }

    public void setRootNodeId(Long rootNodeId) {
        this.rootNodeId = rootNodeId;
    }

    public Predecessor getPredecessor() {
        return predecessor;
    }

    public void setPredecessor(Predecessor predecessor) {
        this.predecessor = predecessor;
    }

    public ObjectState getObjectState() {
        return objectState;
    }

    public void setObjectState(ObjectState objectState) {
        this.objectState = objectState;
    }

    @Index
    protected String name;

    /**
     * The pattern rejects any name containing a semicolon, so "a;b" fails validation, and HTML is
     * not allowed.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public final void copyToTarget(@NotNull final ConfigEntity targetEntity) {

        try {
            // These six names are the fields that copyIdsToTarget handles, so the target keeps its
            // own identity, version and history. A copy failure is logged and not rethrown, so the
            // target may be left partly updated.
            BeanUtils.copyProperties(this, targetEntity, new String[]{"predecessor", "nodeId", "rootNodeId", "version", "uuid", "objectState"});
        } catch (Exception ignored) {

            LOGGER.error("Exception", ignored);
        }
    }

    public final void copyIdsToTarget(@NotNull final ConfigEntity targetEntity) {

        targetEntity.setNodeId(getNodeId());
        // Copies the raw field, not getRootNodeId(), so a null root id stays null on the target.
        targetEntity.setRootNodeId(rootNodeId);
        targetEntity.setUuid(getUuid());
        targetEntity.setVersion(getVersion());
        targetEntity.setObjectState(objectState);
        targetEntity.setPredecessor(predecessor);
    }

    @Override
    public String toString() {

        final StringBuilder description = new StringBuilder(256);

        // Produces super's text followed by "(STATE)" or "(No-State)", then "(DELETED)" when the
        // predecessor's action is DEL, then the predecessor's own text.
        description.append(super.toString())
                //State description
                .append('(').append(objectState == null ? "No-State" : objectState.toString()).append(')');

        if (null != predecessor) {
            if (ActionType.DEL == predecessor.getAction()) {
                description.append("(DELETED)");
            }
            description.append(predecessor.toString());
        }

        return description.toString();
    }

    @JsonIgnore
    public String getEoType() {
        // Reads the annotation from the runtime subclass and returns null when that class does not
        // carry it.
        final EOTypeInfo eoInfo = this.getClass().getAnnotation(EOTypeInfo.class);
        if (eoInfo != null) {
            return eoInfo.eoType();
        }
        return null;
    }

    @Override
    public int compareTo(final Object other) {

        // Any argument that is not a ConfigEntity causes a ClassCastException here.
        final ConfigEntity o = (ConfigEntity) other;

        // A null name or uuid counts as "", so it sorts first: a null name against "a" gives a
        // negative result.
        final String thisName = null == getName() ? "" : getName();
        final String thatName = null == o.getName() ? "" : o.getName();

        final String thisUuid = null == getUuid() ? "" : getUuid();
        final String thatUuid = null == o.getUuid() ? "" : o.getUuid();

        return ComparisonChain.start().compare(thisName, thatName).compare(thisUuid, thatUuid).result();
    }

}
