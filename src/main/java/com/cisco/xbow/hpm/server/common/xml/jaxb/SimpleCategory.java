/*
 * Binds a SimpleCategory element as a list of Category children, stored in the field items but
 * exposed through getCategory().
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Value objects of the HPM inventory made of single values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"items"})
public class SimpleCategory {

    @XmlElement(name = "Category", required = true)
    protected List<Category> items;

    // Creates the list on first call and hands back the live field, so it is never null.
    public List<Category> getCategory() {
        if (items == null) {
            items = new ArrayList<Category>();
        }
        return items;
    }
}
