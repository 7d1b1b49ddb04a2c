package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.models.filepolicy.CleanList;

/**
 * Clean List exporter to Snort
 */
public class CleanListSnortExporter extends SHAListSnortExporterBase<CleanList> {

}
