/*
 * Binds the FWCategories element: SimpleCategory and TabularCategory children mixed in one Object
 * list in document order, plus an optional valueObjectGeneratorClass attribute that names a class
 * as text.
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
 * The value objects of the HPM inventory for FW devices and the class that builds them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"simpleCategoryOrTabularCategory"})
public class FWCategories {

    // Each entry is a SimpleCategory or a TabularCategory, chosen by element name, so readers must
    // test each one with instanceof; the getter never returns null.
    @XmlElements({
        @XmlElement(name = "SimpleCategory", type = SimpleCategory.class),
        @XmlElement(name = "TabularCategory", type = TabularCategory.class)
    })
    protected List<Object> simpleCategoryOrTabularCategory;
    @XmlAttribute(name = "valueObjectGeneratorClass")
    protected String valueObjectGeneratorClass;

    public List<Object> getSimpleCategoryOrTabularCategory() {
        if (simpleCategoryOrTabularCategory == null) {
            simpleCategoryOrTabularCategory = new ArrayList<Object>();
        }
        return simpleCategoryOrTabularCategory;
    }

    // Null when the attribute is absent.
    public String getValueObjectGeneratorClass() {
        return valueObjectGeneratorClass;
    }
}
