/*
 * Exports TimeRangeObject entities through the shared base exporter, naming TimeRangeObjectEOData
 * as their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.TimeRangeObjectEOData;
import com.cisco.ngfw.onbox.models.TimeRangeObject;

public class TimeRangeObjectSnortExporter extends BasePolicyObjectSnortExporter<TimeRangeObject> {
    protected Class<?> getEODataClass() {
        return TimeRangeObjectEOData.class;
    }
}
