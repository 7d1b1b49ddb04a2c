/*
 * Checks a cloud management request before it is created: the token must suit the chosen action,
 * the device must not be enrolled yet, and any region given must be one the region repository
 * knows. validateCreate builds one list of messages and hands it to private helpers that each
 * append to it, so one request can collect several messages. The one early exit is a
 * token-enrollment request with a null token, which yields only that message.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudActionType;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudManagement;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudManagementValidator extends ManagementEntityValidator<CloudManagement> {

    /**
     * Messages go to the logger named "cloudServicesLogger" rather than to one named after this
     * class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Set as the location of region and token messages, so a message names the request field it
     * concerns.
     */
    private static final String CLOUD_REGION_LOCATION = "cloudRegion";
    private static final String AUTH_TOKEN_LOCATION = "authToken";
    private final CloudRegionRepository cloudRegionRepository;
    private final CloudEnrollmentService enrollmentService;

    @Autowired
    public CloudManagementValidator(final CloudRegionRepository cloudRegionRepository,
                                    final CloudEnrollmentService enrollmentService) {
        this.cloudRegionRepository = cloudRegionRepository;
        this.enrollmentService = enrollmentService;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final CloudManagement entity,
                                               final ManagementEntityValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        CloudActionType actionType = entity.getAction();
        // TOKEN_ENROLL_CDO needs a token; any other action, including a null one, must arrive
        // without a token.
        if (actionType == CloudActionType.TOKEN_ENROLL_CDO) {
            final String token = entity.getAuthToken();
            // Returning here skips the enrollment and region checks, so a null token yields just
            // one message. An empty string is not null and goes on to CdoToken, where its length
            // of 0 fails the 32-character rule.
            if (token == null) {
                LOGGER.error("User provides null authentication token for registration action.");
                MessageData messageData = new MessageData("VAL.nullAuthToken");
                constraintViolations.add(messageData);
                return constraintViolations;
            }
            // CdoToken adds at most one message: the length message, or, only when the token has
            // exactly 32 characters, the message for a character outside 0-9, a-f and A-F.
            constraintViolations.addAll(CdoToken.validateValue(token));
        } else {
            validateTokenFieldIsNull(constraintViolations, entity);
        }
        // Runs for every action once the token check has passed or only added messages.
        validateDeviceIsNotEnrolled(constraintViolations);
        validateCloudRegion(entity, constraintViolations, actionType);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final CloudManagement entity,
                                               final ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final CloudManagement entity,
                                               final ManagementEntityValidationContext context) {
        return null;
    }

    /**
     * isNotBlank lets a token of only spaces pass, while a token with any visible text is reported
     * against the authToken field.
     */
    private void validateTokenFieldIsNull(ArrayList<MessageData> constraintViolations, CloudManagement entity) {
        if (StringUtils.isNotBlank(entity.getAuthToken())) {
            MessageData messageData = new MessageData("VAL.cdoTokenNotNullIfActionNullOrAutoEnrollNetworkParticipation");
            messageData.setLocation(AUTH_TOKEN_LOCATION);
            constraintViolations.add(messageData);
        }
    }

    /**
     * Asks the enrollment service for the device's current state, so the result depends on the
     * device and not on the request.
     */
    private void validateDeviceIsNotEnrolled(List<MessageData> constraintViolations) {
        if (enrollmentService.isEnrolled()) {
            constraintViolations.add(new MessageData("VAL.deviceAlreadyEnrolled"));
        }
    }

    /**
     * A missing region is allowed as long as the action is set; a region, when given, is always
     * checked against the repository.
     */
    private void validateCloudRegion(CloudManagement entity, ArrayList<MessageData> constraintViolations, CloudActionType actionType) {
        String cloudRegion = entity.getCloudRegion();
        if (Objects.isNull(cloudRegion) && Objects.isNull(actionType)) {
            constraintViolations.add(new MessageData("VAL.bothCloudRegionAndActionTypeCannotBeNull"));
        }
        if (Objects.nonNull(cloudRegion)) {
            validateCloudRegion(cloudRegion, constraintViolations);
        }
    }

    /**
     * Compares with Objects.equals against each stored region's getRegion value, so the match is
     * exact and case-sensitive; "us" does not match "US". The unmatched name becomes the message
     * argument.
     */
    private void validateCloudRegion(String cloudRegion, ArrayList<MessageData> constraintViolations) {
        List<CloudRegion> cloudRegions = cloudRegionRepository.getCloudRegions();
        Optional<CloudRegion> matchedRegion = cloudRegions.stream().filter(cr -> Objects.equals(cr.getRegion(), cloudRegion)).findFirst();
        if (!matchedRegion.isPresent()) {
            MessageData messageData = new MessageData("VAL.cloudRegionWithRegionDoesNotExist", cloudRegion);
            messageData.setLocation(CLOUD_REGION_LOCATION);
            constraintViolations.add(messageData);
        }
    }
}
