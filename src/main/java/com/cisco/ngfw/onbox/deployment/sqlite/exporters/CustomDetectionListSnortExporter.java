package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;

/**
 * Custom Detection List exporter to Snort
 */
public class CustomDetectionListSnortExporter extends SHAListSnortExporterBase<CustomDetectionList> {

}
