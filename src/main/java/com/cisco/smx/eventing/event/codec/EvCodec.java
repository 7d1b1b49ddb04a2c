package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event wire format: one type byte, then varint field id and field data pairs, closed by a field
 * id of 0.
 */
public class EvCodec extends Codec {

  /**
   * Logger instance.
   */
  private static Logger logger = LoggerFactory.getLogger(EvCodec.class);

  /**
   * Field id to mark end of list of fields.
   */
  public static final int END_OF_FIELDS_MARKER = 0x0;

  /**
   * Encoded event warning threshold set at 4K.
   */
  public static final int EVENT_SIZE_WARNING_THRESHOLD = 4 * 1000;

  static final String _clazz = EvCodec.class.getName();

  private EvFieldCatalog _catalog = EvFieldCatalog.getInstance();

  /**
   * Default Constructor
   */
  public EvCodec() {
  }

  /**
   * This methods performs a lightweight parse of the byte array containing an encoded Event object to extract the id of the event.
   * 
   * @param data The byte array containing an encoded Event.
   * @return The id of this Event.
   * @throws IOException
   */
  protected long getEvId(byte[] data) throws IOException {
    CodedInputStream cis = CodedInputStream.newInstance(data);
    // The type byte must be consumed before the first field id can be read.
    cis.readRawByte(); // Event type
    int fieldId = cis.readRawVarint32(); // Get the first field id

    // Step through fields until we hit Ev ID field or the end of the data
    while (fieldId != END_OF_FIELDS_MARKER) {
      // Only valid while field 1 is the first field: other fields' data is not skipped, so a later
      // id would be read from value bytes.
      if (fieldId == EvFieldCatalogConsts.Ev_Id) { // Ev_Id field
        return cis.readRawVarint64();
      }
      fieldId = cis.readRawVarint32();
    }
    throw new EventDecodingException("Could not get the Ev_Id field from an encoded Event");
  }

  /**
   * This method decodes and adds all of the fields on the encoded Event to this Event. Fields marked as discarded are skipped.
   * 
   * @param data The EventObject in an encoded byte array.
   * @param e The Event whose fields should be populated.
   * @throws IOException
   */
  private void decode(byte[] data, Event e) throws IOException {
    CodedInputStream cis = CodedInputStream.newInstance(data);
    cis.readRawByte(); // Event type/version byte not used for decoding.
    int fieldId = cis.readRawVarint32(); // Get the first field id
    try {
      while (fieldId != END_OF_FIELDS_MARKER) { // Step through fields until we hit the end of the data
        EvFieldDef d = _catalog.getEvFieldDef(fieldId);
        // A field id missing from the catalog cannot be skipped, because its data length is
        // unknown without its codec.
        EvField field = d.getCodec().decode(fieldId, d.getType(), cis);
        if (!field.isDiscarded()) {
          e.addField(field);
        }
        fieldId = cis.readRawVarint32();
      }
    } catch (IOException ioe) {
      logger.error(_clazz, "During Event decoding (field ID=" + fieldId + ")", ioe);
      throw ioe;
    }

    // The size check runs only after a successful decode; failures are already logged above.
    if (data.length > EVENT_SIZE_WARNING_THRESHOLD) {
      logger.warn(
          _clazz, "Decoded an event of type 0x", Long.toHexString(e.getEventTypeId()),
          " whose encoded byte size was ", data.length, null);
      logger.debug(_clazz, "Decoded event - ", e.toString(), null);
    }

  }

  /**
   * Needs a public no-arg constructor; reflection failures are rethrown unchecked.
   */
  public Event getEvObject(Class<? extends Event> baseClass) {
    try {
      Event ret = baseClass.newInstance();
      return ret;
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decodes an encoded Event and returns the newly decoded Event.
   * 
   * @param data An encoded Event Object in a byte array.
   * @return a new decoded Event.
   * @throws IOException
   */
  public Event decode(byte[] data) throws IOException {
    // The first byte selects the Event subclass to instantiate, so data must hold at least one
    // byte.
    Class<? extends Event> baseClass = CodecManager.ObjectType.getObjectType(data[0]).getBaseClass();
    Event ev = getEvObject(baseClass);
    decode(data, ev);
    return ev;
  }

  /**
   * Serializes an Event into the given CodedOutputStream.
   * 
   * <pre>
   * Event Structure
   * Event Type/Version Byte
   * 
   * Field 1 ID - varInt
   * Field 1 type byte specific data
   * ...
   * Field N ID
   * Field N type byte specific data
   * Field N+1 ID == 0x0
   * </pre>
   * 
   * @param cos - the Google Protobuf CodedOutputStream
   * @param qr an Event to encode into a byte array
   * @return if data was encoded or not.
   * @throws IOException
   */
  protected boolean encode(CodedOutputStream cos, QueryRecord qr) throws IOException {
    Event e = (Event)qr;
    cos.writeRawByte(e.getEvObjectTypeCode());
    List<EvField> fields = e.getAllFields();
    for (EvField field : fields) {
      // Virtual fields are never encoded, so they never come back from decode.
      if (field.isVirtual()) {
        continue;
      }
      cos.writeRawVarint32(field.getId());
      _catalog.getEvFieldDef(field.getId()).getCodec().encode(field, cos);
    }
    cos.writeRawVarint32(END_OF_FIELDS_MARKER);
    return true;
  }
}
