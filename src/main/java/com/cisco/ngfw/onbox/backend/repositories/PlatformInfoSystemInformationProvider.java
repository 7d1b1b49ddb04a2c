/*
 * Builds a platform summary for the production and dev profiles from device metrics fetched
 * through the operational entity service. getEntityObject asks getDeviceMetricData for metrics and
 * derives total memory and a CPU core count from them. The metric request is skipped while startup
 * tasks are unfinished, and any service error is turned into an empty result. Either way the
 * returned PlatformInfo still carries its fixed UUID, with only the fields its metrics support
 * filled in.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PlatformInfo;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricUnit;
import com.cisco.ngfw.onbox.models.devicemetric.NumericDeviceMetricValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.neo4j.util.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"production", "dev"})
public class PlatformInfoSystemInformationProvider implements SystemInformationProvider<PlatformInfo> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformInfoSystemInformationProvider.class);
    private static final String FILTER_KEY = "name";
    private static final String MEM_TOTAL_UUID = "mem.total";
    private static final String CPU_PREFIX_UUID = "cpu.cpu";
    // Both metric names are joined by a comma into one filter value, which is sent as a single
    // criterion on the name key.
    private static final String FILTER_VALUE = MEM_TOTAL_UUID + ',' + CPU_PREFIX_UUID;

    private final OperationalEntityService operationalEntityService;

    @Autowired
    public PlatformInfoSystemInformationProvider(OperationalEntityService operationalEntityService) {
        this.operationalEntityService = operationalEntityService;
    }

    @Override
    public PlatformInfo getEntityObject() {
        PlatformInfo platformInfo = new PlatformInfo();
        // Set before any metric lookup, so an empty metric list still yields an object with this
        // fixed UUID.
        platformInfo.setUuid("00000002-0002-0002-0000-000000000002");
        Collection<DeviceMetricData> metricData = getDeviceMetricData();

        // Only an exact match on mem.total sets total memory; if no such metric is returned, that
        // field is left unset.
        metricData.stream()
                .filter(e -> e.getUuid().equals(MEM_TOTAL_UUID))
                .findFirst()
                .ifPresent(deviceMetricData -> platformInfo.setTotalMemory(deviceMetricData.getMetric()));

        // Every metric whose UUID contains cpu.cpu counts as one core, so metrics cpu.cpu0 through
        // cpu.cpu3 give a count of 4.
        long cpuNumber = metricData.stream()
                .filter(e -> e.getUuid().contains(CPU_PREFIX_UUID))
                .count();

        // A zero count, such as during startup or after a failed request, leaves the core number
        // unset rather than setting it to 0.
        if (cpuNumber > 0) {
            NumericDeviceMetricValue cpuDeviceMetric = createMetricValue(cpuNumber);
            platformInfo.setCoreNumber(cpuDeviceMetric);
        }
        return platformInfo;
    }

    public Class<PlatformInfo> providingType() {
        return PlatformInfo.class;
    }

    @VisibleForTesting
    boolean isSystemStartupInProgress() {
        //Device metrics are not requested until all startup tasks are done
        return !StartupTasks.done();
    }

    private Collection<DeviceMetricData> getDeviceMetricData() {
        // Returning an empty list here means no service call is made until StartupTasks reports
        // done.
        if (isSystemStartupInProgress()) {
            Collection<DeviceMetricData> returnVal = Collections.emptyList();
            LOGGER.info("Application is not ready yet, skipping device metrics request...");
            return returnVal;
        }
        List<FilterCriteria> filterCriteria = Collections.singletonList(new FilterCriteria(FILTER_KEY,
                FILTER_VALUE, FilterCriteria.Operator.SIMILAR.getOperator()));

        ServiceParam internal = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        internal.setFilterCriterias(filterCriteria);
        try {
            return operationalEntityService.getAll(DeviceMetricData.class, internal).getEntities();
        } catch (NGFWApplicationException e) {
            return Collections.emptyList();
        }
    }

    // The long core count is widened to double to fit the numeric metric value, with its unit
    // fixed to COUNT.
    private static NumericDeviceMetricValue createMetricValue(double cpuNumber) {
        NumericDeviceMetricValue cpuDeviceMetric = new NumericDeviceMetricValue();
        cpuDeviceMetric.setValue(cpuNumber);
        cpuDeviceMetric.setUnit(DeviceMetricUnit.COUNT);
        return cpuDeviceMetric;
    }


}
