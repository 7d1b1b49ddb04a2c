/*
 * Base for BGP decoders that need a qualifier map. The plain single-entity decode throws, so
 * subclasses must override the three-argument form.
 */
package com.cisco.ngfw.onbox.backend.decoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class BGPBaseDecoder<T extends Entity> extends BaseDecoder<T> {

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.SmartCLIDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override	
	public void decode(T entity, SmartCLIWriter writer) {
		throw new UnsupportedOperationException();
	}
	
	public void decode(Map<String, String> qualifierContext, T entity, SmartCLIWriter writer) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A null list writes nothing; otherwise each element is decoded in order with the same
	 * qualifier map.
	 */
	public void decode(Map<String, String> qualifierContext, List<T> entitySet, SmartCLIWriter writer) {
		Optional
		    .ofNullable(entitySet)
		    .ifPresent( es -> es.forEach(
		    						e -> decode(qualifierContext, e, writer)					
		)); 	
	}
	
}
