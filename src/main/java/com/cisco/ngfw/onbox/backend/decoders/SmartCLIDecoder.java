package com.cisco.ngfw.onbox.backend.decoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;

/**
 * Contract for turning a model entity into SmartCLI values on a writer.
 */
public interface SmartCLIDecoder<T extends Entity> {
	
	/**
	 * Iterate over the properties of the entity and set the appropriate SmartCLI 
	 * properties on the writer instance.
	 * 
	 * @param entity 	Entity instance to be decoded
	 * @param writer	Writer instance to decode entity into
	 */
	void decode(T entity, SmartCLIWriter writer);
	
	/**
	 * Iterate over the list of items of the entity and decode appropriately. 
	 * 
	 * @param entitySet Entity list to be decoded. 
	 * @param writer Writer instance to decode entity into
	 */
	void decode(List<T> entitySet, SmartCLIWriter writer);

}
