/*
 * Event field holding one signed byte. It can be set, incremented or assigned through long values,
 * and each of these is narrowed to a byte.
 */
package com.cisco.smx.eventing.event.fields;

public class ByteEvField extends EvField implements NumericField, AssignableField, TranslatableField
{

    private byte _value;

    public ByteEvField(int id,
                       byte value)
    {
        super(id);
        setByteValue(value);
    }

    public byte getByteValue()
    {
        return _value;
    }

    protected void setByteValue(byte value)
    {
        _value = value;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    public static ByteEvField create(int id, byte b)
    {
        return new ByteEvField(id, b);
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
    public void incrementValue(long value)
    {
        // The increment is cast to a byte before adding, so only its low eight bits count: adding
        // 300 adds 44, and 127 plus 1 wraps to -128.
        _value += (byte)value;

    }

    @Override
    public void setValue(long value)
    {
        _value = (byte)value;
    }

    @Override
    public long getLongValue()
    {
        return _value;
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        // Keeps the low byte of the parsed long, so a string that did not parse, whose long is -1,
        // gives -1.
        _value = (byte)value.getLongValue();

    }

    @Override
    public Object getTranslatableValue()
    {
        return getValue();
    }


}
