/*
 * Binds a DerivedAttribute element: an optional parserClass attribute and a sequence of
 * ParentDerivedAttributes and ChildDerivedAttributes children, each holding a list of
 * AttributeType. Both kinds share one Object list in document order, so a reader walks that list
 * and tells parent blocks from child blocks with instanceof.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Complex derived attributes of one device kind: the parent attributes (first) and the child
 * attributes (second) that the generator class works out from polled values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DerivedAttribute", propOrder = {"parentDerivedAttributesAndChildDerivedAttributes"})
public class DerivedAttribute {

    // Nothing here pairs a parent block with a child block or limits how many there are; two
    // parents followed by one child give three entries in that order.
    @XmlElements({
        @XmlElement(name = "ParentDerivedAttributes", type = ParentDerivedAttributes.class),
        @XmlElement(name = "ChildDerivedAttributes", type = ChildDerivedAttributes.class)
    })
    protected List<Object> parentDerivedAttributesAndChildDerivedAttributes;
    // A class name kept as text; null when the attribute is absent.
    @XmlAttribute(name = "parserClass")
    protected String parserClass;

    public List<Object> getParentDerivedAttributesAndChildDerivedAttributes() {
        if (parentDerivedAttributesAndChildDerivedAttributes == null) {
            parentDerivedAttributesAndChildDerivedAttributes = new ArrayList<Object>();
        }
        return parentDerivedAttributesAndChildDerivedAttributes;
    }

    public String getParserClass() {
        return parserClass;
    }

    // Parent and child blocks have the same shape, so only the class records which role an
    // Attribute list plays; each getAttribute() is never null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ParentDerivedAttributes {

        @XmlElement(name = "Attribute")
        protected List<AttributeType> attribute;

        public List<AttributeType> getAttribute() {
            if (attribute == null) {
                attribute = new ArrayList<AttributeType>();
            }
            return attribute;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ChildDerivedAttributes {

        @XmlElement(name = "Attribute")
        protected List<AttributeType> attribute;

        public List<AttributeType> getAttribute() {
            if (attribute == null) {
                attribute = new ArrayList<AttributeType>();
            }
            return attribute;
        }
    }
}
