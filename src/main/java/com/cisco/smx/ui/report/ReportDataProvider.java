/*
 * Builds formatted query data for report requests. Both public methods take the report id from the
 * target URL, copy every request parameter into an inputs map with the id added, look up the
 * descriptor from the shared ReportDescriptorProvider and ask it for json query parameters over
 * the first page of rows. getCompositePageData also gathers related descriptors into a map that is
 * returned alongside the query data.
 */
package com.cisco.smx.ui.report;

import com.cisco.smx.ui.report.descriptor.CompositeReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptorProvider;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the query data for detail reports and composite pages.
 */
public class ReportDataProvider {

	private static final String clazz = ReportDataProvider.class.getName();
	private static Logger logger = LoggerFactory
			.getLogger(ReportDataProvider.class);

	/**
	 * Every query is formatted from offset 0 with a length of 100 rows.
	 */
	private static final int DEFAULT_LENGTH = 100;
	private static final int DEFAULT_OFFSET = 0;

	/**
	 * This method provides the detail data for a particular report
	 * 
	 * @param target
	 * @param request
	 * @return
	 */
	public CompositeReportQueryData detailData(String target,
			HttpServletRequest request) {

		String reportId = Utils.getReportIdFromURL(target);

		ReportDescriptor descriptor = null;

		ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();

		// get report descriptor
		descriptor = descriptorProvider.getReportDescriptor(reportId);

		// get user interface filters from request
		Map<String, String> reportInputs = getInputParametersFromRequest(request);
		// This is put after the parameters are copied, so it overrides any request parameter that
		// is also named reportId.
		reportInputs.put("reportId", reportId);
		
		logger.debug(clazz, "REPORT INPUTS: "+reportInputs.toString()+"; request for detail data results for report:  "	+ reportId);

		CompositeReportQueryData compositeQueryData = descriptor
				.getFormattedQueryParams(reportInputs, "json", DEFAULT_OFFSET, DEFAULT_LENGTH);

		return compositeQueryData;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getInputParametersFromRequest(
			HttpServletRequest request) {
		// getParameter yields only the first value of a repeated parameter, so ?a=1&a=2 stores
		// a=1.
		Enumeration<String> parameters = request.getParameterNames();
		Map<String, String> reportInputs = new HashMap<String, String>();  

		String parameterName = "";
		String parameterValue = "";

		while (parameters.hasMoreElements()) {
			parameterName = parameters.nextElement();
			parameterValue = request.getParameter(parameterName);
			reportInputs.put(parameterName, parameterValue);
		}
		
		return reportInputs;
	}

	public CompositePageData getCompositePageData(String target, HttpServletRequest request){

		String reportId = Utils.getReportIdFromURL(target);

		// A missing or empty id yields null rather than page data; the caller stores that null as
		// is.
		if(reportId == null || reportId.isEmpty()){
			return null;
		}

		Map<String, String> reportInputs = getInputParametersFromRequest(request);
		reportInputs.put("reportId", reportId);

		ReportDescriptor reportDescriptor = null;
		Map<String, ReportDescriptor> descriptorMap = new HashMap<String, ReportDescriptor>();

		ReportDescriptorProvider descriptorProvider = ReportDescriptorProvider.getInstance();

		reportDescriptor = descriptorProvider.getReportDescriptor(reportId);
		// The empty descriptorMap is passed to constructDescriptorMap along with the descriptor
		// and provider, and the same map instance is then used for query formatting and stored in
		// the result.
		reportDescriptor.constructDescriptorMap(reportDescriptor,  descriptorMap, descriptorProvider);

		// The final flag tells the formatter whether the root descriptor is a
		// CompositeReportDescriptor.
		return new CompositePageData(descriptorMap,
				reportDescriptor.getFormattedQueryParams(
						descriptorMap, reportInputs, "json",
						DEFAULT_OFFSET, DEFAULT_LENGTH,
						(reportDescriptor instanceof CompositeReportDescriptor)));
	}
}
