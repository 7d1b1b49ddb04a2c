/*
 * Wraps the repeated constraint children of a constraints element; the list stays null when there
 * are none.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlSmxEventConstraints
{
    @XmlElement (name="constraint")
    public List<XmlSmxEventConstraint> constraint = null;
}
