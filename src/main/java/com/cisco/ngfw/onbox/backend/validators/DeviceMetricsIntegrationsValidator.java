/*
 * Validates DeviceMetricsIntegrations objects on create and update, collecting MessageData
 * violations. Creation is refused outright once one integration already exists. Otherwise both
 * paths check the number of integration targets, then the metric settings: first across settings,
 * then within each setting. Within a setting, every group name must appear in the metrics group
 * list loaded when the bean is initialised. Several checks return early, so one failure can hide
 * later ones.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.azure.MetricsGroupData;
import com.cisco.ngfw.onbox.models.azure.MetricsGroupItem;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;
import com.cisco.ngfw.onbox.models.integration.MetricSettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricsIntegrationsValidator extends ManagementEntityValidator<DeviceMetricsIntegrations> {

    /**
     * This is a count, not an index. Create is refused when the stored count is at or above it, so
     * with 1 the first integration can be created and a second cannot.
     */
    private static final Integer MAX_DEVICE_METRICS_INTEGRATIONS_ALLOWED = 1;

    private static final Logger LOGGER = Logger.getLogger(DeviceMetricsIntegrationsValidator.class);

    /**
     * Holds the known metric group names. It is filled by updateMetricsGroupItem and read by
     * validateIndividualMetrics, and stays null until that initialisation has run.
     */
    private MetricsGroupItem metricsGroupItem;
    private static final String DEVICE_METRICS_LOCATION = "device-metrics";

    /**
     * Spring runs this once after creating the bean, before the bean is used for validation, and
     * the result is stored for every later check.
     */
    @PostConstruct
    private void updateMetricsGroupItem() {
        MetricsGroupData metricsGroupData = new MetricsGroupData();
        this.metricsGroupItem = metricsGroupData.readJsonData();
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, DeviceMetricsIntegrations entity, ManagementEntityValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        Collection<DeviceMetricsIntegrations> deviceMetricsIntegrationsList = context.getAll(DeviceMetricsIntegrations.class, new ContextParam());

        // Returns before the target and metric checks, so a second integration gets only this one
        // message. For example, one stored integration gives size 1, which is at least 1.
        if (deviceMetricsIntegrationsList != null && deviceMetricsIntegrationsList.size() >= MAX_DEVICE_METRICS_INTEGRATIONS_ALLOWED) {
            violations.add(new MessageData("VAL.invalidDeviceMetricsIntegrationsLimit", entity));
            LOGGER.error("Only one Device Metrics Integrations object can be created.");
            return violations;
        }

        validateIntegrationTargets(violations, entity);
        validateDeviceMetrics(violations, entity);

        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeviceMetricsIntegrations entity, ManagementEntityValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Update has no count check, so editing the existing integration is not blocked by the
        // limit.
        validateIntegrationTargets(violations, entity);
        validateDeviceMetrics(violations, entity);

        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, DeviceMetricsIntegrations entity, ManagementEntityValidationContext context) {
        return null;
    }

    /**
     * A null target collection passes both checks. An empty one adds invalidIntegrationTarget, and
     * more than one adds invalidIntegrationTargetsLimit, so only null or exactly one target is
     * accepted. Returns the same list it was given.
     */
    public List<MessageData> validateIntegrationTargets(List<MessageData> violations, DeviceMetricsIntegrations deviceMetricsIntegrations) {

        if (deviceMetricsIntegrations.getIntegrationTargets() != null && deviceMetricsIntegrations.getIntegrationTargets().size() == 0) {
            violations.add(new MessageData("VAL.invalidIntegrationTarget", "integrationTargets", deviceMetricsIntegrations));
            LOGGER.error("At least one integration target should be configured");
        }

        if (deviceMetricsIntegrations.getIntegrationTargets() != null && deviceMetricsIntegrations.getIntegrationTargets().size() > 1) {
            violations.add(new MessageData("VAL.invalidIntegrationTargetsLimit", "integrationTargets", deviceMetricsIntegrations));
            LOGGER.error("Can configure only one integration target.");
        }

        return violations;
    }

    public List<MessageData> validateDeviceMetrics(List<MessageData> violations, DeviceMetricsIntegrations deviceMetricsIntegrations) {

        // A null or empty metricSettings list is rejected.
        if (deviceMetricsIntegrations.getMetricSettings() == null || deviceMetricsIntegrations.getMetricSettings().size() == 0) {
            violations.add(new MessageData("VAL.invalidDeviceMetrics", "metricSettings", deviceMetricsIntegrations));
            LOGGER.error("At least one Metric Settings should be configured.");
            return violations;
        }

        List<MetricSettings> metricSetting = deviceMetricsIntegrations.getMetricSettings();
        /* if ALL is configured, do not need to configure other device metrics */
        if (metricSetting.size() > 1 && metricSetting.stream().anyMatch(settings -> settings.getMetricGroups() != null && settings.getMetricGroups().contains("All"))) {
            violations.add(new MessageData("VAL.invalidAllConfigured", "metricSettings", deviceMetricsIntegrations));
            LOGGER.error("No need to configure metrics if All is configured.");
            return violations;
        }
        /* Duplicate metrics-name across metric-groups; stop at the first one found */
        duplicateSearch:
        for (int i = 0; i < metricSetting.size(); i++) {
            // Each pair i<j is compared once, and a null group list on either side is skipped. For
            // example, groups [A,B] and [B] share B, so one duplicateMetricsName message is added
            // and the labelled break ends both loops; this check adds at most one such message.
            List<String> currentMetricList = metricSetting.get(i).getMetricGroups();
            if (currentMetricList == null) {
                continue;
            }
            for (int j = i + 1; j < metricSetting.size(); j++) {
                List<String> nextMetricList = metricSetting.get(j).getMetricGroups();
                boolean isDuplicate = nextMetricList != null && currentMetricList.stream().filter(m -> nextMetricList.stream().anyMatch(n -> m.equals(n))).findAny().isPresent();
                if (isDuplicate) {
                    violations.add(new MessageData("VAL.duplicateMetricsName", "metricSettings", deviceMetricsIntegrations));
                    LOGGER.error("Cannot configure same metric-name across metric-groups");
                    break duplicateSearch;
                }
            }
        }
        // Runs even after a cross-setting duplicate is found, so each setting's own checks still
        // add their messages.
        metricSetting.forEach(metricSettings -> validateIndividualMetrics(violations, metricSettings));
        return violations;
    }

    public List<MessageData> validateIndividualMetrics(List<MessageData> violations, MetricSettings metricSetting) {

        // A null or empty group list is rejected and the remaining checks are skipped.
        if (metricSetting.getMetricGroups() == null || metricSetting.getMetricGroups().size() == 0) {
            violations.add(new MessageData("VAL.invalidMetricsGroups", DEVICE_METRICS_LOCATION, metricSetting.getMetricGroups()));
            LOGGER.error("At least one metrics group should be configured.");
            return violations;
        }

        /* All is configured, so should have only one metrics configured */
        if (metricSetting.getMetricGroups().contains("All") && metricSetting.getMetricGroups().size() > 1) {
            violations.add(new MessageData("VAL.invalidAllConfigured", DEVICE_METRICS_LOCATION, metricSetting.getMetricGroups()));
            LOGGER.error("All is configured as part of the metrics groups, should not configure other metrics.");
        }

        // Collections.frequency counts each name across the whole list, so [A,B,A] finds A twice.
        // anyMatch stops at the first repeat, so only one message is added however many names
        // repeat.
        if (metricSetting.getMetricGroups().stream().anyMatch(a -> (Collections.frequency(metricSetting.getMetricGroups(), a) > 1))) {
            violations.add(new MessageData("VAL.invalidDuplicateMetricsName", DEVICE_METRICS_LOCATION, metricSetting.getMetricGroups()));
            LOGGER.error("Validation failed due to the duplicate metrics name configured.");
        }

        // Each name must equal the metricGroupName of some item in metricsGroupItem, and one
        // unknown name is enough to add invalidMetricsName. "All" passes here only if that list
        // holds an item with that name.
        if (metricSetting.getMetricGroups().stream()
                .anyMatch(name -> metricsGroupItem.getItems().stream()
                        .noneMatch(items -> (name.equals(items.getMetricGroupName()))))) {
            violations.add(new MessageData("VAL.invalidMetricsName", DEVICE_METRICS_LOCATION, metricSetting.getMetricGroups()));
            LOGGER.error("Invalid/Unsupported MetricsGroups configured.");
        }
        return violations;
    }
}
