/*
 * Event field holding an int that can be shown as a mapped label. EvFieldsIntMapper is asked for a
 * string for this field id, optionally scoped by event type, and the plain number is used when it
 * returns null. The field also works as a numeric field, with long inputs narrowed to int, and a
 * catalog discard filter can flag it as discarded.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.catalog.EvFieldsIntMapper;

public class IntEvField extends EvField implements AssignableField, TranslatableField, NumericField
{

    private int mValue;

    public IntEvField(int id, int value)
    {
        super(id);
        setIntValue(value);
    }

    public int getIntValue()
    {
        return mValue;
    }

    protected void setIntValue(int value)
    {
        mValue = value;
    }

    @Override
    public Object getValue()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        String mappedStr = EvFieldsIntMapper.mapIntToString(getId(), null, mValue);
        if(mappedStr == null)
            mappedStr = String.valueOf(mValue);
        return "(" + getId() + ")=" + mappedStr;
    }

    @Override
    public String getDisplayString()
    {

        String mappedStr = EvFieldsIntMapper.mapIntToString(getId(), null, mValue);
        if(mappedStr == null)
            mappedStr = String.valueOf(mValue);
        return mappedStr;
    }

    @Override
    public String getDisplayString(Long eventTypeId)
    {
        // The event type id is first passed through EvTypeIdUtils.getId, while the unscoped forms
        // pass null as the scope.
        String mappedStr = EvFieldsIntMapper.mapIntToString(getId(), EvTypeIdUtils.getId(eventTypeId), mValue);
        if(mappedStr == null)
            mappedStr = String.valueOf(mValue);
        return mappedStr;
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
    public void incrementValue(long value)
    {
        // Only the low 32 bits of the increment count, e.g. adding 4294967297 adds 1.
        mValue += (int)value;
    }

    @Override
    public void setValue(long value)
    {
        this.mValue = (int)value;
    }

    @Override
    public long getLongValue()
    {
        return mValue;
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        mValue = (int)value.getLongValue();
    }

    public boolean isDiscarded()
    {

        String discardFilter = _catalog.getEvFieldDef(getId()).getDiscardFilter();
        if(discardFilter == null)
        {
            return false;
        }
        // The filter text is parsed as an int and compared with the value; text that is not
        // numeric throws NumberFormatException.
        return Integer.valueOf(discardFilter).equals(mValue);
    }
}
