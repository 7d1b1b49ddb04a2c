/*
 * Holds the attributes and the chartconfig child text of a chart element as bound by JAXB.
 * getChartProps turns a subset of them into a plain string map of chart properties.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlChartDefChart 
{
	@XmlAttribute(name="xAxisName")
	public String xAxisName = null;
	
	@XmlAttribute(name="yAxisName")
	public String yAxisName = null;		
	
	@XmlAttribute(name="caption")
	public String caption = null;
	
	@XmlAttribute(name="bgColor")
	public String bgColor = null;	
	
	@XmlAttribute(name="useRoundEdges")
	public String useRoundEdges = null;
	
	/**
	 * Bound from an XML boolean and left false when the attribute is absent. getChartProps renders
	 * it as the capitalised strings True or False.
	 */
	@XmlAttribute(name="addCaptionToDrilldown")
	public boolean addCaptionToDrilldown = false;
	
	@XmlElement(name="chartconfig")
	public String chartConfig = null;
	
	@XmlAttribute(name="showBorder")
	public String showBorder = null;
	

	/**
	 * Builds a new map on each call with exactly five keys: the four string attributes and
	 * addCaptionToDrilldown. A string attribute missing from the XML is stored with a null value.
	 * useRoundEdges, showBorder and chartConfig are not copied into the map.
	 */
	public Map<String,String> getChartProps() 
	{
		Map<String,String> chartProps = new HashMap<String,String>();		
		chartProps.put("xAxisName", this.xAxisName);
		chartProps.put("yAxisName", this.yAxisName);
		chartProps.put("caption", this.caption);
		chartProps.put("bgColor", this.bgColor);
		
		if (addCaptionToDrilldown)
			chartProps.put("addCaptionToDrilldown", "True");
		else
			chartProps.put("addCaptionToDrilldown", "False");
	
		return chartProps;
	}
}
