/*
 * Checks AzureApplicationInsights entities before create, update and delete, collecting each
 * problem as a MessageData entry in a returned list. Create and update run the same two checks:
 * the instrumentation key, and the region with its custom URL. Every failed rule is added, so one
 * entity can yield several messages. Delete is blocked when any DeviceMetricsIntegrations object
 * lists the entity among its integration targets. The duplicate-key check and the reference check
 * both read stored entities through the validation context.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;
import com.cisco.ngfw.onbox.models.azure.Region;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AzureApplicationInsightsValidator extends ManagementEntityValidator<AzureApplicationInsights> {

    private static final Logger LOGGER = Logger.getLogger(AzureApplicationInsightsValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, AzureApplicationInsights entity, ManagementEntityValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        validateInstrumentationKey(violations, entity, context);
        validateLocationURL(violations, entity);

        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AzureApplicationInsights entity, ManagementEntityValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        validateInstrumentationKey(violations, entity, context);
        validateLocationURL(violations, entity);

        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, AzureApplicationInsights entity, ManagementEntityValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Only one referencing integration is reported, because findAny stops at the first match.
        // An empty result leaves the list empty, so delete raises no violation.
        Optional<DeviceMetricsIntegrations> deviceMetricsIntegrationsOpt = validateMetricsIntegration(entity, context);

        if (deviceMetricsIntegrationsOpt.isPresent()) {
            DeviceMetricsIntegrations deviceMetricsIntegrations = deviceMetricsIntegrationsOpt.get();
            violations.add(new MessageData("VAL.deleteObjWithRel", deviceMetricsIntegrations.getName()));
            LOGGER.error("You cannot delete the AzureApplicationInsights object as it is referenced on DeviceMetricsIntegration Object.");
        }
        return violations;
    }

    private void validateInstrumentationKey(List<MessageData> violations, AzureApplicationInsights azureApplicationInsights, ManagementEntityValidationContext context) {
        // Adds up to two violations when a key is present: one for a key not in the 8-4-4-4-12 hex
        // layout, and one for a key already stored on another entity. Both checks run, so a
        // malformed key that is also a duplicate yields two messages. A null key yields only the
        // nullValue message.
        Collection<AzureApplicationInsights> existingAzureApplicationInsightsEntities = context.getAll(AzureApplicationInsights.class, new ContextParam());

        if (azureApplicationInsights.getInstrumentationKey() == null) {
            violations.add(new MessageData("VAL.nullValue", "instrumentationKey", azureApplicationInsights));
            LOGGER.error("Instrumentation Key should not be null.");
        } else {
            // String.matches needs the whole string to match, so any text after the last group
            // fails. For example, "0a1b2c3d-0a1b-0a1b-0a1b-0a1b2c3d4e5f" passes, upper-case hex is
            // also accepted, and a value missing a hyphen fails.
            String INSTRUMENTATION_KEY_REGEX = "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
            if (!azureApplicationInsights.getInstrumentationKey().getEncryptedString().matches(INSTRUMENTATION_KEY_REGEX)) {
                violations.add(new MessageData("VAL.invalidInstrumentationKey", "instrumentationKey", azureApplicationInsights));
                LOGGER.error("Validation failed due to a invalid instrumentation key");
            }

            // Skips the entity itself by uuid, so an update that keeps its own key is not flagged,
            // and skips stored entities that have no key. Stored keys are decrypted and compared
            // with the incoming key string as is. A match therefore needs the incoming value to be
            // in the form that decrypt returns.
            boolean isDuplicateObject = existingAzureApplicationInsightsEntities.stream()
                                                                                .filter(existingAzureApplicationInsights -> !existingAzureApplicationInsights.getUuid()
                                                                                                                                                             .equals(azureApplicationInsights.getUuid()))
                                                                                .filter(existingAzureApplicationInsights -> existingAzureApplicationInsights.getInstrumentationKey() != null)
                                                                                .anyMatch(existingAzureApplicationInsights -> EncryptionUtil.decrypt(
                                                                                        existingAzureApplicationInsights.getInstrumentationKey()
                                                                                                                        .getEncryptedString())
                                                                                                                                            .equals(azureApplicationInsights.getInstrumentationKey()
                                                                                                                                                                            .getEncryptedString()));

            if (isDuplicateObject) {
                violations.add(new MessageData("VAL.invalidDuplicateInstrumentationKey", "instrumentationKey", azureApplicationInsights));
                LOGGER.error("Validation failed due to a duplicate instrumentation key");
            }
        }
    }

    /**
     * Region CUSTOM needs a non-empty customURL; any other region must leave customURL null or
     * empty. For CUSTOM, the pattern checks only the leading letters, so any value starting with
     * "http" passes and one starting with "ftp" fails.
     */
    public void validateLocationURL(List<MessageData> violations, AzureApplicationInsights azureApplicationInsights) {
        if (azureApplicationInsights.getRegion().equals(Region.CUSTOM)) {
            if (azureApplicationInsights.getCustomURL() == null || StringUtils.isEmpty(azureApplicationInsights.getCustomURL())) {
                violations.add(new MessageData("VAL.emptyCustomURLValue", "customURL", azureApplicationInsights));
                LOGGER.error("Custom URL should be provided for the CUSTOM Region.");
            } else if (StringUtils.isNotEmpty(azureApplicationInsights.getCustomURL()) &&
                    !azureApplicationInsights.getCustomURL().matches("^(http|https).*")) {
                violations.add(new MessageData("VAL.onlyHttpLikeUrlsAreValid", "customURL", azureApplicationInsights));
                LOGGER.error("The URL must be either HTTP or HTTPS. No other protocols are allowed.");
            }
        } else {
            if (azureApplicationInsights.getCustomURL() != null && StringUtils.isNotEmpty(azureApplicationInsights.getCustomURL())) {
                violations.add(new MessageData("VAL.invalidCustomURLValue", "customURL", azureApplicationInsights));
                LOGGER.error("Custom URL should not be provided for the Region other than CUSTOM");
            }
        }
    }

    /**
     * Does no checking itself. It returns the first DeviceMetricsIntegrations whose target
     * collection contains this entity, compared by equals, or empty when none does.
     */
    private Optional<DeviceMetricsIntegrations> validateMetricsIntegration(AzureApplicationInsights entity, ManagementEntityValidationContext context) {
        Collection<DeviceMetricsIntegrations> deviceMetricsIntegrations = context.getAll(DeviceMetricsIntegrations.class, new ContextParam());
        return deviceMetricsIntegrations.stream().filter(deviceMetricsIntegration -> deviceMetricsIntegration.getIntegrationTargets().contains(entity)).findAny();
    }
}
