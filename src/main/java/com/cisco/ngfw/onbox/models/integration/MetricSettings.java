/*
 * Holds one metric settings entry nested inside DeviceMetricsIntegrations: the names of the metric
 * groups to send and how often to upload them.
 */
package com.cisco.ngfw.onbox.models.integration;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@ApiViewerModel
public class MetricSettings extends NestedEntity {

    /**
     * Must be non-null but may be empty. The strings themselves carry no constraints.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<String> metricGroups = new ArrayList<>();

    @Range(min = 1, max = 60)
    private Integer uploadPeriodMinutes;

    public List<String> getMetricGroups() {
        return metricGroups;
    }

    public void setMetricGroups(List<String> metricGroups) {
        this.metricGroups = metricGroups;
    }

    public Integer getUploadPeriodMinutes() {
        return uploadPeriodMinutes;
    }

    public void setUploadPeriodMinutes(Integer uploadPeriodMinutes) {
        this.uploadPeriodMinutes = uploadPeriodMinutes;
    }
}
