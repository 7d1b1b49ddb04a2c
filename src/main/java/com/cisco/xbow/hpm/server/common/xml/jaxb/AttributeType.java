/*
 * JAXB binding of an attribute type that carries only its required key attribute. It is bound
 * through fields and has a setter for building instances in code.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One monitoring attribute of the HPM inventory, named by its value-object key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType")
public class AttributeType {

    @XmlAttribute(name = "key", required = true)
    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }
}
