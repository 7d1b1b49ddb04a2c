/*
 * Empty PerlObjectData type that serves as the data type argument of
 * DeviceMetricsIntegrationsSyncer.
 */
package com.cisco.ngfw.onbox.backend.pjb.models;

public class DeviceMetricsIntegrationsData implements PerlObjectData {
}
