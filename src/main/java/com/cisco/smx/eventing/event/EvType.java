/*
 * Enumerates the known event types, each with a numeric code and a name, and offers lookup by
 * either one. Both maps are filled in the static block after all constants exist. Unknown codes or
 * names return null.
 */
package com.cisco.smx.eventing.event;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum EvType
{
	FALCON_EVENT		(   (short) 0, "FALCON_EVENT"),
	ASA_SYSLOG			(   (short) 7, "ASA_SYSLOG"),
	SYSTEM	(  (short) 16, "SYSTEM"),
	ALERT	(  (short) 17, "ALERT"),
	HPM_EVENT	(  (short) 21, "HPM_EVENT"),
	CONTROL(  (short) 22, "CONTROL"),
	SENSOR_EVENT(  (short) 28, "SENSOR_EVENT");
	
	private static final Map<Short,EvType> _codeLookup = new HashMap<Short,EvType>();
	private static final Map<String,EvType> _nameLookup = new HashMap<String,EvType>();
	
	private short _code;
	private String _name;

	static
	{
		for (EvType s : EnumSet.allOf(EvType.class))
			_codeLookup.put(s.getCode(), s);
		for (EvType s : EnumSet.allOf(EvType.class))
			_nameLookup.put(s.getName(), s);
	}

	private EvType(short code, String name)
	{
		_code = code;
		_name = name;
	}
	
	public short getCode() { return _code; }
	public String getName() { return _name; }

	public static EvType get(short code) 
	{ 
		return _codeLookup.get(code); 
	}
	
	public static EvType get(String evTypeString) 
	{ 
		// The input is upper-cased before lookup, so "alert" finds ALERT. A null argument throws
		// NullPointerException.
		return _nameLookup.get(evTypeString.toUpperCase()); 
	}

}
