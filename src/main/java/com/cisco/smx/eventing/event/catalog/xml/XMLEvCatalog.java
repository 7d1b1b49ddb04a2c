/*
 * JAXB-mapped root of the field catalog XML, holding a version attribute, a default set of UsedIn
 * values and a list of EvField elements bound to XMLEvFieldDef. The main method builds a two-field
 * sample catalog in memory and marshals it to standard output, which shows the XML shape this
 * binding produces.
 */
package com.cisco.smx.eventing.event.catalog.xml;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EvFieldCatalog")
public class XMLEvCatalog {
  @XmlAttribute(name = "version")
  public String catalogVersion;
  @XmlAttribute(name = "defaultUsedIn")
  public Set<EvFieldDef.UsedIn> defaultUsedIn;
  @XmlElement(name = "EvField")
  public List<XMLEvFieldDef> fields;

  public static void main(String[] args) throws Exception {
    XMLEvCatalog cat = new XMLEvCatalog();

    Set<EvFieldDef.UsedIn> ul = new HashSet<EvFieldDef.UsedIn>();
    ul.add(EvFieldDef.UsedIn.DEVICE_EVENTS);
    ul.add(EvFieldDef.UsedIn.ALERTS);
    cat.defaultUsedIn = ul;

    XMLEvFieldDef f1 = new XMLEvFieldDef();
    f1.codec = XMLEvFieldDef.XMLEvCodec.NUMERIC;
    f1.description = "Testing byte";
    f1.extendedField = false;
    f1.id = 100;
    f1.indexedField = true;
    f1.indexer = XMLEvFieldDef.XMLEvIndexer.LONG;
    f1.name = "TestField1";
    // f1.usedIn is left null, so no usedIn attribute is written for this field.
    f1.type = EvFieldDef.EvFieldType.BYTE;

    XMLEvFieldDef f2 = new XMLEvFieldDef();
    f2.codec = XMLEvFieldDef.XMLEvCodec.STRING;
    f2.description = "Testing String";
    f2.extendedField = true;
    f2.id = 200;
    f2.indexedField = false;
    f2.name = "TestField2";
    f2.type = EvFieldDef.EvFieldType.STRING;
    // This mutates the set already assigned to cat.defaultUsedIn, so both the catalog default and
    // f2.usedIn end up holding DEVICE_EVENTS, ALERTS and AUDIT.
    ul.add(EvFieldDef.UsedIn.AUDIT);
    f2.usedIn = ul;

    List<XMLEvFieldDef> l = new ArrayList<XMLEvFieldDef>();
    l.add(f1);
    l.add(f2);
    cat.fields = l;

    // The context is built from the root class only; XMLEvFieldDef is reached through the fields
    // list.
    JAXBContext c = JAXBContext.newInstance(XMLEvCatalog.class);
    Marshaller m = c.createMarshaller();
    m.marshal(cat, System.out);

  }
}
