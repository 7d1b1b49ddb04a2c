/*
 * Exposes the value a field offers for translation lookups.
 */
package com.cisco.smx.eventing.event.fields;

public interface TranslatableField
{
	public Object getTranslatableValue();
}
