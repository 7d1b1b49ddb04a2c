/*
 * Validates RADIUS identity source groups on create and update through one shared routine; the two
 * differ only in whether the group's own UUID is passed to the duplicate-name check. That routine
 * collects a duplicate-name result from CommonRules, rejects reserved names, and requires between
 * 1 and 16 member sources, adding every violation to one list. Dependent changes return null and
 * run no check.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RadiusIdentitySourceGroupValidator extends ConfigEntityValidator<RadiusIdentitySourceGroup> {

    @Autowired
    CommonRules commonRules;

    /**
     * Upper bound on members: 16 passes and 17 is reported.
     */
    final static int MAX_RADIUS_IDENTITY_SOURCES_IN_GROUP = 16;

    private static final String RADIUS_IDENTITY_SOURCES_FIELD_NAME = "radiusIdentitySources";
    private static final String NAME_FIELD_NAME = "name";
    private static final String LOCAL = "LOCAL";

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               RadiusIdentitySourceGroup entity, ValidationContext context) {
        return checkCommonValidationCreateUpdate(entity, context, false);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               RadiusIdentitySourceGroup entity, ValidationContext context) {
        return checkCommonValidationCreateUpdate(entity, context, true);
    }

    @Override
    protected List<MessageData> validateDependentChange(RadiusIdentitySourceGroup entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * A null or empty member list gives the empty-group violation and skips the size test, so at
     * most one of the two violations is added. For example, 0 members gives the empty error and 20
     * members gives the size error.
     */
    private void isValidRadiusIdentitySourceGroup(RadiusIdentitySourceGroup entity,
                                                  List<MessageData> constraintViolations) {

        // RadiusIdentitySourceGroup should have at least 1 RadiusIdentitySource
        boolean isRadiusIdentitySourcesListEmptyOrNull = entity.getRadiusIdentitySources() == null ||
                entity.getRadiusIdentitySources().isEmpty();
        if (isRadiusIdentitySourcesListEmptyOrNull) {
            MessageData violationData = new MessageData("VAL.emptyGroup",
                    RADIUS_IDENTITY_SOURCES_FIELD_NAME, entity);
            constraintViolations.add(violationData);
        }

        // Group size shouldn't surpass maximum group size
        if (!isRadiusIdentitySourcesListEmptyOrNull && entity.getRadiusIdentitySources().size() >
                MAX_RADIUS_IDENTITY_SOURCES_IN_GROUP) {
            MessageData violationData = new MessageData("VAL.invalidAAARadiusIdentitySourceGroupSize",
                    RADIUS_IDENTITY_SOURCES_FIELD_NAME, entity);
            constraintViolations.add(violationData);
        }
    }

    private void checkIfNameIsReservedKeyword(RadiusIdentitySourceGroup entity,
                                              String name, List<MessageData> constraintViolations) {
        // The two reserved names follow different rules. "LocalIdentitySource" is matched in any
        // case, while LOCAL is matched exactly, so "LOCAL" is reserved but "Local" is accepted.
        boolean isAAAReservedKeyword = "LocalIdentitySource".equalsIgnoreCase(name) ||
                LOCAL.equals(name);

        if (isAAAReservedKeyword) {
            MessageData violationData = new MessageData("VAL.nameUseAAAReservedKeyWord",
                    NAME_FIELD_NAME, entity, new String[]{name});
            constraintViolations.add(violationData);
        }
    }

    /**
     * All three checks run even after one fails, so one request can get a duplicate-name, a
     * reserved-name and a size violation together, in that order.
     */
    private List<MessageData> checkCommonValidationCreateUpdate(RadiusIdentitySourceGroup entity,
                                                                ValidationContext context, boolean isUpdate) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // On update the group's UUID is passed along with its name; on create an empty string
        // takes its place.
        if (constraintViolations.isEmpty())
            constraintViolations.addAll(commonRules.checkForDuplicateName(RadiusIdentitySourceGroup.class,
                    entity.getName(), isUpdate ? entity.getUuid() : "", context));

        checkIfNameIsReservedKeyword(entity, entity.getName(), constraintViolations);

        isValidRadiusIdentitySourceGroup(entity,
                constraintViolations);

        return constraintViolations;
    }

}
