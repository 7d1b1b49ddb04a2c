/*
 * Builds a translator's composite key from input values and recovers the values from such a key.
 */
package com.cisco.smx.eventing.event.fields.cache;

import java.util.List;

public interface ICompositeKeyMaker
{
	public CompositeKeyValue makeCompositeKey(Object ... inputKeyFieldValues);
	
	public List<Object> getValuesFromCompositeKey(CompositeKeyValue compositeKey);
	
}
