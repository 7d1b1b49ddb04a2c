/*
 * Validates standard community lists on create and update through two independent passes. One pass
 * checks each community's numeric range and then its uniqueness within the entry. The other
 * rejects entries whose community sets match an earlier entry's. Both passes share
 * normalizeCommunityNumbers, which turns "aa:nn" and plain-number forms into one comparable long
 * value. Delete and dependent-change checks report nothing.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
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
     * Range and per-entry uniqueness violations come first in the result, followed by
     * duplicate-entry violations; validateUpdate builds its result the same way.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType actionType, Tracer<StandardCommunityList> standardCommunityListTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        violations.addAll(validateCommunities(standardCommunityListTracer));
        violations.addAll(validateUniqueEntries(standardCommunityListTracer));
        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Tracer<StandardCommunityList> standardCommunityListTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        violations.addAll(validateCommunities(standardCommunityListTracer));
        violations.addAll(validateUniqueEntries(standardCommunityListTracer));
        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, Tracer<StandardCommunityList> standardCommunityListTracer, ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<StandardCommunityList> standardCommunityListTracer, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return Collections.emptyList();
    }

    /**
     * Range checks run for every community of every entry, and at most one violation is reported
     * per community. The per-entry uniqueness test runs only while the accumulated violation list
     * is still empty.
     */
    private List<MessageData> validateCommunities(Tracer<StandardCommunityList> entity) {
        List<MessageData> constraintViolations = new ArrayList<>();
        TracerList<StandardCommunityEntry> entries = entity.getList(StandardCommunityList::getEntries);

        for (Tracer<StandardCommunityEntry> entry : entries) {
            TracerList<String> communities = entry.getList(StandardCommunityEntry::getCommunities);
            for (Tracer<String> community : communities) {
                // The -1 limit keeps trailing empty parts, so "100:" splits into "100" and "".
                // NumberUtils.toLong turns "" or any non-number into 0, which falls below the
                // minimum of 1 and is reported.
                String[] stringNumbers = Tracer.getString(community).split(":", -1);

                Long minCommunityValue = 1L;
                // In "aa:nn" form each half must be 1..65535, while a single number may be
                // 1..4294967295. For example, "65535:1" passes, but "65536:1" fails on its first
                // half.
                Long maxCommunityValue = stringNumbers.length == 2 ? 65535L : 4294967295L;

                // Three or more parts, such as "1:2:3", are reported with the whole community
                // string, and the per-number checks are skipped.
                if (stringNumbers.length > 2) {
                    addViolation(constraintViolations, "VAL.communityNumberNotInRange", entry, Tracer.getString(community));
                    continue;
                }

                for (String stringNumber : stringNumbers) {
                    Long number = NumberUtils.toLong(stringNumber);
                    if (number < minCommunityValue || number > maxCommunityValue) {
                        addViolation(constraintViolations, "VAL.communityNumberNotInRange", entry, stringNumber);
                        // Stopping at the first bad half means "0:0" produces one violation, not
                        // two.
                        break;
                    }
                }
            }

            // constraintViolations accumulates across entries, so a range violation in an earlier
            // entry also skips this test for all later entries.
            if (constraintViolations.isEmpty()) {
                Set<Long> communityNumbers = normalizeCommunityNumbers(communities);
                // Normalizing catches duplicates written in different forms. "1:0" and "65536"
                // both map to 65536, so the set holds fewer values than the list has communities.
                if (communityNumbers.size() != communities.getTracers().size()) {
                    addViolation(constraintViolations, "VAL.communityNumbersNotUnique", entry);
                }
            }
        }

        return constraintViolations;
    }

    /**
     * Entries are compared only by their normalized community sets, ignoring order and the entry's
     * action. Entries holding "100 2:5" and "2:5 100" therefore clash, and so do two entries with
     * no communities, since both give an empty set.
     */
    private List<MessageData> validateUniqueEntries(Tracer<StandardCommunityList> entityTracer) {
        List<MessageData> constraintViolations = new ArrayList<>();

        Set<Set<Long>> entryCommunities = new HashSet<>();
        for (Tracer<StandardCommunityEntry> entry : entityTracer.getList(StandardCommunityList::getEntries)) {
            Set<Long> communities = normalizeCommunityNumbers(entry.getList(StandardCommunityEntry::getCommunities));
            if (!entryCommunities.add(communities)) {
                addViolation(constraintViolations, "VAL.communityEntriesNotUnique", entry);
            }
        }

        return constraintViolations;
    }

    /**
     * Maps "aa:nn" to 65536*aa+nn, so "2:5" becomes 131077. Any other form keeps just its first
     * part, so "300" becomes 300 and "1:2:3" becomes 1.
     */
    private Set<Long> normalizeCommunityNumbers(TracerList<String> communities) {
        Set<Long> communityNumbers = new HashSet<>();
        for (Tracer<String> community : communities) {
            String[] stringNumbers = Tracer.getString(community).split(":", -1);
            if (stringNumbers.length == 2) {
                communityNumbers.add(65536 * NumberUtils.toLong(stringNumbers[0]) + NumberUtils.toLong(stringNumbers[1]));
            } else {
                communityNumbers.add(NumberUtils.toLong(stringNumbers[0]));
            }
        }
        return communityNumbers;
    }

}
