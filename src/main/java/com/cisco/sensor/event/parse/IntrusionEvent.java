/*
 * Reads and writes one intrusion-event record in the FlatBuffers binary format. Instance methods
 * read fields in place from a ByteBuffer, and static methods write them through a
 * FlatBufferBuilder. Reading starts at getRootAsIntrusionEvent, which points the object at the
 * table; each accessor then finds its field through the table's vtable slot and returns 0 or null
 * when the field was never written. Writing has a fixed order: create every string and vector
 * first, then call startIntrusionEvent, the add methods and endIntrusionEvent, and finish the
 * buffer with the "INTS" identifier. createIntrusionEvent performs the start, add and end steps in
 * one call. Unsigned 8-, 16- and 32-bit values are stored in Java's signed types, and the readers
 * widen them back with masks.
 */
package com.cisco.sensor.event.parse;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Intrusion event
 */
@SuppressWarnings("unused")
public final class IntrusionEvent extends Table {
  /**
   * Allocates a new accessor for each call. To read many records, pass one object to the
   * two-argument overload and reuse it.
   */
  public static IntrusionEvent getRootAsIntrusionEvent(ByteBuffer _bb) { return getRootAsIntrusionEvent(_bb, new IntrusionEvent()); }
  /**
   * Forces little-endian order, which is the FlatBuffers wire order, so the caller's buffer order
   * changes as a side effect. The int at the current position is the root table's offset relative
   * to that position. For example, with position 100 and a stored 16, the table starts at 116. The
   * position itself is not moved. A buffer made by finishSizePrefixedIntrusionEventBuffer must
   * first have its position advanced by 4, or its length prefix is read as the root offset.
   */
  public static IntrusionEvent getRootAsIntrusionEvent(ByteBuffer _bb, IntrusionEvent obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * Compares the four bytes that follow the root offset with "INTS". Only the tag is checked; no
   * field is read or validated. Buffers written by finishIntrusionEventBuffer carry this tag in
   * that place. The same 4-byte skip applies as for getRootAsIntrusionEvent when a size prefix is
   * present.
   */
  public static boolean IntrusionEventBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "INTS"); }
  /**
   * Stores the absolute table start and the buffer that every accessor reads relative to. Nothing
   * is parsed here; field bytes are touched only when an accessor runs.
   */
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  /**
   * Returns this so that a pooled object can be pointed at another table within the same
   * expression.
   */
  public IntrusionEvent __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Event Type
   */
  public String EventType() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the event-type string's raw UTF-8 bytes without decoding them, or null when the field
   * is absent. The result is a view over the event's own bytes, so no string is built. Vtable slot
   * 4 is field index 0, following the pattern slot = 4 + 2 × index.
   */
  public ByteBuffer EventTypeAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  /**
   * Sets the position and limit of the caller's buffer to the string's byte range and returns it,
   * or returns null when the field is absent. The positions come from this table, so the passed
   * buffer must hold the same bytes, for example a duplicate of the event buffer.
   */
  public ByteBuffer EventTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * ID of the sensor which generated the event
   */
  public long SensorID() { int o = __offset(6); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Name of the sensor which generated the event
   */
  public String Device() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Device name as raw bytes from vtable slot 8, which is field index 2. The result is null, not
   * an empty buffer, when the builder skipped the field.
   */
  public ByteBuffer DeviceAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  /**
   * Repositions the caller's buffer over the device-name bytes. An element size of 1 makes the
   * limit equal the start plus the string's byte length.
   */
  public ByteBuffer DeviceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * Event ID
   */
  public long EventID() { int o = __offset(10); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Second of this event
   */
  public long EventSecond() { int o = __offset(12); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Microsecond inside second of this event
   */
  public long EventMicrosecond() { int o = __offset(14); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * ID of the signature (rule) which caused this event
   */
  public long SignatureID() { int o = __offset(16); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * ID of the generator which generated the event
   */
  public long GeneratorID() { int o = __offset(18); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Revision of the signature which caused this event
   */
  public long SignatureRevision() { int o = __offset(20); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Human readable description of the reason for generating the event
   */
  public String IntrusionRuleMessage() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Rule-message bytes from slot 22 (field index 9). The view shares storage with the event, so
   * writes through it change the record.
   */
  public ByteBuffer IntrusionRuleMessageAsByteBuffer() { return __vector_as_bytebuffer(22, 1); }
  /**
   * Caller-buffer variant for the rule message. It returns null when the field is absent and
   * leaves the passed buffer untouched in that case.
   */
  public ByteBuffer IntrusionRuleMessageInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 22, 1); }
  /**
   * ID of the classification of the rule which generated the event
   */
  public long ClassificationID() { int o = __offset(24); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Name of the classification of the rule which generated the event
   */
  public String Classification() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Classification-name bytes from slot 26 (index 11). The name and ClassificationID are separate
   * fields, so either one can be present without the other.
   */
  public ByteBuffer ClassificationAsByteBuffer() { return __vector_as_bytebuffer(26, 1); }
  /**
   * Reuses the caller's buffer for the classification bytes, which avoids allocating a view for
   * each record.
   */
  public ByteBuffer ClassificationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 26, 1); }
  /**
   * ID of the priority of the rule which generated the event
   */
  public long PriorityID() { int o = __offset(28); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Name of the priority of the rule which generated the event
   */
  public String Priority() { int o = __offset(30); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Priority-name bytes from slot 30 (index 13). This field is independent of the numeric
   * PriorityID and of the EventPriority string in slot 146.
   */
  public ByteBuffer PriorityAsByteBuffer() { return __vector_as_bytebuffer(30, 1); }
  /**
   * Caller-buffer variant for the priority name.
   */
  public ByteBuffer PriorityInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 30, 1); }
  /**
   * Bytes of the initiator IP address
   */
  public int InitiatorIP(int j) { int o = __offset(32); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Counts the bytes in the initiator address vector, or returns 0 when the field is absent.
   * Callers should keep InitiatorIP(j) within 0 to this length minus one; when the field is
   * absent, a loop bounded this way runs zero times.
   */
  public int InitiatorIPLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Returns the address bytes as a view whose remaining() equals the vector length, or null when
   * the field is absent. This is often easier than calling InitiatorIP(j) once per byte.
   */
  public ByteBuffer InitiatorIPAsByteBuffer() { return __vector_as_bytebuffer(32, 1); }
  /**
   * Points the caller's buffer at the initiator address bytes. The buffer must contain the same
   * data as the event buffer.
   */
  public ByteBuffer InitiatorIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 32, 1); }
  /**
   * Bytes of the responder IP address
   */
  public int ResponderIP(int j) { int o = __offset(34); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Byte count of the responder address, taken from the length word stored just before the
   * vector's elements.
   */
  public int ResponderIPLength() { int o = __offset(34); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Responder address bytes as a shared view, or null when the field is absent.
   */
  public ByteBuffer ResponderIPAsByteBuffer() { return __vector_as_bytebuffer(34, 1); }
  /**
   * Caller-buffer variant for the responder address.
   */
  public ByteBuffer ResponderIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 34, 1); }
  /**
   * Port number used by source
   */
  public int InitiatorPort() { int o = __offset(36); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Port number used by destination
   */
  public int ResponderPort() { int o = __offset(38); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Type ID for ICMP type code
   */
  public int ICMPTypeID() { int o = __offset(40); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Type description for ICMP type code
   */
  public String ICMPType() { int o = __offset(42); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * ICMP type description bytes from slot 42 (index 19). The numeric ICMPTypeID lives separately
   * in slot 40.
   */
  public ByteBuffer ICMPTypeAsByteBuffer() { return __vector_as_bytebuffer(42, 1); }
  /**
   * Caller-buffer variant for the ICMP type description.
   */
  public ByteBuffer ICMPTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 42, 1); }
  /**
   * Code ID for ICMP type code
   */
  public int ICMPCodeID() { int o = __offset(44); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Code description for ICMP type code
   */
  public String ICMPCode() { int o = __offset(46); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * ICMP code description bytes from slot 46 (index 21), which pairs with ICMPCodeID in slot 44.
   */
  public ByteBuffer ICMPCodeAsByteBuffer() { return __vector_as_bytebuffer(46, 1); }
  /**
   * Caller-buffer variant for the ICMP code description.
   */
  public ByteBuffer ICMPCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 46, 1); }
  /**
   * Protocol ID number
   */
  public int ProtocolID() { int o = __offset(48); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Protocol name
   */
  public String Protocol() { int o = __offset(50); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Protocol-name bytes from slot 50 (index 23). The 1-byte ProtocolID is stored separately in
   * slot 48.
   */
  public ByteBuffer ProtocolAsByteBuffer() { return __vector_as_bytebuffer(50, 1); }
  /**
   * Caller-buffer variant for the protocol name.
   */
  public ByteBuffer ProtocolInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 50, 1); }
  /**
   * Impact flag
   */
  public int ImpactFlag() { int o = __offset(52); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Impact value (0..255)
   */
  public int Impact() { int o = __offset(54); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Blocked flag
   */
  public int Blocked() { int o = __offset(56); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Inline result
   */
  public String InlineResult() { int o = __offset(58); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Inline-result bytes from slot 58 (index 27), returned as a view or as null.
   */
  public ByteBuffer InlineResultAsByteBuffer() { return __vector_as_bytebuffer(58, 1); }
  /**
   * Caller-buffer variant for the inline result.
   */
  public ByteBuffer InlineResultInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 58, 1); }
  /**
   * MPLS Label value
   */
  public long MPLSLabel() { int o = __offset(60); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * VLAN ID value
   */
  public int VLANID() { int o = __offset(62); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * UUID of the intrusion policy used to generate event
   */
  public int IntrusionPolicyUUID(int j) { int o = __offset(64); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Number of bytes in the intrusion-policy UUID vector. The code does not enforce any particular
   * length, so use this value rather than a fixed size.
   */
  public int IntrusionPolicyUUIDLength() { int o = __offset(64); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Policy UUID bytes as a view positioned at the first element, or null when the field is absent.
   */
  public ByteBuffer IntrusionPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(64, 1); }
  /**
   * Caller-buffer variant for the intrusion-policy UUID.
   */
  public ByteBuffer IntrusionPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 64, 1); }
  /**
   * Name of the intrusion policy used to generate event
   */
  public String IntrusionPolicy() { int o = __offset(66); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Intrusion-policy name bytes from slot 66 (index 31).
   */
  public ByteBuffer IntrusionPolicyAsByteBuffer() { return __vector_as_bytebuffer(66, 1); }
  /**
   * Caller-buffer variant for the intrusion-policy name.
   */
  public ByteBuffer IntrusionPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 66, 1); }
  /**
   * User ID related to the connection
   */
  public long UserID() { int o = __offset(68); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * User name related to the connection
   */
  public String UserName() { int o = __offset(70); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * User-name bytes from slot 70 (index 33). UserID in slot 68 is stored and read independently.
   */
  public ByteBuffer UserNameAsByteBuffer() { return __vector_as_bytebuffer(70, 1); }
  /**
   * Caller-buffer variant for the user name.
   */
  public ByteBuffer UserNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 70, 1); }
  /**
   * Web application ID related to the connection
   */
  public long WebApplicationID() { int o = __offset(72); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Web application name related to the connection
   */
  public String WebApplication() { int o = __offset(74); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Web-application name bytes from slot 74 (index 35).
   */
  public ByteBuffer WebApplicationAsByteBuffer() { return __vector_as_bytebuffer(74, 1); }
  /**
   * Caller-buffer variant for the web-application name.
   */
  public ByteBuffer WebApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 74, 1); }
  /**
   * Client application ID related to the connection
   */
  public long ClientApplicationID() { int o = __offset(76); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Client application name related to the connection
   */
  public String ClientApplication() { int o = __offset(78); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Client-application name bytes from slot 78 (index 37).
   */
  public ByteBuffer ClientApplicationAsByteBuffer() { return __vector_as_bytebuffer(78, 1); }
  /**
   * Caller-buffer variant for the client-application name.
   */
  public ByteBuffer ClientApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 78, 1); }
  /**
   * Application ID related to the connection
   */
  public long ApplicationID() { int o = __offset(80); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Application name related to the connection
   */
  public String Application() { int o = __offset(82); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Application-name bytes from slot 82 (index 39).
   */
  public ByteBuffer ApplicationAsByteBuffer() { return __vector_as_bytebuffer(82, 1); }
  /**
   * Caller-buffer variant for the application name.
   */
  public ByteBuffer ApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 82, 1); }
  /**
   * ID of firewall policy rule
   */
  public long FirewallRuleID() { int o = __offset(84); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Name of firewall policy rule
   */
  public String FirewallRule() { int o = __offset(86); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Firewall-rule name bytes from slot 86 (index 41).
   */
  public ByteBuffer FirewallRuleAsByteBuffer() { return __vector_as_bytebuffer(86, 1); }
  /**
   * Caller-buffer variant for the firewall-rule name.
   */
  public ByteBuffer FirewallRuleInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 86, 1); }
  /**
   * UUID of firewall policy
   */
  public int FirewallPolicyUUID(int j) { int o = __offset(88); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the firewall-policy UUID vector, or 0 when absent, which bounds the index passed to
   * FirewallPolicyUUID(j).
   */
  public int FirewallPolicyUUIDLength() { int o = __offset(88); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Firewall-policy UUID bytes as a shared view, or null.
   */
  public ByteBuffer FirewallPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(88, 1); }
  /**
   * Caller-buffer variant for the firewall-policy UUID.
   */
  public ByteBuffer FirewallPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 88, 1); }
  /**
   * Name of firewall policy
   */
  public String FirewallPolicy() { int o = __offset(90); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Firewall-policy name bytes from slot 90 (index 43).
   */
  public ByteBuffer FirewallPolicyAsByteBuffer() { return __vector_as_bytebuffer(90, 1); }
  /**
   * Caller-buffer variant for the firewall-policy name.
   */
  public ByteBuffer FirewallPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 90, 1); }
  /**
   * UUID of the ingress interface used by the connection
   */
  public int IngressInterfaceUUID(int j) { int o = __offset(92); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the ingress-interface UUID vector in slot 92 (index 44).
   */
  public int IngressInterfaceUUIDLength() { int o = __offset(92); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Ingress-interface UUID bytes as a view, or null when the field is absent.
   */
  public ByteBuffer IngressInterfaceUUIDAsByteBuffer() { return __vector_as_bytebuffer(92, 1); }
  /**
   * Caller-buffer variant for the ingress-interface UUID.
   */
  public ByteBuffer IngressInterfaceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 92, 1); }
  /**
   * Name of the ingress interface used by the connection
   */
  public String IngressInterface() { int o = __offset(94); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Ingress-interface name bytes from slot 94 (index 45).
   */
  public ByteBuffer IngressInterfaceAsByteBuffer() { return __vector_as_bytebuffer(94, 1); }
  /**
   * Caller-buffer variant for the ingress-interface name.
   */
  public ByteBuffer IngressInterfaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 94, 1); }
  /**
   * UUID of the egress interface used by the connection
   */
  public int EgressInterfaceUUID(int j) { int o = __offset(96); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the egress-interface UUID vector in slot 96 (index 46).
   */
  public int EgressInterfaceUUIDLength() { int o = __offset(96); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Egress-interface UUID bytes as a view, or null.
   */
  public ByteBuffer EgressInterfaceUUIDAsByteBuffer() { return __vector_as_bytebuffer(96, 1); }
  /**
   * Caller-buffer variant for the egress-interface UUID.
   */
  public ByteBuffer EgressInterfaceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 96, 1); }
  /**
   * Name of the egress interface used by the connection
   */
  public String EgressInterface() { int o = __offset(98); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Egress-interface name bytes from slot 98 (index 47).
   */
  public ByteBuffer EgressInterfaceAsByteBuffer() { return __vector_as_bytebuffer(98, 1); }
  /**
   * Caller-buffer variant for the egress-interface name.
   */
  public ByteBuffer EgressInterfaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 98, 1); }
  /**
   * UUID of the ingress zone used by the connection
   */
  public int IngressZoneUUID(int j) { int o = __offset(100); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the ingress-zone UUID vector in slot 100 (index 48).
   */
  public int IngressZoneUUIDLength() { int o = __offset(100); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Ingress-zone UUID bytes as a view, or null.
   */
  public ByteBuffer IngressZoneUUIDAsByteBuffer() { return __vector_as_bytebuffer(100, 1); }
  /**
   * Caller-buffer variant for the ingress-zone UUID.
   */
  public ByteBuffer IngressZoneUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 100, 1); }
  /**
   * Name of the ingress zone used by the connection
   */
  public String IngressZone() { int o = __offset(102); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Ingress-zone name bytes from slot 102 (index 49).
   */
  public ByteBuffer IngressZoneAsByteBuffer() { return __vector_as_bytebuffer(102, 1); }
  /**
   * Caller-buffer variant for the ingress-zone name.
   */
  public ByteBuffer IngressZoneInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 102, 1); }
  /**
   * UUID of the egress zone used by the connection
   */
  public int EgressZoneUUID(int j) { int o = __offset(104); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the egress-zone UUID vector in slot 104 (index 50).
   */
  public int EgressZoneUUIDLength() { int o = __offset(104); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Egress-zone UUID bytes as a view, or null.
   */
  public ByteBuffer EgressZoneUUIDAsByteBuffer() { return __vector_as_bytebuffer(104, 1); }
  /**
   * Caller-buffer variant for the egress-zone UUID.
   */
  public ByteBuffer EgressZoneUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 104, 1); }
  /**
   * Name of the egress zone used by the connection
   */
  public String EgressZone() { int o = __offset(106); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Egress-zone name bytes from slot 106 (index 51).
   */
  public ByteBuffer EgressZoneAsByteBuffer() { return __vector_as_bytebuffer(106, 1); }
  /**
   * Caller-buffer variant for the egress-zone name.
   */
  public ByteBuffer EgressZoneInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 106, 1); }
  /**
   * Second of the first packet of the event
   */
  public long FirstPacketSecond() { int o = __offset(108); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * ID of the instance generating this event
   */
  public int InstanceID() { int o = __offset(110); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Connection ID
   */
  public int ConnectionID() { int o = __offset(112); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * ID of the initiator (sender) country code
   */
  public int InitiatorCountryID() { int o = __offset(114); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * The initiator (sender) country name
   */
  public String InitiatorCountry() { int o = __offset(116); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Initiator country-name bytes from slot 116 (index 56). The 2-byte InitiatorCountryID and the
   * InitiatorCountryCode string are separate fields.
   */
  public ByteBuffer InitiatorCountryAsByteBuffer() { return __vector_as_bytebuffer(116, 1); }
  /**
   * Caller-buffer variant for the initiator country name.
   */
  public ByteBuffer InitiatorCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 116, 1); }
  /**
   * ID of the responder (destination) country code
   */
  public int ResponderCountryID() { int o = __offset(118); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * The responder (destination) country name
   */
  public String ResponderCountry() { int o = __offset(120); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Responder country-name bytes from slot 120 (index 58).
   */
  public ByteBuffer ResponderCountryAsByteBuffer() { return __vector_as_bytebuffer(120, 1); }
  /**
   * Caller-buffer variant for the responder country name.
   */
  public ByteBuffer ResponderCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 120, 1); }
  /**
   * Number of Indicators of Compromise (IOC) detected in this connection 0..65535
   */
  public int IOCCount() { int o = __offset(122); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * UUID of the Response Context related to this connection
   */
  public int ContextUUID(int j) { int o = __offset(124); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the response-context UUID vector in slot 124 (index 60).
   */
  public int ContextUUIDLength() { int o = __offset(124); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Context UUID bytes as a view, or null when the field is absent.
   */
  public ByteBuffer ContextUUIDAsByteBuffer() { return __vector_as_bytebuffer(124, 1); }
  /**
   * Caller-buffer variant for the context UUID.
   */
  public ByteBuffer ContextUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 124, 1); }
  /**
   * Name of the Response Context related to this connection
   */
  public String Context() { int o = __offset(126); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Context-name bytes from slot 126 (index 61).
   */
  public ByteBuffer ContextAsByteBuffer() { return __vector_as_bytebuffer(126, 1); }
  /**
   * Caller-buffer variant for the context name.
   */
  public ByteBuffer ContextInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 126, 1); }
  /**
   * SSL certificate fingerprint
   */
  public int SSLCertFingerprint(int j) { int o = __offset(128); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Number of fingerprint bytes, which depends only on what the writer stored; 0 means the field
   * is absent.
   */
  public int SSLCertFingerprintLength() { int o = __offset(128); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Fingerprint bytes as a shared view, or null. Use this for bulk copying instead of looping over
   * SSLCertFingerprint(j).
   */
  public ByteBuffer SSLCertFingerprintAsByteBuffer() { return __vector_as_bytebuffer(128, 1); }
  /**
   * Caller-buffer variant for the certificate fingerprint.
   */
  public ByteBuffer SSLCertFingerprintInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 128, 1); }
  /**
   * SSL certificate
   */
  public String SSLCert() { int o = __offset(130); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Certificate bytes from slot 130 (index 63). This is a string field, so the bytes are the UTF-8
   * text that SSLCert() would decode.
   */
  public ByteBuffer SSLCertAsByteBuffer() { return __vector_as_bytebuffer(130, 1); }
  /**
   * Caller-buffer variant for the certificate string.
   */
  public ByteBuffer SSLCertInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 130, 1); }
  /**
   * ID of the actual SSL action
   */
  public int SSLActualActionID() { int o = __offset(132); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Name of the actual SSL action
   */
  public String SSLActualAction() { int o = __offset(134); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * SSL actual-action name bytes from slot 134 (index 65).
   */
  public ByteBuffer SSLActualActionAsByteBuffer() { return __vector_as_bytebuffer(134, 1); }
  /**
   * Caller-buffer variant for the SSL actual-action name.
   */
  public ByteBuffer SSLActualActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 134, 1); }
  /**
   * ID of the SSL flow status
   */
  public long SSLFlowStatusID() { int o = __offset(136); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Name of the SSL flow status
   */
  public String SSLFlowStatus() { int o = __offset(138); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * SSL flow-status name bytes from slot 138 (index 67).
   */
  public ByteBuffer SSLFlowStatusAsByteBuffer() { return __vector_as_bytebuffer(138, 1); }
  /**
   * Caller-buffer variant for the SSL flow-status name.
   */
  public ByteBuffer SSLFlowStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 138, 1); }
  /**
   * UUID of NAP policy used to generate event
   */
  public int NAPPolicyUUID(int j) { int o = __offset(140); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the NAP policy UUID vector in slot 140 (index 68).
   */
  public int NAPPolicyUUIDLength() { int o = __offset(140); return o != 0 ? __vector_len(o) : 0; }
  /**
   * NAP policy UUID bytes as a view, or null.
   */
  public ByteBuffer NAPPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(140, 1); }
  /**
   * Caller-buffer variant for the NAP policy UUID.
   */
  public ByteBuffer NAPPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 140, 1); }
  /**
   * Name of NAP policy used to generate event
   */
  public String NAPPolicy() { int o = __offset(142); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * NAP policy name bytes from slot 142 (index 69).
   */
  public ByteBuffer NAPPolicyAsByteBuffer() { return __vector_as_bytebuffer(142, 1); }
  /**
   * Caller-buffer variant for the NAP policy name.
   */
  public ByteBuffer NAPPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 142, 1); }
  /**
   * HTTP Response Code
   */
  public int HTTPResponse() { int o = __offset(144); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Event Priority
   */
  public String EventPriority() { int o = __offset(146); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Event-priority string bytes from slot 146 (index 71), which is distinct from the Priority name
   * in slot 30.
   */
  public ByteBuffer EventPriorityAsByteBuffer() { return __vector_as_bytebuffer(146, 1); }
  /**
   * Caller-buffer variant for the event-priority string.
   */
  public ByteBuffer EventPriorityInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 146, 1); }
  /**
   * Hostname of the device that generated this event
   */
  public String Hostname() { int o = __offset(148); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Hostname bytes from slot 148 (index 72).
   */
  public ByteBuffer HostnameAsByteBuffer() { return __vector_as_bytebuffer(148, 1); }
  /**
   * Caller-buffer variant for the hostname.
   */
  public ByteBuffer HostnameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 148, 1); }
  /**
   * IP Address of the device that generated this event
   */
  public String DeviceIP() { int o = __offset(150); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Device IP as text bytes. Unlike InitiatorIP and ResponderIP, this field is a string, not a raw
   * byte vector.
   */
  public ByteBuffer DeviceIPAsByteBuffer() { return __vector_as_bytebuffer(150, 1); }
  /**
   * Caller-buffer variant for the device IP text.
   */
  public ByteBuffer DeviceIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 150, 1); }
  /**
   * UUID of the device that generated this event
   */
  public int DeviceUUID(int j) { int o = __offset(152); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Length of the device UUID vector in slot 152 (index 74).
   */
  public int DeviceUUIDLength() { int o = __offset(152); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Device UUID bytes as a view, or null.
   */
  public ByteBuffer DeviceUUIDAsByteBuffer() { return __vector_as_bytebuffer(152, 1); }
  /**
   * Caller-buffer variant for the device UUID.
   */
  public ByteBuffer DeviceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 152, 1); }
  /**
   * Serial Number of the device that generated this event
   */
  public String DeviceSerialNumber() { int o = __offset(154); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Serial-number bytes from slot 154 (index 75).
   */
  public ByteBuffer DeviceSerialNumberAsByteBuffer() { return __vector_as_bytebuffer(154, 1); }
  /**
   * Caller-buffer variant for the serial number.
   */
  public ByteBuffer DeviceSerialNumberInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 154, 1); }
  /**
   * Initiator Continent
   */
  public String InitiatorContinent() { int o = __offset(156); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Initiator continent bytes from slot 156 (index 76).
   */
  public ByteBuffer InitiatorContinentAsByteBuffer() { return __vector_as_bytebuffer(156, 1); }
  /**
   * Caller-buffer variant for the initiator continent.
   */
  public ByteBuffer InitiatorContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 156, 1); }
  /**
   * Initiator Continent Code
   */
  public String InitiatorContinentCode() { int o = __offset(158); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Initiator continent-code bytes from slot 158 (index 77).
   */
  public ByteBuffer InitiatorContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(158, 1); }
  /**
   * Caller-buffer variant for the initiator continent code.
   */
  public ByteBuffer InitiatorContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 158, 1); }
  /**
   * Responder Continent
   */
  public String ResponderContinent() { int o = __offset(160); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Responder continent bytes from slot 160 (index 78).
   */
  public ByteBuffer ResponderContinentAsByteBuffer() { return __vector_as_bytebuffer(160, 1); }
  /**
   * Caller-buffer variant for the responder continent.
   */
  public ByteBuffer ResponderContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 160, 1); }
  /**
   * Responder Continent Code
   */
  public String ResponderContinentCode() { int o = __offset(162); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Responder continent-code bytes from slot 162 (index 79).
   */
  public ByteBuffer ResponderContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(162, 1); }
  /**
   * Caller-buffer variant for the responder continent code.
   */
  public ByteBuffer ResponderContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 162, 1); }
  /**
   * Initiator Country Code
   */
  public String InitiatorCountryCode() { int o = __offset(164); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Initiator country-code bytes from slot 164 (index 80).
   */
  public ByteBuffer InitiatorCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(164, 1); }
  /**
   * Caller-buffer variant for the initiator country code.
   */
  public ByteBuffer InitiatorCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 164, 1); }
  /**
   * Responder Country Code
   */
  public String ResponderCountryCode() { int o = __offset(166); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Responder country-code bytes from slot 166 (index 81).
   */
  public ByteBuffer ResponderCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(166, 1); }
  /**
   * Caller-buffer variant for the responder country code.
   */
  public ByteBuffer ResponderCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 166, 1); }
  /**
   * Names of matched rules
   */
  public String MatchedRules(int j) { int o = __offset(168); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  /**
   * Counts strings, not bytes. MatchedRules(j) reads the 4-byte relative offset at element j and
   * follows it; for example, j = 2 reads the word 8 bytes past the vector start. There is no
   * ByteBuffer view for this vector because its elements are offsets rather than data.
   */
  public int MatchedRulesLength() { int o = __offset(168); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Ingress VRF name
   */
  public String IngressVRF() { int o = __offset(170); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Ingress VRF name bytes from slot 170 (index 83).
   */
  public ByteBuffer IngressVRFAsByteBuffer() { return __vector_as_bytebuffer(170, 1); }
  /**
   * Caller-buffer variant for the ingress VRF name.
   */
  public ByteBuffer IngressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 170, 1); }
  /**
   * Egress VRF name
   */
  public String EgressVRF() { int o = __offset(172); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Egress VRF name bytes from slot 172 (index 84), the last slot in the table.
   */
  public ByteBuffer EgressVRFAsByteBuffer() { return __vector_as_bytebuffer(172, 1); }
  /**
   * Caller-buffer variant for the egress VRF name.
   */
  public ByteBuffer EgressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 172, 1); }

  /**
   * Builds a complete event table in one call and returns its offset for
   * finishIntrusionEventBuffer or for a parent table. Every *Offset argument must already exist in
   * the same builder, made with createString or a create*Vector method, because the builder
   * rejects creating those while a table is open. A 0 offset or a 0 scalar equals the field
   * default, so that field is omitted and reads back as null or 0.
   */
  public static int createIntrusionEvent(FlatBufferBuilder builder,
      int EventTypeOffset,
      long SensorID,
      int DeviceOffset,
      long EventID,
      long EventSecond,
      long EventMicrosecond,
      long SignatureID,
      long GeneratorID,
      long SignatureRevision,
      int IntrusionRuleMessageOffset,
      long ClassificationID,
      int ClassificationOffset,
      long PriorityID,
      int PriorityOffset,
      int InitiatorIPOffset,
      int ResponderIPOffset,
      int InitiatorPort,
      int ResponderPort,
      int ICMP_TypeID,
      int ICMP_TypeOffset,
      int ICMP_CodeID,
      int ICMP_CodeOffset,
      int ProtocolID,
      int ProtocolOffset,
      int ImpactFlag,
      int Impact,
      int Blocked,
      int InlineResultOffset,
      long MPLS_Label,
      int VLAN_ID,
      int IntrusionPolicyUUIDOffset,
      int IntrusionPolicyOffset,
      long UserID,
      int UserNameOffset,
      long WebApplicationID,
      int WebApplicationOffset,
      long ClientApplicationID,
      int ClientApplicationOffset,
      long ApplicationID,
      int ApplicationOffset,
      long FirewallRuleID,
      int FirewallRuleOffset,
      int FirewallPolicyUUIDOffset,
      int FirewallPolicyOffset,
      int IngressInterfaceUUIDOffset,
      int IngressInterfaceOffset,
      int EgressInterfaceUUIDOffset,
      int EgressInterfaceOffset,
      int IngressZoneUUIDOffset,
      int IngressZoneOffset,
      int EgressZoneUUIDOffset,
      int EgressZoneOffset,
      long FirstPacketSecond,
      int InstanceID,
      int ConnectionID,
      int InitiatorCountryID,
      int InitiatorCountryOffset,
      int ResponderCountryID,
      int ResponderCountryOffset,
      int IOC_Count,
      int ContextUUIDOffset,
      int ContextOffset,
      int SSL_CertFingerprintOffset,
      int SSL_CertOffset,
      int SSL_ActualActionID,
      int SSL_ActualActionOffset,
      long SSL_FlowStatusID,
      int SSL_FlowStatusOffset,
      int NAP_PolicyUUIDOffset,
      int NAP_PolicyOffset,
      int HTTP_Response,
      int EventPriorityOffset,
      int HostnameOffset,
      int DeviceIPOffset,
      int DeviceUUIDOffset,
      int DeviceSerialNumberOffset,
      int InitiatorContinentOffset,
      int InitiatorContinentCodeOffset,
      int ResponderContinentOffset,
      int ResponderContinentCodeOffset,
      int InitiatorCountryCodeOffset,
      int ResponderCountryCodeOffset,
      int MatchedRulesOffset,
      int IngressVRFOffset,
      int EgressVRFOffset) {
    // Opens a table with 85 field slots (indexes 0 to 84). The count must be at least the highest
    // index used plus one.
    builder.startObject(85);
    // The 4-byte fields come first: all offsets plus the int-sized scalars. The 2-byte and then
    // the 1-byte fields follow, so the builder needs less alignment padding. Each add call names
    // its own slot index, so this order changes layout only, not which accessor sees a value.
    IntrusionEvent.addEgressVRF(builder, EgressVRFOffset);
    IntrusionEvent.addIngressVRF(builder, IngressVRFOffset);
    IntrusionEvent.addMatchedRules(builder, MatchedRulesOffset);
    IntrusionEvent.addResponderCountryCode(builder, ResponderCountryCodeOffset);
    IntrusionEvent.addInitiatorCountryCode(builder, InitiatorCountryCodeOffset);
    IntrusionEvent.addResponderContinentCode(builder, ResponderContinentCodeOffset);
    IntrusionEvent.addResponderContinent(builder, ResponderContinentOffset);
    IntrusionEvent.addInitiatorContinentCode(builder, InitiatorContinentCodeOffset);
    IntrusionEvent.addInitiatorContinent(builder, InitiatorContinentOffset);
    IntrusionEvent.addDeviceSerialNumber(builder, DeviceSerialNumberOffset);
    IntrusionEvent.addDeviceUUID(builder, DeviceUUIDOffset);
    IntrusionEvent.addDeviceIP(builder, DeviceIPOffset);
    IntrusionEvent.addHostname(builder, HostnameOffset);
    IntrusionEvent.addEventPriority(builder, EventPriorityOffset);
    // The HTTP response is the one signed 4-byte scalar; it is written here with the other 4-byte
    // fields.
    IntrusionEvent.addHTTPResponse(builder, HTTP_Response);
    IntrusionEvent.addNAPPolicy(builder, NAP_PolicyOffset);
    IntrusionEvent.addNAPPolicyUUID(builder, NAP_PolicyUUIDOffset);
    IntrusionEvent.addSSLFlowStatus(builder, SSL_FlowStatusOffset);
    // The SSL flow-status ID is truncated to its low 32 bits, like every long-typed field in this
    // table.
    IntrusionEvent.addSSLFlowStatusID(builder, SSL_FlowStatusID);
    IntrusionEvent.addSSLActualAction(builder, SSL_ActualActionOffset);
    IntrusionEvent.addSSLCert(builder, SSL_CertOffset);
    IntrusionEvent.addSSLCertFingerprint(builder, SSL_CertFingerprintOffset);
    IntrusionEvent.addContext(builder, ContextOffset);
    IntrusionEvent.addContextUUID(builder, ContextUUIDOffset);
    IntrusionEvent.addResponderCountry(builder, ResponderCountryOffset);
    IntrusionEvent.addInitiatorCountry(builder, InitiatorCountryOffset);
    // First-packet second is a 4-byte scalar, so it sits among the offsets.
    IntrusionEvent.addFirstPacketSecond(builder, FirstPacketSecond);
    IntrusionEvent.addEgressZone(builder, EgressZoneOffset);
    IntrusionEvent.addEgressZoneUUID(builder, EgressZoneUUIDOffset);
    IntrusionEvent.addIngressZone(builder, IngressZoneOffset);
    IntrusionEvent.addIngressZoneUUID(builder, IngressZoneUUIDOffset);
    IntrusionEvent.addEgressInterface(builder, EgressInterfaceOffset);
    IntrusionEvent.addEgressInterfaceUUID(builder, EgressInterfaceUUIDOffset);
    IntrusionEvent.addIngressInterface(builder, IngressInterfaceOffset);
    IntrusionEvent.addIngressInterfaceUUID(builder, IngressInterfaceUUIDOffset);
    IntrusionEvent.addFirewallPolicy(builder, FirewallPolicyOffset);
    IntrusionEvent.addFirewallPolicyUUID(builder, FirewallPolicyUUIDOffset);
    IntrusionEvent.addFirewallRule(builder, FirewallRuleOffset);
    IntrusionEvent.addFirewallRuleID(builder, FirewallRuleID);
    IntrusionEvent.addApplication(builder, ApplicationOffset);
    IntrusionEvent.addApplicationID(builder, ApplicationID);
    IntrusionEvent.addClientApplication(builder, ClientApplicationOffset);
    IntrusionEvent.addClientApplicationID(builder, ClientApplicationID);
    IntrusionEvent.addWebApplication(builder, WebApplicationOffset);
    IntrusionEvent.addWebApplicationID(builder, WebApplicationID);
    IntrusionEvent.addUserName(builder, UserNameOffset);
    IntrusionEvent.addUserID(builder, UserID);
    IntrusionEvent.addIntrusionPolicy(builder, IntrusionPolicyOffset);
    IntrusionEvent.addIntrusionPolicyUUID(builder, IntrusionPolicyUUIDOffset);
    // The MPLS label is also 4 bytes wide and is stored in this group.
    IntrusionEvent.addMPLSLabel(builder, MPLS_Label);
    IntrusionEvent.addInlineResult(builder, InlineResultOffset);
    IntrusionEvent.addProtocol(builder, ProtocolOffset);
    IntrusionEvent.addICMPCode(builder, ICMP_CodeOffset);
    IntrusionEvent.addICMPType(builder, ICMP_TypeOffset);
    IntrusionEvent.addResponderIP(builder, ResponderIPOffset);
    IntrusionEvent.addInitiatorIP(builder, InitiatorIPOffset);
    IntrusionEvent.addPriority(builder, PriorityOffset);
    IntrusionEvent.addPriorityID(builder, PriorityID);
    IntrusionEvent.addClassification(builder, ClassificationOffset);
    IntrusionEvent.addClassificationID(builder, ClassificationID);
    IntrusionEvent.addIntrusionRuleMessage(builder, IntrusionRuleMessageOffset);
    // The signature, generator, event and time fields that follow are all 32-bit values truncated
    // from long.
    IntrusionEvent.addSignatureRevision(builder, SignatureRevision);
    IntrusionEvent.addGeneratorID(builder, GeneratorID);
    IntrusionEvent.addSignatureID(builder, SignatureID);
    IntrusionEvent.addEventMicrosecond(builder, EventMicrosecond);
    IntrusionEvent.addEventSecond(builder, EventSecond);
    IntrusionEvent.addEventID(builder, EventID);
    IntrusionEvent.addDevice(builder, DeviceOffset);
    IntrusionEvent.addSensorID(builder, SensorID);
    IntrusionEvent.addEventType(builder, EventTypeOffset);
    // Start of the 2-byte group. These values are cast to short and read back through a 0xFFFF
    // mask.
    IntrusionEvent.addSSLActualActionID(builder, SSL_ActualActionID);
    IntrusionEvent.addIOCCount(builder, IOC_Count);
    IntrusionEvent.addResponderCountryID(builder, ResponderCountryID);
    IntrusionEvent.addInitiatorCountryID(builder, InitiatorCountryID);
    IntrusionEvent.addConnectionID(builder, ConnectionID);
    IntrusionEvent.addInstanceID(builder, InstanceID);
    IntrusionEvent.addVLANID(builder, VLAN_ID);
    IntrusionEvent.addICMPCodeID(builder, ICMP_CodeID);
    IntrusionEvent.addICMPTypeID(builder, ICMP_TypeID);
    IntrusionEvent.addResponderPort(builder, ResponderPort);
    IntrusionEvent.addInitiatorPort(builder, InitiatorPort);
    // Start of the 1-byte group, written last because these fields need no alignment.
    IntrusionEvent.addBlocked(builder, Blocked);
    IntrusionEvent.addImpact(builder, Impact);
    IntrusionEvent.addImpactFlag(builder, ImpactFlag);
    IntrusionEvent.addProtocolID(builder, ProtocolID);
    // Closes the table. Any field left at its default reads back as 0 or null.
    return IntrusionEvent.endIntrusionEvent(builder);
  }

  /**
   * Entry point for building by hand. Create strings and vectors first, then call this, then any
   * subset of the add methods in any order, then endIntrusionEvent.
   */
  public static void startIntrusionEvent(FlatBufferBuilder builder) { builder.startObject(85); }
  /**
   * The third argument is the default. An offset of 0 matches it, so nothing is stored and
   * EventType() returns null.
   */
  public static void addEventType(FlatBufferBuilder builder, int EventTypeOffset) { builder.addOffset(0, EventTypeOffset, 0); }
  /**
   * Keeps only the low 32 bits of the long. For example, 3000000000L is stored as the int
   * -1294967296, and SensorID() masks it back to 3000000000. Input of 4294967296L truncates to 0,
   * equals the default, and is skipped.
   */
  public static void addSensorID(FlatBufferBuilder builder, long SensorID) { builder.addInt(1, (int) SensorID, (int) 0L); }
  /**
   * Device-name string offset, written to slot index 2.
   */
  public static void addDevice(FlatBufferBuilder builder, int DeviceOffset) { builder.addOffset(2, DeviceOffset, 0); }
  /**
   * Event ID uses the same 32-bit truncation and default skipping as SensorID.
   */
  public static void addEventID(FlatBufferBuilder builder, long EventID) { builder.addInt(3, (int) EventID, (int) 0L); }
  /**
   * Seconds part of the event time, stored as an unsigned 32-bit value.
   */
  public static void addEventSecond(FlatBufferBuilder builder, long EventSecond) { builder.addInt(4, (int) EventSecond, (int) 0L); }
  /**
   * Microseconds within that second, stored in its own 32-bit slot.
   */
  public static void addEventMicrosecond(FlatBufferBuilder builder, long EventMicrosecond) { builder.addInt(5, (int) EventMicrosecond, (int) 0L); }
  /**
   * Signature ID, truncated to 32 bits.
   */
  public static void addSignatureID(FlatBufferBuilder builder, long SignatureID) { builder.addInt(6, (int) SignatureID, (int) 0L); }
  /**
   * Generator ID, truncated to 32 bits.
   */
  public static void addGeneratorID(FlatBufferBuilder builder, long GeneratorID) { builder.addInt(7, (int) GeneratorID, (int) 0L); }
  /**
   * Signature revision, truncated to 32 bits.
   */
  public static void addSignatureRevision(FlatBufferBuilder builder, long SignatureRevision) { builder.addInt(8, (int) SignatureRevision, (int) 0L); }
  /**
   * Rule-message string offset for slot index 9.
   */
  public static void addIntrusionRuleMessage(FlatBufferBuilder builder, int IntrusionRuleMessageOffset) { builder.addOffset(9, IntrusionRuleMessageOffset, 0); }
  /**
   * Classification ID, truncated to 32 bits.
   */
  public static void addClassificationID(FlatBufferBuilder builder, long ClassificationID) { builder.addInt(10, (int) ClassificationID, (int) 0L); }
  /**
   * Classification-name string offset for slot index 11.
   */
  public static void addClassification(FlatBufferBuilder builder, int ClassificationOffset) { builder.addOffset(11, ClassificationOffset, 0); }
  /**
   * Priority ID, truncated to 32 bits.
   */
  public static void addPriorityID(FlatBufferBuilder builder, long PriorityID) { builder.addInt(12, (int) PriorityID, (int) 0L); }
  /**
   * Priority-name string offset for slot index 13.
   */
  public static void addPriority(FlatBufferBuilder builder, int PriorityOffset) { builder.addOffset(13, PriorityOffset, 0); }
  /**
   * Expects the offset returned by createInitiatorIPVector or by a manual
   * startInitiatorIPVector/endVector sequence.
   */
  public static void addInitiatorIP(FlatBufferBuilder builder, int InitiatorIPOffset) { builder.addOffset(14, InitiatorIPOffset, 0); }
  /**
   * Pushes bytes from last to first because the builder fills its buffer from the end toward the
   * front, so the finished vector reads in the original order. For example, {10,0,0,1} is pushed
   * as 1,0,0,10 and reads back as 10,0,0,1. An empty array gives a zero-length vector, which still
   * has a non-zero offset and is stored.
   */
  public static int createInitiatorIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual alternative: after this call, add exactly numElems bytes in reverse order with
   * builder.addByte, then call builder.endVector to get the offset.
   */
  public static void startInitiatorIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Responder address vector offset for slot index 15.
   */
  public static void addResponderIP(FlatBufferBuilder builder, int ResponderIPOffset) { builder.addOffset(15, ResponderIPOffset, 0); }
  /**
   * Same reverse-order byte push as for the initiator address.
   */
  public static int createResponderIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the responder address vector.
   */
  public static void startResponderIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Ports travel as shorts. 65535 is cast to -1 and comes back as 65535 through the reader's
   * 0xFFFF mask, while 65536 truncates to 0 and is omitted.
   */
  public static void addInitiatorPort(FlatBufferBuilder builder, int InitiatorPort) { builder.addShort(16, (short) InitiatorPort, (short) 0); }
  /**
   * Responder port, with the same 16-bit cast as the initiator port.
   */
  public static void addResponderPort(FlatBufferBuilder builder, int ResponderPort) { builder.addShort(17, (short) ResponderPort, (short) 0); }
  /**
   * ICMP type ID stored in 16 bits.
   */
  public static void addICMPTypeID(FlatBufferBuilder builder, int ICMP_TypeID) { builder.addShort(18, (short) ICMP_TypeID, (short) 0); }
  /**
   * ICMP type description offset for slot index 19.
   */
  public static void addICMPType(FlatBufferBuilder builder, int ICMP_TypeOffset) { builder.addOffset(19, ICMP_TypeOffset, 0); }
  /**
   * ICMP code ID stored in 16 bits.
   */
  public static void addICMPCodeID(FlatBufferBuilder builder, int ICMP_CodeID) { builder.addShort(20, (short) ICMP_CodeID, (short) 0); }
  /**
   * ICMP code description offset for slot index 21.
   */
  public static void addICMPCode(FlatBufferBuilder builder, int ICMP_CodeOffset) { builder.addOffset(21, ICMP_CodeOffset, 0); }
  /**
   * Only the low 8 bits are kept. 255 is stored as the byte -1 and read back as 255, and 300
   * becomes 44.
   */
  public static void addProtocolID(FlatBufferBuilder builder, int ProtocolID) { builder.addByte(22, (byte) ProtocolID, (byte) 0); }
  /**
   * Protocol-name string offset for slot index 23.
   */
  public static void addProtocol(FlatBufferBuilder builder, int ProtocolOffset) { builder.addOffset(23, ProtocolOffset, 0); }
  /**
   * Impact flag stored as one unsigned byte.
   */
  public static void addImpactFlag(FlatBufferBuilder builder, int ImpactFlag) { builder.addByte(24, (byte) ImpactFlag, (byte) 0); }
  /**
   * Impact value stored as one byte, so inputs above 255 wrap.
   */
  public static void addImpact(FlatBufferBuilder builder, int Impact) { builder.addByte(25, (byte) Impact, (byte) 0); }
  /**
   * Blocked flag stored as one byte. 0 equals the default and is not written.
   */
  public static void addBlocked(FlatBufferBuilder builder, int Blocked) { builder.addByte(26, (byte) Blocked, (byte) 0); }
  /**
   * Inline-result string offset for slot index 27.
   */
  public static void addInlineResult(FlatBufferBuilder builder, int InlineResultOffset) { builder.addOffset(27, InlineResultOffset, 0); }
  /**
   * MPLS label truncated to 32 bits.
   */
  public static void addMPLSLabel(FlatBufferBuilder builder, long MPLS_Label) { builder.addInt(28, (int) MPLS_Label, (int) 0L); }
  /**
   * VLAN ID stored in 16 bits.
   */
  public static void addVLANID(FlatBufferBuilder builder, int VLAN_ID) { builder.addShort(29, (short) VLAN_ID, (short) 0); }
  /**
   * Intrusion-policy UUID vector offset for slot index 30.
   */
  public static void addIntrusionPolicyUUID(FlatBufferBuilder builder, int IntrusionPolicyUUIDOffset) { builder.addOffset(30, IntrusionPolicyUUIDOffset, 0); }
  /**
   * Builds the UUID byte vector in reverse order. It must run before startIntrusionEvent.
   */
  public static int createIntrusionPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the intrusion-policy UUID vector.
   */
  public static void startIntrusionPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Intrusion-policy name offset for slot index 31.
   */
  public static void addIntrusionPolicy(FlatBufferBuilder builder, int IntrusionPolicyOffset) { builder.addOffset(31, IntrusionPolicyOffset, 0); }
  /**
   * User ID truncated to 32 bits.
   */
  public static void addUserID(FlatBufferBuilder builder, long UserID) { builder.addInt(32, (int) UserID, (int) 0L); }
  /**
   * User-name string offset for slot index 33.
   */
  public static void addUserName(FlatBufferBuilder builder, int UserNameOffset) { builder.addOffset(33, UserNameOffset, 0); }
  /**
   * Web-application ID truncated to 32 bits.
   */
  public static void addWebApplicationID(FlatBufferBuilder builder, long WebApplicationID) { builder.addInt(34, (int) WebApplicationID, (int) 0L); }
  /**
   * Web-application name offset for slot index 35.
   */
  public static void addWebApplication(FlatBufferBuilder builder, int WebApplicationOffset) { builder.addOffset(35, WebApplicationOffset, 0); }
  /**
   * Client-application ID truncated to 32 bits.
   */
  public static void addClientApplicationID(FlatBufferBuilder builder, long ClientApplicationID) { builder.addInt(36, (int) ClientApplicationID, (int) 0L); }
  /**
   * Client-application name offset for slot index 37.
   */
  public static void addClientApplication(FlatBufferBuilder builder, int ClientApplicationOffset) { builder.addOffset(37, ClientApplicationOffset, 0); }
  /**
   * Application ID truncated to 32 bits.
   */
  public static void addApplicationID(FlatBufferBuilder builder, long ApplicationID) { builder.addInt(38, (int) ApplicationID, (int) 0L); }
  /**
   * Application-name offset for slot index 39.
   */
  public static void addApplication(FlatBufferBuilder builder, int ApplicationOffset) { builder.addOffset(39, ApplicationOffset, 0); }
  /**
   * Firewall-rule ID truncated to 32 bits.
   */
  public static void addFirewallRuleID(FlatBufferBuilder builder, long FirewallRuleID) { builder.addInt(40, (int) FirewallRuleID, (int) 0L); }
  /**
   * Firewall-rule name offset for slot index 41.
   */
  public static void addFirewallRule(FlatBufferBuilder builder, int FirewallRuleOffset) { builder.addOffset(41, FirewallRuleOffset, 0); }
  /**
   * Firewall-policy UUID vector offset for slot index 42.
   */
  public static void addFirewallPolicyUUID(FlatBufferBuilder builder, int FirewallPolicyUUIDOffset) { builder.addOffset(42, FirewallPolicyUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the firewall-policy UUID.
   */
  public static int createFirewallPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the firewall-policy UUID vector.
   */
  public static void startFirewallPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Firewall-policy name offset for slot index 43.
   */
  public static void addFirewallPolicy(FlatBufferBuilder builder, int FirewallPolicyOffset) { builder.addOffset(43, FirewallPolicyOffset, 0); }
  /**
   * Ingress-interface UUID vector offset for slot index 44.
   */
  public static void addIngressInterfaceUUID(FlatBufferBuilder builder, int IngressInterfaceUUIDOffset) { builder.addOffset(44, IngressInterfaceUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the ingress-interface UUID.
   */
  public static int createIngressInterfaceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the ingress-interface UUID vector.
   */
  public static void startIngressInterfaceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Ingress-interface name offset for slot index 45.
   */
  public static void addIngressInterface(FlatBufferBuilder builder, int IngressInterfaceOffset) { builder.addOffset(45, IngressInterfaceOffset, 0); }
  /**
   * Egress-interface UUID vector offset for slot index 46.
   */
  public static void addEgressInterfaceUUID(FlatBufferBuilder builder, int EgressInterfaceUUIDOffset) { builder.addOffset(46, EgressInterfaceUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the egress-interface UUID.
   */
  public static int createEgressInterfaceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the egress-interface UUID vector.
   */
  public static void startEgressInterfaceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Egress-interface name offset for slot index 47.
   */
  public static void addEgressInterface(FlatBufferBuilder builder, int EgressInterfaceOffset) { builder.addOffset(47, EgressInterfaceOffset, 0); }
  /**
   * Ingress-zone UUID vector offset for slot index 48.
   */
  public static void addIngressZoneUUID(FlatBufferBuilder builder, int IngressZoneUUIDOffset) { builder.addOffset(48, IngressZoneUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the ingress-zone UUID.
   */
  public static int createIngressZoneUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the ingress-zone UUID vector.
   */
  public static void startIngressZoneUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Ingress-zone name offset for slot index 49.
   */
  public static void addIngressZone(FlatBufferBuilder builder, int IngressZoneOffset) { builder.addOffset(49, IngressZoneOffset, 0); }
  /**
   * Egress-zone UUID vector offset for slot index 50.
   */
  public static void addEgressZoneUUID(FlatBufferBuilder builder, int EgressZoneUUIDOffset) { builder.addOffset(50, EgressZoneUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the egress-zone UUID.
   */
  public static int createEgressZoneUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the egress-zone UUID vector.
   */
  public static void startEgressZoneUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Egress-zone name offset for slot index 51.
   */
  public static void addEgressZone(FlatBufferBuilder builder, int EgressZoneOffset) { builder.addOffset(51, EgressZoneOffset, 0); }
  /**
   * First-packet second truncated to 32 bits.
   */
  public static void addFirstPacketSecond(FlatBufferBuilder builder, long FirstPacketSecond) { builder.addInt(52, (int) FirstPacketSecond, (int) 0L); }
  /**
   * Instance ID stored in 16 bits.
   */
  public static void addInstanceID(FlatBufferBuilder builder, int InstanceID) { builder.addShort(53, (short) InstanceID, (short) 0); }
  /**
   * Connection ID stored in 16 bits, so values wrap past 65535.
   */
  public static void addConnectionID(FlatBufferBuilder builder, int ConnectionID) { builder.addShort(54, (short) ConnectionID, (short) 0); }
  /**
   * Initiator country ID stored in 16 bits.
   */
  public static void addInitiatorCountryID(FlatBufferBuilder builder, int InitiatorCountryID) { builder.addShort(55, (short) InitiatorCountryID, (short) 0); }
  /**
   * Initiator country-name offset for slot index 56.
   */
  public static void addInitiatorCountry(FlatBufferBuilder builder, int InitiatorCountryOffset) { builder.addOffset(56, InitiatorCountryOffset, 0); }
  /**
   * Responder country ID stored in 16 bits.
   */
  public static void addResponderCountryID(FlatBufferBuilder builder, int ResponderCountryID) { builder.addShort(57, (short) ResponderCountryID, (short) 0); }
  /**
   * Responder country-name offset for slot index 58.
   */
  public static void addResponderCountry(FlatBufferBuilder builder, int ResponderCountryOffset) { builder.addOffset(58, ResponderCountryOffset, 0); }
  /**
   * IOC count stored in 16 bits. The reader's mask yields 0 to 65535.
   */
  public static void addIOCCount(FlatBufferBuilder builder, int IOC_Count) { builder.addShort(59, (short) IOC_Count, (short) 0); }
  /**
   * Context UUID vector offset for slot index 60.
   */
  public static void addContextUUID(FlatBufferBuilder builder, int ContextUUIDOffset) { builder.addOffset(60, ContextUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the context UUID.
   */
  public static int createContextUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the context UUID vector.
   */
  public static void startContextUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Context-name offset for slot index 61.
   */
  public static void addContext(FlatBufferBuilder builder, int ContextOffset) { builder.addOffset(61, ContextOffset, 0); }
  /**
   * Fingerprint vector offset for slot index 62.
   */
  public static void addSSLCertFingerprint(FlatBufferBuilder builder, int SSLCertFingerprintOffset) { builder.addOffset(62, SSLCertFingerprintOffset, 0); }
  /**
   * Reverse-order byte push for the certificate fingerprint.
   */
  public static int createSSLCertFingerprintVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the fingerprint vector.
   */
  public static void startSSLCertFingerprintVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Certificate string offset for slot index 63.
   */
  public static void addSSLCert(FlatBufferBuilder builder, int SSLCertOffset) { builder.addOffset(63, SSLCertOffset, 0); }
  /**
   * SSL actual-action ID stored in 16 bits.
   */
  public static void addSSLActualActionID(FlatBufferBuilder builder, int SSLActualActionID) { builder.addShort(64, (short) SSLActualActionID, (short) 0); }
  /**
   * SSL actual-action name offset for slot index 65.
   */
  public static void addSSLActualAction(FlatBufferBuilder builder, int SSLActualActionOffset) { builder.addOffset(65, SSLActualActionOffset, 0); }
  /**
   * SSL flow-status ID truncated to 32 bits.
   */
  public static void addSSLFlowStatusID(FlatBufferBuilder builder, long SSLFlowStatusID) { builder.addInt(66, (int) SSLFlowStatusID, (int) 0L); }
  /**
   * SSL flow-status name offset for slot index 67.
   */
  public static void addSSLFlowStatus(FlatBufferBuilder builder, int SSLFlowStatusOffset) { builder.addOffset(67, SSLFlowStatusOffset, 0); }
  /**
   * NAP policy UUID vector offset for slot index 68.
   */
  public static void addNAPPolicyUUID(FlatBufferBuilder builder, int NAPPolicyUUIDOffset) { builder.addOffset(68, NAPPolicyUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the NAP policy UUID.
   */
  public static int createNAPPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the NAP policy UUID vector.
   */
  public static void startNAPPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * NAP policy name offset for slot index 69.
   */
  public static void addNAPPolicy(FlatBufferBuilder builder, int NAPPolicyOffset) { builder.addOffset(69, NAPPolicyOffset, 0); }
  /**
   * No cast and no unsigned handling. A negative int is stored as is and read back unchanged,
   * because HTTPResponse() applies no mask.
   */
  public static void addHTTPResponse(FlatBufferBuilder builder, int HTTPResponse) { builder.addInt(70, HTTPResponse, 0); }
  /**
   * Event-priority string offset for slot index 71.
   */
  public static void addEventPriority(FlatBufferBuilder builder, int EventPriorityOffset) { builder.addOffset(71, EventPriorityOffset, 0); }
  /**
   * Hostname offset for slot index 72.
   */
  public static void addHostname(FlatBufferBuilder builder, int HostnameOffset) { builder.addOffset(72, HostnameOffset, 0); }
  /**
   * Device IP text offset for slot index 73.
   */
  public static void addDeviceIP(FlatBufferBuilder builder, int DeviceIPOffset) { builder.addOffset(73, DeviceIPOffset, 0); }
  /**
   * Device UUID vector offset for slot index 74.
   */
  public static void addDeviceUUID(FlatBufferBuilder builder, int DeviceUUIDOffset) { builder.addOffset(74, DeviceUUIDOffset, 0); }
  /**
   * Reverse-order byte push for the device UUID.
   */
  public static int createDeviceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Manual start for the device UUID vector.
   */
  public static void startDeviceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Serial-number offset for slot index 75.
   */
  public static void addDeviceSerialNumber(FlatBufferBuilder builder, int DeviceSerialNumberOffset) { builder.addOffset(75, DeviceSerialNumberOffset, 0); }
  /**
   * Initiator continent offset for slot index 76.
   */
  public static void addInitiatorContinent(FlatBufferBuilder builder, int InitiatorContinentOffset) { builder.addOffset(76, InitiatorContinentOffset, 0); }
  /**
   * Initiator continent-code offset for slot index 77.
   */
  public static void addInitiatorContinentCode(FlatBufferBuilder builder, int InitiatorContinentCodeOffset) { builder.addOffset(77, InitiatorContinentCodeOffset, 0); }
  /**
   * Responder continent offset for slot index 78.
   */
  public static void addResponderContinent(FlatBufferBuilder builder, int ResponderContinentOffset) { builder.addOffset(78, ResponderContinentOffset, 0); }
  /**
   * Responder continent-code offset for slot index 79.
   */
  public static void addResponderContinentCode(FlatBufferBuilder builder, int ResponderContinentCodeOffset) { builder.addOffset(79, ResponderContinentCodeOffset, 0); }
  /**
   * Initiator country-code offset for slot index 80.
   */
  public static void addInitiatorCountryCode(FlatBufferBuilder builder, int InitiatorCountryCodeOffset) { builder.addOffset(80, InitiatorCountryCodeOffset, 0); }
  /**
   * Responder country-code offset for slot index 81.
   */
  public static void addResponderCountryCode(FlatBufferBuilder builder, int ResponderCountryCodeOffset) { builder.addOffset(81, ResponderCountryCodeOffset, 0); }
  /**
   * Expects the offset of a vector built by createMatchedRulesVector.
   */
  public static void addMatchedRules(FlatBufferBuilder builder, int MatchedRulesOffset) { builder.addOffset(82, MatchedRulesOffset, 0); }
  /**
   * The array holds offsets of strings already created with builder.createString. addOffset(int)
   * turns each one into an offset relative to its own slot, so elements are again pushed from last
   * to first. Elements are 4 bytes wide and 4-byte aligned.
   */
  public static int createMatchedRulesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Manual start: add numElems string offsets in reverse order with builder.addOffset, then call
   * builder.endVector.
   */
  public static void startMatchedRulesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  /**
   * Ingress VRF name offset for slot index 83.
   */
  public static void addIngressVRF(FlatBufferBuilder builder, int IngressVRFOffset) { builder.addOffset(83, IngressVRFOffset, 0); }
  /**
   * Egress VRF name offset for slot index 84, the highest index, which is why the table is opened
   * with 85 slots.
   */
  public static void addEgressVRF(FlatBufferBuilder builder, int EgressVRFOffset) { builder.addOffset(84, EgressVRFOffset, 0); }
  /**
   * Closes the table opened by startIntrusionEvent and returns its offset for a finish call or a
   * parent table.
   */
  public static int endIntrusionEvent(FlatBufferBuilder builder) {
    // endObject writes the vtable for the fields that were added and may reuse an identical vtable
    // already in the buffer.
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset followed by the "INTS" identifier. After this, the builder's bytes can
   * be read with getRootAsIntrusionEvent and checked with IntrusionEventBufferHasIdentifier.
   */
  public static void finishIntrusionEventBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "INTS"); }
  /**
   * Also places a 4-byte length before the root offset, so readers must move the position past
   * that length before calling getRootAsIntrusionEvent or the identifier check.
   */
  public static void finishSizePrefixedIntrusionEventBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset, "INTS"); }
}
