/*
 * Codec for a field that bundles other fields. It writes a varint count, then for each subfield
 * its varint id and the bytes produced by that id's codec from the EvFieldCatalog. Decoding
 * reverses this, so a nested compound field recurses through the same catalog lookup. Both
 * directions reject counts outside 1 to 100.
 */
package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.CompoundEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompoundEvFieldCodec extends EvFieldCodec{
  public static final int MAX_PERMITTED_SUBFIELDS = 100;

  private EvFieldCatalog cat;
  
  public CompoundEvFieldCodec(EvFieldCatalog cat) {
    this.cat = cat;
  }
  
  @Override
  public EvField decode(int fId, EvFieldDef.EvFieldType type, CodedInputStream cis) throws IOException {
    int noOfFields = cis.readRawVarint32();
    // Zero is rejected along with anything over the limit, as is a negative value read from a
    // varint beyond the int range, so corrupt input cannot drive the loop or allocation; 100
    // decodes, 101 throws.
    if((noOfFields > MAX_PERMITTED_SUBFIELDS) || (noOfFields <= 0)) {
      throw new EventDecodingException("Attempt to decode a compound field (id=" + fId + ") with " + noOfFields + " subfields. Limit is " + MAX_PERMITTED_SUBFIELDS + ".");
    }
    
    List<EvField> subFields = new ArrayList<EvField>(noOfFields);
    
    int count = 0;
    while(count++ < noOfFields) {
      int subFieldId = cis.readRawVarint32();
      // The catalog definition for the subfield id supplies both the codec and the type, which
      // NumericEvCodec needs to pick the field class.
      EvFieldDef d = cat.getEvFieldDef(subFieldId);
      EvField field = d.getCodec().decode(subFieldId, d.getType(), cis);
      subFields.add(field);
    }
    return new CompoundEvField(fId, subFields);
  }

  @Override
  public void encode(EvField field, CodedOutputStream cos) throws IOException {
    CompoundEvField f = (CompoundEvField)field;
    List<EvField> l = f.getSubFields();
    if((l.size() > MAX_PERMITTED_SUBFIELDS) || (l.size() <= 0)) {
      throw new EventEncodingException("Attempt to encode a compound field with " + l.size() + " subfields. Limit is " + MAX_PERMITTED_SUBFIELDS + ".");
    }
    // The count precedes the subfields so decode knows how many id/value pairs to read; no end
    // marker follows them.
    cos.writeRawVarint32(l.size());
    for(EvField evField : l) {
      cos.writeRawVarint32(evField.getId());
      // The codec is chosen by id from the catalog, so each subfield's class must match its
      // catalog definition or the cast inside that codec fails.
      cat.getEvFieldDef(evField.getId()).getCodec().encode(evField, cos);
    }
  }
}
