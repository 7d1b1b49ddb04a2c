/*
 * Checks an expanded community list on create and update, reporting every entry whose regular
 * expression repeats one already seen earlier in the same list. Delete and dependent-change checks
 * add nothing. Violations are attached to the repeated entry's regular-expression field through
 * its tracer.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ExpandedCommunityListValidator")
public class ExpandedCommunityListValidator extends SmartCLIEntityValidator<ExpandedCommunityList> {

    private static Logger logger = LoggerFactory.getLogger(ExpandedCommunityListValidator.class);

    /**
     * Create and update run the same single check, so an update is judged only on the list's new
     * contents and not on how it differs from the stored list.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, Tracer<ExpandedCommunityList> entity,
                                               ValidationContext context) {
        return validateRegularExpression(entity);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Tracer<ExpandedCommunityList> entity,
                                               ValidationContext context) {
        return validateRegularExpression(entity);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, Tracer<ExpandedCommunityList> expandedCommunityListTracer, ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<ExpandedCommunityList> entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return Collections.emptyList();
    }

    /**
     * Walks the entries in list order, remembering each regular expression in a set; the first
     * occurrence is accepted and every later repeat is reported. For expressions "a", "b", "a",
     * only the third entry gets a violation.
     */
    private List<MessageData> validateRegularExpression(Tracer<ExpandedCommunityList> entity){
        List<MessageData> constraintViolations = new ArrayList<>();
        Set<String> regularExpressionSet = new HashSet<>();
        TracerList<ExpandedCommunityEntry> entries = entity.getList(ExpandedCommunityList::getEntries);

        for (Tracer<ExpandedCommunityEntry> entry : entries) {
            StringTracer regexTracer = entry.getString(ExpandedCommunityEntry::getRegularExpression);
            String regexTracerValue = regexTracer.value();
            // Set.add returns false for a value already present, which is the duplicate test; a
            // null expression is also stored, so a second null counts as a repeat.
            if (!regularExpressionSet.add(regexTracerValue)) {
                logger.error("regex should be unique");
                addViolation(constraintViolations, "VAL.regexPatternNotUnique", regexTracer);
            }
        }

        return constraintViolations;
    }
}
