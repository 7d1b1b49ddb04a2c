/*
 * Binds the ControlTransactions element as a list of ControlTransaction children. The Java field
 * is named items, while the XML element and the getter keep the name ControlTransaction.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The control transactions of the HPM inventory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"items"})
public class ControlTransactions {

    @XmlElement(name = "ControlTransaction", required = true)
    protected List<ControlTransaction> items;

    // Never null; an element with no children gives an empty list.
    public List<ControlTransaction> getControlTransaction() {
        if (items == null) {
            items = new ArrayList<ControlTransaction>();
        }
        return items;
    }
}
