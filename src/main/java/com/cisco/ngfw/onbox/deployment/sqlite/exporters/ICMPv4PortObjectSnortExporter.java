/*
 * Plugs ICMPv4PortObjectEOData into the base policy and object exporter as the data class for
 * ICMPv4 port objects.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ICMPv4PortObjectEOData;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;

public class ICMPv4PortObjectSnortExporter extends BasePolicyObjectSnortExporter<ICMPv4PortObject> {
    protected Class<?> getEODataClass() { return ICMPv4PortObjectEOData.class; }
}
