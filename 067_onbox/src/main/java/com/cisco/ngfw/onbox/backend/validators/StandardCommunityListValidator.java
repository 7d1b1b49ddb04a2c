/*
 * Checks standard community lists on create and update and reports violations as message keys,
 * while delete and dependent changes always pass. Each community string is split on colons: a
 * single part must lie in 1..4294967295, each of two parts must lie in 1..65535, and three or more
 * parts is out of range. Communities are then reduced to single numbers, so duplicates inside an
 * entry, and entries holding the same set of communities, are flagged even when written in
 * different forms.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.cli.deltagen.commands.StandardCommunityListCli;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("StandardCommunityListValidator")
public class StandardCommunityListValidator extends SmartCLIEntityValidator<StandardCommunityList> {

    /**
     * Runs the per-community range and duplicate checks, then the cross-entry uniqueness check,
     * and returns all violations together; an empty list means the list passes.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType actionType,
                                         Tracer<StandardCommunityList> standardCommunityListTracer,
                                         ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        violations.addAll(validateCommunities(standardCommunityListTracer));
        violations.addAll(validateUniqueEntries(standardCommunityListTracer));
        return violations;
    }

    /**
     * Applies the same two checks as creation, so an edit must satisfy the same rules as a new
     * list.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                         Tracer<StandardCommunityList> standardCommunityListTracer,
                                         ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        violations.addAll(validateCommunities(standardCommunityListTracer));
        violations.addAll(validateUniqueEntries(standardCommunityListTracer));
        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
                                         Tracer<StandardCommunityList> standardCommunityListTracer,
                                         ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<StandardCommunityList> standardCommunityListTracer,
                                                        ConfigEntity target, String relName, int traversalDepth,
                                                        ValidationContext context) {
        return Collections.emptyList();
    }

    /**
     * Walks every entry's communities, recording at most one range violation per community, then
     * checks for duplicates within the entry.
     */
    private List<MessageData> validateCommunities(Tracer<StandardCommunityList> entity) {
        List<MessageData> constraintViolations = new ArrayList<>();
        TracerList<StandardCommunityEntry> entries = entity.getList(StandardCommunityList::getEntries);
        for (Tracer<StandardCommunityEntry> entry : entries) {
            TracerList<String> communities = entry.getList(StandardCommunityEntry::getCommunities);
            for (Tracer<String> community : communities) {
                // The -1 limit keeps trailing empty parts, so "100:" yields two parts, and its
                // empty part parses as 0, which falls below the minimum.
                String[] stringNumbers = Tracer.getString(community).split(":", -1);
                Long minCommunityValue = 1L;
                // A two-part "AA:NN" community bounds each part by 65535, while a plain number may
                // go up to 4294967295.
                Long maxCommunityValue = stringNumbers.length == 2 ? 0xFFFFL : 0xFFFFFFFFL;
                if (stringNumbers.length > 2) {
                    addViolation(constraintViolations, "VAL.communityNumberNotInRange", entry,
                            Tracer.getString(community));
                } else {
                    for (String stringNumber : stringNumbers) {
                        // Non-numeric text parses as 0 here, so it is reported as out of range
                        // instead of throwing.
                        Long number = NumberUtils.toLong(stringNumber);
                        if (number < minCommunityValue || number > maxCommunityValue) {
                            addViolation(constraintViolations, "VAL.communityNumberNotInRange", entry, stringNumber);
                            // Stops at the first bad part, so one community yields only one
                            // violation.
                            break;
                        }
                    }
                }
            }
            // Duplicate detection is skipped once any range violation exists, including one from
            // an earlier entry.
            if (constraintViolations.isEmpty()) {
                Set<Long> communityNumbers = normalizeCommunityNumbers(communities);
                // A set smaller than the tracer count means two communities normalized to the same
                // number, for example "1:2" and "65538".
                if (communityNumbers.size() != communities.getTracers().size()) {
                    addViolation(constraintViolations, "VAL.communityNumbersNotUnique", entry);
                }
            }
        }
        return constraintViolations;
    }

    /**
     * Compares each entry's normalized community set with those of earlier entries, so entries
     * with the same communities in any order or notation are reported, once per repeat.
     */
    private List<MessageData> validateUniqueEntries(Tracer<StandardCommunityList> entityTracer) {
        List<MessageData> constraintViolations = new ArrayList<>();
        StandardCommunityListCli cli = new StandardCommunityListCli();
        Set<Set<Long>> entryCommunities = new HashSet<>();
        for (Tracer<StandardCommunityEntry> entry: entityTracer.getList(StandardCommunityList::getEntries)) {
            Set<Long> communities = normalizeCommunityNumbers(entry.getList(StandardCommunityEntry::getCommunities));
            if (!entryCommunities.add(communities)) {
                addViolation(constraintViolations, "VAL.communityEntriesNotUnique", entry);
            }
        }
        return constraintViolations;
    }

    // Maps each community to a single number; "AA:NN" becomes AA * 65536 + NN
    private Set<Long> normalizeCommunityNumbers(TracerList<String> communities) {
        Set<Long> communityNumbers = new HashSet<>();
        for (Tracer<String> community: communities) {
            String[] stringNumbers = Tracer.getString(community).split(":", -1);
            if (stringNumbers.length == 2) {
                // For example, "100:200" gives 65536 * 100 + 200 = 6553800.
                communityNumbers.add(65536L * NumberUtils.toLong(stringNumbers[0]) + NumberUtils.toLong(stringNumbers[1]));
            } else {
                communityNumbers.add(NumberUtils.toLong(stringNumbers[0]));
            }
        }
        return communityNumbers;
    }
}
