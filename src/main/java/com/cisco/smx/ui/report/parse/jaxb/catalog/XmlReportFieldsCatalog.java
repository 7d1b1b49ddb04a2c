/*
 * JAXB root for a reportFieldsCatalog document. It holds four wrapper sections: field groups,
 * field definitions, sort fields and sort groups. A section absent from the XML leaves its field
 * null.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportFieldsCatalog")
public class XmlReportFieldsCatalog {

    @XmlElement(name = "fieldGroupDefs")
    public XmlFieldGroupDefs fieldGroupDefs =null;

    @XmlElement(name = "fieldDefs")
    public XmlFieldDefs fieldDefs = null;

    @XmlElement(name = "sortFieldDefs")
    public XmlSortFieldDefs  sortFieldDefs =null;

    @XmlElement(name="sortGroupDefs")
    public XmlSortGroupDefs  sortGroupDefs =null;

}
