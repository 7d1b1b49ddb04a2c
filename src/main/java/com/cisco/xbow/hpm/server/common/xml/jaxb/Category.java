/*
 * Binds a Category element: its key attribute, an optional hasAlertInfo flag and any number of
 * Attribute children, read as AttributeType entries in document order.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A value object of the HPM inventory: its key and the attributes it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Category", propOrder = {"attribute"})
public class Category {

    @XmlElement(name = "Attribute")
    protected List<AttributeType> attribute;
    @XmlAttribute(name = "key", required = true)
    protected String key;
    @XmlAttribute(name = "hasAlertInfo")
    protected Boolean hasAlertInfo;

    // Creates the list on first call, so it is never null; the field itself is returned, so adding
    // to it changes this Category.
    public List<AttributeType> getAttribute() {
        if (attribute == null) {
            attribute = new ArrayList<AttributeType>();
        }
        return attribute;
    }

    public String getKey() {
        return key;
    }

    // A missing hasAlertInfo attribute leaves the Boolean null, which reads as false here.
    public boolean isHasAlertInfo() {
        return hasAlertInfo != null && hasAlertInfo;
    }
}
