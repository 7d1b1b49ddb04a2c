/*
 * JAXB binding for a field's displayDef attributes. An attribute absent from the XML keeps its
 * initializer value, for example width 1, every flag false and color "FFFFFF".
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFieldDefDisplayDef {
    public static final String DEFAULT_COLOR = "FFFFFF";

    @XmlAttribute(name = "displayName")
    public String displayName = null;

    @XmlAttribute(name = "width")
    public int width = 1;

    @XmlAttribute(name = "sortable")
    public boolean sortable = false;

    @XmlAttribute(name = "isSliced")
    public boolean isSliced = false;

    @XmlAttribute(name = "color")
    public String color = DEFAULT_COLOR;

    @XmlAttribute(name = "drillDownLink")
    public boolean drillDownLink = false;

    @XmlAttribute(name = "formatter")
    public String formatter = null;

}
