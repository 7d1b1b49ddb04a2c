/*
 * Writes a UUID field as the raw bytes of its value and reads back exactly 16 bytes, with no
 * length prefix.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class UUIDEvFieldCodec extends EvFieldCodec {
  private static final int UUID_BYTES = 16; // 128-bit field.

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    return new UUIDEvField(fieldId, cis.readRawBytes(UUID_BYTES));
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    // The value must be a byte array of exactly UUID_BYTES; any other length shifts every field
    // decoded after it.
    cos.writeRawBytes((byte[]) field.getValue());
  }
}
