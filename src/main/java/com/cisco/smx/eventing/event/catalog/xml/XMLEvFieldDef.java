/*
 * JAXB binding for one EvField element of the catalog. id, name, type, usedIn, excludeFromUi and
 * includeInSyslog map to attributes, and the other fields map to child elements. The codec and
 * indexer child elements must name one of the nested enum constants. toString reports only the
 * name, id and type.
 */
package com.cisco.smx.eventing.event.catalog.xml;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XMLEvFieldDef {

  public static enum XMLEvCodec {
    NUMERIC, STRING, FLOAT, BOOLEAN, IP_ADDRESS, COMPOUND, UUID
  }

  public static enum XMLEvIndexer {
    IP_ADDRESS,
    TO_STRING,
    SHIFTABLE_LONG, 
    UUID,
    BYTE,
    INT,
    LONG,
    FLOAT
  }

  @XmlAttribute(required = true)
  public int id;
  @XmlAttribute(required = true)
  public String name;
  @XmlAttribute(required = true)
  public EvFieldDef.EvFieldType type;
  @XmlAttribute
  public Set<EvFieldDef.UsedIn> usedIn;
  @XmlElement(required = true)
  public String description;
  @XmlElement
  public XMLEvCodec codec;
  @XmlElement(defaultValue = "false")
  public boolean extendedField;
  /**
   * The initializer sets the value the field keeps when the element is missing from the XML,
   * because unmarshalling leaves untouched fields as constructed.
   */
  @XmlElement(defaultValue = "true")
  public boolean filterable = true;
  @XmlElement(defaultValue = "")
  public String label = "";
  @XmlElement(defaultValue = "")
  public String values = "";
  @XmlElement(defaultValue = "false")
  public boolean indexedField;
  @XmlAttribute(required = false)
  public boolean excludeFromUi = false;
  @XmlAttribute(required = false)
  public boolean includeInSyslog = false;
  @XmlElement
  public String discardFilter;
  @XmlElement
  public XMLEvIndexer indexer;
  @XmlElement(defaultValue = "0")
  public byte shiftValue;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling.
   */
  public XMLEvFieldDef() {

  }

  @Override
  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append(" Name=" + name);
    b.append(" Id=" + id);
    b.append(" Type=" + type);
    return b.toString();
  }
}
