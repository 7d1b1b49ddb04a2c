/*
 * Holds the JSON body the syncer sends to the Perl backend for a DeviceMetricsIntegrations entity;
 * the Jackson annotations give the key names. The static factory refills one shared static
 * instance instead of making a new one. It sets the device identifier and clears the key, URL,
 * interval map and name list. When there is at least one target, it decrypts the first target's
 * instrumentation key, picks the endpoint from that target's region, builds the metric intervals,
 * copies their keys into the name list, and resets the constant tag maps. Callers all get back the
 * same object, and its contents change on the next call.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;
import com.cisco.ngfw.onbox.models.azure.MetricGroups;
import com.cisco.ngfw.onbox.models.azure.MetricsGroupData;
import com.cisco.ngfw.onbox.models.azure.MetricsGroupItem;
import com.cisco.ngfw.onbox.models.azure.Region;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;
import com.cisco.ngfw.onbox.models.integration.MetricSettings;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DeviceMetricsIntegrationsWrapper  implements PerlObjectData {

    /**
     * Fixed values that go out in every body; being final with no setters, they never change.
     */
    @JsonProperty("ai_flush_interval")
    private final String flushInterval = "1m";
    @JsonProperty("enable_diagnostic_logging")
    private final Boolean diagnosticLogging = Boolean.TRUE;
    @JsonProperty("instrumentation_key")
    private String instrumentationKey;
    @JsonProperty("endpoint_url")
    private String regionURL;
    /**
     * Metric group names to pass, copied from the keys of the interval map.
     */
    @JsonProperty("namepass")
    private List<String> namePass = new ArrayList<>();
    @JsonProperty("deviceIdentifier")
    private String deviceIdentifier;
    /**
     * Filled only by generateConstantValues, which runs only when there is a target.
     */
    @JsonProperty("context_tag_sources")
    private Map<String,String> contextTagSources = new HashMap<>();
    /**
     * Maps each metric group prefix to its upload period text, such as "5m".
     */
    @JsonProperty("metric_intervals")
    private Map<String,String> metricsNamePeriodMap = new HashMap<>();
    /**
     * After generateConstantValues this holds one entry, "metricClass" mapped to the list ["tm"].
     */
    @JsonProperty("tagdrop")
    private Map<String,List<String>> tagDrop = new HashMap<>(1);


    /**
     * Fixed endpoints for the China and government regions; CUSTOM uses the target's own URL, and
     * any other region gets an empty string.
     */
    private static final String CHINA_URL = "https://dc.applicationinsights.azure.cn/v2/track";
    private static final String GOVERNMENT_URL = "https://dc.applicationinsights.us/v2/track";
    private static final String METRIC_CLASS_CONSTANT = "tm";
    /**
     * The single instance that every call to the factory mutates and returns.
     */
    private static DeviceMetricsIntegrationsWrapper deviceMetricsIntegrationsWrapper = new DeviceMetricsIntegrationsWrapper();


    public static DeviceMetricsIntegrationsWrapper getCreateUpdateWrappedIntegration(DeviceMetricsIntegrations deviceMetricsIntegrations) {
        // The device identifier is set even when there are no targets. The key, URL, intervals
        // and name list are reset so that nothing from the last call is sent again.
        deviceMetricsIntegrationsWrapper.setDeviceIdentifier(deviceMetricsIntegrations.getDeviceIdentifier());
        deviceMetricsIntegrationsWrapper.setInstrumentationKey(null);
        deviceMetricsIntegrationsWrapper.setRegionURL(null);
        deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap().clear();
        deviceMetricsIntegrationsWrapper.setNamePass(new ArrayList<>());
        // With a null or empty target list, the result has the device identifier, a null key and
        // URL, and an empty map and name list. The two constant maps keep whatever an earlier call
        // with a target put in them.
        if (deviceMetricsIntegrations.getIntegrationTargets() != null &&
                deviceMetricsIntegrations.getIntegrationTargets().size() > 0) {
            //Only the first integration target is used.
            AzureApplicationInsights azureApplicationInsights = deviceMetricsIntegrations.getIntegrationTargets().get(0);
            // The key is stored encrypted on the entity and decrypted here, so the body carries
            // plain text; a null key object throws NullPointerException.
            deviceMetricsIntegrationsWrapper.setInstrumentationKey(EncryptionUtil.decrypt(azureApplicationInsights.getInstrumentationKey().getEncryptedString()));
            // equals is called on the target's region, so a null region throws
            // NullPointerException.
            if (azureApplicationInsights.getRegion().equals(Region.CHINA)) {
                deviceMetricsIntegrationsWrapper.setRegionURL(CHINA_URL);
            } else if (azureApplicationInsights.getRegion().equals(Region.GOVERNMENT)) {
                deviceMetricsIntegrationsWrapper.setRegionURL(GOVERNMENT_URL);
            } else if (azureApplicationInsights.getRegion().equals(Region.CUSTOM)) {
                deviceMetricsIntegrationsWrapper.setRegionURL(azureApplicationInsights.getCustomURL());
            } else {
                // Any other region gets an empty string rather than null.
                deviceMetricsIntegrationsWrapper.setRegionURL("");
            }
            // Order matters: generateNamePass reads the map that generateMetricsMap has just
            // filled.
            generateMetricsMap(deviceMetricsIntegrations);
            generateNamePass();
            generateConstantValues();
        }
        return deviceMetricsIntegrationsWrapper;
    }

    public String getInstrumentationKey() {
        return instrumentationKey;
    }

    public void setInstrumentationKey(String instrumentationKey) {
        this.instrumentationKey = instrumentationKey;
    }

    public String getRegionURL() {
        return regionURL;
    }

    public void setRegionURL(String regionURL) {
        this.regionURL = regionURL;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public Map<String, String> getMetricsNamePeriodMap() {
        return metricsNamePeriodMap;
    }

    public void setMetricsNamePeriodMap(Map<String, String> metricsNamePeriodMap) {
        // The getters return the live collections, and the static helpers change them in place;
        // the setters replace them outright.
        this.metricsNamePeriodMap = metricsNamePeriodMap;
    }

    public List<String> getNamePass() {
        return namePass;
    }

    public void setNamePass(List<String> namePass) {
        this.namePass = namePass;
    }

    public Map<String, String> getContextTagSources() {
        return contextTagSources;
    }

    public void setContextTagSources(Map<String, String> contextTagSources) {
        this.contextTagSources = contextTagSources;
    }

    public Map<String, List<String>> getTagDrop() {
        return tagDrop;
    }

    public void setTagDrop(Map<String, List<String>> tagDrop) {
        this.tagDrop = tagDrop;
    }

    /**
     * For each setting, a null upload period defaults to 5 minutes and is written as, for example,
     * "5m". Each key is the group name up to the first "FTD", so "memoryFTD" with period 10 gives
     * "memory" mapped to "10m". If a name has no "FTD", indexOf returns -1 and substring throws.
     * When two settings name the same group, the later one overwrites the earlier.
     */
    private static void generateMetricsMap(DeviceMetricsIntegrations deviceMetricsIntegrations) {
        if (deviceMetricsIntegrations.getMetricSettings() != null &&
                deviceMetricsIntegrations.getMetricSettings().size() > 0) {
            // The map was already reset at the start of the call, so it is filled from empty here.
            for(MetricSettings metricSettings: deviceMetricsIntegrations.getMetricSettings()) {
                Integer uploadPeriodMinutes = metricSettings.getUploadPeriodMinutes();
                if (uploadPeriodMinutes == null) {
                    uploadPeriodMinutes = 5;
                }
                // A group list that is exactly ["All"] expands to every group read by
                // MetricsGroupData. A list with "All" among other names is not expanded. A null
                // group list throws NullPointerException.
                if (metricSettings.getMetricGroups().size() == 1 && metricSettings.getMetricGroups().get(0).equals("All")) {
                    MetricsGroupData metricsGroupData = new MetricsGroupData();
                    MetricsGroupItem metricsGroupItem = metricsGroupData.readJsonData();
                    for (MetricGroups metricGroups : metricsGroupItem.getItems()) {
                        // The "All" entry is skipped because it has no "FTD" and the substring
                        // would throw.
                        if ( !metricGroups.getMetricGroupName().equals("All")) {
                            deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap().put(
                                    metricGroups.getMetricGroupName().substring(0,metricGroups.getMetricGroupName().indexOf("FTD")), uploadPeriodMinutes + "m");
                        }
                    }

                } else {
                    // Each named group becomes one key, using the same "FTD" prefix rule and the
                    // same period.
                    for (String metricName: metricSettings.getMetricGroups()) {
                        deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap().put(metricName.substring(
                                0,metricName.indexOf("FTD")),uploadPeriodMinutes + "m");
                    }
                }
            }
        }
    }
    private static void generateNamePass() {
        // If the map is empty, namePass is not replaced, so it stays the empty list set at the
        // start of the call.
        if (deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap() != null &&
                !deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap().isEmpty()) {
            // The keys are copied into a new list in HashMap iteration order, which need not match
            // the order the settings were given in.
            deviceMetricsIntegrationsWrapper.setNamePass(
                    deviceMetricsIntegrationsWrapper.getMetricsNamePeriodMap().keySet().stream().
                            collect(Collectors.toList()));
        }
    }

    /**
     * Both maps are cleared before they are refilled, so repeated calls leave exactly one entry in
     * each: "ai.cloud.roleInstance" mapped to "deviceName", and "metricClass" mapped to ["tm"].
     */
    private static void generateConstantValues() {
        deviceMetricsIntegrationsWrapper.getContextTagSources().clear();
        deviceMetricsIntegrationsWrapper.getTagDrop().clear();
        List<String> metricClassList = new ArrayList<>(1);
        metricClassList.add(METRIC_CLASS_CONSTANT);
        deviceMetricsIntegrationsWrapper.getContextTagSources().put("ai.cloud.roleInstance", "deviceName");
        deviceMetricsIntegrationsWrapper.getTagDrop().put("metricClass",metricClassList);
    }
}
