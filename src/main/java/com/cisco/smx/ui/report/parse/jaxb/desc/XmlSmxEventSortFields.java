/*
 * Binds a sort_fields element into lists of sort_field and sort_group ids plus two flags.
 * customizable is read from an attribute, while clientSideSorting is read from a child element's
 * text; both default to false.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSmxEventSortFields
{
    @XmlAttribute (name="customizable") 
	public boolean customizable = false;

    @XmlElement (name="clientSideSorting")
    public boolean clientSideSorting = false;

    @XmlElement (name="sort_field")
    public List<XmlSortFieldsSortField> sortField = null;

	@XmlElement (name="sort_group")
    public List<XmlSortFieldsSortGroup> sortGroup = null;
}
