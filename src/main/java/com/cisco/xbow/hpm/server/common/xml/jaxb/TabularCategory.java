/*
 * Binds a TabularCategory element as a list of TableCategory entries, each wrapping one Category
 * together with its own key and hasAlertInfo attributes.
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
 * Value objects of the HPM inventory that are tables: each names the category of its rows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"tableCategory"})
public class TabularCategory {

    @XmlElement(name = "TableCategory", required = true)
    protected List<TableCategory> tableCategory;

    // Never null; the live list is returned.
    public List<TableCategory> getTableCategory() {
        if (tableCategory == null) {
            tableCategory = new ArrayList<TableCategory>();
        }
        return tableCategory;
    }

    // The key and hasAlertInfo here belong to the table entry and are separate from the key and
    // flag of the wrapped Category; getCategory() is null when the Category child was absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"category"})
    public static class TableCategory {

        @XmlElement(name = "Category", required = true)
        protected Category category;
        @XmlAttribute(name = "key", required = true)
        protected String key;
        @XmlAttribute(name = "hasAlertInfo")
        protected Boolean hasAlertInfo;

        public Category getCategory() {
            return category;
        }

        public String getKey() {
            return key;
        }

        // A null or false attribute both read as false.
        public boolean isHasAlertInfo() {
            return hasAlertInfo != null && hasAlertInfo;
        }
    }
}
