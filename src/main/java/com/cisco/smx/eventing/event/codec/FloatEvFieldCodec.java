/*
 * Stores a float field as its 32-bit IEEE 754 bit pattern in four little-endian bytes, a fixed
 * width unlike the varints used by the numeric codec.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.FloatEvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class FloatEvFieldCodec extends EvFieldCodec {

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    // intBitsToFloat reverses floatToIntBits, so ordinary values and infinities round-trip
    // exactly; floatToIntBits folds every NaN into one canonical pattern.
    return new FloatEvField(fieldId, Float.intBitsToFloat(cis.readRawLittleEndian32()));
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    encode((FloatEvField)field, cos);
  }

  public void encode(FloatEvField field, CodedOutputStream cos) throws IOException {
    cos.writeRawLittleEndian32(Float.floatToIntBits(field.getFloatValue()));
  }
  
  
}
