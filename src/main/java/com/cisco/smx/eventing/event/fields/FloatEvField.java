/*
 * Event field holding a float that also works as a numeric field; its long views truncate toward
 * zero, so 2.7 gives 2.
 */
package com.cisco.smx.eventing.event.fields;

public class FloatEvField extends EvField implements NumericField, AssignableField
{

    private float mValue;

    public FloatEvField(int id,
                        float value
                       )
    {
        super(id);
        setFloatValue(value);
    }

    @Override
    public long getLongValue()
    {
        // The cast clamps out-of-range values to the long limits and turns NaN into 0.
        return (long)mValue;
    }

    protected void setFloatValue(float value)
    {
        mValue = value;
    }

    public float getFloatValue()
    {
        return mValue;
    }

    @Override
    public void incrementValue(long value)
    {
        // Large longs lose precision when widened to float, e.g. adding 16777217 adds 16777216.
        mValue += (float)value;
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
        return (long)mValue;
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        // Takes the float form directly, so a string that did not parse assigns -1.
        mValue = value.getFloatValue();
    }

}
