/*
 * Validates AS path lists. Create, update and import all run the same constraint check, which
 * flags any entry whose regular expression repeats an earlier entry's. Delete and dependent-entity
 * changes always return an empty violation list. Each check builds a fresh list of violations per
 * call, so no state is shared between validations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.aspath.ASPathEntry;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/*
 * {@literal Property validator for ASPathList Entity configuration details}
 *
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ASPathListValidator")
public class ASPathListValidator extends SmartCLIEntityValidator<ASPathList> {

    /** @inheritDoc */
    @Override
    protected List<MessageData> validateCreate(ActionType actionType, Tracer<ASPathList> entityTracer, ValidationContext context) {
        // Create, update and import share one check, so a list that would be rejected on create is
        // rejected the same way on update or import.
        return validateConstraints(entityTracer, context);
    }

    /** @inheritDoc */
    @Override
    protected List<MessageData> validateUpdate(ActionType actionType, Tracer<ASPathList> entityTracer, ValidationContext context) {
        return validateConstraints(entityTracer, context);
    }

    /** @inheritDoc */
    @Override
    protected List<MessageData> validateDelete(
        ActionType actionType,
        Tracer<ASPathList> entityTracer,
        ValidationContext context
    ) {
        // Removing a list is never blocked here, and the returned empty list is immutable.
        return Collections.emptyList();
    }

    /** @inheritDoc */
    @Override
    protected List<MessageData> validateDependentChange(
        Tracer<ASPathList> entityTracer,
        ConfigEntity dependentEntity,
        String fieldName,
        int traversalDepth,
        ValidationContext context
    ) {
        // Changes to other entities never produce violations for an AS path list.
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, Tracer<ASPathList> entityTracer, ValidationContext context) {
        return validateConstraints(entityTracer, context);
    }

    /**
     * Violations are collected into a new list on each call, so results from separate validations
     * never mix.
     */
    private List<MessageData> validateConstraints(Tracer<ASPathList> entityTracer, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        validateUniqueRegularExpression(constraintViolations, entityTracer);

        return constraintViolations;
    }

    private void validateUniqueRegularExpression(List<MessageData> constraintViolations, Tracer<ASPathList> entityTracer) {
        // The set holds every regular expression seen so far, in entry order, for this single
        // validation run.
        Set<String> regularExpressionSet = new HashSet<>();
        TracerList<ASPathEntry> asPathEntriesTracer = entityTracer.getList(ASPathList::getEntries);

        asPathEntriesTracer.forEach((entryTracer) -> {
            StringTracer regExTracer = entryTracer.getString(ASPathEntry::getRegularExpression);
            // Set.add returns false when the value is already present, so the first occurrence
            // passes and each later repeat is flagged. For entries "^100$", "_200_", "^100$", only
            // the third gets "VAL.regexPatternNotUnique".
            if(!regularExpressionSet.add(regExTracer.value())) {
                addViolation(constraintViolations, "VAL.regexPatternNotUnique", regExTracer);
            }
        });
    }
}
