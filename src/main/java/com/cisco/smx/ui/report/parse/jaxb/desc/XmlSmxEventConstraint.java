/*
 * Binds one constraint of an smxevent query: the constrained name, its field_type, the type and op
 * attributes, and an include flag that is false when omitted.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSmxEventConstraint
{
    @XmlAttribute (name="name") 
	public String name = null;

    @XmlAttribute (name="field_type") 
	public String fieldType = null;

    @XmlAttribute (name="include") 
	public boolean include = false;

    @XmlAttribute (name="type") 
	public String type = null;

    @XmlAttribute (name="op") 
	public String op = null;
}
