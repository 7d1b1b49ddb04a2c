/*
 * Wraps the top-level "items" array of the metric-group JSON so Jackson can bind it, through
 * setItems, into a list of MetricGroups.
 */
package com.cisco.ngfw.onbox.models.azure;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;

import java.util.List;

@ApiViewerIgnore
public class MetricsGroupItem  {

    List<MetricGroups> items;

    public List<MetricGroups> getItems() {
        return items;
    }

    public void setItems(List<MetricGroups> items) {
        this.items = items;
    }

}
