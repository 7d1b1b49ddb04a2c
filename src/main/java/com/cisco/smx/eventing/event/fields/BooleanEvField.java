/*
 * Event field holding a boolean. It is shown as "true" or "false" whatever the event type, and it
 * is offered for translation as its boxed value.
 */
package com.cisco.smx.eventing.event.fields;

public class BooleanEvField extends EvField implements TranslatableField
{

    private boolean _value;

    public BooleanEvField(int id,
                          boolean value)
    {
        super(id);
        setBooleanValue(value);
    }

    public boolean getBooleanValue()
    {
        return _value;
    }

    protected void setBooleanValue(boolean value)
    {
        _value = value;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public String getDisplayString()
    {
        return String.valueOf(_value);
    }
    public String getDisplayString(Long eventTypeId)
    {
        return String.valueOf(_value);
    }

    @Override
    public long defaultLongRepresentation()
    {
        // Maps true to 1 and false to 0, replacing the EvField default of 1.
        return _value ? 1L    :  0L;
    }

    @Override
    public Object getTranslatableValue()
    {
        return getValue();
    }


}
