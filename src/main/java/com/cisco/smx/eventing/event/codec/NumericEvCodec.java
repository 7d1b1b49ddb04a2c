/*
 * Encodes byte, int, long and time fields alike as a varint of the value widened to long. On
 * decode the catalog type picks the field class and narrows the value back.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.ByteEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.TimeEvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class NumericEvCodec extends EvFieldCodec {

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {

    switch (type) {
    case BYTE:
      // The casts undo the widening done by encode; for example, byte -1 is written as long -1,
      // which takes ten varint bytes, and reads back as -1.
      return new ByteEvField(fieldId, (byte)cis.readRawVarint64());
    case INT:
      return new IntEvField(fieldId, (int)cis.readRawVarint64());
    case LONG:
      return new LongEvField(fieldId, cis.readRawVarint64());
    case TIME:
      return new TimeEvField(fieldId, cis.readRawVarint64());
    default:
      // Types other than these four fail here with an unchecked exception, not
      // EventDecodingException.
      throw new RuntimeException("NumericEvCodec does not support type " + type);
    }
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    // Any field whose value is a Number is accepted; its class is not checked on encode.
    long n = ((Number)field.getValue()).longValue();
    cos.writeRawVarint64(n);
  }
}
