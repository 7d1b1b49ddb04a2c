/*
 * Reads and writes one connection event stored as a FlatBuffers table of 178 optional fields:
 * strings, unsigned integers of one to four bytes, signed 64-bit counters, byte vectors, 32-bit
 * integer vectors and string vectors. To read, wrap a ByteBuffer with getRootAsConnectionEvent;
 * each accessor then finds its field through the table's vtable and returns 0, null or length 0
 * when the field was never written. To write, use a FlatBufferBuilder in this order: create
 * strings and vectors, startConnectionEvent, the add methods, endConnectionEvent, then a finish
 * method, which stamps the identifier CONN. Each reader offset equals 4 + 2 × the writer's slot.
 */
package com.cisco.sensor.event.parse;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The annotation silences unused-member warnings; each string or vector field has several accessor
 * and builder forms, and a caller typically touches only a few of them.
 */
@SuppressWarnings("unused")
public final class ConnectionEvent extends Table {
  /**
   * Allocates a new accessor on every call; when reading many buffers in a loop, the two-argument
   * overload with one reused instance avoids that allocation.
   */
  public static ConnectionEvent getRootAsConnectionEvent(ByteBuffer _bb) { return getRootAsConnectionEvent(_bb, new ConnectionEvent()); }
  /**
   * Forces little-endian order on the caller's buffer, a change that stays in effect after return,
   * then reads the 32-bit root offset at the current position and adds the position to it.
   * Example: position 100 holding the value 24 places the table at absolute index 124. The
   * buffer's position is not advanced, and obj is re-pointed and returned, so earlier holders of
   * the same obj now see this buffer.
   */
  public static ConnectionEvent getRootAsConnectionEvent(ByteBuffer _bb, ConnectionEvent obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * Compares only the four bytes that follow the root offset with CONN, the identifier that both
   * finish methods write. A true result says the buffer carries this table's tag; the method reads
   * nothing beyond those bytes.
   */
  public static boolean ConnectionEventBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "CONN"); }
  /**
   * Points this accessor at the table whose first byte is at absolute index _i in _bb. _i must be
   * the table start, where the offset to its vtable is stored, not the position of the root
   * offset; __offset measures from there.
   */
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  /**
   * Performs the same re-pointing as __init and returns this, which lets getRootAsConnectionEvent
   * hand back the object it was given.
   */
  public ConnectionEvent __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offset 4 is slot 0. __offset returns 0 when the vtable is too short to hold the entry
   * or the entry is zero, meaning the field was not written, and the method then returns null.
   * Otherwise __string follows the stored relative offset to a length-prefixed UTF-8 string and
   * decodes a new String on every call, so cache the result if you read it repeatedly.
   */
  public String EventType() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the raw UTF-8 bytes of the same string without decoding, as a ByteBuffer whose
   * position and limit enclose just the string. The second argument, 1, is the element width in
   * bytes. The method returns null when the field is absent, so check the result before using it.
   */
  public ByteBuffer EventTypeAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  /**
   * Sets the position and limit of the caller's _bb around the string instead of making a new
   * buffer. _bb must hold the same bytes as this accessor's buffer, such as a duplicate of it,
   * because the indexes are computed in this accessor's buffer. Returns null when the field is
   * absent.
   */
  public ByteBuffer EventTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Offset 6 is read here, and addEventSubtype writes slot 1: (6 − 4) / 2 = 1. The two numbers
   * must move together; renumbering only one side makes existing buffers return a neighbouring
   * field's data.
   */
  public String EventSubtype() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EventSubtypeAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer EventSubtypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * The field is a 32-bit unsigned value. getInt returns a signed int, so masking with 0xFFFFFFFFL
   * widens it to a long without sign extension. Example: bytes FF FF FF FF read as -1 and become
   * 4294967295. An absent field returns 0L, the same value an explicit zero gives.
   */
  public long SensorID() { int o = __offset(8); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String Device() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer DeviceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * Returns byte j of a byte vector as a value from 0 to 255. __vector(o) locates the first
   * element and j * 1 steps by one-byte elements. The & 0xFF keeps bytes above 127 from turning
   * negative, so 0xC0 reads as 192, not -64. j is not range-checked here; keep it between 0 and
   * IngressZoneUUIDLength() − 1. When the vector is absent, every j returns 0.
   */
  public int IngressZoneUUID(int j) { int o = __offset(12); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Reads the element count stored just before the vector's data. A result of 0 covers both an
   * empty vector and an absent field; IngressZoneUUIDAsByteBuffer separates the two, returning
   * null only when the field is absent.
   */
  public int IngressZoneUUIDLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Returns the whole vector in one ByteBuffer bounded to its bytes. This reads the identifier in
   * bulk rather than calling the indexed accessor once per byte.
   */
  public ByteBuffer IngressZoneUUIDAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
  public ByteBuffer IngressZoneUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
  /**
   * The zone name is a separate string field beside the byte-vector identifier above. The writer
   * sets or omits each one independently, so a reader can find either one without the other.
   */
  public String IngressZone() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer IngressZoneAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
  public ByteBuffer IngressZoneInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
  /**
   * Same layout as the ingress zone identifier, read from offset 16 (slot 6) instead of 12 (slot
   * 4). Exchanging the two offsets would swap ingress and egress values without any error, because
   * both are plain byte vectors.
   */
  public int EgressZoneUUID(int j) { int o = __offset(16); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int EgressZoneUUIDLength() { int o = __offset(16); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer EgressZoneUUIDAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
  public ByteBuffer EgressZoneUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }
  public String EgressZone() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EgressZoneAsByteBuffer() { return __vector_as_bytebuffer(18, 1); }
  public ByteBuffer EgressZoneInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 18, 1); }
  /**
   * Offset 20 maps to slot 8 in addIngressInterfaceUUID: (20 − 4) / 2 = 8. The element type is one
   * unsigned byte, matching the one-byte startVector call that builds it.
   */
  public int IngressInterfaceUUID(int j) { int o = __offset(20); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int IngressInterfaceUUIDLength() { int o = __offset(20); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer IngressInterfaceUUIDAsByteBuffer() { return __vector_as_bytebuffer(20, 1); }
  public ByteBuffer IngressInterfaceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 20, 1); }
  public String IngressInterface() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer IngressInterfaceAsByteBuffer() { return __vector_as_bytebuffer(22, 1); }
  public ByteBuffer IngressInterfaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 22, 1); }
  public int EgressInterfaceUUID(int j) { int o = __offset(24); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int EgressInterfaceUUIDLength() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer EgressInterfaceUUIDAsByteBuffer() { return __vector_as_bytebuffer(24, 1); }
  public ByteBuffer EgressInterfaceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 24, 1); }
  public String EgressInterface() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EgressInterfaceAsByteBuffer() { return __vector_as_bytebuffer(26, 1); }
  public ByteBuffer EgressInterfaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 26, 1); }
  /**
   * The value is a byte vector with no fixed size, so the number of bytes is known only from
   * InitiatorIPLength(). Copy exactly that many bytes; indexes past the length read whatever
   * follows in the buffer.
   */
  public int InitiatorIP(int j) { int o = __offset(28); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int InitiatorIPLength() { int o = __offset(28); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer InitiatorIPAsByteBuffer() { return __vector_as_bytebuffer(28, 1); }
  public ByteBuffer InitiatorIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 28, 1); }
  /**
   * Shares the layout of InitiatorIP at offset 30 (slot 13). As with every byte vector here, each
   * byte comes back masked to 0–255, so a Java byte array must be refilled by casting each value
   * back with (byte).
   */
  public int ResponderIP(int j) { int o = __offset(30); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int ResponderIPLength() { int o = __offset(30); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer ResponderIPAsByteBuffer() { return __vector_as_bytebuffer(30, 1); }
  public ByteBuffer ResponderIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 30, 1); }
  /**
   * Offset 32 is slot 14. The field is independent of InitiatorIP and may be absent when that one
   * is present. In that case OriginalInitiatorIPLength() is 0 and
   * OriginalInitiatorIPAsByteBuffer() is null.
   */
  public int OriginalInitiatorIP(int j) { int o = __offset(32); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int OriginalInitiatorIPLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer OriginalInitiatorIPAsByteBuffer() { return __vector_as_bytebuffer(32, 1); }
  public ByteBuffer OriginalInitiatorIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 32, 1); }
  /**
   * Offset 34 is slot 15. The policy identifier bytes and the FirewallPolicy name at offset 36 are
   * written by separate add calls; the reader never checks that they agree.
   */
  public int FirewallPolicyUUID(int j) { int o = __offset(34); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int FirewallPolicyUUIDLength() { int o = __offset(34); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer FirewallPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(34, 1); }
  public ByteBuffer FirewallPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 34, 1); }
  /**
   * Returns null rather than an empty string when the writer skipped addFirewallPolicy. An empty
   * string written through createString reads back as "", so the two cases can be told apart.
   */
  public String FirewallPolicy() { int o = __offset(36); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FirewallPolicyAsByteBuffer() { return __vector_as_bytebuffer(36, 1); }
  public ByteBuffer FirewallPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 36, 1); }
  /**
   * Offset 38 corresponds to slot 17 in addFirewallRuleID: (38 − 4) / 2 = 17. The numeric ID and
   * the FirewallRule name are separate fields, so a nonzero ID can appear with a null name.
   */
  public long FirewallRuleID() { int o = __offset(38); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String FirewallRule() { int o = __offset(40); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FirewallRuleAsByteBuffer() { return __vector_as_bytebuffer(40, 1); }
  public ByteBuffer FirewallRuleInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 40, 1); }
  /**
   * A text-only field with no numeric companion; its single string is all the table holds for it.
   */
  public String PrefilterPolicy() { int o = __offset(42); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer PrefilterPolicyAsByteBuffer() { return __vector_as_bytebuffer(42, 1); }
  public ByteBuffer PrefilterPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 42, 1); }
  /**
   * A 32-bit unsigned ID at offset 44 (slot 20). The mask is required: without it, IDs from
   * 2147483648 upward would come back negative when widened to long.
   */
  public long TunnelRuleID() { int o = __offset(44); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String TunnelRule() { int o = __offset(46); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer TunnelRuleAsByteBuffer() { return __vector_as_bytebuffer(46, 1); }
  public ByteBuffer TunnelRuleInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 46, 1); }
  /**
   * A 16-bit unsigned field. getShort returns a signed short, and & 0xFFFF maps it to 0–65535; for
   * example, stored 0x8001 reads as 32769 rather than −32767.
   */
  public int ACRuleActionID() { int o = __offset(48); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String ACRuleAction() { int o = __offset(50); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ACRuleActionAsByteBuffer() { return __vector_as_bytebuffer(50, 1); }
  public ByteBuffer ACRuleActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 50, 1); }
  /**
   * This ID is 32 bits wide while ACRuleActionID is 16. Each accessor's width must match the add
   * method that writes the slot (addInt at slot 24, addShort at slot 22), or the reader takes the
   * wrong number of bytes.
   */
  public long ACRuleReasonID() { int o = __offset(52); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String ACRuleReason() { int o = __offset(54); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ACRuleReasonAsByteBuffer() { return __vector_as_bytebuffer(54, 1); }
  public ByteBuffer ACRuleReasonInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 54, 1); }
  /**
   * A port of 0 cannot be told apart from an absent port. The writer skips any value equal to the
   * default 0, and the reader returns 0 when the field is absent.
   */
  public int InitiatorPort() { int o = __offset(56); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public int ResponderPort() { int o = __offset(58); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Offset 60 is slot 28. It is 16 bits wide even though the ICMPType name beside it is text, so
   * IDs above 255 round-trip intact.
   */
  public int ICMPTypeID() { int o = __offset(60); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String ICMPType() { int o = __offset(62); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ICMPTypeAsByteBuffer() { return __vector_as_bytebuffer(62, 1); }
  public ByteBuffer ICMPTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 62, 1); }
  public int ICMPCodeID() { int o = __offset(64); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String ICMPCode() { int o = __offset(66); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ICMPCodeAsByteBuffer() { return __vector_as_bytebuffer(66, 1); }
  public ByteBuffer ICMPCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 66, 1); }
  /**
   * Returned as an int from 0 to 65535, so bitwise tests such as (TCPFlags() & mask) != 0 work
   * without sign handling.
   */
  public int TCPFlags() { int o = __offset(68); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * A single unsigned byte at offset 70 (slot 33). The & 0xFF keeps values from 128 to 255
   * positive; a raw byte of −1 reads as 255.
   */
  public int ProtocolID() { int o = __offset(70); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String Protocol() { int o = __offset(72); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ProtocolAsByteBuffer() { return __vector_as_bytebuffer(72, 1); }
  public ByteBuffer ProtocolInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 72, 1); }
  /**
   * Offset 74 is slot 35. Another variable-length byte vector, so NetflowSourceIPLength() is the
   * only bound for the index j.
   */
  public int NetflowSourceIP(int j) { int o = __offset(74); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int NetflowSourceIPLength() { int o = __offset(74); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer NetflowSourceIPAsByteBuffer() { return __vector_as_bytebuffer(74, 1); }
  public ByteBuffer NetflowSourceIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 74, 1); }
  /**
   * An unsigned 16-bit field covering 0–65535. Values written through addInstanceID above that
   * range keep only their low 16 bits.
   */
  public int InstanceID() { int o = __offset(76); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Offset 78 is slot 37. It follows the same 16-bit unsigned rule as InstanceID just above.
   */
  public int ConnectionID() { int o = __offset(78); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * An unsigned 32-bit value widened to long, covering 0 through 4294967295. LastPacketSecond,
   * EventSecond and ConnectionDuration on the next lines use the same widening at offsets 82, 84
   * and 86.
   */
  public long FirstPacketSecond() { int o = __offset(80); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long LastPacketSecond() { int o = __offset(82); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long EventSecond() { int o = __offset(84); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long ConnectionDuration() { int o = __offset(86); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * An eight-byte field read with getLong and no mask, so it is signed. A stored bit pattern above
   * Long.MAX_VALUE comes back negative. The other packet and byte counters down to
   * ResponderBytesDropped follow the same rule.
   */
  public long InitiatorPackets() { int o = __offset(88); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long ResponderPackets() { int o = __offset(90); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long InitiatorBytes() { int o = __offset(92); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long ResponderBytes() { int o = __offset(94); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long InitiatorPacketsDropped() { int o = __offset(96); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long ResponderPacketsDropped() { int o = __offset(98); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long InitiatorBytesDropped() { int o = __offset(100); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long ResponderBytesDropped() { int o = __offset(102); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Offset 104 is slot 50. The first of the QOS group; its identifier, interface and rule fields
   * follow at offsets 106 to 112.
   */
  public String QOSPolicy() { int o = __offset(104); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer QOSPolicyAsByteBuffer() { return __vector_as_bytebuffer(104, 1); }
  public ByteBuffer QOSPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 104, 1); }
  /**
   * Offset 106 is slot 51. A byte vector read element by element; the element type is one byte, so
   * index j is also the byte offset from the vector start.
   */
  public int QOSAppliedInterfaceUUID(int j) { int o = __offset(106); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int QOSAppliedInterfaceUUIDLength() { int o = __offset(106); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer QOSAppliedInterfaceUUIDAsByteBuffer() { return __vector_as_bytebuffer(106, 1); }
  public ByteBuffer QOSAppliedInterfaceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 106, 1); }
  public String QOSAppliedInterface() { int o = __offset(108); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer QOSAppliedInterfaceAsByteBuffer() { return __vector_as_bytebuffer(108, 1); }
  public ByteBuffer QOSAppliedInterfaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 108, 1); }
  /**
   * A 32-bit unsigned value at offset 110 (slot 53), widened to long like the other rule IDs so it
   * never goes negative.
   */
  public long QOSRuleID() { int o = __offset(110); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String QOSRule() { int o = __offset(112); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer QOSRuleAsByteBuffer() { return __vector_as_bytebuffer(112, 1); }
  public ByteBuffer QOSRuleInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 112, 1); }
  /**
   * Offset 114 is slot 55. UserID and UserName are independent fields, so either can be present
   * without the other.
   */
  public long UserID() { int o = __offset(114); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String UserName() { int o = __offset(116); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer UserNameAsByteBuffer() { return __vector_as_bytebuffer(116, 1); }
  public ByteBuffer UserNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 116, 1); }
  /**
   * Offset 118 is slot 57. A 32-bit unsigned value; ApplicationRiskIndex and
   * ApplicationProductivityIndex further down are separate fields read the same way.
   */
  public long ApplicationID() { int o = __offset(118); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String Application() { int o = __offset(120); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ApplicationAsByteBuffer() { return __vector_as_bytebuffer(120, 1); }
  public ByteBuffer ApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 120, 1); }
  public long URLCategoryID() { int o = __offset(122); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String URLCategory() { int o = __offset(124); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer URLCategoryAsByteBuffer() { return __vector_as_bytebuffer(124, 1); }
  public ByteBuffer URLCategoryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 124, 1); }
  /**
   * The score is a 32-bit unsigned field, returned as a long from 0 to 4294967295, with 0 also
   * standing for an absent score.
   */
  public long URLReputationScore() { int o = __offset(126); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String URLReputation() { int o = __offset(128); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer URLReputationAsByteBuffer() { return __vector_as_bytebuffer(128, 1); }
  public ByteBuffer URLReputationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 128, 1); }
  public long ClientApplicationID() { int o = __offset(130); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String ClientApplication() { int o = __offset(132); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ClientApplicationAsByteBuffer() { return __vector_as_bytebuffer(132, 1); }
  public ByteBuffer ClientApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 132, 1); }
  public long WebApplicationID() { int o = __offset(134); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String WebApplication() { int o = __offset(136); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer WebApplicationAsByteBuffer() { return __vector_as_bytebuffer(136, 1); }
  public ByteBuffer WebApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 136, 1); }
  /**
   * A plain string with no length limit in the table. The full UTF-8 text is decoded into a new
   * String on every call, so long values cost a fresh decode each time.
   */
  public String URL() { int o = __offset(138); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer URLAsByteBuffer() { return __vector_as_bytebuffer(138, 1); }
  public ByteBuffer URLInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 138, 1); }
  public String NetBIOSDomain() { int o = __offset(140); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer NetBIOSDomainAsByteBuffer() { return __vector_as_bytebuffer(140, 1); }
  public ByteBuffer NetBIOSDomainInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 140, 1); }
  public String ClientApplicationVersion() { int o = __offset(142); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ClientApplicationVersionAsByteBuffer() { return __vector_as_bytebuffer(142, 1); }
  public ByteBuffer ClientApplicationVersionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 142, 1); }
  /**
   * Reads element j of a vector of 32-bit unsigned ints. The stride is j * 4, so element 3 starts
   * 12 bytes after element 0, and the mask widens each element to a non-negative long. Keep j
   * between 0 and MonitorRuleIDLength() − 1.
   */
  public long MonitorRuleID(int j) { int o = __offset(144); return o != 0 ? (long)bb.getInt(__vector(o) + j * 4) & 0xFFFFFFFFL : 0L; }
  /**
   * Counts elements, not bytes: a vector of three IDs returns 3 although its data spans 12 bytes.
   */
  public int MonitorRuleIDLength() { int o = __offset(144); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Element width 4 here, unlike the one-byte string and byte-vector accessors, so the returned
   * buffer spans length × 4 bytes. Its data is little-endian, matching the order set by
   * getRootAsConnectionEvent.
   */
  public ByteBuffer MonitorRuleIDAsByteBuffer() { return __vector_as_bytebuffer(144, 4); }
  public ByteBuffer MonitorRuleIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 144, 4); }
  /**
   * A vector of strings. Each 4-byte element is itself a relative offset, and __string follows it
   * from that element's position to the string. No AsByteBuffer form exists for this field,
   * because its elements are offsets, not raw data.
   */
  public String MonitorRule(int j) { int o = __offset(146); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  /**
   * MonitorRuleLength and MonitorRuleIDLength are read separately, and nothing here requires the
   * two vectors to be the same length. Pairing names with IDs by index relies on the writer having
   * built them in the same order.
   */
  public int MonitorRuleLength() { int o = __offset(146); return o != 0 ? __vector_len(o) : 0; }
  /**
   * An unsigned byte at offset 148 (slot 72), masked to 0–255. SIDirection at offset 150 holds its
   * text form as a separate field.
   */
  public int SIDirectionID() { int o = __offset(148); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String SIDirection() { int o = __offset(150); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SIDirectionAsByteBuffer() { return __vector_as_bytebuffer(150, 1); }
  public ByteBuffer SIDirectionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 150, 1); }
  /**
   * One unsigned byte with no string companion, unlike most ID fields here.
   */
  public int SILayer() { int o = __offset(152); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Offset 154 is slot 75. An unsigned 16-bit count, so up to 65535 is representable; a larger
   * count written through addFileCount keeps only its low 16 bits.
   */
  public int FileCount() { int o = __offset(154); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public int IntrusionCount() { int o = __offset(156); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * A 16-bit unsigned ID, while the InitiatorCountry name at offset 160 and InitiatorCountryCode
   * at offset 344 are separate strings that can each be absent.
   */
  public int InitiatorCountryID() { int o = __offset(158); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String InitiatorCountry() { int o = __offset(160); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorCountryAsByteBuffer() { return __vector_as_bytebuffer(160, 1); }
  public ByteBuffer InitiatorCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 160, 1); }
  public int ResponderCountryID() { int o = __offset(162); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String ResponderCountry() { int o = __offset(164); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderCountryAsByteBuffer() { return __vector_as_bytebuffer(164, 1); }
  public ByteBuffer ResponderCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 164, 1); }
  public int OriginalInitiatorCountryID() { int o = __offset(166); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String OriginalInitiatorCountry() { int o = __offset(168); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer OriginalInitiatorCountryAsByteBuffer() { return __vector_as_bytebuffer(168, 1); }
  public ByteBuffer OriginalInitiatorCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 168, 1); }
  /**
   * Offset 170 is slot 83. It reads an unsigned 16-bit count like FileCount and IntrusionCount.
   */
  public int IOCCount() { int o = __offset(170); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Offset 172 is slot 84. A 32-bit unsigned field; NetflowDestinationAS next to it uses offset
   * 174 and slot 85.
   */
  public long NetflowSourceAS() { int o = __offset(172); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long NetflowDestinationAS() { int o = __offset(174); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * 16-bit unsigned, offset 176 (slot 86); NetflowSNMPOut uses offset 178 (slot 87).
   */
  public int NetflowSNMPIn() { int o = __offset(176); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public int NetflowSNMPOut() { int o = __offset(178); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * A single unsigned byte; the next three accessors use the same one-byte read at offsets 182,
   * 184 and 186.
   */
  public int NetflowSourceTOS() { int o = __offset(180); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public int NetflowDestinationTOS() { int o = __offset(182); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * A byte value masked to 0–255, so a stored 0xFF reads as 255 rather than −1.
   */
  public int NetflowSourceMask() { int o = __offset(184); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public int NetflowDestinationMask() { int o = __offset(186); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Offset 188 is slot 92. A byte vector whose byte count comes from ContextUUIDLength().
   */
  public int ContextUUID(int j) { int o = __offset(188); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int ContextUUIDLength() { int o = __offset(188); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer ContextUUIDAsByteBuffer() { return __vector_as_bytebuffer(188, 1); }
  public ByteBuffer ContextUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 188, 1); }
  /**
   * Offset 190 is slot 93. It holds a name string next to the identifier vector at 188.
   */
  public String Context() { int o = __offset(190); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ContextAsByteBuffer() { return __vector_as_bytebuffer(190, 1); }
  public ByteBuffer ContextInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 190, 1); }
  /**
   * A 16-bit unsigned field at offset 192 (slot 94), so values from 0 to 65535 round-trip.
   */
  public int VLANID() { int o = __offset(192); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * Offset 194 is slot 95. This string and the UserAgent and HTTPReferer strings that follow
   * occupy three consecutive slots: 95, 96 and 97.
   */
  public String ReferencedHost() { int o = __offset(194); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ReferencedHostAsByteBuffer() { return __vector_as_bytebuffer(194, 1); }
  public ByteBuffer ReferencedHostInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 194, 1); }
  public String UserAgent() { int o = __offset(196); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer UserAgentAsByteBuffer() { return __vector_as_bytebuffer(196, 1); }
  public ByteBuffer UserAgentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 196, 1); }
  public String HTTPReferer() { int o = __offset(198); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer HTTPRefererAsByteBuffer() { return __vector_as_bytebuffer(198, 1); }
  public ByteBuffer HTTPRefererInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 198, 1); }
  /**
   * The fingerprint is kept as raw bytes. Any text form, such as hex, has to be built by the
   * caller from the 0–255 values returned here; the table stores no such text.
   */
  public int SSLCertFingerprint(int j) { int o = __offset(200); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int SSLCertFingerprintLength() { int o = __offset(200); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SSLCertFingerprintAsByteBuffer() { return __vector_as_bytebuffer(200, 1); }
  public ByteBuffer SSLCertFingerprintInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 200, 1); }
  /**
   * Offset 202 is slot 99. It holds the string beside the fingerprint vector at offset 200 (slot
   * 98).
   */
  public String SSLCert() { int o = __offset(202); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLCertAsByteBuffer() { return __vector_as_bytebuffer(202, 1); }
  public ByteBuffer SSLCertInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 202, 1); }
  /**
   * Offset 204 is slot 100. A byte vector, paired with the SSLPolicy string at offset 206.
   */
  public int SSLPolicyUUID(int j) { int o = __offset(204); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int SSLPolicyUUIDLength() { int o = __offset(204); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SSLPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(204, 1); }
  public ByteBuffer SSLPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 204, 1); }
  public String SSLPolicy() { int o = __offset(206); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLPolicyAsByteBuffer() { return __vector_as_bytebuffer(206, 1); }
  public ByteBuffer SSLPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 206, 1); }
  /**
   * A 32-bit unsigned ID at offset 208 (slot 102), written by addSSLRuleID through a cast to int.
   */
  public long SSLRuleID() { int o = __offset(208); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLRule() { int o = __offset(210); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLRuleAsByteBuffer() { return __vector_as_bytebuffer(210, 1); }
  public ByteBuffer SSLRuleInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 210, 1); }
  /**
   * Offset 212 is slot 104. A 16-bit unsigned value, masked so IDs from 32768 to 65535 stay
   * positive.
   */
  public int SSLCipherSuiteID() { int o = __offset(212); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String SSLCipherSuite() { int o = __offset(214); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLCipherSuiteAsByteBuffer() { return __vector_as_bytebuffer(214, 1); }
  public ByteBuffer SSLCipherSuiteInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 214, 1); }
  /**
   * One unsigned byte at offset 216 (slot 106), so only 0–255 is representable.
   */
  public int SSLVersionID() { int o = __offset(216); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String SSLVersion() { int o = __offset(218); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLVersionAsByteBuffer() { return __vector_as_bytebuffer(218, 1); }
  public ByteBuffer SSLVersionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 218, 1); }
  /**
   * A 32-bit unsigned ID at offset 220 (slot 108). The SSL flow IDs at 232, 236 and 240 use the
   * same 32-bit read.
   */
  public long SSLServerCertStatusID() { int o = __offset(220); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLServerCertStatus() { int o = __offset(222); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLServerCertStatusAsByteBuffer() { return __vector_as_bytebuffer(222, 1); }
  public ByteBuffer SSLServerCertStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 222, 1); }
  /**
   * Offset 224 is slot 110. A 16-bit unsigned field, as is SSLExpectedActionID at offset 228 (slot
   * 112).
   */
  public int SSLActualActionID() { int o = __offset(224); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String SSLActualAction() { int o = __offset(226); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLActualActionAsByteBuffer() { return __vector_as_bytebuffer(226, 1); }
  public ByteBuffer SSLActualActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 226, 1); }
  public int SSLExpectedActionID() { int o = __offset(228); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String SSLExpectedAction() { int o = __offset(230); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLExpectedActionAsByteBuffer() { return __vector_as_bytebuffer(230, 1); }
  public ByteBuffer SSLExpectedActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 230, 1); }
  /**
   * Offset 232 is slot 114. A 32-bit unsigned value widened to long.
   */
  public long SSLFlowStatusID() { int o = __offset(232); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLFlowStatus() { int o = __offset(234); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLFlowStatusAsByteBuffer() { return __vector_as_bytebuffer(234, 1); }
  public ByteBuffer SSLFlowStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 234, 1); }
  public long SSLFlowErrorID() { int o = __offset(236); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLFlowError() { int o = __offset(238); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLFlowErrorAsByteBuffer() { return __vector_as_bytebuffer(238, 1); }
  public ByteBuffer SSLFlowErrorInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 238, 1); }
  public long SSLFlowMessagesID() { int o = __offset(240); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLFlowMessages() { int o = __offset(242); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLFlowMessagesAsByteBuffer() { return __vector_as_bytebuffer(242, 1); }
  public ByteBuffer SSLFlowMessagesInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 242, 1); }
  /**
   * Unlike the other ID accessors, this one reads eight bytes as a signed long. addSSLFlowFlagsID
   * writes it with addLong, so all 64 bits survive unchanged, and a set bit 63 shows up as a
   * negative long.
   */
  public long SSLFlowFlagsID() { int o = __offset(244); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String SSLFlowFlags() { int o = __offset(246); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLFlowFlagsAsByteBuffer() { return __vector_as_bytebuffer(246, 1); }
  public ByteBuffer SSLFlowFlagsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 246, 1); }
  /**
   * Offset 248 is slot 122. A string with no numeric companion.
   */
  public String SSLServer() { int o = __offset(248); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLServerAsByteBuffer() { return __vector_as_bytebuffer(248, 1); }
  public ByteBuffer SSLServerInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 248, 1); }
  /**
   * A 32-bit unsigned ID at offset 250 (slot 123); its name follows at offset 252.
   */
  public long SSLURLCategoryID() { int o = __offset(250); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLURLCategory() { int o = __offset(252); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLURLCategoryAsByteBuffer() { return __vector_as_bytebuffer(252, 1); }
  public ByteBuffer SSLURLCategoryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 252, 1); }
  /**
   * Offset 254 is slot 125. A byte vector whose length is not fixed by the table; read
   * SSLSessionIDLength() before indexing.
   */
  public int SSLSessionID(int j) { int o = __offset(254); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int SSLSessionIDLength() { int o = __offset(254); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SSLSessionIDAsByteBuffer() { return __vector_as_bytebuffer(254, 1); }
  public ByteBuffer SSLSessionIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 254, 1); }
  /**
   * Offset 256 is slot 126. It has the same byte-vector layout as SSLSessionID, so a mix-up
   * between the two offsets would not be caught at read time.
   */
  public int SSLTicketID(int j) { int o = __offset(256); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int SSLTicketIDLength() { int o = __offset(256); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SSLTicketIDAsByteBuffer() { return __vector_as_bytebuffer(256, 1); }
  public ByteBuffer SSLTicketIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 256, 1); }
  /**
   * Offset 258 is slot 127. A byte vector paired with the NAPPolicy string at offset 260.
   */
  public int NAPPolicyUUID(int j) { int o = __offset(258); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int NAPPolicyUUIDLength() { int o = __offset(258); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer NAPPolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(258, 1); }
  public ByteBuffer NAPPolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 258, 1); }
  public String NAPPolicy() { int o = __offset(260); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer NAPPolicyAsByteBuffer() { return __vector_as_bytebuffer(260, 1); }
  public ByteBuffer NAPPolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 260, 1); }
  /**
   * A 32-bit unsigned value at offset 262 (slot 129).
   */
  public long EndpointProfileID() { int o = __offset(262); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String EndpointProfile() { int o = __offset(264); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EndpointProfileAsByteBuffer() { return __vector_as_bytebuffer(264, 1); }
  public ByteBuffer EndpointProfileInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 264, 1); }
  /**
   * Offset 266 is slot 131. A 32-bit unsigned field; SecurityGroup at 268 is its independent name
   * string.
   */
  public long SecurityGroupID() { int o = __offset(266); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SecurityGroup() { int o = __offset(268); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SecurityGroupAsByteBuffer() { return __vector_as_bytebuffer(268, 1); }
  public ByteBuffer SecurityGroupInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 268, 1); }
  /**
   * Offset 270 is slot 133. A variable-length byte vector, bounded only by UserLocationIPLength().
   */
  public int UserLocationIP(int j) { int o = __offset(270); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int UserLocationIPLength() { int o = __offset(270); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer UserLocationIPAsByteBuffer() { return __vector_as_bytebuffer(270, 1); }
  public ByteBuffer UserLocationIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 270, 1); }
  /**
   * The only 32-bit field read as a signed int with no mask. A stored 0xFFFFFFFF comes back as −1,
   * and addHTTPResponse takes an int without a cast, so negative values round-trip unchanged.
   */
  public int HTTPResponse() { int o = __offset(272); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Offset 274 is slot 135. Text field; its record and response type IDs follow at offsets 276 and
   * 280.
   */
  public String DNSQuery() { int o = __offset(274); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DNSQueryAsByteBuffer() { return __vector_as_bytebuffer(274, 1); }
  public ByteBuffer DNSQueryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 274, 1); }
  /**
   * A 16-bit unsigned ID at offset 276 (slot 136), masked to 0–65535.
   */
  public int DNSRecordTypeID() { int o = __offset(276); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String DNSRecordType() { int o = __offset(278); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DNSRecordTypeAsByteBuffer() { return __vector_as_bytebuffer(278, 1); }
  public ByteBuffer DNSRecordTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 278, 1); }
  /**
   * Offset 280 is slot 138. It follows the same unsigned 16-bit pattern as DNSRecordTypeID.
   */
  public int DNSResponseTypeID() { int o = __offset(280); return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String DNSResponseType() { int o = __offset(282); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DNSResponseTypeAsByteBuffer() { return __vector_as_bytebuffer(282, 1); }
  public ByteBuffer DNSResponseTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 282, 1); }
  /**
   * A 32-bit unsigned value at offset 284 (slot 140), so 0 through 4294967295 are representable,
   * with 0 also standing for an absent field.
   */
  public long DNSTTL() { int o = __offset(284); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Offset 286 is slot 141. A byte vector paired with the DNSSinkhole string at 288.
   */
  public int DNSSinkholeUUID(int j) { int o = __offset(286); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int DNSSinkholeUUIDLength() { int o = __offset(286); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer DNSSinkholeUUIDAsByteBuffer() { return __vector_as_bytebuffer(286, 1); }
  public ByteBuffer DNSSinkholeUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 286, 1); }
  public String DNSSinkhole() { int o = __offset(288); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DNSSinkholeAsByteBuffer() { return __vector_as_bytebuffer(288, 1); }
  public ByteBuffer DNSSinkholeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 288, 1); }
  /**
   * Element j of a 32-bit unsigned vector, stepping 4 bytes per element. Element 0 starts right
   * after the vector's 4-byte length.
   */
  public long SICategoryID(int j) { int o = __offset(290); return o != 0 ? (long)bb.getInt(__vector(o) + j * 4) & 0xFFFFFFFFL : 0L; }
  /**
   * Counts elements of the SICategoryID vector; 0 for both absent and empty.
   */
  public int SICategoryIDLength() { int o = __offset(290); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SICategoryIDAsByteBuffer() { return __vector_as_bytebuffer(290, 4); }
  public ByteBuffer SICategoryIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 290, 4); }
  /**
   * Each element is a 4-byte offset to a string; __string resolves it relative to that element's
   * own position. Keep j below SICategoryLength().
   */
  public String SICategory(int j) { int o = __offset(292); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int SICategoryLength() { int o = __offset(292); return o != 0 ? __vector_len(o) : 0; }
  /**
   * A single string, separate from the SICategory vector above; it holds one value rather than a
   * list.
   */
  public String IPReputationSICategory() { int o = __offset(294); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer IPReputationSICategoryAsByteBuffer() { return __vector_as_bytebuffer(294, 1); }
  public ByteBuffer IPReputationSICategoryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 294, 1); }
  public String DNSSICategory() { int o = __offset(296); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DNSSICategoryAsByteBuffer() { return __vector_as_bytebuffer(296, 1); }
  public ByteBuffer DNSSICategoryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 296, 1); }
  public String URLSICategory() { int o = __offset(298); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer URLSICategoryAsByteBuffer() { return __vector_as_bytebuffer(298, 1); }
  public ByteBuffer URLSICategoryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 298, 1); }
  /**
   * A 32-bit unsigned value at offset 300 (slot 148) with no string companion.
   */
  public long TIDCategoryID() { int o = __offset(300); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Offset 302 is slot 149. The destination tag at 304 (slot 150) is read the same way; both names
   * are separate strings at 306 and 308.
   */
  public long SourceSecurityGroupTag() { int o = __offset(302); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long DestinationSecurityGroupTag() { int o = __offset(304); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SourceSecurityGroup() { int o = __offset(306); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SourceSecurityGroupAsByteBuffer() { return __vector_as_bytebuffer(306, 1); }
  public ByteBuffer SourceSecurityGroupInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 306, 1); }
  public String DestinationSecurityGroup() { int o = __offset(308); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DestinationSecurityGroupAsByteBuffer() { return __vector_as_bytebuffer(308, 1); }
  public ByteBuffer DestinationSecurityGroupInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 308, 1); }
  /**
   * The priority is stored as text, not as a number. Any ordering must be derived by the caller
   * from the string.
   */
  public String EventPriority() { int o = __offset(310); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EventPriorityAsByteBuffer() { return __vector_as_bytebuffer(310, 1); }
  public ByteBuffer EventPriorityInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 310, 1); }
  public String Hostname() { int o = __offset(312); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer HostnameAsByteBuffer() { return __vector_as_bytebuffer(312, 1); }
  public ByteBuffer HostnameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 312, 1); }
  /**
   * Offset 314 is slot 155. A string, unlike the byte-vector address fields above, so it is
   * returned already decoded.
   */
  public String DeviceIP() { int o = __offset(314); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceIPAsByteBuffer() { return __vector_as_bytebuffer(314, 1); }
  public ByteBuffer DeviceIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 314, 1); }
  /**
   * Offset 316 is slot 156. A byte vector; DeviceSerialNumber at 318 is a separate string.
   */
  public int DeviceUUID(int j) { int o = __offset(316); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int DeviceUUIDLength() { int o = __offset(316); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer DeviceUUIDAsByteBuffer() { return __vector_as_bytebuffer(316, 1); }
  public ByteBuffer DeviceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 316, 1); }
  public String DeviceSerialNumber() { int o = __offset(318); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceSerialNumberAsByteBuffer() { return __vector_as_bytebuffer(318, 1); }
  public ByteBuffer DeviceSerialNumberInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 318, 1); }
  /**
   * A 32-bit unsigned value. The five index accessors that follow read offsets 322 to 330 (slots
   * 159 to 163) the same way.
   */
  public long ApplicationRiskIndex() { int o = __offset(320); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long ApplicationProductivityIndex() { int o = __offset(322); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long ClientApplicationRiskIndex() { int o = __offset(324); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long ClientApplicationProductivityIndex() { int o = __offset(326); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long WebApplicationRiskIndex() { int o = __offset(328); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long WebApplicationProductivityIndex() { int o = __offset(330); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Offset 332 is slot 164. Continent names and codes take the six slots 164 to 169, and country
   * codes the three slots 170 to 172.
   */
  public String InitiatorContinent() { int o = __offset(332); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorContinentAsByteBuffer() { return __vector_as_bytebuffer(332, 1); }
  public ByteBuffer InitiatorContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 332, 1); }
  public String InitiatorContinentCode() { int o = __offset(334); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(334, 1); }
  public ByteBuffer InitiatorContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 334, 1); }
  public String ResponderContinent() { int o = __offset(336); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderContinentAsByteBuffer() { return __vector_as_bytebuffer(336, 1); }
  public ByteBuffer ResponderContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 336, 1); }
  public String ResponderContinentCode() { int o = __offset(338); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(338, 1); }
  public ByteBuffer ResponderContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 338, 1); }
  public String OriginalInitiatorContinent() { int o = __offset(340); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer OriginalInitiatorContinentAsByteBuffer() { return __vector_as_bytebuffer(340, 1); }
  public ByteBuffer OriginalInitiatorContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 340, 1); }
  public String OriginalInitiatorContinentCode() { int o = __offset(342); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer OriginalInitiatorContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(342, 1); }
  public ByteBuffer OriginalInitiatorContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 342, 1); }
  public String InitiatorCountryCode() { int o = __offset(344); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(344, 1); }
  public ByteBuffer InitiatorCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 344, 1); }
  public String ResponderCountryCode() { int o = __offset(346); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(346, 1); }
  public ByteBuffer ResponderCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 346, 1); }
  public String OriginalInitiatorCountryCode() { int o = __offset(348); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer OriginalInitiatorCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(348, 1); }
  public ByteBuffer OriginalInitiatorCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 348, 1); }
  /**
   * A 32-bit unsigned value at offset 350 (slot 173); ResponderIPStatus uses 352 (slot 174).
   */
  public long InitiatorIPStatus() { int o = __offset(350); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long ResponderIPStatus() { int o = __offset(352); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Offset 354 is slot 175. A string; EgressVRF at 356 is slot 176.
   */
  public String IngressVRF() { int o = __offset(354); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer IngressVRFAsByteBuffer() { return __vector_as_bytebuffer(354, 1); }
  public ByteBuffer IngressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 354, 1); }
  public String EgressVRF() { int o = __offset(356); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EgressVRFAsByteBuffer() { return __vector_as_bytebuffer(356, 1); }
  public ByteBuffer EgressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 356, 1); }
  /**
   * The last field, at offset 358 = 4 + 2 × 177, matching slot 177 in addMatchedRules and the 178
   * slots passed to startObject. In a buffer whose vtable stops before offset 358, __offset
   * returns 0 and this returns null.
   */
  public String MatchedRules(int j) { int o = __offset(358); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  /**
   * Counts string offsets in the vector, not characters; 0 covers both empty and absent.
   */
  public int MatchedRulesLength() { int o = __offset(358); return o != 0 ? __vector_len(o) : 0; }

  /**
   * Opens a table with room for slots 0 to 177. Every createString and create...Vector call for
   * this event must come earlier, because the builder rejects starting a string or vector while a
   * table is open. Adding a field means taking slot 178, reading offset 360, and raising this
   * count to 179.
   */
  public static void startConnectionEvent(FlatBufferBuilder builder) { builder.startObject(178); }
  /**
   * Stores an offset previously returned by builder.createString. Passing 0 equals the default and
   * is skipped, which leaves the field absent so that EventType() returns null.
   */
  public static void addEventType(FlatBufferBuilder builder, int EventTypeOffset) { builder.addOffset(0, EventTypeOffset, 0); }
  public static void addEventSubtype(FlatBufferBuilder builder, int EventSubtypeOffset) { builder.addOffset(1, EventSubtypeOffset, 0); }
  /**
   * Narrows the long to int, keeping the low 32 bits. 4294967295L is stored as the bit pattern of
   * −1 and reads back as 4294967295 through SensorID(). 4294967296L narrows to 0, equals the
   * default, and is not written at all.
   */
  public static void addSensorID(FlatBufferBuilder builder, long SensorID) { builder.addInt(2, (int)SensorID, (int)0L); }
  public static void addDevice(FlatBufferBuilder builder, int DeviceOffset) { builder.addOffset(3, DeviceOffset, 0); }
  public static void addIngressZoneUUID(FlatBufferBuilder builder, int IngressZoneUUIDOffset) { builder.addOffset(4, IngressZoneUUIDOffset, 0); }
  /**
   * Adds the bytes last to first because the builder fills its buffer from the end toward the
   * front. For example, data {1,2,3} is pushed as 3, 2, 1 and read back with IngressZoneUUID(0) =
   * 1. startVector(1, n, 1) sets a 1-byte element size, n elements and 1-byte alignment. Returns
   * the vector's offset for addIngressZoneUUID, and must run before startConnectionEvent.
   */
  public static int createIngressZoneUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * For callers that push elements themselves. numElems becomes the stored length, so exactly that
   * many bytes must follow via builder.addByte in reverse order, then builder.endVector() returns
   * the offset.
   */
  public static void startIngressZoneUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addIngressZone(FlatBufferBuilder builder, int IngressZoneOffset) { builder.addOffset(5, IngressZoneOffset, 0); }
  public static void addEgressZoneUUID(FlatBufferBuilder builder, int EgressZoneUUIDOffset) { builder.addOffset(6, EgressZoneUUIDOffset, 0); }
  public static int createEgressZoneUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startEgressZoneUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addEgressZone(FlatBufferBuilder builder, int EgressZoneOffset) { builder.addOffset(7, EgressZoneOffset, 0); }
  public static void addIngressInterfaceUUID(FlatBufferBuilder builder, int IngressInterfaceUUIDOffset) { builder.addOffset(8, IngressInterfaceUUIDOffset, 0); }
  public static int createIngressInterfaceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startIngressInterfaceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addIngressInterface(FlatBufferBuilder builder, int IngressInterfaceOffset) { builder.addOffset(9, IngressInterfaceOffset, 0); }
  public static void addEgressInterfaceUUID(FlatBufferBuilder builder, int EgressInterfaceUUIDOffset) { builder.addOffset(10, EgressInterfaceUUIDOffset, 0); }
  public static int createEgressInterfaceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startEgressInterfaceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addEgressInterface(FlatBufferBuilder builder, int EgressInterfaceOffset) { builder.addOffset(11, EgressInterfaceOffset, 0); }
  public static void addInitiatorIP(FlatBufferBuilder builder, int InitiatorIPOffset) { builder.addOffset(12, InitiatorIPOffset, 0); }
  public static int createInitiatorIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startInitiatorIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addResponderIP(FlatBufferBuilder builder, int ResponderIPOffset) { builder.addOffset(13, ResponderIPOffset, 0); }
  public static int createResponderIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startResponderIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addOriginalInitiatorIP(FlatBufferBuilder builder, int OriginalInitiatorIPOffset) { builder.addOffset(14, OriginalInitiatorIPOffset, 0); }
  public static int createOriginalInitiatorIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startOriginalInitiatorIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addFirewallPolicyUUID(FlatBufferBuilder builder, int FirewallPolicyUUIDOffset) { builder.addOffset(15, FirewallPolicyUUIDOffset, 0); }
  public static int createFirewallPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startFirewallPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addFirewallPolicy(FlatBufferBuilder builder, int FirewallPolicyOffset) { builder.addOffset(16, FirewallPolicyOffset, 0); }
  /**
   * Slot 17 is the writer side of FirewallRuleID at offset 38. The long parameter is narrowed by
   * the cast, so only values from 0 to 4294967295 read back unchanged.
   */
  public static void addFirewallRuleID(FlatBufferBuilder builder, long FirewallRuleID) { builder.addInt(17, (int)FirewallRuleID, (int)0L); }
  public static void addFirewallRule(FlatBufferBuilder builder, int FirewallRuleOffset) { builder.addOffset(18, FirewallRuleOffset, 0); }
  public static void addPrefilterPolicy(FlatBufferBuilder builder, int PrefilterPolicyOffset) { builder.addOffset(19, PrefilterPolicyOffset, 0); }
  public static void addTunnelRuleID(FlatBufferBuilder builder, long TunnelRuleID) { builder.addInt(20, (int)TunnelRuleID, (int)0L); }
  public static void addTunnelRule(FlatBufferBuilder builder, int TunnelRuleOffset) { builder.addOffset(21, TunnelRuleOffset, 0); }
  /**
   * Narrows the int to a short, keeping 16 bits. 40000 is stored as −25536, and ACRuleActionID()
   * masks it back to 40000; 65536 and above lose their high bits.
   */
  public static void addACRuleActionID(FlatBufferBuilder builder, int ACRuleActionID) { builder.addShort(22, (short)ACRuleActionID, (short)0); }
  public static void addACRuleAction(FlatBufferBuilder builder, int ACRuleActionOffset) { builder.addOffset(23, ACRuleActionOffset, 0); }
  public static void addACRuleReasonID(FlatBufferBuilder builder, long ACRuleReasonID) { builder.addInt(24, (int)ACRuleReasonID, (int)0L); }
  public static void addACRuleReason(FlatBufferBuilder builder, int ACRuleReasonOffset) { builder.addOffset(25, ACRuleReasonOffset, 0); }
  /**
   * Slot 26 matches offset 56 in InitiatorPort. Because 0 is the default, a port of 0 is never
   * written, and the reader returns 0 for the absent field.
   */
  public static void addInitiatorPort(FlatBufferBuilder builder, int InitiatorPort) { builder.addShort(26, (short)InitiatorPort, (short)0); }
  public static void addResponderPort(FlatBufferBuilder builder, int ResponderPort) { builder.addShort(27, (short)ResponderPort, (short)0); }
  public static void addICMPTypeID(FlatBufferBuilder builder, int ICMPTypeID) { builder.addShort(28, (short)ICMPTypeID, (short)0); }
  public static void addICMPType(FlatBufferBuilder builder, int ICMPTypeOffset) { builder.addOffset(29, ICMPTypeOffset, 0); }
  public static void addICMPCodeID(FlatBufferBuilder builder, int ICMPCodeID) { builder.addShort(30, (short)ICMPCodeID, (short)0); }
  public static void addICMPCode(FlatBufferBuilder builder, int ICMPCodeOffset) { builder.addOffset(31, ICMPCodeOffset, 0); }
  public static void addTCPFlags(FlatBufferBuilder builder, int TCPFlags) { builder.addShort(32, (short)TCPFlags, (short)0); }
  /**
   * Narrowed to one byte: 255 is stored as −1 and read back as 255, while 256 becomes 0 and is
   * then skipped as the default.
   */
  public static void addProtocolID(FlatBufferBuilder builder, int ProtocolID) { builder.addByte(33, (byte)ProtocolID, (byte)0); }
  public static void addProtocol(FlatBufferBuilder builder, int ProtocolOffset) { builder.addOffset(34, ProtocolOffset, 0); }
  public static void addNetflowSourceIP(FlatBufferBuilder builder, int NetflowSourceIPOffset) { builder.addOffset(35, NetflowSourceIPOffset, 0); }
  public static int createNetflowSourceIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startNetflowSourceIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addInstanceID(FlatBufferBuilder builder, int InstanceID) { builder.addShort(36, (short)InstanceID, (short)0); }
  public static void addConnectionID(FlatBufferBuilder builder, int ConnectionID) { builder.addShort(37, (short)ConnectionID, (short)0); }
  public static void addFirstPacketSecond(FlatBufferBuilder builder, long FirstPacketSecond) { builder.addInt(38, (int)FirstPacketSecond, (int)0L); }
  public static void addLastPacketSecond(FlatBufferBuilder builder, long LastPacketSecond) { builder.addInt(39, (int)LastPacketSecond, (int)0L); }
  public static void addEventSecond(FlatBufferBuilder builder, long EventSecond) { builder.addInt(40, (int)EventSecond, (int)0L); }
  public static void addConnectionDuration(FlatBufferBuilder builder, long ConnectionDuration) { builder.addInt(41, (int)ConnectionDuration, (int)0L); }
  /**
   * Written as a full 64-bit value with no cast. 0 is skipped as the default, so a zero count
   * leaves the field absent, which InitiatorPackets() also reports as 0.
   */
  public static void addInitiatorPackets(FlatBufferBuilder builder, long InitiatorPackets) { builder.addLong(42, InitiatorPackets, 0L); }
  public static void addResponderPackets(FlatBufferBuilder builder, long ResponderPackets) { builder.addLong(43, ResponderPackets, 0L); }
  public static void addInitiatorBytes(FlatBufferBuilder builder, long InitiatorBytes) { builder.addLong(44, InitiatorBytes, 0L); }
  public static void addResponderBytes(FlatBufferBuilder builder, long ResponderBytes) { builder.addLong(45, ResponderBytes, 0L); }
  public static void addInitiatorPacketsDropped(FlatBufferBuilder builder, long InitiatorPacketsDropped) { builder.addLong(46, InitiatorPacketsDropped, 0L); }
  public static void addResponderPacketsDropped(FlatBufferBuilder builder, long ResponderPacketsDropped) { builder.addLong(47, ResponderPacketsDropped, 0L); }
  public static void addInitiatorBytesDropped(FlatBufferBuilder builder, long InitiatorBytesDropped) { builder.addLong(48, InitiatorBytesDropped, 0L); }
  public static void addResponderBytesDropped(FlatBufferBuilder builder, long ResponderBytesDropped) { builder.addLong(49, ResponderBytesDropped, 0L); }
  /**
   * Slot 50 matches offset 104. It takes an offset from createString, not the string itself.
   */
  public static void addQOSPolicy(FlatBufferBuilder builder, int QOSPolicyOffset) { builder.addOffset(50, QOSPolicyOffset, 0); }
  public static void addQOSAppliedInterfaceUUID(FlatBufferBuilder builder, int QOSAppliedInterfaceUUIDOffset) { builder.addOffset(51, QOSAppliedInterfaceUUIDOffset, 0); }
  public static int createQOSAppliedInterfaceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startQOSAppliedInterfaceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addQOSAppliedInterface(FlatBufferBuilder builder, int QOSAppliedInterfaceOffset) { builder.addOffset(52, QOSAppliedInterfaceOffset, 0); }
  public static void addQOSRuleID(FlatBufferBuilder builder, long QOSRuleID) { builder.addInt(53, (int)QOSRuleID, (int)0L); }
  public static void addQOSRule(FlatBufferBuilder builder, int QOSRuleOffset) { builder.addOffset(54, QOSRuleOffset, 0); }
  public static void addUserID(FlatBufferBuilder builder, long UserID) { builder.addInt(55, (int)UserID, (int)0L); }
  public static void addUserName(FlatBufferBuilder builder, int UserNameOffset) { builder.addOffset(56, UserNameOffset, 0); }
  public static void addApplicationID(FlatBufferBuilder builder, long ApplicationID) { builder.addInt(57, (int)ApplicationID, (int)0L); }
  public static void addApplication(FlatBufferBuilder builder, int ApplicationOffset) { builder.addOffset(58, ApplicationOffset, 0); }
  public static void addURLCategoryID(FlatBufferBuilder builder, long URLCategoryID) { builder.addInt(59, (int)URLCategoryID, (int)0L); }
  public static void addURLCategory(FlatBufferBuilder builder, int URLCategoryOffset) { builder.addOffset(60, URLCategoryOffset, 0); }
  public static void addURLReputationScore(FlatBufferBuilder builder, long URLReputationScore) { builder.addInt(61, (int)URLReputationScore, (int)0L); }
  public static void addURLReputation(FlatBufferBuilder builder, int URLReputationOffset) { builder.addOffset(62, URLReputationOffset, 0); }
  public static void addClientApplicationID(FlatBufferBuilder builder, long ClientApplicationID) { builder.addInt(63, (int)ClientApplicationID, (int)0L); }
  public static void addClientApplication(FlatBufferBuilder builder, int ClientApplicationOffset) { builder.addOffset(64, ClientApplicationOffset, 0); }
  public static void addWebApplicationID(FlatBufferBuilder builder, long WebApplicationID) { builder.addInt(65, (int)WebApplicationID, (int)0L); }
  public static void addWebApplication(FlatBufferBuilder builder, int WebApplicationOffset) { builder.addOffset(66, WebApplicationOffset, 0); }
  public static void addURL(FlatBufferBuilder builder, int URLOffset) { builder.addOffset(67, URLOffset, 0); }
  public static void addNetBIOSDomain(FlatBufferBuilder builder, int NetBIOSDomainOffset) { builder.addOffset(68, NetBIOSDomainOffset, 0); }
  public static void addClientApplicationVersion(FlatBufferBuilder builder, int ClientApplicationVersionOffset) { builder.addOffset(69, ClientApplicationVersionOffset, 0); }
  /**
   * Takes the offset returned by createMonitorRuleIDVector, not the IDs themselves.
   */
  public static void addMonitorRuleID(FlatBufferBuilder builder, int MonitorRuleIDOffset) { builder.addOffset(70, MonitorRuleIDOffset, 0); }
  /**
   * Each int occupies 4 bytes with 4-byte alignment. The reader masks elements as unsigned, so an
   * int −1 here reads back as 4294967295 through MonitorRuleID(j). The reverse loop keeps index
   * order, as with the byte vectors.
   */
  public static int createMonitorRuleIDVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startMonitorRuleIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  /**
   * Expects the offset of a vector of string offsets, built by createMonitorRuleVector.
   */
  public static void addMonitorRule(FlatBufferBuilder builder, int MonitorRuleOffset) { builder.addOffset(71, MonitorRuleOffset, 0); }
  /**
   * data holds offsets returned by builder.createString, all created before this vector starts,
   * since creating a string inside an open vector is rejected. addOffset turns each builder offset
   * into the relative form that MonitorRule(j) follows.
   */
  public static int createMonitorRuleVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this call, each string offset must be pushed with builder.addOffset in reverse order
   * before builder.endVector(). Pushing raw ints with addInt would store values that the reader
   * then follows as if they were offsets.
   */
  public static void startMonitorRuleVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  /**
   * Slot 72 is a one-byte field. The cast keeps the low 8 bits, and SIDirectionID() returns them
   * as 0–255.
   */
  public static void addSIDirectionID(FlatBufferBuilder builder, int SIDirectionID) { builder.addByte(72, (byte)SIDirectionID, (byte)0); }
  public static void addSIDirection(FlatBufferBuilder builder, int SIDirectionOffset) { builder.addOffset(73, SIDirectionOffset, 0); }
  /**
   * Slot 74 mirrors offset 152; the same one-byte narrowing as addSIDirectionID applies.
   */
  public static void addSILayer(FlatBufferBuilder builder, int SILayer) { builder.addByte(74, (byte)SILayer, (byte)0); }
  public static void addFileCount(FlatBufferBuilder builder, int FileCount) { builder.addShort(75, (short)FileCount, (short)0); }
  public static void addIntrusionCount(FlatBufferBuilder builder, int IntrusionCount) { builder.addShort(76, (short)IntrusionCount, (short)0); }
  public static void addInitiatorCountryID(FlatBufferBuilder builder, int InitiatorCountryID) { builder.addShort(77, (short)InitiatorCountryID, (short)0); }
  public static void addInitiatorCountry(FlatBufferBuilder builder, int InitiatorCountryOffset) { builder.addOffset(78, InitiatorCountryOffset, 0); }
  public static void addResponderCountryID(FlatBufferBuilder builder, int ResponderCountryID) { builder.addShort(79, (short)ResponderCountryID, (short)0); }
  public static void addResponderCountry(FlatBufferBuilder builder, int ResponderCountryOffset) { builder.addOffset(80, ResponderCountryOffset, 0); }
  public static void addOriginalInitiatorCountryID(FlatBufferBuilder builder, int OriginalInitiatorCountryID) { builder.addShort(81, (short)OriginalInitiatorCountryID, (short)0); }
  public static void addOriginalInitiatorCountry(FlatBufferBuilder builder, int OriginalInitiatorCountryOffset) { builder.addOffset(82, OriginalInitiatorCountryOffset, 0); }
  public static void addIOCCount(FlatBufferBuilder builder, int IOCCount) { builder.addShort(83, (short)IOCCount, (short)0); }
  public static void addNetflowSourceAS(FlatBufferBuilder builder, long NetflowSourceAS) { builder.addInt(84, (int)NetflowSourceAS, (int)0L); }
  public static void addNetflowDestinationAS(FlatBufferBuilder builder, long NetflowDestinationAS) { builder.addInt(85, (int)NetflowDestinationAS, (int)0L); }
  public static void addNetflowSNMPIn(FlatBufferBuilder builder, int NetflowSNMPIn) { builder.addShort(86, (short)NetflowSNMPIn, (short)0); }
  public static void addNetflowSNMPOut(FlatBufferBuilder builder, int NetflowSNMPOut) { builder.addShort(87, (short)NetflowSNMPOut, (short)0); }
  public static void addNetflowSourceTOS(FlatBufferBuilder builder, int NetflowSourceTOS) { builder.addByte(88, (byte)NetflowSourceTOS, (byte)0); }
  public static void addNetflowDestinationTOS(FlatBufferBuilder builder, int NetflowDestinationTOS) { builder.addByte(89, (byte)NetflowDestinationTOS, (byte)0); }
  public static void addNetflowSourceMask(FlatBufferBuilder builder, int NetflowSourceMask) { builder.addByte(90, (byte)NetflowSourceMask, (byte)0); }
  public static void addNetflowDestinationMask(FlatBufferBuilder builder, int NetflowDestinationMask) { builder.addByte(91, (byte)NetflowDestinationMask, (byte)0); }
  public static void addContextUUID(FlatBufferBuilder builder, int ContextUUIDOffset) { builder.addOffset(92, ContextUUIDOffset, 0); }
  public static int createContextUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startContextUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addContext(FlatBufferBuilder builder, int ContextOffset) { builder.addOffset(93, ContextOffset, 0); }
  /**
   * Slot 94 is a 16-bit field. The cast drops bits above 65535, and VLANID() masks the rest back
   * to 0–65535.
   */
  public static void addVLANID(FlatBufferBuilder builder, int VLANID) { builder.addShort(94, (short)VLANID, (short)0); }
  public static void addReferencedHost(FlatBufferBuilder builder, int ReferencedHostOffset) { builder.addOffset(95, ReferencedHostOffset, 0); }
  public static void addUserAgent(FlatBufferBuilder builder, int UserAgentOffset) { builder.addOffset(96, UserAgentOffset, 0); }
  public static void addHTTPReferer(FlatBufferBuilder builder, int HTTPRefererOffset) { builder.addOffset(97, HTTPRefererOffset, 0); }
  public static void addSSLCertFingerprint(FlatBufferBuilder builder, int SSLCertFingerprintOffset) { builder.addOffset(98, SSLCertFingerprintOffset, 0); }
  public static int createSSLCertFingerprintVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startSSLCertFingerprintVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addSSLCert(FlatBufferBuilder builder, int SSLCertOffset) { builder.addOffset(99, SSLCertOffset, 0); }
  public static void addSSLPolicyUUID(FlatBufferBuilder builder, int SSLPolicyUUIDOffset) { builder.addOffset(100, SSLPolicyUUIDOffset, 0); }
  public static int createSSLPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startSSLPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addSSLPolicy(FlatBufferBuilder builder, int SSLPolicyOffset) { builder.addOffset(101, SSLPolicyOffset, 0); }
  public static void addSSLRuleID(FlatBufferBuilder builder, long SSLRuleID) { builder.addInt(102, (int)SSLRuleID, (int)0L); }
  public static void addSSLRule(FlatBufferBuilder builder, int SSLRuleOffset) { builder.addOffset(103, SSLRuleOffset, 0); }
  public static void addSSLCipherSuiteID(FlatBufferBuilder builder, int SSLCipherSuiteID) { builder.addShort(104, (short)SSLCipherSuiteID, (short)0); }
  public static void addSSLCipherSuite(FlatBufferBuilder builder, int SSLCipherSuiteOffset) { builder.addOffset(105, SSLCipherSuiteOffset, 0); }
  /**
   * Slot 106, one byte. Only values from 0 to 255 read back unchanged through SSLVersionID().
   */
  public static void addSSLVersionID(FlatBufferBuilder builder, int SSLVersionID) { builder.addByte(106, (byte)SSLVersionID, (byte)0); }
  public static void addSSLVersion(FlatBufferBuilder builder, int SSLVersionOffset) { builder.addOffset(107, SSLVersionOffset, 0); }
  public static void addSSLServerCertStatusID(FlatBufferBuilder builder, long SSLServerCertStatusID) { builder.addInt(108, (int)SSLServerCertStatusID, (int)0L); }
  public static void addSSLServerCertStatus(FlatBufferBuilder builder, int SSLServerCertStatusOffset) { builder.addOffset(109, SSLServerCertStatusOffset, 0); }
  public static void addSSLActualActionID(FlatBufferBuilder builder, int SSLActualActionID) { builder.addShort(110, (short)SSLActualActionID, (short)0); }
  public static void addSSLActualAction(FlatBufferBuilder builder, int SSLActualActionOffset) { builder.addOffset(111, SSLActualActionOffset, 0); }
  public static void addSSLExpectedActionID(FlatBufferBuilder builder, int SSLExpectedActionID) { builder.addShort(112, (short)SSLExpectedActionID, (short)0); }
  public static void addSSLExpectedAction(FlatBufferBuilder builder, int SSLExpectedActionOffset) { builder.addOffset(113, SSLExpectedActionOffset, 0); }
  public static void addSSLFlowStatusID(FlatBufferBuilder builder, long SSLFlowStatusID) { builder.addInt(114, (int)SSLFlowStatusID, (int)0L); }
  public static void addSSLFlowStatus(FlatBufferBuilder builder, int SSLFlowStatusOffset) { builder.addOffset(115, SSLFlowStatusOffset, 0); }
  public static void addSSLFlowErrorID(FlatBufferBuilder builder, long SSLFlowErrorID) { builder.addInt(116, (int)SSLFlowErrorID, (int)0L); }
  public static void addSSLFlowError(FlatBufferBuilder builder, int SSLFlowErrorOffset) { builder.addOffset(117, SSLFlowErrorOffset, 0); }
  public static void addSSLFlowMessagesID(FlatBufferBuilder builder, long SSLFlowMessagesID) { builder.addInt(118, (int)SSLFlowMessagesID, (int)0L); }
  public static void addSSLFlowMessages(FlatBufferBuilder builder, int SSLFlowMessagesOffset) { builder.addOffset(119, SSLFlowMessagesOffset, 0); }
  /**
   * Writes eight bytes with addLong, unlike the other ID adders, which narrow to int or short. The
   * reader uses getLong at offset 244, so both sides agree on width.
   */
  public static void addSSLFlowFlagsID(FlatBufferBuilder builder, long SSLFlowFlagsID) { builder.addLong(120, SSLFlowFlagsID, 0L); }
  public static void addSSLFlowFlags(FlatBufferBuilder builder, int SSLFlowFlagsOffset) { builder.addOffset(121, SSLFlowFlagsOffset, 0); }
  public static void addSSLServer(FlatBufferBuilder builder, int SSLServerOffset) { builder.addOffset(122, SSLServerOffset, 0); }
  public static void addSSLURLCategoryID(FlatBufferBuilder builder, long SSLURLCategoryID) { builder.addInt(123, (int)SSLURLCategoryID, (int)0L); }
  public static void addSSLURLCategory(FlatBufferBuilder builder, int SSLURLCategoryOffset) { builder.addOffset(124, SSLURLCategoryOffset, 0); }
  public static void addSSLSessionID(FlatBufferBuilder builder, int SSLSessionIDOffset) { builder.addOffset(125, SSLSessionIDOffset, 0); }
  public static int createSSLSessionIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startSSLSessionIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addSSLTicketID(FlatBufferBuilder builder, int SSLTicketIDOffset) { builder.addOffset(126, SSLTicketIDOffset, 0); }
  public static int createSSLTicketIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startSSLTicketIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addNAPPolicyUUID(FlatBufferBuilder builder, int NAPPolicyUUIDOffset) { builder.addOffset(127, NAPPolicyUUIDOffset, 0); }
  public static int createNAPPolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startNAPPolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addNAPPolicy(FlatBufferBuilder builder, int NAPPolicyOffset) { builder.addOffset(128, NAPPolicyOffset, 0); }
  public static void addEndpointProfileID(FlatBufferBuilder builder, long EndpointProfileID) { builder.addInt(129, (int)EndpointProfileID, (int)0L); }
  public static void addEndpointProfile(FlatBufferBuilder builder, int EndpointProfileOffset) { builder.addOffset(130, EndpointProfileOffset, 0); }
  public static void addSecurityGroupID(FlatBufferBuilder builder, long SecurityGroupID) { builder.addInt(131, (int)SecurityGroupID, (int)0L); }
  public static void addSecurityGroup(FlatBufferBuilder builder, int SecurityGroupOffset) { builder.addOffset(132, SecurityGroupOffset, 0); }
  public static void addUserLocationIP(FlatBufferBuilder builder, int UserLocationIPOffset) { builder.addOffset(133, UserLocationIPOffset, 0); }
  public static int createUserLocationIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startUserLocationIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Takes and stores a plain int with no widening or narrowing. The matching reader,
   * HTTPResponse(), returns it signed.
   */
  public static void addHTTPResponse(FlatBufferBuilder builder, int HTTPResponse) { builder.addInt(134, HTTPResponse, 0); }
  public static void addDNSQuery(FlatBufferBuilder builder, int DNSQueryOffset) { builder.addOffset(135, DNSQueryOffset, 0); }
  public static void addDNSRecordTypeID(FlatBufferBuilder builder, int DNSRecordTypeID) { builder.addShort(136, (short)DNSRecordTypeID, (short)0); }
  public static void addDNSRecordType(FlatBufferBuilder builder, int DNSRecordTypeOffset) { builder.addOffset(137, DNSRecordTypeOffset, 0); }
  public static void addDNSResponseTypeID(FlatBufferBuilder builder, int DNSResponseTypeID) { builder.addShort(138, (short)DNSResponseTypeID, (short)0); }
  public static void addDNSResponseType(FlatBufferBuilder builder, int DNSResponseTypeOffset) { builder.addOffset(139, DNSResponseTypeOffset, 0); }
  /**
   * Slot 140 matches offset 284. The long parameter is narrowed like the other 32-bit unsigned
   * fields.
   */
  public static void addDNSTTL(FlatBufferBuilder builder, long DNSTTL) { builder.addInt(140, (int)DNSTTL, (int)0L); }
  public static void addDNSSinkholeUUID(FlatBufferBuilder builder, int DNSSinkholeUUIDOffset) { builder.addOffset(141, DNSSinkholeUUIDOffset, 0); }
  public static int createDNSSinkholeUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startDNSSinkholeUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addDNSSinkhole(FlatBufferBuilder builder, int DNSSinkholeOffset) { builder.addOffset(142, DNSSinkholeOffset, 0); }
  public static void addSICategoryID(FlatBufferBuilder builder, int SICategoryIDOffset) { builder.addOffset(143, SICategoryIDOffset, 0); }
  /**
   * The ints are stored with the same layout as createMonitorRuleIDVector and are read as unsigned
   * by SICategoryID(j). Its offset goes to addSICategoryID at slot 143.
   */
  public static int createSICategoryIDVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startSICategoryIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addSICategory(FlatBufferBuilder builder, int SICategoryOffset) { builder.addOffset(144, SICategoryOffset, 0); }
  /**
   * The order of data is the order that SICategory(j) returns. Every element must be a string
   * offset created before this vector starts, and the result goes to addSICategory at slot 144.
   */
  public static int createSICategoryVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startSICategoryVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addIPReputationSICategory(FlatBufferBuilder builder, int IPReputationSICategoryOffset) { builder.addOffset(145, IPReputationSICategoryOffset, 0); }
  public static void addDNSSICategory(FlatBufferBuilder builder, int DNSSICategoryOffset) { builder.addOffset(146, DNSSICategoryOffset, 0); }
  public static void addURLSICategory(FlatBufferBuilder builder, int URLSICategoryOffset) { builder.addOffset(147, URLSICategoryOffset, 0); }
  public static void addTIDCategoryID(FlatBufferBuilder builder, long TIDCategoryID) { builder.addInt(148, (int)TIDCategoryID, (int)0L); }
  public static void addSourceSecurityGroupTag(FlatBufferBuilder builder, long SourceSecurityGroupTag) { builder.addInt(149, (int)SourceSecurityGroupTag, (int)0L); }
  public static void addDestinationSecurityGroupTag(FlatBufferBuilder builder, long DestinationSecurityGroupTag) { builder.addInt(150, (int)DestinationSecurityGroupTag, (int)0L); }
  public static void addSourceSecurityGroup(FlatBufferBuilder builder, int SourceSecurityGroupOffset) { builder.addOffset(151, SourceSecurityGroupOffset, 0); }
  public static void addDestinationSecurityGroup(FlatBufferBuilder builder, int DestinationSecurityGroupOffset) { builder.addOffset(152, DestinationSecurityGroupOffset, 0); }
  public static void addEventPriority(FlatBufferBuilder builder, int EventPriorityOffset) { builder.addOffset(153, EventPriorityOffset, 0); }
  public static void addHostname(FlatBufferBuilder builder, int HostnameOffset) { builder.addOffset(154, HostnameOffset, 0); }
  public static void addDeviceIP(FlatBufferBuilder builder, int DeviceIPOffset) { builder.addOffset(155, DeviceIPOffset, 0); }
  public static void addDeviceUUID(FlatBufferBuilder builder, int DeviceUUIDOffset) { builder.addOffset(156, DeviceUUIDOffset, 0); }
  public static int createDeviceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startDeviceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addDeviceSerialNumber(FlatBufferBuilder builder, int DeviceSerialNumberOffset) { builder.addOffset(157, DeviceSerialNumberOffset, 0); }
  public static void addApplicationRiskIndex(FlatBufferBuilder builder, long ApplicationRiskIndex) { builder.addInt(158, (int)ApplicationRiskIndex, (int)0L); }
  public static void addApplicationProductivityIndex(FlatBufferBuilder builder, long ApplicationProductivityIndex) { builder.addInt(159, (int)ApplicationProductivityIndex, (int)0L); }
  public static void addClientApplicationRiskIndex(FlatBufferBuilder builder, long ClientApplicationRiskIndex) { builder.addInt(160, (int)ClientApplicationRiskIndex, (int)0L); }
  public static void addClientApplicationProductivityIndex(FlatBufferBuilder builder, long ClientApplicationProductivityIndex) { builder.addInt(161, (int)ClientApplicationProductivityIndex, (int)0L); }
  public static void addWebApplicationRiskIndex(FlatBufferBuilder builder, long WebApplicationRiskIndex) { builder.addInt(162, (int)WebApplicationRiskIndex, (int)0L); }
  public static void addWebApplicationProductivityIndex(FlatBufferBuilder builder, long WebApplicationProductivityIndex) { builder.addInt(163, (int)WebApplicationProductivityIndex, (int)0L); }
  public static void addInitiatorContinent(FlatBufferBuilder builder, int InitiatorContinentOffset) { builder.addOffset(164, InitiatorContinentOffset, 0); }
  public static void addInitiatorContinentCode(FlatBufferBuilder builder, int InitiatorContinentCodeOffset) { builder.addOffset(165, InitiatorContinentCodeOffset, 0); }
  public static void addResponderContinent(FlatBufferBuilder builder, int ResponderContinentOffset) { builder.addOffset(166, ResponderContinentOffset, 0); }
  public static void addResponderContinentCode(FlatBufferBuilder builder, int ResponderContinentCodeOffset) { builder.addOffset(167, ResponderContinentCodeOffset, 0); }
  public static void addOriginalInitiatorContinent(FlatBufferBuilder builder, int OriginalInitiatorContinentOffset) { builder.addOffset(168, OriginalInitiatorContinentOffset, 0); }
  public static void addOriginalInitiatorContinentCode(FlatBufferBuilder builder, int OriginalInitiatorContinentCodeOffset) { builder.addOffset(169, OriginalInitiatorContinentCodeOffset, 0); }
  public static void addInitiatorCountryCode(FlatBufferBuilder builder, int InitiatorCountryCodeOffset) { builder.addOffset(170, InitiatorCountryCodeOffset, 0); }
  public static void addResponderCountryCode(FlatBufferBuilder builder, int ResponderCountryCodeOffset) { builder.addOffset(171, ResponderCountryCodeOffset, 0); }
  public static void addOriginalInitiatorCountryCode(FlatBufferBuilder builder, int OriginalInitiatorCountryCodeOffset) { builder.addOffset(172, OriginalInitiatorCountryCodeOffset, 0); }
  public static void addInitiatorIPStatus(FlatBufferBuilder builder, long InitiatorIPStatus) { builder.addInt(173, (int)InitiatorIPStatus, (int)0L); }
  public static void addResponderIPStatus(FlatBufferBuilder builder, long ResponderIPStatus) { builder.addInt(174, (int)ResponderIPStatus, (int)0L); }
  public static void addIngressVRF(FlatBufferBuilder builder, int IngressVRFOffset) { builder.addOffset(175, IngressVRFOffset, 0); }
  public static void addEgressVRF(FlatBufferBuilder builder, int EgressVRFOffset) { builder.addOffset(176, EgressVRFOffset, 0); }
  /**
   * Slot 177, the highest slot used, and the reason startConnectionEvent reserves 178 entries.
   */
  public static void addMatchedRules(FlatBufferBuilder builder, int MatchedRulesOffset) { builder.addOffset(177, MatchedRulesOffset, 0); }
  /**
   * Builds the vector of string offsets for MatchedRules in the same way as the other string
   * vectors. An empty data array yields a vector of length 0, which MatchedRulesLength() reports
   * as 0 while MatchedRules(j) then has no valid index.
   */
  public static int createMatchedRulesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this call, push numElems string offsets with builder.addOffset in reverse order, then
   * call builder.endVector().
   */
  public static void startMatchedRulesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  /**
   * Closes the table opened by startConnectionEvent. The builder writes its vtable, reusing an
   * identical earlier one when it finds one, and returns the table's offset. No field is checked
   * as required, so an event with no fields added still ends, and every accessor then returns its
   * default.
   */
  public static int endConnectionEvent(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset and the CONN identifier in front of the finished data. The resulting
   * bytes, taken from their start, are accepted by getRootAsConnectionEvent and by
   * ConnectionEventBufferHasIdentifier.
   */
  public static void finishConnectionEventBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "CONN"); }
  /**
   * Like the plain finish, but adds a 4-byte length before the root offset. A reader must advance
   * the position past those 4 bytes before getRootAsConnectionEvent, which otherwise takes the
   * length for the root offset. The length lets a reader of consecutive events find where each one
   * ends.
   */
  public static void finishSizePrefixedConnectionEventBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset, "CONN"); }
}
