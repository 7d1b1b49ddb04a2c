/*
 * Query field whose numeric value can be set, incremented and read as a long.
 */
package com.cisco.smx.eventing.event.fields;

public interface NumericField extends QueryField
{
    public void incrementValue(long value);
    public void setValue(long value);
    public long getLongValue();
}
