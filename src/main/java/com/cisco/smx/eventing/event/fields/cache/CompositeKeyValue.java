/*
 * Wraps the key field values of a composite key so they can act as a hash map key. The values are
 * copied into a private array, compared position by position, and hashed together.
 */
package com.cisco.smx.eventing.event.fields.cache;

import com.cisco.smx.common.util.ObjectCompareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class of key field values of composite key field. 
 * Compared and hashed by its key field values.
 */
public class CompositeKeyValue
{

	private Object[] keyValueObjects = null;
	
	/**
	 * The values are copied element by element into a new array, so later changes to the caller's
	 * array do not alter this key.
	 */
	public CompositeKeyValue(Object ... keyValues)
	{
		this.keyValueObjects = new Object[keyValues.length];
		int i = 0;
		for (Object obj: keyValues)
		{
			keyValueObjects[i] = obj;
			++i;
		}
	}
	
	/**
	 * Builds a new list on each call, so a caller that edits the list leaves the key unchanged.
	 */
	public List<Object> getKeyValues()
	{
		List<Object> values = new ArrayList<Object>(keyValueObjects.length);
		for (Object obj: keyValueObjects)
		{	
			values.add(obj);
		}
		return values;
	}
	
	@Override
	public int hashCode()
	{
		// Summing the element hashes makes the result independent of order, so (a, b) and (b, a)
		// hash alike while equals still tells them apart by position.
		int hashCode = 0;
		for (Object obj: keyValueObjects)
		{
			hashCode += ObjectCompareUtil.hashCode(obj);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof CompositeKeyValue))
		{
			return false;
		}
		
		// do detail comparison on the list objects.
	    CompositeKeyValue otherObj = (CompositeKeyValue)obj;
	    // Keys of different lengths are never equal, even when one is a prefix of the other.
	    if (otherObj.keyValueObjects.length != this.keyValueObjects.length)
	    {
	    	return false;
	    }
	    for (int i=0;i<this.keyValueObjects.length;++i)
	    {
	    	Object thisObj = this.keyValueObjects[i];
	    	Object thatObj = otherObj.keyValueObjects[i];
	    	if (!ObjectCompareUtil.equals(thisObj, thatObj))
	    	{
	    		return false;
	    	}	    	
	    }
	    return true;
	}
}
