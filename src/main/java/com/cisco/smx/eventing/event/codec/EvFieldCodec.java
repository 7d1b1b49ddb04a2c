/*
 * Contract for per-type field codecs: decode reads one field's value after the caller has read its
 * id, and encode writes only the value.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public abstract class EvFieldCodec {

  public abstract EvField decode(int fieldId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException;

  public abstract void encode(EvField field, CodedOutputStream cos) throws IOException;
}
