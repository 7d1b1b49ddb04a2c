/*
 * Binds the fields element of an smxevent query into separately listed field ids and field_group
 * ids. Its customizable flag is parsed as an XML boolean and is false when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSmxEventFields
{
    @XmlAttribute (name="customizable") 
	public boolean customizable = false;

    @XmlElement (name="field")
    public List<XmlSmxEventFieldsField> fields = null;

    @XmlElement (name="field_group")
    public List<XmlSmxEventFieldsFieldgroup> fieldGroup = null;

}
