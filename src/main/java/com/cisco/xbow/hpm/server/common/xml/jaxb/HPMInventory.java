/*
 * Binds the whole inventory document. HPMInventory carries version and supportedDevTypes as text,
 * plus one Data element that splits into DataDefinition, DataCollection and DataCategorization,
 * always in that order when marshalled. Each section keeps its children in a single Object list
 * whose entry class follows the element name, so a reader calls getData(), then one section
 * getter, then checks every entry with instanceof before casting. Absent sections come back null
 * from their getters, while the lists are created empty on demand.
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
 * Root of the HPM inventory: what is monitored (data definition), how it is polled (data
 * collection) and how the values are grouped into value objects (data categorization).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HPMInventory", propOrder = {"data"})
public class HPMInventory {

    // Null if the document has no Data element; nothing here enforces required.
    @XmlElement(name = "Data", required = true)
    protected Data data;
    // Both attributes are kept as raw strings, with no parsing or checks here.
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlAttribute(name = "supportedDevTypes", required = true)
    protected String supportedDevTypes;

    public Data getData() {
        return data;
    }

    public String getVersion() {
        return version;
    }

    public String getSupportedDevTypes() {
        return supportedDevTypes;
    }

    // Groups the three sections; propOrder fixes their order as definition, collection,
    // categorization.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"dataDefinition", "dataCollection", "dataCategorization"})
    public static class Data {

        @XmlElement(name = "DataDefinition", required = true)
        protected DataDefinition dataDefinition;
        @XmlElement(name = "DataCollection", required = true)
        protected DataCollection dataCollection;
        @XmlElement(name = "DataCategorization", required = true)
        protected DataCategorization dataCategorization;

        public DataDefinition getDataDefinition() {
            return dataDefinition;
        }

        public DataCollection getDataCollection() {
            return dataCollection;
        }

        public DataCategorization getDataCategorization() {
            return dataCategorization;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"commonOrIPSOrFW"})
        public static class DataDefinition {

            // Entries are Common, IPS, FW or VPN objects, one per child element in document order,
            // and each holds its own Attribute list.
            @XmlElements({
                @XmlElement(name = "Common", type = Common.class),
                @XmlElement(name = "IPS", type = IPS.class),
                @XmlElement(name = "FW", type = FW.class),
                @XmlElement(name = "VPN", type = VPN.class)
            })
            protected List<Object> commonOrIPSOrFW;

            // Lazily created, so an empty DataDefinition gives an empty list rather than null; the
            // field itself is returned.
            public List<Object> getCommonOrIPSOrFW() {
                if (commonOrIPSOrFW == null) {
                    commonOrIPSOrFW = new ArrayList<Object>();
                }
                return commonOrIPSOrFW;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"controlTransactionsOrCLIsOrAsdmHandler"})
        public static class DataCollection {

            // Four kinds share this list: ControlTransactions, CLIs, AsdmHandler and
            // ComplexDerivedAttributes. A document listing CLIs and then ControlTransactions puts
            // a CLIs entry at index 0 and a ControlTransactions entry at index 1.
            @XmlElements({
                @XmlElement(name = "ControlTransactions", type = ControlTransactions.class),
                @XmlElement(name = "CLIs", type = CLIs.class),
                @XmlElement(name = "AsdmHandler", type = AsdmHandler.class),
                @XmlElement(name = "ComplexDerivedAttributes", type = ComplexDerivedAttributes.class)
            })
            protected List<Object> controlTransactionsOrCLIsOrAsdmHandler;

            public List<Object> getControlTransactionsOrCLIsOrAsdmHandler() {
                if (controlTransactionsOrCLIsOrAsdmHandler == null) {
                    controlTransactionsOrCLIsOrAsdmHandler = new ArrayList<Object>();
                }
                return controlTransactionsOrCLIsOrAsdmHandler;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"ipsCategoriesAndFWCategoriesAndVPNCategories"})
        public static class DataCategorization {

            // IPSCategories and FWCategories bind to their top-level classes, while VPNCategories
            // binds to the class nested below, which has the same shape.
            @XmlElements({
                @XmlElement(name = "IPSCategories", type = IPSCategories.class),
                @XmlElement(name = "FWCategories", type = FWCategories.class),
                @XmlElement(name = "VPNCategories", type = VPNCategories.class)
            })
            protected List<Object> ipsCategoriesAndFWCategoriesAndVPNCategories;

            public List<Object> getIPSCategoriesAndFWCategoriesAndVPNCategories() {
                if (ipsCategoriesAndFWCategoriesAndVPNCategories == null) {
                    ipsCategoriesAndFWCategoriesAndVPNCategories = new ArrayList<Object>();
                }
                return ipsCategoriesAndFWCategoriesAndVPNCategories;
            }

            // Has the same fields and getters as IPSCategories and FWCategories: simple and
            // tabular categories mixed in document order, and an optional generator class name
            // that is null when absent.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"simpleCategoryOrTabularCategory"})
            public static class VPNCategories {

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

                public String getValueObjectGeneratorClass() {
                    return valueObjectGeneratorClass;
                }
            }
        }
    }
}
