/*
 * Minimal view of a catalog field type: its name and whether it is virtual.
 */
package com.cisco.smx.eventing.event.typecatalog;

public interface EventFieldType {
    public String getName();
    public boolean isVirtual();
}
