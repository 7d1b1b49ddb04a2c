/*
 * Abstract base for configuration entities stored as graph nodes, adding a predecessor link, an
 * optional root node id, an index string, an object state and an indexed name on top of IdEntity.
 * Jackson picks the concrete subclass from the existing "type" property through
 * EntityTypeResolver. copyToTarget copies ordinary bean properties and skips six identity and
 * state fields, and copyIdsToTarget sets exactly those six, so calling both gives a target every
 * property of the source. Sorting and toString are built from the name, uuid, state and
 * predecessor.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.resolvers.ConfigEntityTitleResolver;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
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

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class) // Resolver used to deserialize subclass types
@EntityTitle(resolverType = ConfigEntityTitleResolver.class)
@NodeEntity
public abstract class ConfigEntity extends IdEntity implements Comparable<Object> {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigEntity.class);

  /** Outgoing PREDECESSOR relationship of this entity. */
  @JsonIgnore
  @Relationship(type = "PREDECESSOR", direction = "OUTGOING")
  private Predecessor predecessor;

  /** Root node id; when unset, the entity's own node id is used. */
  @JsonIgnore
  private Long rootNodeId;

  /**
   * String based index string. This is used to index objects that need to have index when
   * committing to server
   */
  @JsonIgnore
  private String indexString;

  @JsonIgnore @Index private ObjectState objectState;

  @Index protected String name;

  /** @return false if the user is not supposed to be able to edit the object via the API */
  public boolean userEditable() {
    // Base default: every entity is editable through the API unless a subclass overrides this.
    return true;
  }

  public String getIndexString() {
    return indexString;
  }

  public void setIndexString(String indexString) {
    this.indexString = indexString;
  }

  /**
   * Only builds the relationship from this entity to targetEntry; it is not stored in the
   * predecessor field until setPredecessor is called.
   */
  public <T extends ConfigEntity> Predecessor createPredecessorRel(
      T targetEntry, ActionType actionType) {
    return new Predecessor(this, targetEntry, actionType);
  }

  @Override
  /** extends and override the rootNodeId getter: return rootNodeId if it is not null */
  public Long getRootNodeId() {
    // An entity with no explicit root counts as its own root, so this never returns null while a
    // node id exists.
    if (null != rootNodeId) {
      return rootNodeId;
    }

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

  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public final void copyToTarget(@NotNull ConfigEntity targetEntity) {
    try {
      // The excluded names are the fields copyIdsToTarget sets, so ordinary content can be copied
      // without overwriting the target's identity, version or state.
      BeanUtils.copyProperties(this, targetEntity,
          "predecessor",
          "nodeId",
          "rootNodeId",
          "version",
          "uuid",
          "objectState");
    } catch (Exception ignored) {
      // Failures are logged and swallowed, so the target may be left partly copied with no error
      // reaching the caller.
      LOGGER.error("Exception", ignored);
    }
  }

  public final void copyIdsToTarget(@NotNull ConfigEntity targetEntity) {
    targetEntity.setNodeId(getNodeId());
    // Reads the raw field rather than getRootNodeId(), so an unset root stays null on the target
    // instead of becoming this entity's node id.
    targetEntity.setRootNodeId(rootNodeId);
    targetEntity.setUuid(getUuid());
    targetEntity.setVersion(getVersion());
    targetEntity.setObjectState(objectState);
    targetEntity.setPredecessor(predecessor);
  }

  @Override
  public String toString() {
    StringBuilder description = new StringBuilder(256);
    // For example, state X with a predecessor whose action is DEL gives super's text, "(X)",
    // "(DELETED)", then the predecessor's text; with no state the middle part is "(No-State)".
    description
        .append(super.toString())
        .append('(')
        .append(objectState == null ? "No-State" : objectState.toString())
        .append(')');
    if (null != this.predecessor) {
      if (ActionType.DEL == this.predecessor.getAction()) {
        description.append("(DELETED)");
      }
      description.append(this.predecessor.toString());
    }

    return description.toString();
  }

  @JsonIgnore
  public String getEoType() {
    // Returns null when the runtime class carries no EOTypeInfo annotation.
    EOTypeInfo eoInfo = this.getClass().getAnnotation(EOTypeInfo.class);
    if (eoInfo != null) {
      return eoInfo.eoType();
    }
    return null;
  }

  @Override
  public int compareTo(Object other) {
    // A non-ConfigEntity argument throws ClassCastException here.
    final ConfigEntity o = (ConfigEntity) other;
    // A null name or uuid compares as an empty string, so an unnamed entity sorts before one named
    // "a", and uuid only breaks ties between equal names.
    final String thisName = (null == getName()) ? "" : getName();
    final String thatName = (null == o.getName()) ? "" : o.getName();
    final String thisUuid = (null == getUuid()) ? "" : getUuid();
    final String thatUuid = (null == o.getUuid()) ? "" : o.getUuid();

    return ComparisonChain.start()
        .compare(thisName, thatName)
        .compare(thisUuid, thatUuid)
        .result();
  }
}
