/*
 * Base type for report descriptors, holding identity and display metadata plus a display
 * descriptor and a data descriptor. Subclasses supply query building, JSON output and construction
 * of a descriptor map. The concrete getFormattedQueryParams walks such a map and builds one query
 * object for each eligible member, keyed the same way as the map, so that the parts of a composite
 * report can be fetched together.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.ReportDataQueryException;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReportDescriptor {
    protected String displayName = null;
    protected String reportId = null;
    protected String configName = null;
    protected boolean customizable = false;
    protected String description = null;
    protected DisplayDescriptor displayDescriptor = null;
    protected DataDescriptor dataDescriptor = null;
    protected List<String> customProps = null;

    /**
     * Shared constant strings for subclasses and callers; nothing in this class reads them.
     */
    public static final String _CHART = "chart";
    public static final String _SMXEVENT = "smxevent";

    /**
     * The default implementation has no formatted data and returns null.
     */
    public String getFormattedData() {
        return null;
    }

    public abstract CompositeReportQueryData getFormattedQueryParams(
        Map<String, String> reportInputs, String format, int offset, int length);

    public abstract Map<String, Object> getJsonFormattedData(Map<String, Object> jsonInputs) throws ReportDataQueryException;

    public abstract void constructDescriptorMap(ReportDescriptor report,
        Map<String, ReportDescriptor> descriptorMap, ReportDescriptorProvider instance);

    public Map<String, CompositeReportQueryData> getFormattedQueryParams(
        Map<String, ReportDescriptor> descriptorMap, Map<String, String> reportInputs,
        String format, int offset, int length, boolean isCompositeDescriptor) {
        ReportDescriptor descriptor = null;
        DataDescriptor dataDescriptor = null;
        SFReportConfigDescriptor reportConfigDescriptor = null;
        CompositeReportQueryData compositeQueryData = null;
        Map<String, CompositeReportQueryData> compositeQueryDataMap =
            new HashMap<String, CompositeReportQueryData>();
        // A descriptor is queried only when it is not itself a CompositeReportDescriptor and its
        // data descriptor is an SFReportConfigDescriptor. Any other entry, including one with no
        // data descriptor, is left out of the result rather than raising an error.
        for (Map.Entry<String, ReportDescriptor> entry : descriptorMap.entrySet()) {
            descriptor = entry.getValue();
            if (descriptor instanceof CompositeReportDescriptor
                || descriptor.getDataDescriptor() == null) {
                continue;
            } else {
                dataDescriptor = descriptor.getDataDescriptor();
            }
            if (dataDescriptor instanceof SFReportConfigDescriptor) {
                reportConfigDescriptor = (SFReportConfigDescriptor) dataDescriptor;
            } else {
                continue;
            }
            // When the system property includeRealtimeReportsDataForSensor is "false",
            // only the default reports of a composite descriptor are queried.
            if ("false".equals(System.getProperty("includeRealtimeReportsDataForSensor"))
                && !reportConfigDescriptor.isDefaultReportInACompositeReport && isCompositeDescriptor) {
                continue;
            } else {
                // offset and length are not used on this path; only reportInputs and format reach
                // the query builder.
                compositeQueryData =
                    reportConfigDescriptor.getCompositeReportQuery(reportInputs, format);
                compositeQueryData.setUserInputs(reportInputs);
                compositeQueryDataMap.put(entry.getKey(), compositeQueryData);
            }
        }
        return compositeQueryDataMap;
    }

    public String getReportId() {
        return reportId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DisplayDescriptor getDisplayDescriptor() {
        return displayDescriptor;
    }

    public void setDisplayDescriptor(DisplayDescriptor displayDescriptor) {
        this.displayDescriptor = displayDescriptor;
    }

    public DataDescriptor getDataDescriptor() {
        return dataDescriptor;
    }

    public void setDataDescriptor(DataDescriptor dataDescriptor) {
        this.dataDescriptor = dataDescriptor;
    }

    public List<String> getCustomProps() {
        return customProps;
    }

    public void setCustomProps(List<String> customProps) {
        this.customProps = customProps;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
