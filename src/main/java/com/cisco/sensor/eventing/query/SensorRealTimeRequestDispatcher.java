/*
 * Reads a real-time request's filter, page size and queue size from the POST body rather than from
 * servlet parameters. getCondition parses the body into requestParameters, and getPageSize and
 * getQueueSize only read that map. The map belongs to the instance and is never cleared, so an
 * entry from an earlier body stays until a later body sets the same key.
 */
package com.cisco.sensor.eventing.query;

import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.RealTimeRequestDispatcher;
import com.cisco.smx.ui.report.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorRealTimeRequestDispatcher extends
		RealTimeRequestDispatcher {
	private static Logger logger = LoggerFactory
			.getLogger(SensorRealTimeRequestDispatcher.class);
	private Map<String, String> requestParameters = new HashMap<String, String>();
	private Class<SensorRealTimeRequestDispatcher> clazz = SensorRealTimeRequestDispatcher.class;

	public SensorRealTimeRequestDispatcher(String query,
			EventServerResponseManager esrm) {
		super(query, esrm);
	}

	protected String getCondition(HttpServletRequest request)
			throws UnsupportedEncodingException, IOException {
		populateRequestParameters(request);
		return requestParameters
				.get("filter");
	}

	protected String getPageSize(HttpServletRequest request) {
		return requestParameters
				.get("pagesize");
	}
    
    protected String getQueueSize(HttpServletRequest request) {
        return requestParameters
                .get("queuesize");
    }
	
	private void populateRequestParameters(HttpServletRequest request)
			throws UnsupportedEncodingException, IOException {
		String content = Utils.getContentsFromPostRequest(request);
		String postDataStr = content;
		String urlParametersStr = "";
		// Only the first '&' splits the body, and the rest loses its last character before being
		// split again. For example, "filter=a&pagesize=50&queuesize=9\n" gives the leading segment
		// "filter=a" and the rest "pagesize=50&queuesize=9".
		if (content.contains("&")) {
			postDataStr = content.substring(0, content.indexOf("&"));
			urlParametersStr = content.substring(content.indexOf("&") + 1,
					content.length() - 1);
		}
		// The trailing segments are stored before the leading one, so on a duplicate key the
		// leading segment's value wins.
		if (!urlParametersStr.isEmpty()) {
			String[] urlParametersList = urlParametersStr.split("&");
			for (String parameter : urlParametersList) {
				addParameters(parameter);
			}
		}
		// The leading segment is added whenever it is not empty, including a body with no '&'.
		if (!postDataStr.isEmpty()) {
			addParameters(postDataStr);
		}
	}

	private void addParameters(String parameter) {
		String params[] = parameter.split("=");
		// A segment needs exactly one '=': both "a=" and "a=b=c" are only logged. An encoded "%3D"
		// inside a value decodes normally, using the platform default charset.
		if (params.length == 2) {
			try {
				String charset = Charset.defaultCharset().toString();
				requestParameters.put(URLDecoder.decode(params[0], charset),
						URLDecoder.decode(params[1], charset));
			} catch (UnsupportedEncodingException e) {
				logger.error(clazz.getName(), "Invalid parameter in request: "
						+ parameter);
			}
		} else {
			logger.error(clazz.getName(), "Invalid parameter in request: "
					+ parameter);
		}
	}

}
