package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;

import java.util.List;

/**
 * Pluggable rule set for static route entries; every method appends failures to
 * constraintViolations and returns whether its own check passed.
 */
public interface StaticRouteEntryValidate
{
    /**
     * Validates the Static Route Entry name field
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation context
     *
     * @return true if validation passes
     */
    boolean validateNameField(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate, ValidationContext context);

    /**
     * Validates the Static Route Entry Networks field
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateNetworksField(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate, ValidationContext context);

    /**
     * Verify subnet overlap conditions.
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateSubNetworkConflict(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ValidationContext context);

    /**
     * Validates the Static Route Entry All components
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateComponents(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate, ValidationContext context);

    /**
     * Validate Static Route entry Test to validate Duplicate Networks field while updating it at VRF level.
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param objectBeingValidated Dependent entity that is being compared.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateDuplicateNetworks(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ConfigEntity objectBeingValidated,
            ValidationContext context);

    /**
     * Duplicate static route test when the interface mode are switched to passive
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param objectBeingValidated Dependent interface entity being compared.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateInterfaceMode(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ConfigEntity objectBeingValidated,
            ValidationContext context);

    /**
     * Validate the optional gateway.
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate
     * @param objectBeingValidated Dependent Network entity that is being compared.
     * @param context Validation context.
     *
     * @return true if validation passes
     */
    boolean validateOptionalGateway(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ConfigEntity objectBeingValidated,
            ValidationContext context);

    /**
     * Validates if two StaticRouteEntry are exact duplicates of each other or not
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateConflictStaticRoutes(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ValidationContext context);

    /**
     * Validates whether the selected interface is a member of a bridge group (BVI).
     *
     * @param constraintViolations List of MessageData
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes
     */
    boolean validateIfInterfaceIsMemberOfBVI(List<MessageData> constraintViolations,
            StaticRouteEntry staticRouteEntryToValidate,
            ValidationContext context);

    /**
     * validation SLA Monitor.<br>
     * 1. Check if selected sla monitor is not already used in any other static route<br>
     * 2. Check if selectedinterface matches with selected sla monitor Eexit Interface.<br>
     * 3. Check if selected interface's Ip is equal to selected sla monitor ipPool.<br>
     *
     * @param constraintViolations List of MessageData.
     * @param staticRouteEntryToValidate Entity to validate.
     * @param context Validation Context
     *
     * @return true if validation passes or false otherwise.
     */
    boolean validateSLAMonitor(final List<MessageData> constraintViolations,
            final StaticRouteEntry staticRouteEntryToValidate,
            final ValidationContext context);
}
