/*
 * Validates network object groups on create, update and dependent changes, collecting message keys
 * into a list instead of throwing. Each path checks the name for a reserved keyword first and
 * looks for a duplicate name only when that check added nothing, then requires at least one
 * member. Nesting depth is computed by recursively resolving nested groups through the validation
 * context, and it is capped. On update, a breadth-first cycle search runs first, and the depth
 * check is skipped when a cycle is found.
 */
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

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkObjectGroupValidator extends ConfigEntityValidator<NetworkObjectGroup> {

    @Autowired
    CommonRules commonRules;

	@SuppressWarnings("unchecked")
	@Override
	protected List<MessageData> validateCreate(ActionType action, NetworkObjectGroup entity,
                                                    ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.<NetworkObjectBase>checkForDuplicateName(NetworkObjectBase.class, entity.getName(), "",
                            context));
        }
        // Runs even when a name violation was recorded, so one call can report both name and
        // emptiness problems.
        isValid(entity, constraintViolations);
        validateRank(entity, constraintViolations, context);
        return constraintViolations;

	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<MessageData> validateUpdate(ActionType action, NetworkObjectGroup entity,
                                                    ValidationContext context) {

		List<MessageData> constraintViolations = new ArrayList<MessageData>();
		commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
		if (constraintViolations.isEmpty()) {
			constraintViolations.addAll(commonRules.<NetworkObjectBase>checkForDuplicateName(NetworkObjectBase.class,
					entity.getName(), entity.getUuid(), context));
		}

		isValid(entity, constraintViolations);

		// we should doing nested rank only in case of no cycle
		if (!validateCycle(entity, constraintViolations, context)) {
			// getRank keeps no visited set, so on a cyclic group it would recurse until the stack
			// overflows.
			validateRank(entity, constraintViolations, context);
		}
		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateDependentChange(NetworkObjectGroup entity, ConfigEntity target, String relName,
                                                             int traversalDepth, ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
		// A re-check happens only when the change reaches this group from a different object that
		// has a uuid, and it covers nesting depth alone. Otherwise the list stays empty.
		if (null != entity && null != target && target.getUuid() != null && !target.getUuid().equals(entity.getUuid())) {
			validateRank(entity, constraintViolations, context);
		}
		return constraintViolations;
	}

	/**
	 * 1. Make sure that Network Group is not empty
	 */
	private void isValid(NetworkObjectGroup entity, List<MessageData> constraintViolations) {
		if (entity.getNetworkObjects() == null || entity.getNetworkObjects().isEmpty()) {
			MessageData violationData = new MessageData("VAL.emptyGroup", entity);
			constraintViolations.add(violationData);
		}
	}

	/**
	 * 2. Check for cyclic dependencies
	 */
	private boolean validateCycle(NetworkObjectGroup entity, List<MessageData> constraintViolations,
			ValidationContext context) {

		// Breadth-first walk from the group being validated. uuidsVisited keeps a group that is
		// reachable by several paths from being queued again once it has been walked.
		Set<String> uuidsVisited = new HashSet<String>();
		LinkedList<NetworkObjectGroup> groupsToVisit = new LinkedList<NetworkObjectGroup>();

		String rootUuid = entity.getUuid();
		groupsToVisit.add(entity);
		while (groupsToVisit.size() > 0) {
			// Reusing the parameter means the violation names the group whose member points back
			// to the root. For A containing B containing A, the message carries B.
			entity = groupsToVisit.remove();
			uuidsVisited.add(entity.getUuid());
			if (entity.getNetworkObjects() == null) {
				continue;
			}
			for (NetworkObjectBase o : entity.getNetworkObjects()) {
				if (o instanceof NetworkObjectGroup) {
					// Members may be bare references, so each nested group is resolved through the
					// context before its uuid and members are read.
					o = (NetworkObjectBase) resolveReferencedEntity(NetworkObjectGroup.class,
							(NetworkObjectGroup) o, context);
					// Reaching the validated group again reports a cycle and stops at the first one
					// found; a group already visited through another path is not walked again.
					if (Objects.equals(rootUuid, o.getUuid())) {
						MessageData violationData = new MessageData("VAL.nestedNetworkGroupCycleDetected", entity,
								entity.getName());
						constraintViolations.add(violationData);
						return true;
					} else if (!uuidsVisited.contains(o.getUuid())) {
						groupsToVisit.add((NetworkObjectGroup) o);
					}
				}
			}
		}
		return false;
	}

	/**
	 * 3. Compute the nesting depth of the group (0 for a group without nested groups)
	 */
	private int getRank(NetworkObjectGroup group, ValidationContext context) {
		if (CollectionUtils.isEmpty(group.getNetworkObjects())) {
			return 0;
		}
		// Starts at -1 so a group holding only plain objects ends at 0. For A containing B
		// containing C, where C has no nested groups, C is 0, B is 1 and A is 2.
		int maxChildRank = -1;
		for (NetworkObjectBase member : group.getNetworkObjects()) {
			if (member instanceof NetworkObjectGroup) {
				member = resolveReferencedEntity(NetworkObjectBase.class, member, context);
				int thisRank = getRank((NetworkObjectGroup) member, context);
				maxChildRank = maxChildRank < thisRank ? thisRank : maxChildRank;
			}
		}

		return maxChildRank + 1;
	}

	private void validateRank(NetworkObjectGroup entity, List<MessageData> constraintViolations,
                           ValidationContext context) {
		int rank = getRank(entity, context);
		// A depth up to 10 passes; 11 or more adds the maximum-nesting violation.
		if (rank > 10) {
			MessageData violationData = new MessageData("VAL.nestedNetworkGroupMaxNestingLevel", entity);
			constraintViolations.add(violationData);
		}
	}
}
