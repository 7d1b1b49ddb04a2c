/*
 * Describes one metric group by name, with three Integer settings: min, max and defaultPeriod.
 * Jackson fills these from the bundled JSON loaded by MetricsGroupData. Boxed Integers stay null
 * when the JSON omits a field.
 */
package com.cisco.ngfw.onbox.models.azure;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

@ApiViewerIgnore
public class MetricGroups {
    /**
     * The HTML and semicolon checks apply only when a validator runs, and readJsonData does not
     * run one.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String metricGroupName;
    /**
     * Nothing here enforces min ≤ defaultPeriod ≤ max.
     */
    private Integer min;
    private Integer max;
    private Integer defaultPeriod;


    public String getMetricGroupName() {
        return metricGroupName;
    }

    public void setMetricGroupName(String metricGroupName) {
        this.metricGroupName = metricGroupName;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getDefaultPeriod() {
        return defaultPeriod;
    }

    public void setDefaultPeriod(Integer defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }


}
