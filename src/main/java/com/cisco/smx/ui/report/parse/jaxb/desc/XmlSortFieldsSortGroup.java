/*
 * Binds the id attribute of one sort_group entry in a sort_fields element.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSortFieldsSortGroup
{
    @XmlAttribute (name="id")
    public String sortGroupId = null;
}
