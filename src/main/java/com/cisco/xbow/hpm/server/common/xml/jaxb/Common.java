/*
 * Binds the Common element as a list of Attribute children, one AttributeType each, kept in
 * document order.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Monitoring attributes of the Common data definition of the HPM inventory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"attribute"})
public class Common {

    @XmlElement(name = "Attribute")
    protected List<AttributeType> attribute;

    // Never returns null: an element with no Attribute children gives an empty list, created on
    // first call and then shared with the caller.
    public List<AttributeType> getAttribute() {
        if (attribute == null) {
            attribute = new ArrayList<AttributeType>();
        }
        return attribute;
    }
}
