/*
 * Turns the chart part of a report display descriptor into chart settings: type, color, drilldown
 * and view-more report ids, chart properties and the catalog field definitions for label,
 * identifier and data series. The one-argument constructor takes values from the XML as written,
 * while the parameterised constructor treats each XML value as a placeholder, formats it with
 * Utils.getFormattedFieldId and looks the real value up in the params map. Field ids resolve to
 * CatalogFieldDef objects through the ReportCatalog singleton, and ids the catalog lacks are
 * logged and left out. getFieldsDefinitions then reduces the resolved series fields to label,
 * attribute and formatter maps.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDisplayDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlFieldMappingsField;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlFormatChartDef;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlFormatFieldMappings;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartDisplayDescriptor extends DisplayDescriptor {

	private static final String clazz = ChartDisplayDescriptor.class.getName();
	private static Logger logger = LoggerFactory.getLogger(ChartDisplayDescriptor.class);

	/**
	 * Fixed at "chart" unless changed through the setter; no constructor alters it.
	 */
	private String formatName = "chart";
	private String chartType = null;
	private XmlFormatChartDef chartDef = null;
	private String detailedReportId = null;
	private String drilldownType = null;
	private String viewmoreReportId = null;
	private String chartColor = null;
	private Map<String, String> chartProps = null;
	private String chartConfig = null;
	private CatalogFieldDef chartLabelField = null;
	private CatalogFieldDef chartIdentifierField = null;
	private List<CatalogFieldDef> chartFields = null;

	public ChartDisplayDescriptor() {

	}
	
	/**
	 * params must be non-null, since the chart type is always read from it; reportDisplayName
	 * becomes the chart caption.
	 */
	public ChartDisplayDescriptor(XmlDisplayDescriptor reportDisplay, Map<String, String> params, String reportDisplayName) {
		
		if(reportDisplay.format.chartdef.color != null) {
			chartColor = params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.color));
		}
		
		chartType = params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.type));

		ReportCatalog reportCatalog = ReportCatalog.getInstance();
		String fieldId = "";
		CatalogFieldDef field = null;
		// When params maps the formatted identifier placeholder to a field id, that id is resolved
		// in the catalog, e.g. a placeholder mapped to "host" looks up "host". A failed lookup
		// logs and leaves the identifier null. Without a mapping the raw XML value is looked up
		// instead.
		if(params !=null && params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.identifierField)) != null) {
			fieldId = params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.identifierField));
			
			field = reportCatalog.getFieldDef(fieldId);
			if(field != null) {
				chartIdentifierField = field;
			} else {
				logger.error(clazz, "Cannot find report definition for field id: " + fieldId);
			}
		} else {
			chartIdentifierField = reportCatalog.getFieldDef(reportDisplay.format.chartdef.identifierField);
		}

		// Same resolution as for the identifier field, applied to the label field; fieldId and
		// field are reused from the step above.
		if(params != null && params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.labelField)) != null) {
			fieldId = params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.labelField));
			
			field = reportCatalog.getFieldDef(fieldId);
			if(field != null) {
				chartLabelField = field;
			} else {
				logger.error(clazz, "Cannot find report definition for field id: " + fieldId);
			}
		} else {
			chartLabelField = reportCatalog.getFieldDef(reportDisplay.format.chartdef.labelField);
		}
		
		
		//Updating chart properties
		chartProps = new HashMap<String, String>();
		if(reportDisplay.format.chartdef.color != null) {
			chartProps.put("yAxisName", params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.chart.yAxisName)));
			chartProps.put("xAxisName", params.get(Utils.getFormattedFieldId(reportDisplay.format.chartdef.chart.xAxisName)));
		}
		// This map is built fresh here: the caption comes from the report display name and the
		// round-edge, background and border entries are copied from the XML chart element.
		chartProps.put("caption", reportDisplayName);
		chartProps.put("useRoundEdges", reportDisplay.format.chartdef.chart.useRoundEdges);
		chartProps.put("bgColor", reportDisplay.format.chartdef.chart.bgColor);
		chartProps.put("showBorder", reportDisplay.format.chartdef.chart.showBorder);
		
		// Passing params makes each series field id a placeholder resolved through the map.
		populateChartFields(reportDisplay, params);
		
		if(reportDisplay.format.detailReportLink != null) {
			// Drilldown and view-more ids are placeholders here too; drilldownType is set only by
			// the template constructor.
			detailedReportId = params.get(Utils.getFormattedFieldId(reportDisplay.format.detailReportLink.reportId));
		}
		
		if(reportDisplay.format.viewmoreReportLink != null) {
			viewmoreReportId = params.get(Utils.getFormattedFieldId(reportDisplay.format.viewmoreReportLink.reportId));
		}
		
	}
	
	/**
	 * Template constructor that reads every value directly from the XML and passes null params, so
	 * series field ids are used as written. The format, its chartdef and its chart element must be
	 * present.
	 */
	public ChartDisplayDescriptor(XmlDisplayDescriptor reportDisplay) {
		if (reportDisplay.format.chartdef.chart.chartConfig != null) {
			chartConfig = reportDisplay.format.chartdef.chart.chartConfig;
		} else {
			logger.debug(clazz, new Object[] {"Config for ", reportDisplay.format.formatName,
					" chart does not exist.", null});
		}
		
		chartType = reportDisplay.format.chartdef.type;
		if (reportDisplay.format.detailReportLink != null) {
			detailedReportId = reportDisplay.format.detailReportLink.reportId;
			drilldownType = reportDisplay.format.detailReportLink.drilldownType;
		}

		if (reportDisplay.format.viewmoreReportLink != null) {
			viewmoreReportId = reportDisplay.format.viewmoreReportLink.reportId;
		}

		chartColor = reportDisplay.format.chartdef.color;

		// Getting label and identifier fields
		ReportCatalog reportCatalog = ReportCatalog.getInstance();
		chartLabelField = reportCatalog
				.getFieldDef(reportDisplay.format.chartdef.labelField);
		chartIdentifierField = reportCatalog
				.getFieldDef(reportDisplay.format.chartdef.identifierField);
		// Properties come from the XML chart element's own getChartProps rather than being
		// assembled here.
		chartProps = reportDisplay.format.chartdef.chart.getChartProps();

		// Getting chart fields
		populateChartFields(reportDisplay, null);
	}
	
	/**
	 * Replaces chartFields with a new list on every call. With params, each mapping's field id is
	 * formatted and looked up in params before the catalog lookup; without params the id goes to
	 * the catalog directly. Unresolved fields are logged and skipped, so three mappings with one
	 * unknown id yield two fields.
	 */
	public void populateChartFields(XmlDisplayDescriptor reportDisplay, Map<String, String> params) {
		this.chartFields = new ArrayList<CatalogFieldDef>();
		XmlFormatFieldMappings fieldMappings = reportDisplay.format.chartdef.fieldMappings;
		// A chartdef without field mappings, or with a null field list, leaves chartFields empty
		// rather than null.
		if (fieldMappings != null) {
			List<XmlFieldMappingsField> fields = fieldMappings.fields;
			if (fields != null) {
				String fieldId = "";
				CatalogFieldDef fieldDef = null;
				ReportCatalog reportCatalog = ReportCatalog.getInstance();
				
				for (XmlFieldMappingsField field : fields) {
					if(params != null) {
						fieldId = params.get(Utils.getFormattedFieldId(field.fieldId));
					} else {
						fieldId = field.fieldId;
					}
					
					fieldDef = reportCatalog.getFieldDef(fieldId);
					if (fieldDef == null) {
						logger.error(clazz, "Unable to find catalog field defintion for field: "
								+ fieldId);
					} else {
						this.chartFields.add(fieldDef);
					}
				}
			}
		}
	}

	/**
	 * chartFields must already be set, by a constructor or setChartFields, before this loop runs.
	 * Each field becomes a map with label and attr in chartFields order; formatter is added only
	 * when non-empty, so a null or "" formatter gives a map with just two keys.
	 */
	public List<Map<String, String>> getFieldsDefinitions() {
		List<Map<String,String>> fields = new ArrayList<Map<String,String>>();
		Map<String, String> fieldDef = null;
		for (CatalogFieldDef field : chartFields) {
			fieldDef = new HashMap<String, String>();
			fieldDef.put("label", field.getDisplayName());
			fieldDef.put("attr", field.getDataAttribute());
			if(field.getFormatter() != null && !field.getFormatter().isEmpty()) {
				fieldDef.put("formatter", field.getFormatter());
			}
			fields.add(fieldDef);
		}
		return fields;
	}
	
	public XmlFormatChartDef getChartDef() {
		return chartDef;
	}

	public List<CatalogFieldDef> getChartFields() {
		return chartFields;
	}

	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getDetailedReportId() {
		return detailedReportId;
	}

	public void setDetailedReportId(String detailedReportId) {
		this.detailedReportId = detailedReportId;
	}

	public String getDrilldownType() {
		return drilldownType;
	}

	public void setDrilldownType(String drilldownType) {
		this.drilldownType = drilldownType;
	}

	public String getViewmoreReportId() {
		return viewmoreReportId;
	}

	public void setViewmoreReportId(String viewmoreReportId) {
		this.viewmoreReportId = viewmoreReportId;
	}

	public String getChartColor() {
		return chartColor;
	}

	public void setChartColor(String chartColor) {
		this.chartColor = chartColor;
	}

	public Map<String, String> getChartProps() {
		return chartProps;
	}

	public void setChartProps(Map<String, String> chartProps) {
		this.chartProps = chartProps;
	}

	public String getChartConfig() {
		return chartConfig;
	}

	public void setChartConfig(String chartConfig) {
		this.chartConfig = chartConfig;
	}

	public CatalogFieldDef getChartLabelField() {
		return chartLabelField;
	}

	public void setChartLabelField(CatalogFieldDef chartLabelField) {
		this.chartLabelField = chartLabelField;
	}

	public CatalogFieldDef getChartIdentifierField() {
		return chartIdentifierField;
	}

	public void setChartIdentifierField(CatalogFieldDef chartIdentifierField) {
		this.chartIdentifierField = chartIdentifierField;
	}

	public void setChartDef(XmlFormatChartDef chartDef) {
		this.chartDef = chartDef;
	}

	public void setChartFields(List<CatalogFieldDef> chartFields) {
		this.chartFields = chartFields;
	}

}
