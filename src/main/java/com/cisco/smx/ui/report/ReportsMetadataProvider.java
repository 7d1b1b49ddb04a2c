/*
 * Answers composite report page requests with either the page layout or the page metadata of a
 * report. Both public methods take the report id out of the target URL, fetch its descriptor from
 * the shared ReportDescriptorProvider instance and wrap the chosen part under the key "data". A
 * missing id or descriptor instead yields a map with valid=false and an error text read from a
 * system property.
 */
package com.cisco.smx.ui.report;

import com.cisco.smx.ui.report.descriptor.CompositeReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptorProvider;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which provides metadata for composite pages.
 */
public class ReportsMetadataProvider {

	private static final String clazz = ReportsMetadataProvider.class.getName();
	private static Logger logger = LoggerFactory.getLogger(ReportsMetadataProvider.class);

	/**
	 * Obtained once per instance from the provider singleton in the constructor and used by both
	 * lookup methods.
	 */
	private ReportDescriptorProvider descriptorProvider = null;

	public ReportsMetadataProvider() {
		descriptorProvider = ReportDescriptorProvider.getInstance();
	}

	public Map<String, Object> getCompositePageLayoutInfo(String target, HttpServletRequest request) {

		String reportId = Utils.getReportIdFromURL(target);
		if (reportId == null) {
			return getInvalidReportIdResponse(target);
		}

		CompositeReportDescriptor descriptor = null;
		// The id must name a composite descriptor, since any other descriptor type fails this cast
		// with a ClassCastException.
		descriptor = (CompositeReportDescriptor) descriptorProvider.getReportDescriptor(reportId);
		if (descriptor == null) {
			return getInvalidDescriptorResponse(reportId);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		// A success map carries only the data key, so callers tell it from an error map by the
		// absence of the valid and error keys.
		data.put("data", descriptor.getReportLayout());

		return data;
	}

	public Map<String, Object> getCompositePageMetadata(String target, HttpServletRequest request) {
		String reportId = Utils.getReportIdFromURL(target);
		if (reportId == null) {
			return getInvalidReportIdResponse(target);
		}

		CompositeReportDescriptor descriptor = null;
		descriptor = (CompositeReportDescriptor) descriptorProvider.getReportDescriptor(reportId);
		if (descriptor == null) {
			return getInvalidDescriptorResponse(reportId);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		// Same lookup path as the layout method; only the part of the descriptor placed under
		// "data" differs.
		data.put("data", descriptor.getCompositePageMetadata());

		return data;
	}

	private Map<String, Object> getInvalidReportIdResponse(String target) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("valid", false);
		// System.getProperty returns null when the property is not set, so the error entry can be
		// null.
		data.put("error", System.getProperty("invalidReportId"));
		logger.error(clazz, "Could not find report id in target url: " + target);
		return data;
	}

	private Map<String, Object> getInvalidDescriptorResponse(String reportId) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("valid", false);
		data.put("error", System.getProperty("invalidReportDescriptor"));
		logger.error(clazz, "Could not find descriptor for report id : " + reportId);
		return data;
	}

}
