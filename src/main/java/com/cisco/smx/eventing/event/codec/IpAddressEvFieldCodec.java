/*
 * Writes an IP address field as a flag byte followed by the address. Flag 1 means IPv4, stored as
 * a varint of its int value; any other flag means 16 raw bytes.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class IpAddressEvFieldCodec extends EvFieldCodec {

  @Override
  public EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    // Read first byte for IPv4/IPv6 flag
    byte ipAddrsType = cis.readRawByte();
    // Any flag other than 1 reads exactly 16 bytes, so encode must write exactly 16 bytes for such
    // fields or the following field ids are misread.
    if (ipAddrsType == 1) {
      return new IpAddressEvField(fieldId, cis.readRawVarint32());
    } else {
      return new IpAddressEvField(fieldId, cis.readRawBytes(16));
    }
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    encode((IpAddressEvField)field, cos);
  }

  public void encode(IpAddressEvField field, CodedOutputStream cos) throws IOException {
    // Store the IPv4/IPv6 flag
    cos.writeRawByte(field.getType());
    if (field.getType() == 1) {
      // An address whose int value is negative, one with the top bit set, takes ten varint bytes,
      // and readRawVarint32 still returns the same int.
      cos.writeRawVarint32(field.getIpV4AsIntValue());
    } else {
      cos.writeRawBytes(field.getBytes());
    }
  }
}
