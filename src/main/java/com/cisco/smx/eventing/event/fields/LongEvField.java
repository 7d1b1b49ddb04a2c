/*
 * Event field holding a long that serves as a numeric field, a translatable value and an
 * assignment target, with no narrowing on any path.
 */
package com.cisco.smx.eventing.event.fields;

public class LongEvField extends EvField implements NumericField, TranslatableField, AssignableField
{

    private long mValue;

    public LongEvField(int id, long value)
    {
        super(id);
        mValue = value;
    }

    @Override
    public long getLongValue()
    {
        return mValue;
    }

    @Override
    public void incrementValue(long value)
    {
        // Overflow wraps under Java long arithmetic, e.g. Long.MAX_VALUE plus 1 gives
        // Long.MIN_VALUE.
        mValue += value;
    }

    @Override
    public void setValue(long value)
    {
        mValue = value;
    }

    @Override
    public Object getValue()
    {
        return mValue;
    }

    @Override
    public String getDisplayString()
    {
        return String.valueOf(mValue);
    }
    public String getDisplayString(Long eventTypeId)
    {
        return String.valueOf(mValue);
    }

    @Override
    public long defaultLongRepresentation()
    {
        return mValue;
    }

    @Override
    public Object getTranslatableValue()
    {
        return getValue();
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        // The parsed long is -1 when the string did not match the numeric pattern, and it is
        // truncated when the string held a fraction.
        mValue = value.getLongValue();
    }

}
