/*
 * Encodes a string field as a varint byte length followed by the bytes in the platform default
 * charset. Decoding rejects negative lengths and swaps any string over 4096 bytes for a fixed
 * placeholder after skipping its bytes, so the stream stays aligned without keeping the value.
 * Encode only warns about such values and writes them in full.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringEvFieldCodec extends EvFieldCodec {
  static final String clazz = StringEvFieldCodec.class.getName();
  private static Logger logger = LoggerFactory.getLogger(StringEvFieldCodec.class);
  
  public static final int MAX_PARSED_STRING_LENGTH = 4096;
  public static final String DISCARDED_STRING_VALUE = "discarded (too large)";

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    
    int stringLength = cis.readRawVarint32();
    // A varint length beyond the int range reads as negative, and such a length can be neither
    // read nor skipped.
    if(stringLength < 0) {
      throw new EventDecodingException("Encoded event includes a string field (id=" + fieldId + ") of length " + stringLength + ".");
    }
    
    if(stringLength > MAX_PARSED_STRING_LENGTH) {
      logger.warn(clazz, "String field (id=" + fieldId + ") value of size " + stringLength + " bytes replaced with \"" + DISCARDED_STRING_VALUE + "\"");
      // The oversized bytes must still be consumed so that the next varint read is the following
      // field id.
      cis.skipRawBytes(stringLength);
      return new StringEvField(fieldId, DISCARDED_STRING_VALUE);
    }
    
    // This constructor and getBytes below both use the platform default charset, so encoder and
    // decoder must share that default for text to round-trip.
    String s = new String(cis.readRawBytes(stringLength));
    return new StringEvField(fieldId, s);
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    encode((StringEvField)field, cos);
  }

  public void encode(StringEvField field, CodedOutputStream cos) throws IOException {
    byte[] stringBytes = field.getStringValue().getBytes();
    if(stringBytes.length > MAX_PARSED_STRING_LENGTH) {
      logger.warn(clazz, "String field (id=" + field.getId() + ") size exceeds " + MAX_PARSED_STRING_LENGTH + 
          " bytes. Value may be discarded by the event server.");
    }
    // The length prefix tells decode how many bytes belong to this string, since no terminator is
    // written.
    cos.writeRawVarint32(stringBytes.length);
    cos.writeRawBytes(stringBytes);
  }
}
