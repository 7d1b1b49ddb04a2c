/*
 * Works out parent-child relations between reports by comparing the key field name sets of their
 * engines. Every query checks each report against every other, so its cost grows with the square
 * of the engine count.
 */
package com.cisco.smx.reporting.util;

import com.cisco.smx.reporting.topn.TopNReportEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders reports by their key fields: a report whose key fields strictly contain another
 * report's key fields is a child (drill-down) of it; a report with no parent is top level.
 */
public class ReportHierarchyTool {

	private final Map<String, TopNReportEngine> _engines;

	public ReportHierarchyTool(Map<String, TopNReportEngine> engines) {
		_engines = engines;
	}

	private boolean isChildOf(String child, String parent) {
		Set<String> childKeys = _engines.get(child).getKeyFieldNames();
		Set<String> parentKeys = _engines.get(parent).getKeyFieldNames();
		// The test is for a strict superset, so reports with equal key sets are neither parent nor
		// child of each other.
		return childKeys.size() > parentKeys.size() && childKeys.containsAll(parentKeys);
	}

	private boolean isTopLevel(String name) {
		for (String other : _engines.keySet()) {
			// A report is top level only if no other report's keys are a strict subset of its own,
			// so a grandchild is not top level either.
			if (!other.equals(name) && isChildOf(name, other)) {
				return false;
			}
		}
		return true;
	}

	public List<String> getAllTopLevelReports() {
		List<String> ret = new ArrayList<String>();
		for (String name : _engines.keySet()) {
			if (isTopLevel(name)) {
				ret.add(name);
			}
		}
		return ret;
	}

	public List<String> getAllNonTopLevelReports() {
		List<String> ret = new ArrayList<String>();
		for (String name : _engines.keySet()) {
			if (!isTopLevel(name)) {
				ret.add(name);
			}
		}
		return ret;
	}

	public List<String> getAllChildren(String reportName) {
		List<String> ret = new ArrayList<String>();
		for (String name : _engines.keySet()) {
			if (isChildOf(name, reportName)) {
				ret.add(name);
			}
		}
		return ret;
	}
}
