/*
 * Config entity for a single intrusion rule, identified by its gid and sid, with revision,
 * message, rule text and action. Fields marked Transient are not persisted by Neo4j OGM. Fields
 * marked JsonIgnore are left out of JSON. The entity reports itself as not user-editable. getName
 * falls back to "gid:sid" when no name is set.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.AllowFTSAndFiltering;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DoNotLoadFromDB;
import com.cisco.ngfw.onbox.rest.Representation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.Transient;

/**
 * The abstracted form shows only gid, sid and revision.
 */
@Representation(ifAbstractedIncludeFields = {"gid", "sid", "revision"})
@ApiHttpFilterKeys({"gid", "sid", "defaultstate", "overridestate", "currentstate", "intrusionrulegroup",
    "issystemdefined"})
public class IntrusionRule extends ConfigEntity implements DoNotLoadFromDB, AllowFTSAndFiltering {

    // gid and sid are indexed in the graph store and are the values getName falls back on.
    @Index
    Integer gid;

    @Index
    Integer sid;

    Integer revision;

    String revisionUuid;

    Boolean active;

    String msg;

    String ruleData;

    String action;

    // Boolean.FALSE is unboxed into the primitive, so the default is false.
    boolean isSystemDefined = Boolean.FALSE;

    // The default and override states are not persisted, so they must be filled in each time a
    // rule is loaded or built.
    @Transient
    IntrusionRuleState defaultState;

    @Transient
    IntrusionRuleState overrideState;

    // The TreeSet keeps group names sorted and free of duplicates. The set is also not persisted.
    @Transient
    Set<String> groupNames = new TreeSet<>();

    // Starts as an empty set and stays out of JSON; the setter can replace it, including with
    // null.
    @JsonIgnore
    Set<String> preProcessorDependencies = new HashSet<>();

    // Category and protocol are held for internal use and kept out of JSON.
    @JsonIgnore
    String category;
    @JsonIgnore
    String protocol;

    // The flowbit lists and services are null until a setter fills them, and none appears in JSON.
    @JsonIgnore
    List<String> flowbitSetters;

    @JsonIgnore
    List<String> flowbitCheckers;

    @JsonIgnore
    List<String> services;

    // Kept out of JSON.
    @JsonIgnore
    private String classType;

    // Returns false for every instance.
    @Override
    public boolean userEditable() {
        return false;
    }

    // Action, active and revisionUuid are hidden through their getters, so they do not appear in
    // JSON output.
    @JsonIgnore
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getGid() {
        return gid;
    }

    public void setGid(Integer gid) {
        this.gid = gid;
    }

    public Integer getSid() {
        return sid;
    }

    public void setSid(Integer sid) {
        this.sid = sid;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    @JsonIgnore
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRuleData() {
        return ruleData;
    }

    public void setRuleData(String ruleData) {
        this.ruleData = ruleData;
    }

    public IntrusionRuleState getDefaultState() {
        return defaultState;
    }

    public void setDefaultState(IntrusionRuleState defaultState) {
        this.defaultState = defaultState;
    }

    public IntrusionRuleState getOverrideState() {
        return overrideState;
    }

    public void setOverrideState(IntrusionRuleState overrideState) {
        this.overrideState = overrideState;
    }

    public Set<String> getPreProcessorDependencies() {
        return preProcessorDependencies;
    }

    public void setPreProcessorDependencies(Set<String> preProcessorDependencies) {
        this.preProcessorDependencies = preProcessorDependencies;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @JsonIgnore
    public String getRevisionUuid() {
        return revisionUuid;
    }

    public void setRevisionUuid(String revisionUuid) {
        this.revisionUuid = revisionUuid;
    }

    // When no name is set, gid and sid are joined with a colon: gid 1 and sid 2000 give "1:2000",
    // and a null gid gives "null:2000". The semicolon and HTML checks apply to whichever value is
    // returned.
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        if (name == null) {
            return String.format("%s:%s", gid, sid);
        }
        return name;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    public void setIsSystemDefined(boolean isSystemDefined) {
        this.isSystemDefined =  isSystemDefined;
    }

    public boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public List<String> getFlowbitSetters() {
        return flowbitSetters;
    }

    public void setFlowbitSetters(List<String> flowbitSetters) {
        this.flowbitSetters = flowbitSetters;
    }

    public List<String> getFlowbitCheckers() {
        return flowbitCheckers;
    }

    public void setFlowbitCheckers(List<String> flowbitCheckers) {
        this.flowbitCheckers = flowbitCheckers;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

}
