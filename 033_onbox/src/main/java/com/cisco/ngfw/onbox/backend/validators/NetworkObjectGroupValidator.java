package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entity validator for NetworkObjectGroup entity to
 * validate the constraints applied for Adding/Edit a Network Object Group.
 */
@Component
public class NetworkObjectGroupValidator extends ConfigEntityValidator<NetworkObjectGroup> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               NetworkObjectGroup entity,
                                               ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();

        // If any reserved keywords are used in the object name, then report an error.
        commonRules.checkNameUseReservedKeyWord(
                entity, entity.getName(), constraintViolations);

        // Verify no other (duplicate) entities with same name (upper or lower case)
        // do not exist, we cannot have duplicate entities with same name
        if (constraintViolations.isEmpty()) {
            // The duplicate-name query is made only when the name passed the keyword check, so a
            // bad name reports just one violation. On create, the empty uuid means no existing
            // entity is excluded.
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(NetworkObjectBase.class,
                                                      entity.getName(), "", context));
        }

        // The empty-group and rank checks always run, even after name errors, so all violations
        // are reported at once.
        isValid(entity, constraintViolations);
        validateRank(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               NetworkObjectGroup entity,
                                               ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();

        // If any reserved keywords are used in the object name, then report an error.
        commonRules.checkNameUseReservedKeyWord(
                entity, entity.getName(), constraintViolations);

        // Verify no other (duplicate) entities with same name (upper or lower case)
        // do not exist, we cannot have duplicate entities with same name.
        if (constraintViolations.isEmpty()) {
            // The group's own uuid is passed so that its current stored copy is not counted as a
            // duplicate of itself.
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(NetworkObjectBase.class, entity.getName(),
                                                      entity.getUuid(), context));
        }

        isValid(entity, constraintViolations);
        // If there is a cycle, then we don't need to perform the rank check
        if (!validateCycle(entity, constraintViolations, context)) {
            validateRank(entity, constraintViolations, context);
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData>
            validateDependentChange(NetworkObjectGroup entity, ConfigEntity target, String relName,
                                    int traversalDepth, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();

        // Rank check
        if (null != entity) {
            boolean changed = false;
            // Check if the change came from another entity
            if (null != target && null != target.getUuid()) {
                // Only changes that come from a different entity trigger revalidation. A null
                // target or uuid counts as no change.
                changed = !((target.getUuid().equals(entity.getUuid())));
            }

            // Skip validation if the entity has not changed
            if (changed) {
                // A nested member may have grown deeper, which can push this group's rank over the
                // limit.
                validateRank(entity, constraintViolations, context);
            }
        }

        return constraintViolations;
    }

    // Check if the network object group is valid.  An empty group is not
    // allowed.
    private void isValid(NetworkObjectGroup entity, List<MessageData> constraintViolations) {

        if (entity.getNetworkObjects() == null || entity.getNetworkObjects().isEmpty()) {
            MessageData violationData = new MessageData("VAL.emptyGroup", entity);
            constraintViolations.add(violationData);
        }
    }

    /**
     * This function checks if a cycle exists in the NestedNetworkGroups
     *
     * @return true if a cycle is detected
     */
    private boolean validateCycle(NetworkObjectGroup entity,
                                  List<MessageData> constraintViolations,
                                  ValidationContext context) {

        // This is a breadth-first walk over nested groups. Reaching the starting group's uuid again
        // is treated as a cycle; other already visited groups are not walked again.
        String rootUuid = entity.getUuid();
        Set<String> uuidsVisited = new HashSet<>();
        LinkedList<NetworkObjectGroup> groupsToVisit = new LinkedList<>();
        groupsToVisit.add(entity);

        while (groupsToVisit.size() > 0) {
            // The method parameter is reused as the current node, so the violation below names the
            // group in which the repeated child was found.
            entity = groupsToVisit.remove();
            uuidsVisited.add(entity.getUuid());

            for (NetworkObjectBase o : CollectionUtils.emptyIfNull(entity.getNetworkObjects())) {
                if (o instanceof NetworkObjectGroup) {
                    // Members can be lightweight references, so each one is resolved to the full
                    // group before its uuid and members are read.
                    o = (NetworkObjectBase) resolveReferencedEntity(NetworkObjectGroup.class,
                                                (NetworkObjectGroup)o, context);
                    if (Objects.equals(rootUuid, o.getUuid())) {
                        MessageData violationData =
                                new MessageData("VAL.nestedNetworkGroupCycleDetected",
                                                entity, entity.getName());
                        constraintViolations.add(violationData);
                        return true;
                    }
                    if (uuidsVisited.contains(o.getUuid())) {
                        continue;
                    }
                    groupsToVisit.add((NetworkObjectGroup)o);
                }
            }
        }

        return false;
    }

    /**
     * This function gets the rank of a group.
     * A child of maximum rank plus 1 defines the ranking of the group.
     */
    private int getRank(NetworkObjectGroup group, ValidationContext context) {
        // An empty or null member list has rank 0.
        if (CollectionUtils.isEmpty(group.getNetworkObjects())) {
            return 0;
        } else {
            // A group whose members are all plain objects gets -1 + 1 = 0, the same as an empty
            // group. For example, a group holding a rank-0 group has rank 1.
            int maxChildRank = -1; // It is initialized to minus 1 when there is no child nested object
            for (NetworkObjectBase member : group.getNetworkObjects()) {
                if (member instanceof NetworkObjectGroup) {
                    member = (NetworkObjectBase) resolveReferencedEntity(NetworkObjectBase.class, member, context);
                    int thisRank = getRank((NetworkObjectGroup)member, context);
                    maxChildRank = (maxChildRank < thisRank) ? thisRank : maxChildRank;
                }
            }
            // Increment max rank by 1
            return maxChildRank + 1;
        }

    }

    /**
     * This function computes the rank for a group that contains
     * nested network objects and validates if the rank is within acceptable limit.
     */
    private void validateRank(NetworkObjectGroup entity, List<MessageData> constraintViolations,
                              ValidationContext context) {

        int rank = getRank(entity, context);
        // The limit is 10, so a group may have rank up to 10; a chain of 11 groups, in which the
        // top group has rank 10, passes, and a 12th group added on top fails.
        if (rank > 10) {
            MessageData violationData =
                    new MessageData("VAL.nestedNetworkGroupMaxNestingLevel", entity);
            constraintViolations.add(violationData);
        }
    }
}
