/*
 * Event field holding text either as a String or as bytes, chosen once by the useStr flag. Every
 * getter and setter converts between the two forms through the platform default charset, so the
 * stored form never changes after construction.
 */
package com.cisco.smx.eventing.event.fields;

public class StringEvField extends EvField implements AssignableField
{

    private byte[] _value;
    private boolean _useStr = false;
    private String _strValue;

    public StringEvField(int id, String str, boolean useStr)
    {
        super(id);
        this._useStr = useStr;
        setStringValue(str);

    }

    public StringEvField(int id, byte[] value, boolean useStr)
    {
        super(id);
        this._useStr = useStr;
        setValue(value);

    }

    public StringEvField(int id, String str)
    {
        this(id, str, false);
    }

    public StringEvField(int id, byte[] value)
    {
        this(id, value, false);
    }

    /**
     * In byte mode each call decodes a new String, so repeated reads repeat the conversion.
     */
    public String getStringValue()
    {
        if(_useStr)
            return _strValue;
        else
            return new String(_value);
    }

    protected void setStringValue(String value)
    {
        if(_useStr)
            _strValue = value;
        else
            _value = value.getBytes();
    }

    @Override
    public Object getValue()
    {
        return getStringValue();
    }

    /**
     * In string mode each call encodes a fresh array that is separate from the stored state, while
     * in byte mode the stored array itself is returned.
     */
    public byte[] getBytes()
    {
        if(_useStr)
            return _strValue.getBytes();
        else
            return _value;
    }

    public void setValue(byte[] value)
    {
        if(_useStr)
            _strValue = new String(value);
        else
            this._value = value;
    }

    @Override
    public String getDisplayString()
    {
        return getStringValue();
    }
    public String getDisplayString(Long eventTypeId)
    {
        return getStringValue();
    }    

    @Override
    public void assignValue(AssignableValue value)
    {
        setStringValue(value.getStringValue());
    }
}
