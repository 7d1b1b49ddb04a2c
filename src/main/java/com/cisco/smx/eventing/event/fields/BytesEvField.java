/*
 * Event field wrapping a raw byte array. It is shown by decoding the bytes as text in the platform
 * default charset, and it is hashed by array content rather than by identity.
 */
package com.cisco.smx.eventing.event.fields;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.nio.charset.Charset;

public class BytesEvField extends EvField
{
    protected byte[] values = null;

    /**
     * Leaves values null for subclasses that fill it themselves; the public constructor rejects
     * null instead.
     */
    protected BytesEvField(int id)
    {
        super(id);
    }

    public BytesEvField(int id, byte[] values)
    {
        super(id);
        if(values != null)
        {
            this.values = values;
        }
        else
        {
            throw new IllegalArgumentException("BytesEvField cannot accept null for byte array.");
        }
    }

    public byte[] getBytesValue()
    {
        return values;
    }

    public String getValueAsString(Charset charSet)
    {
        // Bytes that are not valid in the charset decode to replacement characters rather than
        // raising an error.
        return new String(values, charSet);
    }

    @Override
    public Object getValue()
    {
        return values;
    }

    @Override
    public String getDisplayString()
    {
        return getValueAsString(Charset.defaultCharset());
    }
    public String getDisplayString(Long eventTypeId)
    {
        return getDisplayString();
    }
    
    @Override
    public int getValueHashCode() {
        return Arrays.hashCode(values);
    }	
}
