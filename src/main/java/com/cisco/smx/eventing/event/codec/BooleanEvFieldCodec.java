/*
 * Encodes a boolean field as one raw byte, 1 for true and 0 for false; decoding treats any nonzero
 * byte as true.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class BooleanEvFieldCodec extends EvFieldCodec{

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    return new BooleanEvField(fieldId, (cis.readRawByte() != 0));
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    // Casts to BooleanEvField and delegates, so a field of another class raises
    // ClassCastException.
    encode((BooleanEvField)field, cos);
  }

  /**
   * Callers that already hold a BooleanEvField can use this overload and skip the cast.
   */
  public void encode(BooleanEvField field, CodedOutputStream cos) throws IOException {
    cos.writeRawByte((field.getBooleanValue() ? (byte)1 : (byte)0));
  }
}
