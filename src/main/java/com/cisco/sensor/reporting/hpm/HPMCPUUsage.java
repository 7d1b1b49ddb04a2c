/*
 * Reports CPU usage as a whole percentage from an HTTP metrics endpoint. fetchFieldValue downloads
 * JSON from the configured base URL plus "/cpu" and keeps items whose "cpu" tag contains "CPU". It
 * averages their values and rounds the result; any I/O failure yields 0.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.hpm.model.HpmMetricEntity;
import com.cisco.sensor.reporting.hpm.model.HpmResponse;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class HPMCPUUsage extends HPMEventField {

    private static final String HPM_CPU_USAGE_URL_TAG = "/cpu";
    private static Logger logger = LoggerFactory.getLogger(HPMCPUUsage.class);

    /**
     * Injected by Spring from eventing.reporting.hpm.baseUrl. The "/cpu" suffix is appended
     * without a separator.
     */
    @Value("${eventing.reporting.hpm.baseUrl}")
    private String hpmBaseUrl;

    private static final String CPU_USAGE_FIELD_NAME = "Cpu_Usage";

    @Override
    protected Integer fetchFieldValue() {
        double usage = 0;

        try {
            // get JSON response from API
            String json = IOUtils.toString(new URL(hpmBaseUrl + HPM_CPU_USAGE_URL_TAG));

            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // HpmResponse<HpmMetricEntity> instead of raw maps.
            Type responseType = new TypeToken<HpmResponse<HpmMetricEntity>>() {}.getType();
            HpmResponse<HpmMetricEntity> cpuUsage = new Gson().fromJson(json, responseType);

            if (cpuUsage.getItems() != null) {
                // An empty filtered stream leaves usage at 0.
                usage = cpuUsage.getItems().stream()
                        .filter(item -> item.getTags().get("cpu").contains("CPU"))
                        .mapToDouble(item -> item.getFields().getValue())
                        .average()
                        .orElse(0);
            }

        } catch (IOException e) {            
            // A failed fetch is logged and usage stays 0, so the field reports 0 rather than
            // failing.
            logger.error(getClass().getName(), e.getMessage());
        }
        // Rounds to the nearest integer. For example, values 12.4 and 37.9 average to 25.15, which
        // is returned as 25.
        return (int) Math.round(usage);
    }

    @Override
    public String getFieldName() {
        return CPU_USAGE_FIELD_NAME;
    }

}
