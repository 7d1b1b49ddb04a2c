/*
 * JAXB binding for a sortFieldDef's id, field and function attributes; isDefault stays true unless
 * the default attribute sets it.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSortFieldDef {

    @XmlAttribute(name="id")
    public String  sortFieldId = null;

    @XmlAttribute(name="field")
    public String field = null;

    @XmlAttribute(name="function")
    public String function = null;

    @XmlAttribute(name="default")
    public boolean isDefault = true;
}
