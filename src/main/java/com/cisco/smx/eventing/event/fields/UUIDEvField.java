package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.common.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class UUIDEvField extends BytesEvField implements TranslatableField
{
	private final static int NUM_BYTES =16;

	/**
	 * Converts from a byte array to the UUID string. Does not do any checks for valid UUID string.
	 * Just performs the conversion in lexicographical order.
	 * @param bytes
	 * @return the UUID string with - formatting such as 21ec2020-3aea-1069-a2dd-08002b30309d
	 */
	public static String getUUIDStringFromBytes(byte[] bytes)
	{
		if (bytes.length != NUM_BYTES)
		{
			throw new IllegalArgumentException("Length of input bytes is not " + NUM_BYTES + ": " + bytes.length);
		}
		
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (byte byteValue : bytes)
		{
			++i;
			// Masking with 0xFF keeps negative bytes from printing as sign-extended values.
			stringBuilder.append(String.format("%02x", byteValue & 0xFF));
			// Dashes follow bytes 4, 6, 8 and 10, giving the 8-4-4-4-12 hex grouping of 36
			// characters.
			if (i == 4 || i == 6 || i == 8 || i == 10)
			{
				stringBuilder.append("-");
			}
		}
		return stringBuilder.toString(); 
	}
	
	/**
	 * Converts to a byte array from the UUID string. Does not do any checks for valid UUID string.
	 * Just performs the conversion in lexicographical order.
	 * @param uuidStr
	 * @return the bytes corresponding to the input UUID string.
	 */
	public static byte[] getBytesFromUUIDString(String uuidStr)
	{
		// Lowercasing and dropping dashes accepts both dashed and plain 32-digit hex input.
		String strippedHex = uuidStr.toLowerCase().replace("-", "");
		// Only the digit count is checked here; invalid hex characters are left to the converter.
		if (strippedHex.length() != 2*NUM_BYTES)
		{
			throw new IllegalArgumentException("String must have " + (2*NUM_BYTES) + " hex characters for UUID: " + uuidStr);
		}
		
		return Util.convertToBytesFromHexString(strippedHex);
	}
	
	public static UUID getUUIDFromBytes(byte[] bytes)
	{
		String uuidStr = getUUIDStringFromBytes(bytes);
		// Formats the bytes first so UUID.fromString can parse them, which keeps the same byte
		// order both ways.
		return UUID.fromString(uuidStr);
	}
	
	public UUIDEvField(int id, byte[] values)
	{
		super(id, values);
		// The base constructor runs first, so a wrong-length array is rejected only after it has
		// been stored.
		if (values.length != NUM_BYTES)
		{
			throw new IllegalArgumentException("Byte array must have " + NUM_BYTES + " elements for UUID.");
		}
	}
	
	public UUIDEvField(int id, String hexValues)
	{
		super(id);
		// Length is enforced by getBytesFromUUIDString, which throws unless there are 32 hex
		// digits.
		values = getBytesFromUUIDString(hexValues);
	}

	public UUIDEvField(int id, UUID uuid) throws IOException
	{
		super(id);
		values = getBytesFromUUIDString(uuid.toString());
	}

	public UUID getUUIDObject()
	{
		return getUUIDFromBytes(getBytesValue());
	}
	
	public String getUUIDString()
	{	
		return getUUIDStringFromBytes(values);
	}
	
	@Override	
	public Object getValue()
	{	
		return getBytesValue();
	}
	@Override
	public String getDisplayString()
	{
		return getUUIDString();
	}

	@Override
	public String getDisplayString(Long eventTypeId)
	{
		return getDisplayString();
	}
	
	
	public Object getTranslatableValue()
	{
		return getValue();
	}
	
	/**
	 * Comparison uses the dashed string form rather than the raw byte array.
	 */
	public Object getComparableValue()
	{
		return getUUIDString();
	}


	@Override
	public int hashCode()
	{
		// Combines id and content so fields equal under equals always get the same hash.
		return getId() + Arrays.hashCode(getBytesValue());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
		// Any bytes field with the same id and content counts as equal, not only UUID fields.
		if(obj != null && obj instanceof BytesEvField)
		{
			BytesEvField e = (BytesEvField)obj;
			if(e.getId() == getId())
			{
				ret = Arrays.equals(e.getBytesValue(), getBytesValue());
			}
		}
		return ret;
	}
	
	/**
	 * Set the bytes field values.
	 * @param bytes
	 */
	public void setBytesValue(byte[] bytes)
	{
		// No length check is made here, so a later getUUIDString throws if the array is not 16
		// bytes.
		this.values = bytes;
	}
}
