/*
 * Holds the message keys that device-metrics validation uses to report rejected input, and every
 * key starts with "VAL.". As interface fields, each constant is implicitly public static final.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface DeviceMetricsMessageTemplateNames {

    //validatetions

    String VAL_INVALID_INSTRUNMENTATION_KEY = "VAL.invalidInstrumentationKey";
    String VAL_DUPLICATE_INSTRUMENTATION_KEY = "VAL.invalidDuplicateInstrumentationKey";
    String VAL_INVALID_DEVICE_METRICS_INTEGRATION_EXCEED_LIMIT = "VAL.invalidDeviceMetricsIntegrationsLimit";
    String VAL_INVALID_CUSTOM_URL_VALUE = "VAL.invalidCustomURLValue";
    String VAL_EMPTY_CUSTOM_URL_VALUE = "VAL.emptyCustomURLValue";
    String VAL_INVALID_INTEGRATION_TARGET_EXCEED_LIMIT = "VAL.invalidIntegrationTargetsLimit";
    String VAL_INVALID_DEVICE_METRICS = "VAL.invalidDeviceMetrics";
    String VAL_INVALID_ALL_CONFIGURED = "VAL.invalidAllConfigured";
    String VAL_INVALID_METRICS_GROUPS = "VAL.invalidMetricsGroups";
    String VAL_INVALID_METRICS_NAME = "VAL.invalidMetricsName";
    String VAL_INVALID_DUPLICATE_METRICS_NAME = "VAL.invalidDuplicateMetricsName";
    String VAL_INVALID_INTEGRATION_TARGET = "VAL.invalidIntegrationTarget";
    String VAL_DUPLICATE_METRICS_NAME = "VAL.duplicateMetricsName";

}
