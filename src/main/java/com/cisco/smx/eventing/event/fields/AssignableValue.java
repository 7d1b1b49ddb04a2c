/*
 * Holds one input value in string, long, float and byte forms, so that each field type's
 * assignValue can take the form it needs. When only a string is given, the numeric forms are
 * filled only if the string matches Util.numericPattern and parses as a float; otherwise long and
 * float stay at -1. Equality looks only at the string form.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.common.util.Util;

import java.util.regex.Matcher;

public class AssignableValue {

    public AssignableValue(String stringValue) {
        initializeStringValue(stringValue);
    }

    /**
     * Strings get the same parsing as the String constructor. A byte array is kept as given, with
     * the string left empty and both numbers left at -1. Any other type, or null, leaves every
     * default in place.
     */
    public AssignableValue(Object value) {
        if (value instanceof String) {
            String strValue = (String)value;
            initializeStringValue(strValue);
        } else if (value instanceof byte[]) {
            mByteValue = (byte[])value;
        }
    }

    public AssignableValue(String strValue, long longValue) {
        mStringValue = strValue;
        mLongValue = longValue;
        mFloatValue = mLongValue;
    }

    public AssignableValue(String strValue, long longValue, boolean isDefaultedString) {
        this(strValue, longValue);
        mIsDefaultedString = isDefaultedString;
    }

    /**
     * The long form truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
     */
    public AssignableValue(String strValue, float floatValue) {
        mStringValue = strValue;
        mFloatValue = floatValue;
        mLongValue = (long)mFloatValue;
    }

    private void initializeStringValue(String stringValue) {
        mStringValue = stringValue == null ? "" : stringValue;

        Matcher matcher = Util.numericPattern.matcher(mStringValue);
        if (matcher.matches()) {
            try {
                this.mFloatValue = Float.parseFloat(mStringValue);
            }
            catch (NumberFormatException nfe) {
                // If the text matches the pattern but float parsing rejects it, both numbers stay
                // at -1.
                return;
            }
            mLongValue = (long)this.mFloatValue;
        }
    }

    private String mStringValue = "";
    private byte[] mByteValue;
    private long   mLongValue = -1;
    private float  mFloatValue = -1;
    private boolean mIsDefaultedString = false;

    public String getStringValue() { return mStringValue; }
    public byte[] getByteValue() { return mByteValue; }
    public long   getLongValue() { return mLongValue; }
    public float  getFloatValue() { return mFloatValue; }
    public boolean getIsDefaultedString() { return mIsDefaultedString; }
    public void setIsDefaultedString(boolean isDefaultedString) { mIsDefaultedString = isDefaultedString; }

    @Override
    public String toString()
    {
        return "AssignableValue [ " +  mFloatValue + ", " + mStringValue + "]";
    }

    @Override
    public boolean equals(Object obj) {
    	if (!(obj instanceof AssignableValue))
    		return false;
    	AssignableValue asv = (AssignableValue)obj;
    	return mStringValue.equals(asv.getStringValue());
    	    	
    }

    
}
