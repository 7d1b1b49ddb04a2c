/*
 * Holds an object-usage report: the target entity, the dependents found pointing at it, the full
 * reference count and whether the list was cut short. The constructor that takes a target and
 * setTargetEntity both copy the target's uuid into the inherited id, so the report carries its
 * target's uuid. The rest-response fields hold formatting details for building the response and
 * are kept out of JSON output.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class ObjectUsages extends OperationalEntity {
	/**
	 * Both constructors start this as an empty list, so callers can add to it directly.
	 */
	private List<DependentEntity> dependents;
	private IdEntity targetEntity;
	/**
	 * Counts every dependent found, so it can exceed the list size when the list is capped.
	 */
	private long totalReferenceCount;
    private boolean truncated;
    
    /**
     * JsonIgnore keeps this field and the three below out of Jackson serialization.
     */
    @JsonIgnore
    private int restResponseEndpointType;
    @JsonIgnore
    private String restResponseTypeParam;
    @JsonIgnore
    private String restResponseIdParam;
    @JsonIgnore
    private String restResponseNameParam;
    
    /**
     * Leaves targetEntity null and the inherited uuid unset.
     */
    public ObjectUsages() {
        this.dependents = new ArrayList<DependentEntity>();
        this.totalReferenceCount = 0;
        this.truncated = false;
    }
    /**
     * Reads the target's uuid straight away, so a null target fails here.
     */
    public ObjectUsages(IdEntity targetEntity) {
        super.setUuid(targetEntity.getUuid());
    	this.dependents = new ArrayList<DependentEntity>();
    	this.targetEntity = targetEntity;
        this.totalReferenceCount = 0;
        this.truncated = false;
    }
    
    public void setDependents(List<DependentEntity> dependents) {
        this.dependents = dependents;
    }
    public List<DependentEntity> getDependents() {
        return this.dependents;
    }
    
    public void setTargetEntity(IdEntity entity) {
    	this.targetEntity = entity;
    	// Keeps the inherited uuid in step with the new target.
    	super.setUuid(entity.getUuid());
    }
    public IdEntity getTargetEntity() {
    	return this.targetEntity;
    }
    
    public void setTotalReferenceCount(long totalReferenceCount) {
        this.totalReferenceCount = totalReferenceCount;
    }
    public long getTotalReferenceCount() {
        return this.totalReferenceCount;
    }
    
    public void setTruncated(boolean truncated) {
    	this.truncated = truncated;
    }
    public boolean isTruncated() {
    	return this.truncated;
    }
    
    public void setRestResponseEndpointType(int type) {
    	this.restResponseEndpointType = type;
    }
    public int getRestResponseEndpointType() {
    	return this.restResponseEndpointType;
    }
    
    public void setRestResponseTypeParam(String type) {
    	this.restResponseTypeParam = type;
    }
    public String getRestResponseTypeParam() {
    	return this.restResponseTypeParam;
    }
    
    public void setRestResponseIdParam(String uuid) {
    	this.restResponseIdParam = uuid;
    }
    public String getRestResponseIdParam() {
    	return this.restResponseIdParam;
    }
    
    public void setRestResponseNameParam(String name) {
    	this.restResponseNameParam = name;
    }
    public String getRestResponseNameParam() {
    	return this.restResponseNameParam;
    }
}
