/*
 * JAXB wrapper for the repeated CLI elements. getCLI creates the list lazily, so it never returns
 * null and additions made through it stay in this object.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The CLI commands of the HPM inventory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"items"})
public class CLIs {

    @XmlElement(name = "CLI", required = true)
    protected List<CLI> items;

    public List<CLI> getCLI() {
        if (items == null) {
            items = new ArrayList<CLI>();
        }
        return items;
    }
}
