/*
 * Converts tabular report rows into a map shaped for a HighCharts bar chart.
 * getJsonArrayToHighChartJson reads the chart type from the report's display descriptor, and only
 * Bar2D is built, by getBar2DToJson; other types give an empty map. The built map has one key,
 * "high", whose value carries the chart properties, the fixed type "bar" and a list of points, one
 * per row that has every needed field.
 */
package com.cisco.smx.ui.report;

import com.cisco.smx.ui.report.descriptor.CatalogFieldDef;
import com.cisco.smx.ui.report.descriptor.ChartDisplayDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighChartFormatter {

	private static final String clazz = HighChartFormatter.class.getName();
	private static Logger logger = LoggerFactory.getLogger(HighChartFormatter.class);

	/**
	 * Converts report data to HighChart json format for graphs
	 *
	 * @param reportData
	 * @param descriptor
	 * @return
	 */
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getJsonArrayToHighChartJson(
			Map<String, Object> reportData, ReportDescriptor descriptor)
			throws ReportDataQueryException {

		ChartDisplayDescriptor displayDescriptor = (ChartDisplayDescriptor) descriptor
				.getDisplayDescriptor();

		// The match ignores case, so "bar2d" also selects the bar chart; the cast above requires
		// the display descriptor to be a ChartDisplayDescriptor.
		if ("Bar2D".equalsIgnoreCase(displayDescriptor.getChartType())) {
			return getBar2DToJson(reportData, displayDescriptor,
					descriptor.getReportId());
		} else {
			logger
			.error(
					clazz,
					"Report data cannot be formatted as chart type is not supported: "
					+ displayDescriptor.getChartType());
			return Collections.emptyMap();
		}
	}

	private static Map<String, Object> getBar2DToJson(
			Map<String, Object> reportData,
			ChartDisplayDescriptor displayDescriptor, String reportId)
			throws ReportDataQueryException {

		Map<String, Object> chartData = new HashMap<String, Object>();

		// Build chart JSON
		Map<String, Object> highChart = new HashMap<String, Object>();
		chartData.put("high", highChart);
		Map<String, String> chartProps = displayDescriptor.getChartProps();
		String formatName = "";
		if(displayDescriptor.getFormatName() != null && !displayDescriptor.getFormatName().isEmpty()){
			formatName = displayDescriptor.getFormatName();
		}
		// The formatter entry is always written, as an empty string when no format name is set,
		// into the map the display descriptor returned.
		chartProps.put("formatter", formatName);
		highChart.put("chart", chartProps);
		highChart.put("chartType", "bar");

		// chart data
		List<Map<String, Object>> highChartData = new ArrayList<Map<String, Object>>();
		highChart.put("data", highChartData);

		CatalogFieldDef labelField = displayDescriptor.getChartLabelField();
		if (labelField == null) {
			// A label field is required; the message template comes from the
			// noLabelFieldErrorMessage system property, with the report id filled in as its first
			// argument.
			throw new ReportDataQueryException(MessageFormat.format(
					System.getProperty("noLabelFieldErrorMessage"), reportId));
		}

		// A set means a field listed both as a chart field and as the label field is checked only
		// once per row.
		Set<String> reportFieldIds = new HashSet<String>();
		for (CatalogFieldDef field : displayDescriptor.getChartFields()) {
			reportFieldIds.add(field.getId());
		}

		reportFieldIds.add(labelField.getId());

		// Rows are read from the entry keyed by the report id, each one a map from field id to
		// text value.
		List<Map<String, String>> data = (List<Map<String, String>>) reportData
				.get(reportId);
		Map<String, Object> dataRow = null;
		boolean fieldMatch = true;

		for (Map<String, String> row : data) {
			dataRow = new HashMap<String, Object>();
			fieldMatch = true;
			// Worked case: with label field host and chart field count, the row {host=a, count=3}
			// becomes {name=a, item_data=row, y=3}; when several non-label fields exist, y keeps
			// the value of whichever one the set visits last.
			for (String fieldId : reportFieldIds) {
				if (!row.containsKey(fieldId)) {
					fieldMatch = false;
					break;
				}

				if (fieldId.equalsIgnoreCase(labelField.getId())) {
					dataRow.put("name", row.get(fieldId));
					dataRow.put("item_data", row);
				} else {
					dataRow.put("y", row.get(fieldId));
					// if row contains color item or
					// if display descriptor chart color is set, then include
					// color property in data.
					// if both color is not set, then higchart assigns default
					// color
					if (row.containsKey("color")) {
						dataRow.put("color", row.get("color"));
					} else if (displayDescriptor.getChartColor() != null
							&& !displayDescriptor.getChartColor().isEmpty()) {
						dataRow.put("color", displayDescriptor.getChartColor());
					}
				}
			}
			// A row missing any required field is dropped entirely.
			if (fieldMatch) {
				highChartData.add(dataRow);
			}
		}

		// With no matching rows, one point with an empty name and y is added, so the data list is
		// never empty.
		if (highChartData.size() == 0) {
			dataRow = new HashMap<String, Object>();
			dataRow.put("name", "");
			dataRow.put("y", "");
			highChartData.add(dataRow);
		}

		return chartData;
	}
}
