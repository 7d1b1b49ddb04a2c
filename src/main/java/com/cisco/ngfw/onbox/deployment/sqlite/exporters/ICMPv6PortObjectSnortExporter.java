/*
 * Plugs ICMPv6PortObjectEOData into the base policy and object exporter as the data class for
 * ICMPv6 port objects.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ICMPv6PortObjectEOData;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;

public class ICMPv6PortObjectSnortExporter extends BasePolicyObjectSnortExporter<ICMPv6PortObject> {
    protected Class<?> getEODataClass() { return ICMPv6PortObjectEOData.class; }
}
