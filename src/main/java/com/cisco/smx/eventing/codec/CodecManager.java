/*
 * Maps the one-byte type code that goes with encoded event data to the Event subclass and the
 * codec that handle it. Every constant shares one static EvCodec, and a table built once from
 * values() answers code-to-type lookups.
 */
package com.cisco.smx.eventing.codec;

import com.cisco.smx.eventing.event.AclSyslogEvObject;
import com.cisco.smx.eventing.event.AclSyslogEvObjectWithHitCount;
import com.cisco.smx.eventing.event.BuiltConnEvObject;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.FiveTupleEvObject;
import com.cisco.smx.eventing.event.TearDownConnEvObject;
import com.cisco.smx.eventing.event.codec.Codec;
import com.cisco.smx.eventing.event.codec.EvCodec;

import java.util.HashMap;

/**
 * Utility class for encoding and decoding Event Object data.
 *
 */
public class CodecManager
{
	/**
	 * Shared by every ObjectType constant. The constants read it while the enum initializes, which
	 * first initializes this outer class.
	 */
	private static EvCodec _eventCodec = new EvCodec();

	/**
	 * The EV object type. Each mapping between an EV type and EvObject type
	 * is encapsulated within the ev Object type enum.
	 */
	public enum ObjectType
	{
		/**
		 * Type codes must be unique, because the lookup table keeps only the last constant put
		 * under a given code.
		 */
		EV_OBJECT 						((byte) 0x01, Event.class, _eventCodec),
		FIVETUPLE_EV_OBJECT 			((byte) 0x03, FiveTupleEvObject.class, _eventCodec),
		BUILT_CONN_EV_OBJECT 			((byte) 0x04, BuiltConnEvObject.class, _eventCodec),
		TEARDOWN_CONN_EV_OBJECT 		((byte) 0x05, TearDownConnEvObject.class, _eventCodec),
		ACL_SYSLOG_EV_OBJECT 			((byte) 0x06, AclSyslogEvObject.class, _eventCodec),
		ACL_SYSLOG_HIT_COUNT_EV_OBJECT	((byte) 0x07, AclSyslogEvObjectWithHitCount.class, _eventCodec);
		
		private static final HashMap<Byte, ObjectType> _typeMap;
		private byte _typeCode;
		private Class<? extends Event> _baseClass;
		private Codec _codec;
		
		/**
		 * Enum constants are constructed before this block runs, so values() already holds all of
		 * them here.
		 */
		static
		{
			ObjectType[] objectTypes = ObjectType.values();
			HashMap<Byte, ObjectType> typeMap = new HashMap<Byte, ObjectType>(objectTypes.length);
			for (ObjectType objectType : objectTypes)
			{
				typeMap.put(objectType.getTypeCode(), objectType);
			}
			_typeMap = typeMap;
		}
		
		ObjectType(byte typeCode, Class<? extends Event> baseClass, Codec codec)
		{
			_typeCode = typeCode;
			_baseClass = baseClass;
			_codec = codec;
		}
		
		public byte getTypeCode()
		{
			return _typeCode;
		}
		
		public Class<? extends Event> getBaseClass()
		{
			return _baseClass;
		}
		
		public static ObjectType getObjectType(byte typeCode)
		{
			// The byte is boxed to Byte for the lookup. For example, 0x04 returns
			// BUILT_CONN_EV_OBJECT, while an unmapped code such as 0x02 falls through to the
			// exception.
			ObjectType ret = _typeMap.get(typeCode);
			if (ret == null)
			{
				throw new RuntimeException("Unknown evObject type code " + typeCode);
			}
			return ret;
		}
		
		public Codec getCodec()
		{
			return _codec;
		}
	}
}
