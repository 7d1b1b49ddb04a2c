/*
 * Validates and then applies a bulk change that adds rules to one intrusion rule group and removes
 * rules from it. create loads the group by the request's uuid and throws at once if it is missing
 * or its version differs from the request's. Every later check adds messages to one shared list
 * instead of stopping. The add and remove ids are reduced to sets, each set is checked against the
 * rule repository in chunks, and findDupes flags ids that appear in both. Only when no message was
 * gathered and at least one set is non-empty does the repository link and unlink the rules in one
 * bulk call.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionGroupRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class IntrusionGroupRuleUpdateServiceDelegate implements EntityServiceDelegate<IntrusionGroupRuleUpdate> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionGroupRuleUpdateServiceDelegate.class);
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    @Autowired
    public IntrusionGroupRuleUpdateServiceDelegate(IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                                   IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3) {
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
    }

    @Override
    public IntrusionGroupRuleUpdate create(
            @NotNull Class<IntrusionGroupRuleUpdate> entityClass,
            @NotNull IntrusionGroupRuleUpdate object,
            @NotNull ServiceParam serviceParam,
            NgfwCallable<IntrusionGroupRuleUpdate> entityService) throws NGFWApplicationException {
        LOGGER.info("begin validation and bulk link");
        List<MessageData> validationExceptions = new ArrayList<>();
        IntrusionRuleGroup ruleGroup = intrusionRuleGroupRepository.getObjectByUuid(object.getUuid(),
                RepositoryParam.internal());

        if (ruleGroup == null) {
            // The id comes straight from the request, so it is HTML-escaped before it goes into
            // the log and into the message.
            String escapedID = StringEscapeUtils.escapeHtml4(object.getUuid());
            LOGGER.error(String.format("could not find rule group with ID: %s", escapedID));
            MessageData messageData = new MessageData("VAL.InvalidRuleGroupId");
            messageData.setExpressionVariables(new String[]{escapedID});
            validationExceptions.add(messageData);
            throw new NGFWApplicationException(new ApplicationException(validationExceptions));
        }

        // Objects.equals treats two null versions as a match. For example, request version 3
        // against stored version 4 fails here, before any rule is read.
        if (!Objects.equals(object.getVersion(), ruleGroup.getVersion())) {
            LOGGER.info("Attempting to modify an entity:" + ruleGroup.getClass().getSimpleName() + "/" + ruleGroup.getUuid() +
                    ", mismatched version");
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.mismatchedVersion")));
        }

        // A system-defined group is not rejected yet, so the response also lists any rule problems
        // found below.
        if (ruleGroup.getIsSystemDefined()) {
            MessageData messageData = new MessageData("VAL.SystemDefinedRuleGroup");
            messageData.setExpressionVariables(new String[]{ruleGroup.getName()});
            validationExceptions.add(messageData);
        }

        // Set.add returns false for a repeat, so each extra copy of an id adds one DuplicateEntry
        // while the set keeps the id once. For example, [a, b, a] gives the set {a, b} and one
        // message for a.
        Set<String> addedRulesIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(object.getAddRuleReferences())) {
            object.getAddRuleReferences()
                    .forEach(rule -> {
                        if (!addedRulesIds.add(rule.getUuid())) {
                            MessageData messageData = new MessageData("VAL.DuplicateEntry");
                            messageData.setExpressionVariables(new String[]{rule.getUuid()});
                            validationExceptions.add(messageData);
                        }
                    });
            // Only distinct ids reach the lookup, so a repeated id is not also reported as
            // missing.
            validationExceptions.addAll(validateAddedRules(addedRulesIds, serviceParam));
        }

        Set<String> removedRuleIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(object.getDeleteRuleReferences())) {
            object.getDeleteRuleReferences()
                    .forEach(rule -> {
                        if (!removedRuleIds.add(rule.getUuid())) {
                            MessageData messageData = new MessageData("VAL.DuplicateEntry");
                            messageData.setExpressionVariables(new String[]{rule.getUuid()});
                            validationExceptions.add(messageData);
                        }
                    });

            // The group's name is passed, not its uuid, because membership is checked against each
            // rule's group names.
            validationExceptions.addAll(validateRemovedRules(removedRuleIds, serviceParam, ruleGroup.getName()));
        }

        // This also runs when either list was absent, since both sets then exist and are simply
        // empty.
        validationExceptions.addAll(findDupes(addedRulesIds, removedRuleIds));

        // If both sets are empty and nothing failed, no repository call is made at all.
        if (CollectionUtils.isNotEmpty(validationExceptions)) {
            throw new NGFWApplicationException(new ApplicationException(validationExceptions));
        } else if (CollectionUtils.isNotEmpty(addedRulesIds) ||
                CollectionUtils.isNotEmpty(removedRuleIds)) {
            // serviceParam is cast to RepositoryParam here and in both helpers, so callers must
            // pass that subtype or a ClassCastException is thrown.
            intrusionRuleRepositorySnort3.bulkLinkRulesToGroup(ruleGroup.getUuid(),
                    addedRulesIds,
                    removedRuleIds,
                    (RepositoryParam) serviceParam);
        }
        // Returns null rather than the request or the updated group, both after a bulk link and
        // after an empty request.
        return null;
    }

    /**
     * Adds one DuplicateEntry for each id present in both sets. For example, add {a, b} and remove
     * {b, c} give one message for b. The order follows list1's iteration, which is unspecified for
     * a HashSet.
     */
    private List<MessageData> findDupes(Set<String> list1, Set<String> list2) {
        List<MessageData> validationExceptions = new ArrayList<>();
        list1.forEach(id -> {
            if (list2.contains(id)) {
                MessageData messageData = new MessageData("VAL.DuplicateEntry");
                messageData.setExpressionVariables(new String[]{id});
                validationExceptions.add(messageData);
            }
        });
        return validationExceptions;
    }

    /**
     * Every id starts in a not-found set and is struck off when the repository returns its rule,
     * so whatever remains after all chunks has no matching rule.
     */
    private List<MessageData> validateAddedRules(Set<String> rulesIds, ServiceParam serviceParam) {
        List<MessageData> validationExceptions = new ArrayList<>();
        Set<String> ruleIdsNotFound = new HashSet<>(rulesIds);
        // Iterators.partition yields lists of at most 500 ids, so 1,201 ids make three lookups of
        // 500, 500 and 201, which keeps each repository query bounded.
        Iterators.partition(rulesIds.iterator(), 500).forEachRemaining(rulesIdsPartition -> {
            Collection<IntrusionRule> validRules = intrusionRuleRepositorySnort3.getObjectsByUuids(rulesIdsPartition,
                    (RepositoryParam) serviceParam);

            validRules.forEach(rule -> {
                // A system-defined rule is reported but still counts as found, so it does not also
                // get InvalidRuleId.
                if (rule.getIsSystemDefined()) {
                    LOGGER.error("rule {} {} is system defined", rule.getName(), rule.getUuid());
                    MessageData messageData = new MessageData("VAL.SystemDefinedRule");
                    messageData.setExpressionVariables(new String[]{rule.getName()});
                    validationExceptions.add(messageData);
                }
                ruleIdsNotFound.remove(rule.getUuid());
            });
        });

        if (CollectionUtils.isNotEmpty(ruleIdsNotFound)) {
            ruleIdsNotFound.forEach(uuid -> {
                LOGGER.error("rule {} is not found in db", uuid);
                MessageData messageData = new MessageData("VAL.InvalidRuleId");
                messageData.setExpressionVariables(new String[]{uuid});
                validationExceptions.add(messageData);
            });
        }

        return validationExceptions;
    }

    /**
     * Uses the same chunked lookup and not-found tracking as validateAddedRules, plus two checks
     * per rule against groupName.
     */
    private List<MessageData> validateRemovedRules(Set<String> rulesIds, ServiceParam serviceParam, String groupName) {
        List<MessageData> validationExceptions = new ArrayList<>();

        Set<String> ruleIdsNotFound = new HashSet<>(rulesIds);

        Iterators.partition(rulesIds.iterator(), 500).forEachRemaining(rulesIdsPartition -> {
            Collection<IntrusionRule> validRules = intrusionRuleRepositorySnort3.getObjectsByUuids(rulesIdsPartition,
                    (RepositoryParam) serviceParam);

            validRules.forEach(rule -> {
                if (rule.getIsSystemDefined()) {
                    LOGGER.error("rule {} {} is system defined", rule.getName(), rule.getUuid());
                    MessageData messageData = new MessageData("VAL.SystemDefinedRule");
                    messageData.setExpressionVariables(new String[]{rule.getName()});
                    validationExceptions.add(messageData);
                }

                // A rule outside this group gets RuleNotFoundInRuleGroup. Because of the else-if,
                // the orphan check runs only for rules that are in the group.
                if (!rule.getGroupNames().contains(groupName)) {
                    LOGGER.error("rule {} {} is not in the rule group to be removed", rule.getName(),
                            rule.getUuid());
                    MessageData messageData = new MessageData("VAL.RuleNotFoundInRuleGroup");
                    messageData.setExpressionVariables(new String[]{rule.getName(), groupName});
                    validationExceptions.add(messageData);
                } else if (CollectionUtils.size(rule.getGroupNames()) <= 1) {
                    LOGGER.error("rule {} {} will be orphaned", rule.getName(), rule.getUuid());
                    MessageData messageData = new MessageData("VAL.RuleGroupNeeded");
                    messageData.setExpressionVariables(new String[]{rule.getName()});
                    validationExceptions.add(messageData);
                }

                ruleIdsNotFound.remove(rule.getUuid());
            });
        });

        if (CollectionUtils.isNotEmpty(ruleIdsNotFound)) {
            ruleIdsNotFound.forEach(uuid -> {
                LOGGER.error("rule {} not found", uuid);
                MessageData messageData = new MessageData("VAL.InvalidRuleId");
                messageData.setExpressionVariables(new String[]{uuid});
                validationExceptions.add(messageData);
            });
        }

        return validationExceptions;
    }
}
