/*
 * Describes a composite report page that arranges other reports in a grid of rows and columns. It
 * is built from an XML descriptor, and request parameters from a JSON report can override some
 * values. The constructor wraps each XML report reference in a ReportReference. getReportLayout
 * groups those references by row for the page layout and resolves the parent report, keeping the
 * parent's descriptor in this object. getCompositePageMetadata looks up each referenced descriptor
 * through the ReportDescriptorProvider singleton and gathers metadata by reference type, keyed by
 * report id. constructDescriptorMap flattens nested composites into a map of leaf descriptors, and
 * the query and data-formatting methods return null.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.gson.JsonReport;
import com.cisco.smx.ui.report.parse.gson.ReportParams;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlCompositeReportDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlReportReference;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeReportDescriptor extends ReportDescriptor {
	private static Logger   logger = LoggerFactory.getLogger(CompositeReportDescriptor.class);
	private String 			displayName				= null;
	private String          reportId                = null;
	private boolean         customizable            = false;
	private String          description				= null;
	private int  columns;
	private int rows;	
	private String footnote = null;
	private String parentReportId = null;
	/**
	 * One entry per XML reference, in XML order. The layout, metadata and descriptor-map methods
	 * all read this list.
	 */
	private List<ReportReference> reportReferences 	= null;
	private List<ReportReference> reportsByRow 	= null;
	/**
	 * Set only through the setter. getParentReports emits it as the parent's report_params, or an
	 * empty string when it is null.
	 */
	private Map<String,Object> parentReportParams 	= null;
	/**
	 * Filled as a side effect each time getParentReports runs. It stays null until then, and also
	 * when the provider has no descriptor for the parent id.
	 */
	private ReportDescriptor parentReportDescriptor = null;
	/**
	 * Reference type names. getCompositePageMetadata compares them case-insensitively with each
	 * reference's type to choose how that sub-report's metadata is built.
	 */
	private static final String DETAIL_DESCRIPTOR_TYPE  = "detail";
	private static final String TABLE_DESCRIPTOR_TYPE  = "table";
	private static final String TOPN_DESCRIPTOR_TYPE  = "topn";
	private static final String CUSTOM_DESCRIPTOR_TYPE  = "custom";
	private static final String COMPOSITE_DESCRIPTOR_TYPE  = "composite";
	private static final String COMPOSITE_TAB_DESCRIPTOR_TYPE  = "tab_composite";
	/**
	 * Class name used as the prefix of every log message from this class.
	 */
	private static final String clazz = CompositeReportDescriptor.class.getName();

	public CompositeReportDescriptor(XmlCompositeReportDescriptor root) {
		this(root,null);
	}

	/**
	 * With a jsonReport, the report id is its report name. The display name and parent id are
	 * looked up in its parameter map under the formatted form of the XML values, so a missing key
	 * leaves them null. Without a jsonReport, the XML values are used as they are.
	 */
	public CompositeReportDescriptor(XmlCompositeReportDescriptor root,JsonReport jsonReport) {
		Map<String, String> params = null;
		if (jsonReport != null) {
			ReportParams reportParams = jsonReport.getReportParams();
			params = reportParams.getParams();
		}

		if (jsonReport != null) {
			this.reportId = jsonReport.getReportName();
		} else {
			this.reportId = root.reportName;
		}

		if (params != null) {
			this.displayName = params.get(Utils.getFormattedFieldId(root.displayName));
		} else {
			this.displayName = root.displayName;
		}
		// customizable, rows, columns and footnote always come from the XML, whether or not a JSON
		// report was given.
		this.customizable = root.customizable;

		this.reportReferences = new ArrayList<ReportReference>();
		// Every reference is built with the same parameter map, which is null when no JSON report
		// was given.
		for (XmlReportReference xmlReportReference : root.reportReferences) {
			this.reportReferences.add(new ReportReference(xmlReportReference,params));
		}

		this.rows = root.rows;
		this.columns = root.columns;
		this.footnote = root.footnote;
		// parentReportId stays null when the XML names no parent, and getParentReports then
		// returns an empty map.
		if (root.parentReport != null) {
			if (params != null) {
				this.parentReportId = params.get(Utils.getFormattedFieldId(root.parentReport));
			} else {
				this.parentReportId = root.parentReport;
			}
		}
	}

	/**
	 * Groups the references by row number, used as a string key, under "reports". For example, A
	 * at row 1 column 1, B at row 1 column 2 and C at row 2 give {"1": {A: {...}, B: {...}}, "2":
	 * {C: {...}}}. Two references with the same id in one row keep only the later one. The other
	 * entries are rewritten with the same values on each pass, so with no references the result is
	 * an empty map.
	 */
	public Map<String,Object> getReportLayout() {
		Map<String, Map<String, Object>> reportsByRow = new HashMap<String, Map<String, Object>>();
		Map<String, Object> layout = new HashMap<String, Object>();
		for (ReportReference reportRef : this.reportReferences) {
			if (!reportsByRow.containsKey(Integer.toString(reportRef.getRow()))) {
				reportsByRow.put(Integer.toString(reportRef.getRow()), new HashMap<String,Object>());
			}

			Map<String,Object> reportDetails = new HashMap<String, Object>();
			reportDetails.put("type", reportRef.getType());
			reportDetails.put("column", reportRef.getColumn());
			reportDetails.put("row", reportRef.getRow());
			// layoutStyle and product are added only when set, so the map has no key for them
			// rather than a null value.
			if(reportRef.getLayoutStyle() != null) {
				reportDetails.put("layoutStyle", reportRef.getLayoutStyle());
			}
			if(reportRef.getProduct() != null) {
				reportDetails.put("product", reportRef.getProduct());
			}
			reportsByRow.get(Integer.toString(reportRef.getRow())).put(reportRef.getReportId(), reportDetails);
			layout.put("reports", reportsByRow);
			layout.put("report_display_name", this.displayName);
			if(this.footnote != null) {
				layout.put("footnote", this.footnote);
			}
			// Calling getParentReports here also refreshes parentReportDescriptor, once for every
			// reference.
			layout.put("parent_reports", getParentReports(layout));
		}

		return layout;
	}

	/**
	 * Returns an empty map when there is no parent id. Otherwise it returns one entry keyed "1"
	 * holding report_id, report_params, and report_name when the provider knows the parent.
	 */
	private Map<String,Object> getParentReports(Map<String, Object> layout) {
		Map<String,Object> parentReports = new HashMap<String,Object>();
		Map<String,Object> parent = null; 
		if ( this.parentReportId != null ) {
			parent = new HashMap<String,Object>();
			parent.put("report_id", this.parentReportId);
			ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();
			this.parentReportDescriptor = descriptorProvider.getReportDescriptor(this.parentReportId);
			if(this.parentReportParams != null) {
				parent.put("report_params", this.parentReportParams);
			} else {
				parent.put("report_params", "");
			}
			if(this.parentReportDescriptor != null) {
				parent.put("report_name", this.parentReportDescriptor.getDisplayName());
			}
			parentReports.put("1", parent);
		}
		return parentReports;
	}

	/**
	 * Expects the provider to hold a DetailReportDescriptor for reportId whose display descriptor
	 * is a TableDisplayDescriptor; the casts throw ClassCastException otherwise. The identifier
	 * goes under data only when set, while the other table settings are copied as they are, nulls
	 * included.
	 */
	private Map<String,Object> getDetailReportMetadata(String reportId) { 
		ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();
		DetailReportDescriptor detailDescriptor = (DetailReportDescriptor) descriptorProvider.getReportDescriptor(reportId);
		TableDisplayDescriptor tableDescriptor = (TableDisplayDescriptor) detailDescriptor.getDisplayDescriptor();
		Map<String,Object> data = new HashMap<String,Object>();
		String identifier = tableDescriptor.getIdentifier();
		if(identifier != null){
			data.put("identifier", identifier);
		}
		Map<String,Object> responseData = new HashMap<String,Object>();
		responseData.put("columns", tableDescriptor.getFields());
		responseData.put("data", data);
		responseData.put("displayName", detailDescriptor.getDisplayName());
		responseData.put("clientSideSorting", detailDescriptor.getDataDescriptor().clientSideSorting);
		responseData.put("detailedReportId", tableDescriptor.getDetailedReportId());
		responseData.put("drilldownType", tableDescriptor.getDrilldownType());
		responseData.put("barField", tableDescriptor.getBarFieldId());
		return responseData;
	}

	/*
	 *  This method retrieves the properties that are associated with this custom
	 *  report.
	 */
	private Object getCustomReportMetadata(String reportId) {
		// Expects a CustomReportDescriptor under reportId. Its single name and value pair becomes
		// a one-entry properties map next to the display name.
		ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();
		CustomReportDescriptor customReportDesc = (CustomReportDescriptor)descriptorProvider.getReportDescriptor(reportId);

		Map<String,Object> properties = new HashMap<String,Object>();
		properties.put(customReportDesc.getPropertyName(), customReportDesc.getPropertyValue());

		Map<String,Object> responseData = new HashMap<String,Object>();
		responseData.put("displayName", customReportDesc.getDisplayName());

		responseData.put("properties", properties);

		return responseData;
	}

	// Gets the metadata of the composite page, including all sub reports within it.
	public Map<String,Object> getCompositePageMetadata() {
		Map<String, Object> metadataInfo = new HashMap<String, Object>();
		ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();
		ReportDescriptor reportDesc = null;
		CompositeReportDescriptor compositeReportDescriptor = null;
		// Each reference adds one entry keyed by its report id, and a later reference with the
		// same id replaces an earlier one.
		for (ReportReference reportRef : this.reportReferences) {
			reportDesc = descriptorProvider.getReportDescriptor(reportRef.getReportId());
			// A reference whose descriptor the provider cannot find is logged at info level and
			// gets no entry.
			if ( reportDesc == null ) {
				logger.info("{}: Could not find descriptor for report: {}", clazz, reportRef.getReportId());
				continue;
			} else {
				// The detail and table types share the tabular metadata builder.
				if (DETAIL_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType()) || TABLE_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType())) {
					metadataInfo.put(reportRef.getReportId(), getDetailReportMetadata(reportRef.getReportId()));
				} else if (TOPN_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType())) {
					// A top-N reference gets the chart metadata of that sub-report.
					metadataInfo.put(reportRef.getReportId(), getChartReportLayout(reportRef.getReportId()));
				} else if (CUSTOM_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType())) {
					metadataInfo.put(reportRef.getReportId(), getCustomReportMetadata(reportRef.getReportId()));
				} else if (COMPOSITE_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType()) || COMPOSITE_TAB_DESCRIPTOR_TYPE.equalsIgnoreCase(reportRef.getType())) {
					// For a nested composite the entry is its row layout. Only its top-N children
					// get chart metadata, added to this same flat map; its other children and any
					// deeper levels are not expanded.
					compositeReportDescriptor = (CompositeReportDescriptor) reportDesc;
					metadataInfo.put(reportRef.getReportId(), compositeReportDescriptor.getReportLayout());

					// Get metadataInfo for the sub reports
					for (ReportReference childReference : compositeReportDescriptor.getReportReferences()) {
						if (TOPN_DESCRIPTOR_TYPE.equalsIgnoreCase(childReference.getType())) {
							metadataInfo.put(childReference.getReportId(), getChartReportLayout(childReference.getReportId()));
						}
					}
				} else {
					// A reference of any other type is logged as an error and gets no entry.
					logger.error("{}: Unsupported report type: {}", clazz, reportRef.getType());
				} 
			}
		}
		return metadataInfo;
	}

	/**
	 * Returns an empty map for a null id. Otherwise it expects the descriptor's display descriptor
	 * to be a ChartDisplayDescriptor that has a label field.
	 */
	private Map<String,Object> getChartReportLayout(String reportId) {
		Map<String, Object> metadataInfo = new HashMap<String,Object>();
		String formatter = null;
		if (null != reportId) {
			ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();
			ReportDescriptor reportDesc = descriptorProvider.getReportDescriptor(reportId);
			ChartDisplayDescriptor chartDesc = (ChartDisplayDescriptor) reportDesc.getDisplayDescriptor();
			metadataInfo.put("chartType", chartDesc.getChartType());
			metadataInfo.put("detailedReportId",chartDesc.getDetailedReportId());
			metadataInfo.put("viewMoreReportId", chartDesc.getViewmoreReportId());
			metadataInfo.put("chartLabelField", chartDesc.getChartLabelField().getId());
			// chartIdentifierField is sent as an empty string when the chart has no identifier
			// field.
			String chartIdentifierFieldId = "";
			if (chartDesc.getChartIdentifierField() != null) {
				chartIdentifierFieldId = chartDesc.getChartIdentifierField().getId();
			}
			metadataInfo.put("chartIdentifierField", chartIdentifierFieldId);
			metadataInfo.put("chartProps", chartDesc.getChartProps());
			metadataInfo.put("fields", chartDesc.getFieldsDefinitions());
			Map<String,String> chartProps = chartDesc.getChartProps();
			formatter = chartDesc.getFormatName();
			// When a format name is set, chartProps is replaced by a copy that adds it under
			// formatter, and the descriptor's own map is left unchanged. For example, {color=red}
			// with format bytes becomes {color=red, formatter=bytes}.
			if (formatter != null && !formatter.isEmpty()) {
				Map<String,String> allProps = new HashMap<String,String>();
				allProps.putAll(chartProps);
				allProps.put("formatter", formatter);
				metadataInfo.put("chartProps", allProps); 
			}
			// drilldownType is added only when it is non-empty.
			if (chartDesc.getDrilldownType() != null && !chartDesc.getDrilldownType().isEmpty()) {
				metadataInfo.put("drilldownType", chartDesc.getDrilldownType());	
			}
		}
		return metadataInfo;
	}

	public void setupDescriptor(ReportDescriptorProvider repository) {

	}
	public Map<String,Map<String,Map<String,String>>> populateReportLayout() {
		return null;
	}

	@Override
	public String getFormattedData() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Returns null whatever the inputs.
	 */
	@Override
	public CompositeReportQueryData getFormattedQueryParams(
			Map<String, String> reportInputs, String format, int offset,
			int length) {
		return null;
	}

	/**
	 * Walks the references of the given composite, recursing into any that resolve to another
	 * composite. Every other reference goes into descriptorMap under its report id, so the map
	 * ends up with the leaf reports from all nesting levels. A reference with a null id is
	 * skipped, and one the provider cannot resolve is stored with a null descriptor.
	 */
	@Override
	public void constructDescriptorMap(ReportDescriptor reportDescriptor,
			Map<String, ReportDescriptor> descriptorMap,
			ReportDescriptorProvider descriptorProvider) {
		CompositeReportDescriptor compositeDescriptor = (CompositeReportDescriptor)reportDescriptor;
		ReportDescriptor descriptor = null;
		for (ReportReference reportRef : compositeDescriptor.getReportReferences()) {
			descriptor = descriptorProvider.getReportDescriptor(reportRef.getReportId());
			if ( descriptor instanceof CompositeReportDescriptor) {
				constructDescriptorMap((CompositeReportDescriptor)descriptor,descriptorMap,descriptorProvider);
			} else {
				if (null != reportRef.getReportId()) {
					descriptorMap.put(reportRef.getReportId(), descriptor);
				}
			}
		}
	}

	@Override
	public Map<String, Object> getJsonFormattedData(Map<String, Object> reportData) {
		return null;
	}

	/**
	 * @param displayName the displayName to set
	 */
	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the reportId
	 */
	@Override
	public String getReportId() {
		return reportId;
	}

	/**
	 * @param reportId the reportId to set
	 */
	@Override
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * @return the customizable
	 */
	@Override
	public boolean isCustomizable() {
		return customizable;
	}

	/**
	 * @param customizable the customizable to set
	 */
	@Override
	public void setCustomizable(boolean customizable) {
		this.customizable = customizable;
	}

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the columns
	 */
	public int getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * @return the rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * @return the footnote
	 */
	public String getFootnote() {
		return footnote;
	}

	/**
	 * @param footnote the footnote to set
	 */
	public void setFootnote(String footnote) {
		this.footnote = footnote;
	}

	/**
	 * @return the parentReportId
	 */
	public String getParentReportId() {
		return this.parentReportId;
	}

	/**
	 * @param parentReportId the parentReportId to set
	 */
	public void setParentReportId(String parentReportId) {
		this.parentReportId = parentReportId;
	}

	/**
	 * @return the reportReferences
	 */
	public List<ReportReference> getReportReferences() {
		return reportReferences;
	}

	/**
	 * @param reportReferences the reportReferences to set
	 */
	public void setReportReferences(List<ReportReference> reportReferences) {
		this.reportReferences = reportReferences;
	}

	/**
	 * @return the reportsByRow
	 */
	public List<ReportReference> getReportsByRow() {
		return reportsByRow;
	}

	/**
	 * @param reportsByRow the reportsByRow to set
	 */
	public void setReportsByRow(List<ReportReference> reportsByRow) {
		this.reportsByRow = reportsByRow;
	}

	public Map<String, Object> getParentReportParams() {
		return parentReportParams;
	}

	public void setParentReportParams(Map<String, Object> parentReportParams) {
		this.parentReportParams = parentReportParams;
	}

	public ReportDescriptor getParentReportDescriptor() {
		return parentReportDescriptor;
	}

	public void setParentReportDescriptor(ReportDescriptor parentReportDescriptor) {
		this.parentReportDescriptor = parentReportDescriptor;
	}

}
