/*
 * Reads and writes one FlatBuffers table of file-event fields, with 79 slots and the file
 * identifier FILE. Reading starts at getRootAsFileEvent, which binds an instance to a table
 * position in a ByteBuffer. Each getter then looks up its slot in the table's vtable and reads the
 * value in place, returning 0, null or length 0 when the slot is absent. Writing runs on a
 * FlatBufferBuilder: strings and vectors are created first, then createFileEvent, or
 * startFileEvent with add calls and endFileEvent, builds the table, and a finish method writes the
 * root offset and identifier. Each getter's vtable offset equals 4 plus twice the slot index its
 * add method uses, so the two halves must change together.
 */
package com.cisco.sensor.event.parse;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds no state beyond the buffer and table start inherited from Table, so one instance can be
 * re-pointed at successive events with __assign instead of allocating a new accessor per read.
 */
@SuppressWarnings("unused")
public final class FileEvent extends Table {
  /**
   * Allocates a fresh accessor on every call; when reading many buffers in a loop, the
   * two-argument form lets one instance be reused.
   */
  public static FileEvent getRootAsFileEvent(ByteBuffer _bb) { return getRootAsFileEvent(_bb, new FileEvent()); }
  /**
   * Sets the caller's buffer to little-endian, the byte order FlatBuffers data uses, so the
   * buffer's order stays changed after the call. The four bytes at the buffer's position hold the
   * root offset relative to that position: for position 0 and a stored value of 12, the table
   * starts at byte 12. The position itself is not moved, so a size-prefixed buffer must first be
   * advanced past its four-byte length, or that length would be read as the root offset.
   */
  public static FileEvent getRootAsFileEvent(ByteBuffer _bb, FileEvent obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * Compares the four identifier bytes that follow the root offset with FILE, the same tag both
   * finish methods write. A buffer finished without an identifier, or with a size prefix still in
   * front, is compared at the wrong bytes.
   */
  public static boolean FileEventBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "FILE"); }
  /**
   * bb_pos is the absolute index of the table in bb, and every getter adds its field offset to it,
   * so it must point at the table start and not at the root offset.
   */
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  /**
   * Returns this so reads can chain, as in getRootAsFileEvent(buf, reused).EventID(). Only
   * references are stored, so each later call reads whatever bb holds at that moment.
   */
  public FileEvent __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Every getter first asks __offset for its slot's vtable entry. A result of 0 means the field
   * was never written, because it was left out or given its default, and here that yields null.
   * Otherwise __string follows the stored relative offset to a length-prefixed UTF-8 string and
   * decodes a new String on each call, so a caller reading the same field repeatedly may want to
   * keep the result.
   */
  public String EventType() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the string's raw bytes as a view onto the underlying buffer, with element size 1 and
   * no decoding; a missing field gives null rather than an empty buffer.
   */
  public ByteBuffer EventTypeAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  /**
   * Gives the same bytes as the AsByteBuffer form, but positions them into the buffer the caller
   * passes, which avoids allocating a new view on each call.
   */
  public ByteBuffer EventTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Vtable offset 6 is slot 1, the index addEventSubtype writes. A string getter returns non-null
   * only when a nonzero offset was passed to the matching add method.
   */
  public String EventSubtype() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EventSubtypeAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer EventSubtypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * The slot holds an unsigned 32-bit value. Widening to long and masking with 0xFFFFFFFFL keeps
   * the top bit from turning the result negative, so stored bytes FF FF FF FF read back as
   * 4294967295 instead of -1. An absent slot reads as 0, the same as a stored 0.
   */
  public long SensorID() { int o = __offset(8); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Offset 10 maps to slot 3 (addDevice), with SensorID at slot 2 in between. Offsets rise by two
   * per slot whether the field is a scalar, a string or a vector.
   */
  public String Device() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer DeviceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * EventID and EventSecond use the same unsigned 32-bit read as SensorID, from slots 4 and 5.
   */
  public long EventID() { int o = __offset(12); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long EventSecond() { int o = __offset(14); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Unsigned 16-bit read: a stored short of -1 masks with 0xFFFF to 65535, so the full range 0 to
   * 65535 comes back as a non-negative int.
   */
  public int InstanceID() { int o = __offset(16); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public int ConnectionID() { int o = __offset(18); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public long FirstPacketSecond() { int o = __offset(20); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  /**
   * Reads byte j of the vector at slot 9 as a value from 0 to 255. __vector(o) gives the first
   * element after the vector's length word, and j is scaled by the one-byte element size. j is not
   * compared with InitiatorIPLength here, so callers keep it below that length. When the field is
   * absent, every j returns 0.
   */
  public int InitiatorIP(int j) { int o = __offset(22); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Counts the elements from the vector's length prefix, or returns 0 when the field was never
   * written; a vector built from a 16-byte array returns 16.
   */
  public int InitiatorIPLength() { int o = __offset(22); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer InitiatorIPAsByteBuffer() { return __vector_as_bytebuffer(22, 1); }
  public ByteBuffer InitiatorIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 22, 1); }
  /**
   * Responder address bytes live in their own vector at slot 10, independent of InitiatorIP.
   * Either can be absent while the other is present, and the Length getter of the missing one then
   * reports 0.
   */
  public int ResponderIP(int j) { int o = __offset(24); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int ResponderIPLength() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer ResponderIPAsByteBuffer() { return __vector_as_bytebuffer(24, 1); }
  public ByteBuffer ResponderIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 24, 1); }
  /**
   * Reads a single unsigned byte: a stored -1 reads as 255. Values above 255 cannot be
   * represented, because addSHADispositionID keeps only the low eight bits.
   */
  public int SHADispositionID() { int o = __offset(26); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String SHADisposition() { int o = __offset(28); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SHADispositionAsByteBuffer() { return __vector_as_bytebuffer(28, 1); }
  public ByteBuffer SHADispositionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 28, 1); }
  public int SperoDispositionID() { int o = __offset(30); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String SperoDisposition() { int o = __offset(32); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SperoDispositionAsByteBuffer() { return __vector_as_bytebuffer(32, 1); }
  public ByteBuffer SperoDispositionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 32, 1); }
  /**
   * Each status id byte and its text string sit in adjacent slots, 15 and 16 here, but nothing in
   * this class ties them together: either can be written without the other.
   */
  public int FileStorageStatusID() { int o = __offset(34); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String FileStorageStatus() { int o = __offset(36); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileStorageStatusAsByteBuffer() { return __vector_as_bytebuffer(36, 1); }
  public ByteBuffer FileStorageStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 36, 1); }
  public int FileSandboxStatusID() { int o = __offset(38); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String FileSandboxStatus() { int o = __offset(40); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileSandboxStatusAsByteBuffer() { return __vector_as_bytebuffer(40, 1); }
  public ByteBuffer FileSandboxStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 40, 1); }
  public int FileStaticAnalysisStatusID() { int o = __offset(42); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String FileStaticAnalysisStatus() { int o = __offset(44); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileStaticAnalysisStatusAsByteBuffer() { return __vector_as_bytebuffer(44, 1); }
  public ByteBuffer FileStaticAnalysisStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 44, 1); }
  public int ArchiveFileStatusID() { int o = __offset(46); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String ArchiveFileStatus() { int o = __offset(48); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ArchiveFileStatusAsByteBuffer() { return __vector_as_bytebuffer(48, 1); }
  public ByteBuffer ArchiveFileStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 48, 1); }
  /**
   * Slot 23. Like every string getter, it returns null when the field is absent, so callers must
   * check for null before using the result.
   */
  public String ThreatName() { int o = __offset(50); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ThreatNameAsByteBuffer() { return __vector_as_bytebuffer(50, 1); }
  public ByteBuffer ThreatNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 50, 1); }
  /**
   * One unsigned byte, so the score read here lies between 0 and 255; a score of 0 and a score
   * that was never written look the same.
   */
  public int ThreatScore() { int o = __offset(52); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public int FileActionID() { int o = __offset(54); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String FileAction() { int o = __offset(56); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileActionAsByteBuffer() { return __vector_as_bytebuffer(56, 1); }
  public ByteBuffer FileActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 56, 1); }
  /**
   * Reads the byte vector at slot 27 the same way as InitiatorIP. FileSHA256AsByteBuffer returns
   * all the bytes at once instead of needing one call per index.
   */
  public int FileSHA256(int j) { int o = __offset(58); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int FileSHA256Length() { int o = __offset(58); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer FileSHA256AsByteBuffer() { return __vector_as_bytebuffer(58, 1); }
  public ByteBuffer FileSHA256InByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 58, 1); }
  /**
   * Another unsigned 32-bit id, at slot 28, returned as long so that values above 2147483647 stay
   * positive.
   */
  public long FileTypeID() { int o = __offset(60); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String FileType() { int o = __offset(62); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileTypeAsByteBuffer() { return __vector_as_bytebuffer(62, 1); }
  public ByteBuffer FileTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 62, 1); }
  public String FileName() { int o = __offset(64); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileNameAsByteBuffer() { return __vector_as_bytebuffer(64, 1); }
  public ByteBuffer FileNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 64, 1); }
  /**
   * Read as a signed 64-bit value with no mask, unlike the 32-bit ids; any long written by
   * addFileSize reads back unchanged.
   */
  public long FileSize() { int o = __offset(66); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int FileDirectionID() { int o = __offset(68); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String FileDirection() { int o = __offset(70); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FileDirectionAsByteBuffer() { return __vector_as_bytebuffer(70, 1); }
  public ByteBuffer FileDirectionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 70, 1); }
  public long ApplicationID() { int o = __offset(72); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String Application() { int o = __offset(74); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ApplicationAsByteBuffer() { return __vector_as_bytebuffer(74, 1); }
  public ByteBuffer ApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 74, 1); }
  public long UserID() { int o = __offset(76); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String UserName() { int o = __offset(78); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer UserNameAsByteBuffer() { return __vector_as_bytebuffer(78, 1); }
  public ByteBuffer UserNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 78, 1); }
  public String URI() { int o = __offset(80); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer URIAsByteBuffer() { return __vector_as_bytebuffer(80, 1); }
  public ByteBuffer URIInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 80, 1); }
  /**
   * The port getters are unsigned 16-bit reads from slots 39 and 40, returning 0 to 65535, and 0
   * when unset.
   */
  public int InitiatorPort() { int o = __offset(82); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public int ResponderPort() { int o = __offset(84); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  /**
   * A single unsigned byte in slot 41, stored next to its text form in slot 42.
   */
  public int ProtocolID() { int o = __offset(86); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  public String Protocol() { int o = __offset(88); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ProtocolAsByteBuffer() { return __vector_as_bytebuffer(88, 1); }
  public ByteBuffer ProtocolInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 88, 1); }
  /**
   * Returns one byte per call from the vector at slot 43. FilePolicyUUIDAsByteBuffer returns the
   * whole vector as a view, and its byte count is whatever the writer supplied, since nothing here
   * fixes it.
   */
  public int FilePolicyUUID(int j) { int o = __offset(90); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int FilePolicyUUIDLength() { int o = __offset(90); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer FilePolicyUUIDAsByteBuffer() { return __vector_as_bytebuffer(90, 1); }
  public ByteBuffer FilePolicyUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 90, 1); }
  public String FilePolicy() { int o = __offset(92); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer FilePolicyAsByteBuffer() { return __vector_as_bytebuffer(92, 1); }
  public ByteBuffer FilePolicyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 92, 1); }
  public int InitiatorCountryID() { int o = __offset(94); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String InitiatorCountry() { int o = __offset(96); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorCountryAsByteBuffer() { return __vector_as_bytebuffer(96, 1); }
  public ByteBuffer InitiatorCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 96, 1); }
  public int ResponderCountryID() { int o = __offset(98); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String ResponderCountry() { int o = __offset(100); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderCountryAsByteBuffer() { return __vector_as_bytebuffer(100, 1); }
  public ByteBuffer ResponderCountryInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 100, 1); }
  /**
   * Unsigned 32-bit id at slot 49, read with the same mask as SensorID.
   */
  public long WebApplicationID() { int o = __offset(102); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String WebApplication() { int o = __offset(104); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer WebApplicationAsByteBuffer() { return __vector_as_bytebuffer(104, 1); }
  public ByteBuffer WebApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 104, 1); }
  public long ClientApplicationID() { int o = __offset(106); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String ClientApplication() { int o = __offset(108); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ClientApplicationAsByteBuffer() { return __vector_as_bytebuffer(108, 1); }
  public ByteBuffer ClientApplicationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 108, 1); }
  public int ContextUUID(int j) { int o = __offset(110); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int ContextUUIDLength() { int o = __offset(110); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer ContextUUIDAsByteBuffer() { return __vector_as_bytebuffer(110, 1); }
  public ByteBuffer ContextUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 110, 1); }
  public String Context() { int o = __offset(112); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ContextAsByteBuffer() { return __vector_as_bytebuffer(112, 1); }
  public ByteBuffer ContextInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 112, 1); }
  /**
   * Fingerprint bytes come from the byte vector at slot 55, while SSLCert at slot 56 is a separate
   * string; neither is derived from the other here.
   */
  public int SSLCertFingerprint(int j) { int o = __offset(114); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int SSLCertFingerprintLength() { int o = __offset(114); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer SSLCertFingerprintAsByteBuffer() { return __vector_as_bytebuffer(114, 1); }
  public ByteBuffer SSLCertFingerprintInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 114, 1); }
  public String SSLCert() { int o = __offset(116); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLCertAsByteBuffer() { return __vector_as_bytebuffer(116, 1); }
  public ByteBuffer SSLCertInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 116, 1); }
  /**
   * A 16-bit unsigned value at slot 57, read like the port fields, whereas SSLFlowStatusID below
   * is a 32-bit value.
   */
  public int SSLActualActionID() { int o = __offset(118); return o != 0 ? (int)bb.getShort(o + bb_pos) & 0xFFFF : 0; }
  public String SSLActualAction() { int o = __offset(120); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLActualActionAsByteBuffer() { return __vector_as_bytebuffer(120, 1); }
  public ByteBuffer SSLActualActionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 120, 1); }
  public long SSLFlowStatusID() { int o = __offset(122); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public String SSLFlowStatus() { int o = __offset(124); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer SSLFlowStatusAsByteBuffer() { return __vector_as_bytebuffer(124, 1); }
  public ByteBuffer SSLFlowStatusInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 124, 1); }
  public int ArchiveSHA256(int j) { int o = __offset(126); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int ArchiveSHA256Length() { int o = __offset(126); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer ArchiveSHA256AsByteBuffer() { return __vector_as_bytebuffer(126, 1); }
  public ByteBuffer ArchiveSHA256InByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 126, 1); }
  public String ArchiveFileName() { int o = __offset(128); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ArchiveFileNameAsByteBuffer() { return __vector_as_bytebuffer(128, 1); }
  public ByteBuffer ArchiveFileNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 128, 1); }
  public int ArchiveDepth() { int o = __offset(130); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }
  /**
   * Signed 32-bit value read without a mask, so a stored value with the top bit set comes back
   * negative; 0 means either a stored 0 or no value.
   */
  public int HTTPResponse() { int o = __offset(132); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String EventPriority() { int o = __offset(134); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EventPriorityAsByteBuffer() { return __vector_as_bytebuffer(134, 1); }
  public ByteBuffer EventPriorityInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 134, 1); }
  public String Hostname() { int o = __offset(136); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer HostnameAsByteBuffer() { return __vector_as_bytebuffer(136, 1); }
  public ByteBuffer HostnameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 136, 1); }
  public String DeviceIP() { int o = __offset(138); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceIPAsByteBuffer() { return __vector_as_bytebuffer(138, 1); }
  public ByteBuffer DeviceIPInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 138, 1); }
  public int DeviceUUID(int j) { int o = __offset(140); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int DeviceUUIDLength() { int o = __offset(140); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer DeviceUUIDAsByteBuffer() { return __vector_as_bytebuffer(140, 1); }
  public ByteBuffer DeviceUUIDInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 140, 1); }
  public String DeviceSerialNumber() { int o = __offset(142); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer DeviceSerialNumberAsByteBuffer() { return __vector_as_bytebuffer(142, 1); }
  public ByteBuffer DeviceSerialNumberInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 142, 1); }
  /**
   * The continent and country-code strings occupy slots 70 to 75; their getters differ only in
   * vtable offset, which runs from 144 to 154 in steps of two.
   */
  public String InitiatorContinent() { int o = __offset(144); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorContinentAsByteBuffer() { return __vector_as_bytebuffer(144, 1); }
  public ByteBuffer InitiatorContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 144, 1); }
  public String InitiatorContinentCode() { int o = __offset(146); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(146, 1); }
  public ByteBuffer InitiatorContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 146, 1); }
  public String ResponderContinent() { int o = __offset(148); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderContinentAsByteBuffer() { return __vector_as_bytebuffer(148, 1); }
  public ByteBuffer ResponderContinentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 148, 1); }
  public String ResponderContinentCode() { int o = __offset(150); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderContinentCodeAsByteBuffer() { return __vector_as_bytebuffer(150, 1); }
  public ByteBuffer ResponderContinentCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 150, 1); }
  public String InitiatorCountryCode() { int o = __offset(152); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer InitiatorCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(152, 1); }
  public ByteBuffer InitiatorCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 152, 1); }
  public String ResponderCountryCode() { int o = __offset(154); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ResponderCountryCodeAsByteBuffer() { return __vector_as_bytebuffer(154, 1); }
  public ByteBuffer ResponderCountryCodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 154, 1); }
  /**
   * Returns element j of a vector of string references. Each entry is four bytes, so element 2
   * sits at __vector(o) + 8, and __string follows that entry's own relative offset to its string.
   * An absent vector makes every j return null, and MatchedRulesLength reports 0, so a loop
   * bounded by the length never calls this in that case.
   */
  public String MatchedRules(int j) { int o = __offset(156); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int MatchedRulesLength() { int o = __offset(156); return o != 0 ? __vector_len(o) : 0; }
  public String IngressVRF() { int o = __offset(158); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer IngressVRFAsByteBuffer() { return __vector_as_bytebuffer(158, 1); }
  public ByteBuffer IngressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 158, 1); }
  /**
   * Slot 78 is the last one: its offset 160 equals 4 + 2 × 78, which is why the table is opened
   * with 79 slots.
   */
  public String EgressVRF() { int o = __offset(160); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer EgressVRFAsByteBuffer() { return __vector_as_bytebuffer(160, 1); }
  public ByteBuffer EgressVRFInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 160, 1); }

  /**
   * Builds a complete table in one call, from scalar values and from offsets that must already
   * exist in the same builder. Strings come from builder.createString, byte vectors from the
   * create*Vector methods, and MatchedRulesOffset from createMatchedRulesVector. FlatBuffers does
   * not allow creating those while a table is open, so they cannot be made inside this call's
   * span. Passing 0 for an offset or a scalar leaves that slot out, and the matching getter then
   * returns null, 0 or length 0.
   */
  public static int createFileEvent(FlatBufferBuilder builder,
      int EventTypeOffset,
      int EventSubtypeOffset,
      long SensorID,
      int DeviceOffset,
      long EventID,
      long EventSecond,
      int InstanceID,
      int ConnectionID,
      long FirstPacketSecond,
      int InitiatorIPOffset,
      int ResponderIPOffset,
      int SHA_DispositionID,
      int SHA_DispositionOffset,
      int SperoDispositionID,
      int SperoDispositionOffset,
      int FileStorageStatusID,
      int FileStorageStatusOffset,
      int FileSandboxStatusID,
      int FileSandboxStatusOffset,
      int FileStaticAnalysisStatusID,
      int FileStaticAnalysisStatusOffset,
      int ArchiveFileStatusID,
      int ArchiveFileStatusOffset,
      int ThreatNameOffset,
      int ThreatScore,
      int FileActionID,
      int FileActionOffset,
      int FileSHA256Offset,
      long FileTypeID,
      int FileTypeOffset,
      int FileNameOffset,
      long FileSize,
      int FileDirectionID,
      int FileDirectionOffset,
      long ApplicationID,
      int ApplicationOffset,
      long UserID,
      int UserNameOffset,
      int URIOffset,
      int InitiatorPort,
      int ResponderPort,
      int ProtocolID,
      int ProtocolOffset,
      int FilePolicyUUIDOffset,
      int FilePolicyOffset,
      int InitiatorCountryID,
      int InitiatorCountryOffset,
      int ResponderCountryID,
      int ResponderCountryOffset,
      long WebApplicationID,
      int WebApplicationOffset,
      long ClientApplicationID,
      int ClientApplicationOffset,
      int ContextUUIDOffset,
      int ContextOffset,
      int SSL_CertFingerprintOffset,
      int SSL_CertOffset,
      int SSL_ActualActionID,
      int SSL_ActualActionOffset,
      long SSL_FlowStatusID,
      int SSL_FlowStatusOffset,
      int ArchiveSHA256Offset,
      int ArchiveFileNameOffset,
      int ArchiveDepth,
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
    // Opens the table with room for 79 vtable slots, indices 0 to 78, matching the highest index
    // used by the add methods.
    builder.startObject(79);
    // Fields are added from widest to narrowest type. The eight-byte FileSize goes first, then the
    // four-byte offsets and ints, then the two-byte shorts from addSSLActualActionID onward, then
    // single bytes. The builder writes downward and pads each value to its own alignment, so this
    // order keeps padding between fields small. Reordering would change the byte layout but not
    // what the getters return.
    FileEvent.addFileSize(builder, FileSize);
    FileEvent.addEgressVRF(builder, EgressVRFOffset);
    FileEvent.addIngressVRF(builder, IngressVRFOffset);
    FileEvent.addMatchedRules(builder, MatchedRulesOffset);
    FileEvent.addResponderCountryCode(builder, ResponderCountryCodeOffset);
    FileEvent.addInitiatorCountryCode(builder, InitiatorCountryCodeOffset);
    FileEvent.addResponderContinentCode(builder, ResponderContinentCodeOffset);
    FileEvent.addResponderContinent(builder, ResponderContinentOffset);
    FileEvent.addInitiatorContinentCode(builder, InitiatorContinentCodeOffset);
    FileEvent.addInitiatorContinent(builder, InitiatorContinentOffset);
    FileEvent.addDeviceSerialNumber(builder, DeviceSerialNumberOffset);
    FileEvent.addDeviceUUID(builder, DeviceUUIDOffset);
    FileEvent.addDeviceIP(builder, DeviceIPOffset);
    FileEvent.addHostname(builder, HostnameOffset);
    FileEvent.addEventPriority(builder, EventPriorityOffset);
    // HTTP_Response is a plain int written with the four-byte group, and unlike the long ids it
    // needs no cast.
    FileEvent.addHTTPResponse(builder, HTTP_Response);
    FileEvent.addArchiveFileName(builder, ArchiveFileNameOffset);
    FileEvent.addArchiveSHA256(builder, ArchiveSHA256Offset);
    FileEvent.addSSLFlowStatus(builder, SSL_FlowStatusOffset);
    // Long ids such as SSL_FlowStatusID go through addInt after a cast to int, so only their low
    // 32 bits are kept.
    FileEvent.addSSLFlowStatusID(builder, SSL_FlowStatusID);
    FileEvent.addSSLActualAction(builder, SSL_ActualActionOffset);
    FileEvent.addSSLCert(builder, SSL_CertOffset);
    FileEvent.addSSLCertFingerprint(builder, SSL_CertFingerprintOffset);
    FileEvent.addContext(builder, ContextOffset);
    FileEvent.addContextUUID(builder, ContextUUIDOffset);
    FileEvent.addClientApplication(builder, ClientApplicationOffset);
    FileEvent.addClientApplicationID(builder, ClientApplicationID);
    FileEvent.addWebApplication(builder, WebApplicationOffset);
    FileEvent.addWebApplicationID(builder, WebApplicationID);
    FileEvent.addResponderCountry(builder, ResponderCountryOffset);
    FileEvent.addInitiatorCountry(builder, InitiatorCountryOffset);
    FileEvent.addFilePolicy(builder, FilePolicyOffset);
    FileEvent.addFilePolicyUUID(builder, FilePolicyUUIDOffset);
    FileEvent.addProtocol(builder, ProtocolOffset);
    FileEvent.addURI(builder, URIOffset);
    FileEvent.addUserName(builder, UserNameOffset);
    FileEvent.addUserID(builder, UserID);
    FileEvent.addApplication(builder, ApplicationOffset);
    FileEvent.addApplicationID(builder, ApplicationID);
    FileEvent.addFileDirection(builder, FileDirectionOffset);
    FileEvent.addFileName(builder, FileNameOffset);
    FileEvent.addFileType(builder, FileTypeOffset);
    FileEvent.addFileTypeID(builder, FileTypeID);
    FileEvent.addFileSHA256(builder, FileSHA256Offset);
    FileEvent.addFileAction(builder, FileActionOffset);
    FileEvent.addThreatName(builder, ThreatNameOffset);
    FileEvent.addArchiveFileStatus(builder, ArchiveFileStatusOffset);
    FileEvent.addFileStaticAnalysisStatus(builder, FileStaticAnalysisStatusOffset);
    FileEvent.addFileSandboxStatus(builder, FileSandboxStatusOffset);
    FileEvent.addFileStorageStatus(builder, FileStorageStatusOffset);
    FileEvent.addSperoDisposition(builder, SperoDispositionOffset);
    FileEvent.addSHADisposition(builder, SHA_DispositionOffset);
    FileEvent.addResponderIP(builder, ResponderIPOffset);
    FileEvent.addInitiatorIP(builder, InitiatorIPOffset);
    FileEvent.addFirstPacketSecond(builder, FirstPacketSecond);
    FileEvent.addEventSecond(builder, EventSecond);
    FileEvent.addEventID(builder, EventID);
    FileEvent.addDevice(builder, DeviceOffset);
    FileEvent.addSensorID(builder, SensorID);
    FileEvent.addEventSubtype(builder, EventSubtypeOffset);
    FileEvent.addEventType(builder, EventTypeOffset);
    // The two-byte fields start here. Each is cast to short, so a port of 65535 is stored as -1
    // and read back as 65535 by its masking getter.
    FileEvent.addSSLActualActionID(builder, SSL_ActualActionID);
    FileEvent.addResponderCountryID(builder, ResponderCountryID);
    FileEvent.addInitiatorCountryID(builder, InitiatorCountryID);
    FileEvent.addResponderPort(builder, ResponderPort);
    FileEvent.addInitiatorPort(builder, InitiatorPort);
    FileEvent.addConnectionID(builder, ConnectionID);
    FileEvent.addInstanceID(builder, InstanceID);
    // The one-byte fields close the table. ArchiveDepth, ThreatScore and the status, action,
    // direction, protocol and disposition ids each keep only their low eight bits.
    FileEvent.addArchiveDepth(builder, ArchiveDepth);
    FileEvent.addProtocolID(builder, ProtocolID);
    FileEvent.addFileDirectionID(builder, FileDirectionID);
    FileEvent.addFileActionID(builder, FileActionID);
    FileEvent.addThreatScore(builder, ThreatScore);
    FileEvent.addArchiveFileStatusID(builder, ArchiveFileStatusID);
    FileEvent.addFileStaticAnalysisStatusID(builder, FileStaticAnalysisStatusID);
    FileEvent.addFileSandboxStatusID(builder, FileSandboxStatusID);
    FileEvent.addFileStorageStatusID(builder, FileStorageStatusID);
    FileEvent.addSperoDispositionID(builder, SperoDispositionID);
    FileEvent.addSHADispositionID(builder, SHA_DispositionID);
    // Closes the table and returns its offset, which the caller passes to a finish method or
    // stores in a parent table.
    return FileEvent.endFileEvent(builder);
  }

  /**
   * Starts the incremental path. After this, call any subset of the add methods, in any order, and
   * then endFileEvent. Slots never added read back as 0 or null, exactly like fields added with
   * their default value.
   */
  public static void startFileEvent(FlatBufferBuilder builder) { builder.startObject(79); }
  /**
   * addOffset takes an offset returned earlier by this same builder and turns it into a relative
   * reference. The third argument, 0, is the default, so an offset of 0 writes nothing.
   */
  public static void addEventType(FlatBufferBuilder builder, int EventTypeOffset) { builder.addOffset(0, EventTypeOffset, 0); }
  public static void addEventSubtype(FlatBufferBuilder builder, int EventSubtypeOffset) { builder.addOffset(1, EventSubtypeOffset, 0); }
  /**
   * Only the low 32 bits of SensorID survive the int cast. 4294967295 is stored as -1 and read
   * back as 4294967295 by SensorID(), while 4294967296 becomes 0, equals the default and is not
   * written at all.
   */
  public static void addSensorID(FlatBufferBuilder builder, long SensorID) { builder.addInt(2, (int)SensorID, (int)0L); }
  public static void addDevice(FlatBufferBuilder builder, int DeviceOffset) { builder.addOffset(3, DeviceOffset, 0); }
  public static void addEventID(FlatBufferBuilder builder, long EventID) { builder.addInt(4, (int)EventID, (int)0L); }
  public static void addEventSecond(FlatBufferBuilder builder, long EventSecond) { builder.addInt(5, (int)EventSecond, (int)0L); }
  /**
   * The short cast keeps the low 16 bits: 65535 round-trips through -1, and 70000 is stored as
   * 4464.
   */
  public static void addInstanceID(FlatBufferBuilder builder, int InstanceID) { builder.addShort(6, (short)InstanceID, (short)0); }
  public static void addConnectionID(FlatBufferBuilder builder, int ConnectionID) { builder.addShort(7, (short)ConnectionID, (short)0); }
  public static void addFirstPacketSecond(FlatBufferBuilder builder, long FirstPacketSecond) { builder.addInt(8, (int)FirstPacketSecond, (int)0L); }
  public static void addInitiatorIP(FlatBufferBuilder builder, int InitiatorIPOffset) { builder.addOffset(9, InitiatorIPOffset, 0); }
  /**
   * Copies a byte array into a new vector. The builder grows from the end of its buffer toward the
   * front, so bytes are pushed from the last index down to 0, which leaves them in their original
   * order when read forward. For {1, 2}, the loop adds 2 then 1, and InitiatorIP(0) returns 1. An
   * empty array still produces a vector, so the field counts as present with length 0.
   */
  public static int createInitiatorIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * Lower-level form: after this, the caller adds exactly numElems bytes with builder.addByte,
   * last element first, and closes the vector with builder.endVector(), which returns the offset
   * for addInitiatorIP.
   */
  public static void startInitiatorIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addResponderIP(FlatBufferBuilder builder, int ResponderIPOffset) { builder.addOffset(10, ResponderIPOffset, 0); }
  public static int createResponderIPVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startResponderIPVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Stored as one byte: 255 is written as -1 and read back as 255 by SHADispositionID, while 256
   * truncates to 0 and is then skipped as the default.
   */
  public static void addSHADispositionID(FlatBufferBuilder builder, int SHADispositionID) { builder.addByte(11, (byte)SHADispositionID, (byte)0); }
  public static void addSHADisposition(FlatBufferBuilder builder, int SHADispositionOffset) { builder.addOffset(12, SHADispositionOffset, 0); }
  public static void addSperoDispositionID(FlatBufferBuilder builder, int SperoDispositionID) { builder.addByte(13, (byte)SperoDispositionID, (byte)0); }
  public static void addSperoDisposition(FlatBufferBuilder builder, int SperoDispositionOffset) { builder.addOffset(14, SperoDispositionOffset, 0); }
  public static void addFileStorageStatusID(FlatBufferBuilder builder, int FileStorageStatusID) { builder.addByte(15, (byte)FileStorageStatusID, (byte)0); }
  public static void addFileStorageStatus(FlatBufferBuilder builder, int FileStorageStatusOffset) { builder.addOffset(16, FileStorageStatusOffset, 0); }
  public static void addFileSandboxStatusID(FlatBufferBuilder builder, int FileSandboxStatusID) { builder.addByte(17, (byte)FileSandboxStatusID, (byte)0); }
  public static void addFileSandboxStatus(FlatBufferBuilder builder, int FileSandboxStatusOffset) { builder.addOffset(18, FileSandboxStatusOffset, 0); }
  public static void addFileStaticAnalysisStatusID(FlatBufferBuilder builder, int FileStaticAnalysisStatusID) { builder.addByte(19, (byte)FileStaticAnalysisStatusID, (byte)0); }
  public static void addFileStaticAnalysisStatus(FlatBufferBuilder builder, int FileStaticAnalysisStatusOffset) { builder.addOffset(20, FileStaticAnalysisStatusOffset, 0); }
  public static void addArchiveFileStatusID(FlatBufferBuilder builder, int ArchiveFileStatusID) { builder.addByte(21, (byte)ArchiveFileStatusID, (byte)0); }
  public static void addArchiveFileStatus(FlatBufferBuilder builder, int ArchiveFileStatusOffset) { builder.addOffset(22, ArchiveFileStatusOffset, 0); }
  public static void addThreatName(FlatBufferBuilder builder, int ThreatNameOffset) { builder.addOffset(23, ThreatNameOffset, 0); }
  public static void addThreatScore(FlatBufferBuilder builder, int ThreatScore) { builder.addByte(24, (byte)ThreatScore, (byte)0); }
  public static void addFileActionID(FlatBufferBuilder builder, int FileActionID) { builder.addByte(25, (byte)FileActionID, (byte)0); }
  public static void addFileAction(FlatBufferBuilder builder, int FileActionOffset) { builder.addOffset(26, FileActionOffset, 0); }
  public static void addFileSHA256(FlatBufferBuilder builder, int FileSHA256Offset) { builder.addOffset(27, FileSHA256Offset, 0); }
  public static int createFileSHA256Vector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startFileSHA256Vector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addFileTypeID(FlatBufferBuilder builder, long FileTypeID) { builder.addInt(28, (int)FileTypeID, (int)0L); }
  public static void addFileType(FlatBufferBuilder builder, int FileTypeOffset) { builder.addOffset(29, FileTypeOffset, 0); }
  public static void addFileName(FlatBufferBuilder builder, int FileNameOffset) { builder.addOffset(30, FileNameOffset, 0); }
  /**
   * The only eight-byte field: addLong writes it with eight-byte alignment, and a size of 0 is
   * omitted like any other default.
   */
  public static void addFileSize(FlatBufferBuilder builder, long FileSize) { builder.addLong(31, FileSize, 0L); }
  public static void addFileDirectionID(FlatBufferBuilder builder, int FileDirectionID) { builder.addByte(32, (byte)FileDirectionID, (byte)0); }
  public static void addFileDirection(FlatBufferBuilder builder, int FileDirectionOffset) { builder.addOffset(33, FileDirectionOffset, 0); }
  public static void addApplicationID(FlatBufferBuilder builder, long ApplicationID) { builder.addInt(34, (int)ApplicationID, (int)0L); }
  public static void addApplication(FlatBufferBuilder builder, int ApplicationOffset) { builder.addOffset(35, ApplicationOffset, 0); }
  public static void addUserID(FlatBufferBuilder builder, long UserID) { builder.addInt(36, (int)UserID, (int)0L); }
  public static void addUserName(FlatBufferBuilder builder, int UserNameOffset) { builder.addOffset(37, UserNameOffset, 0); }
  public static void addURI(FlatBufferBuilder builder, int URIOffset) { builder.addOffset(38, URIOffset, 0); }
  /**
   * Ports pass through the same short cast as InstanceID, so only values from 0 to 65535
   * round-trip unchanged.
   */
  public static void addInitiatorPort(FlatBufferBuilder builder, int InitiatorPort) { builder.addShort(39, (short)InitiatorPort, (short)0); }
  public static void addResponderPort(FlatBufferBuilder builder, int ResponderPort) { builder.addShort(40, (short)ResponderPort, (short)0); }
  public static void addProtocolID(FlatBufferBuilder builder, int ProtocolID) { builder.addByte(41, (byte)ProtocolID, (byte)0); }
  public static void addProtocol(FlatBufferBuilder builder, int ProtocolOffset) { builder.addOffset(42, ProtocolOffset, 0); }
  public static void addFilePolicyUUID(FlatBufferBuilder builder, int FilePolicyUUIDOffset) { builder.addOffset(43, FilePolicyUUIDOffset, 0); }
  public static int createFilePolicyUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startFilePolicyUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addFilePolicy(FlatBufferBuilder builder, int FilePolicyOffset) { builder.addOffset(44, FilePolicyOffset, 0); }
  public static void addInitiatorCountryID(FlatBufferBuilder builder, int InitiatorCountryID) { builder.addShort(45, (short)InitiatorCountryID, (short)0); }
  public static void addInitiatorCountry(FlatBufferBuilder builder, int InitiatorCountryOffset) { builder.addOffset(46, InitiatorCountryOffset, 0); }
  public static void addResponderCountryID(FlatBufferBuilder builder, int ResponderCountryID) { builder.addShort(47, (short)ResponderCountryID, (short)0); }
  public static void addResponderCountry(FlatBufferBuilder builder, int ResponderCountryOffset) { builder.addOffset(48, ResponderCountryOffset, 0); }
  public static void addWebApplicationID(FlatBufferBuilder builder, long WebApplicationID) { builder.addInt(49, (int)WebApplicationID, (int)0L); }
  public static void addWebApplication(FlatBufferBuilder builder, int WebApplicationOffset) { builder.addOffset(50, WebApplicationOffset, 0); }
  public static void addClientApplicationID(FlatBufferBuilder builder, long ClientApplicationID) { builder.addInt(51, (int)ClientApplicationID, (int)0L); }
  public static void addClientApplication(FlatBufferBuilder builder, int ClientApplicationOffset) { builder.addOffset(52, ClientApplicationOffset, 0); }
  public static void addContextUUID(FlatBufferBuilder builder, int ContextUUIDOffset) { builder.addOffset(53, ContextUUIDOffset, 0); }
  public static int createContextUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startContextUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addContext(FlatBufferBuilder builder, int ContextOffset) { builder.addOffset(54, ContextOffset, 0); }
  public static void addSSLCertFingerprint(FlatBufferBuilder builder, int SSLCertFingerprintOffset) { builder.addOffset(55, SSLCertFingerprintOffset, 0); }
  public static int createSSLCertFingerprintVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startSSLCertFingerprintVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addSSLCert(FlatBufferBuilder builder, int SSLCertOffset) { builder.addOffset(56, SSLCertOffset, 0); }
  public static void addSSLActualActionID(FlatBufferBuilder builder, int SSLActualActionID) { builder.addShort(57, (short)SSLActualActionID, (short)0); }
  public static void addSSLActualAction(FlatBufferBuilder builder, int SSLActualActionOffset) { builder.addOffset(58, SSLActualActionOffset, 0); }
  public static void addSSLFlowStatusID(FlatBufferBuilder builder, long SSLFlowStatusID) { builder.addInt(59, (int)SSLFlowStatusID, (int)0L); }
  public static void addSSLFlowStatus(FlatBufferBuilder builder, int SSLFlowStatusOffset) { builder.addOffset(60, SSLFlowStatusOffset, 0); }
  public static void addArchiveSHA256(FlatBufferBuilder builder, int ArchiveSHA256Offset) { builder.addOffset(61, ArchiveSHA256Offset, 0); }
  public static int createArchiveSHA256Vector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startArchiveSHA256Vector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addArchiveFileName(FlatBufferBuilder builder, int ArchiveFileNameOffset) { builder.addOffset(62, ArchiveFileNameOffset, 0); }
  public static void addArchiveDepth(FlatBufferBuilder builder, int ArchiveDepth) { builder.addByte(63, (byte)ArchiveDepth, (byte)0); }
  /**
   * Passed straight to addInt without a cast, and read back signed by HTTPResponse(), so any int
   * value round-trips unchanged.
   */
  public static void addHTTPResponse(FlatBufferBuilder builder, int HTTPResponse) { builder.addInt(64, HTTPResponse, 0); }
  public static void addEventPriority(FlatBufferBuilder builder, int EventPriorityOffset) { builder.addOffset(65, EventPriorityOffset, 0); }
  public static void addHostname(FlatBufferBuilder builder, int HostnameOffset) { builder.addOffset(66, HostnameOffset, 0); }
  public static void addDeviceIP(FlatBufferBuilder builder, int DeviceIPOffset) { builder.addOffset(67, DeviceIPOffset, 0); }
  public static void addDeviceUUID(FlatBufferBuilder builder, int DeviceUUIDOffset) { builder.addOffset(68, DeviceUUIDOffset, 0); }
  public static int createDeviceUUIDVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startDeviceUUIDVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addDeviceSerialNumber(FlatBufferBuilder builder, int DeviceSerialNumberOffset) { builder.addOffset(69, DeviceSerialNumberOffset, 0); }
  public static void addInitiatorContinent(FlatBufferBuilder builder, int InitiatorContinentOffset) { builder.addOffset(70, InitiatorContinentOffset, 0); }
  public static void addInitiatorContinentCode(FlatBufferBuilder builder, int InitiatorContinentCodeOffset) { builder.addOffset(71, InitiatorContinentCodeOffset, 0); }
  public static void addResponderContinent(FlatBufferBuilder builder, int ResponderContinentOffset) { builder.addOffset(72, ResponderContinentOffset, 0); }
  public static void addResponderContinentCode(FlatBufferBuilder builder, int ResponderContinentCodeOffset) { builder.addOffset(73, ResponderContinentCodeOffset, 0); }
  public static void addInitiatorCountryCode(FlatBufferBuilder builder, int InitiatorCountryCodeOffset) { builder.addOffset(74, InitiatorCountryCodeOffset, 0); }
  public static void addResponderCountryCode(FlatBufferBuilder builder, int ResponderCountryCodeOffset) { builder.addOffset(75, ResponderCountryCodeOffset, 0); }
  public static void addMatchedRules(FlatBufferBuilder builder, int MatchedRulesOffset) { builder.addOffset(76, MatchedRulesOffset, 0); }
  /**
   * Builds a vector of four-byte references to strings already created in this builder, for
   * example with one builder.createString per rule. Entries are added from last to first, for the
   * same reason as in the byte vectors. addOffset turns each builder offset into one relative to
   * its own slot, which MatchedRules(j) later follows. Every string must exist before this call,
   * because a reference can only point to data written earlier.
   */
  public static int createMatchedRulesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Used with builder.addOffset for each string offset, last first, followed by
   * builder.endVector(); the element size and alignment are both 4.
   */
  public static void startMatchedRulesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addIngressVRF(FlatBufferBuilder builder, int IngressVRFOffset) { builder.addOffset(77, IngressVRFOffset, 0); }
  public static void addEgressVRF(FlatBufferBuilder builder, int EgressVRFOffset) { builder.addOffset(78, EgressVRFOffset, 0); }
  /**
   * endObject writes the vtable for the fields added since the table was opened, reusing an
   * identical vtable already in the buffer when there is one, and returns the table's offset. It
   * must follow startFileEvent, or the builder rejects the call.
   */
  public static int endFileEvent(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset to the table and places the four-byte FILE identifier after it.
   * Afterwards, builder.dataBuffer() or sizedByteArray() give bytes that getRootAsFileEvent can
   * read and that FileEventBufferHasIdentifier accepts.
   */
  public static void finishFileEventBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "FILE"); }
  /**
   * Same as finishFileEventBuffer, but also prepends a four-byte little-endian length of the rest
   * of the buffer, so several events can follow one another in a stream. Readers must skip those
   * four bytes before calling getRootAsFileEvent or FileEventBufferHasIdentifier.
   */
  public static void finishSizePrefixedFileEventBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset, "FILE"); }
}
