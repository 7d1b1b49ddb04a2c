/*
 * Binds a grouped_by element: its value children as plain strings in document order, customizable
 * and totalsSupported flags that default to false, and totalsReport, which is null when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSmxEventGroupedBy
{
    @XmlAttribute (name="customizable") 
	public boolean customizable = false;

    @XmlAttribute (name="totalsSupported") 
	public boolean totalsSupported = false;

    @XmlElement (name="value")
    public List<String> values = null;

    @XmlAttribute (name="totalsReport") 
	public String totalsReport = null;

}
