/*
 * Per-relationship result that records the requested id and then either the relationship set
 * through withOther or an error message. Each with-method returns this, so calls can be chained.
 */
package com.cisco.ngfw.onbox.procedures.results;

import org.neo4j.graphdb.Relationship;

public class SingleRelationshipResult {
	public long input;
	public Relationship output;
	public String error;
	
	public SingleRelationshipResult(Long id) {
		this.input = id;
	}
	
	public SingleRelationshipResult withError(Exception e){
		this.error = e.getMessage();
		return this;
	}
	
	public SingleRelationshipResult withError(String message){
		this.error = message;
		return this;
	}
	public SingleRelationshipResult withOther(Relationship rel){
		this.output = rel;
		return this;
	}
}
