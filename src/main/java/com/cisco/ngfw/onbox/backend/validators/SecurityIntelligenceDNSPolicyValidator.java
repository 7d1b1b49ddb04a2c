/*
 * Guards updates of the DNS security intelligence policy; create, delete and dependent changes
 * return null. An update merges whitelist then blacklist rules into one list for the checks that
 * apply to every rule: unique names, the system-defined flag and non-empty DNS objects. It runs
 * the per-list checks on each list: the global rule must come first, must match the first rule of
 * the bootstrapped default policy loaded from the repository, and each rule's action must fit its
 * list. Every check appends to one shared list and none stops the others, so one request can
 * return many messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.DomainNamesValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.DNSRule;
import com.cisco.ngfw.onbox.models.securityintelligence.DNSRuleAction;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceDNSPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceDNSPolicyValidator extends ConfigEntityValidator<SecurityIntelligenceDNSPolicy> {
    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceDNSPolicyValidator.class);
    /**
     * Position of the global rule in both the submitted lists and the default policy's lists.
     */
    private static final int GLOBAL_RULE_INDEX_IN_LIST = 0;
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceDNSPolicy entity,
            ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
            SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicyEntity,
            ValidationContext context) {
        // Both lists must be non-null, since they are passed to addAll and forEach below.
        List<DNSRule> blackListRules = securityIntelligenceDNSPolicyEntity.getBlacklistRules();
        List<DNSRule> whiteListRules = securityIntelligenceDNSPolicyEntity.getWhitelistRules();

        List<MessageData> constraintViolations = new ArrayList<>();
        // Whitelist rules go first, so when a name appears in both lists validateNameDuplicates
        // reports the blacklist copy.
        List<DNSRule> dnsRules = new LinkedList<>();
        dnsRules.addAll(whiteListRules);
        dnsRules.addAll(blackListRules);

        validateNameDuplicates(constraintViolations, dnsRules);
        // An empty list is reported as a changed global rule further down the chain, because
        // index 0 is read from each non-empty list.
        validateGlobalRulePriority(constraintViolations, blackListRules, whiteListRules);
        // This is the only step that reads the repository; the others work only on the submitted
        // lists.
        validateSystemDefinedRulesCanNotBeChanged(constraintViolations, context, blackListRules, whiteListRules);
        validateCustomRulesAreNotMarkedAsSystemDefined(constraintViolations, dnsRules);
        validateDnsObjectsNotEmpty(constraintViolations, dnsRules);
        validateBlackListRules(constraintViolations, blackListRules);
        validateWhiteListRules(constraintViolations, whiteListRules);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicyEntity,
            ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
            SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicyEntity,
            ValidationContext context) {
        return null;
    }

    /**
     * Checks the blacklist before the whitelist, each with its expected global rule name and
     * message key.
     */
    private void validateGlobalRulePriority(List<MessageData> constraintViolations, List<DNSRule> blackListRules,
                                            List<DNSRule> whiteListRules) {
        validateGlobalRuleIsFirst(blackListRules, "Global Blacklist Rule",
                "VAL.SecurityIntelligenceDNSPolicyGlobalBlacklistShouldBeFirstElement", constraintViolations);
        validateGlobalRuleIsFirst(whiteListRules, "Global Do Not Block Rule",
                "VAL.SecurityIntelligenceDNSPolicyGlobalWhitelistShouldBeFirstElement", constraintViolations);
    }

    private void validateGlobalRuleIsFirst(List<DNSRule> rules, String globalListRuleName, String validationMessage,
                                            List<MessageData> constraintViolations) {
        // Skips null as well as empty lists, so only a first rule that is present gets checked.
        if (CollectionUtils.isEmpty(rules)) {
            return;
        }
        // ofNullable lets a null first element pass without a message. Otherwise the name must
        // match case-insensitively, so "global blacklist rule" at index 0 passes, while a custom
        // rule there adds the given message with that rule and its name.
        Optional.ofNullable(rules.get(GLOBAL_RULE_INDEX_IN_LIST))
                .ifPresent(firstRule -> {
                    if (firstRule.getName().equalsIgnoreCase(globalListRuleName)) {
                        return;
                    }
                    MessageData messageData = new MessageData(validationMessage, firstRule, firstRule.getName());
                    constraintViolations.add(messageData);
                    logger.error(String.format("%s is not on the first place in rules list", globalListRuleName));
                });
    }

    /**
     * The first rule in each submitted list is compared with the matching rule of the bootstrapped
     * default policy, which is fetched by a fixed uuid with one level of references. An empty
     * submitted list is reported as a changed global rule.
     */
    private void validateSystemDefinedRulesCanNotBeChanged(List<MessageData> constraintViolations,
                                                           ValidationContext context,
                                                           List<DNSRule> blackListRules,
                                                           List<DNSRule> whiteListRules) {
        RepositoryParam repositoryParam = context.getParam().numRefLevels(1);

        SecurityIntelligenceDNSPolicy defaultSecurityIntelligenceDNSPolicy = configurationEntityRepository
                .getObjectByUuid(SecurityIntelligenceDNSPolicy.class, "dc906e6e-69ed-11e4-82ce-87dc73eef419",
                        repositoryParam);

        // Index 0 is read from the default policy without any checks, so that policy must exist
        // with both rule lists non-empty, or this throws before any comparison.
        DNSRule bootstrappedGlobalBlackListRule = defaultSecurityIntelligenceDNSPolicy.getBlacklistRules()
                .get(GLOBAL_RULE_INDEX_IN_LIST);
        DNSRule bootstrappedGlobalWhiteListRule = defaultSecurityIntelligenceDNSPolicy.getWhitelistRules()
                .get(GLOBAL_RULE_INDEX_IN_LIST);
        boolean blackListEmpty = CollectionUtils.isEmpty(blackListRules);
        boolean whiteListEmpty = CollectionUtils.isEmpty(whiteListRules);
        // For an empty list the bootstrapped rule is used only so the message below has a rule and
        // name to carry; the check itself fires on blackListEmpty. Example: an empty blacklist
        // yields VAL.SecurityIntelligenceDNSPolicyGlobalBlacklistCanNotBeChanged naming the
        // default global blacklist rule.
        DNSRule globalBlackListRule = blackListEmpty ? bootstrappedGlobalBlackListRule
                : blackListRules.get(GLOBAL_RULE_INDEX_IN_LIST);
        DNSRule globalWhiteListRule = whiteListEmpty ? bootstrappedGlobalWhiteListRule
                : whiteListRules.get(GLOBAL_RULE_INDEX_IN_LIST);
        // A non-empty list passes only if isGlobalRuleChanged returns false for its first rule
        // against the default's first rule. The first-position check has already run, so a
        // misplaced global rule can report both messages.
        if (blackListEmpty
                || DomainNamesValidationUtils.isGlobalRuleChanged(globalBlackListRule, bootstrappedGlobalBlackListRule)) {
            logger.error("Passed global black list rule is not equal to bootstrapped instance.");
            constraintViolations.add(new MessageData(
                    "VAL.SecurityIntelligenceDNSPolicyGlobalBlacklistCanNotBeChanged",
                    globalBlackListRule,
                    globalBlackListRule.getName()));
        }
        // The same test runs for the whitelist regardless of the blacklist outcome, so both lists
        // can fail in one call.
        if (whiteListEmpty
                || DomainNamesValidationUtils.isGlobalRuleChanged(globalWhiteListRule, bootstrappedGlobalWhiteListRule)) {
            logger.error("Passed global white list rule is not equal to bootstrapped instance.");
            constraintViolations.add(new MessageData(
                    "VAL.SecurityIntelligenceDNSPolicyGlobalWhitelistCanNotBeChanged",
                    globalWhiteListRule,
                    globalWhiteListRule.getName()));
        }
    }

    private void validateWhiteListRules(List<MessageData> constraintViolations, List<DNSRule> whiteListRules) {
        whiteListRules
                .forEach(whiteListRule -> {
                    // Any action other than WHITELIST, including null, is flagged, so each
                    // whitelist rule must carry exactly that action.
                    if (DNSRuleAction.WHITELIST.equals(whiteListRule.getRuleAction())) {
                        return;
                    }
                    logger.error("DNS Rule white list can not contain black list items.");
                    MessageData messageData = new MessageData(
                            "VAL.SecurityIntelligenceDNSPolicyWhitelistContainsBlacklistItem",
                            whiteListRule, whiteListRule.getName());
                    constraintViolations.add(messageData);
                });
    }

    private void validateBlackListRules(List<MessageData> constraintViolations, List<DNSRule> blackListRules) {
        blackListRules.forEach(blackListRule -> {
            // The opposite check on the blacklist flags only WHITELIST, so a blacklist rule with
            // any other action, or none, passes.
            if (DNSRuleAction.WHITELIST.equals(blackListRule.getRuleAction())) {
                logger.error("DNS Rule black list can not contain white list items.");
                MessageData messageData = new MessageData(
                        "VAL.SecurityIntelligenceDNSPolicyBlacklistContainsWhitelistItem",
                        blackListRule, blackListRule.getName());
                constraintViolations.add(messageData);
            }
        });
    }

    private void validateDnsObjectsNotEmpty(List<MessageData> constraintViolations, List<DNSRule> dnsRules) {
        dnsRules.forEach(dnsRule -> {
            // A null or empty DNS object collection fails, and this applies to the global rules as
            // well because they are in the merged list.
            if (CollectionUtils.isNotEmpty(dnsRule.getDnsObjects())) {
                return;
            }
            logger.error("DNS Rule Object should have at least one DNS object.");
            MessageData messageData = new MessageData("VAL.SecurityIntelligenceDNSPolicyNoFeedProvided",
                    dnsRule, dnsRule.getName());
            constraintViolations.add(messageData);
        });
    }

    private void validateNameDuplicates(List<MessageData> constraintViolations, List<DNSRule> dnsRules) {
        Set<String> existingNames = new HashSet<>();
        dnsRules.forEach(dnsRule -> {
            // Set.add returns false on a repeat, so each later copy of a name adds
            // VAL.duplicateName on field name, and the comparison is exact and case-sensitive.
            // Example: names A, B, A, A give two violations.
            if (!existingNames.add(dnsRule.getName())) {
                constraintViolations.add(new MessageData("VAL.duplicateName", "name",
                        dnsRule, dnsRule.getName()));
            }
        });
    }

    private void validateCustomRulesAreNotMarkedAsSystemDefined(List<MessageData> constraintViolations,
                                                                List<DNSRule> dnsRules) {
        dnsRules.forEach(dnsRule -> {
            // System-defined rules are allowed only under the two global names, which isGlobalRule
            // matches exactly and case-sensitively. A rule named My Rule with systemDefined true
            // adds VAL.markAsSystemDefined on field systemDefined.
            if (dnsRule.isSystemDefined() && !isGlobalRule(dnsRule)) {
                constraintViolations.add(new MessageData("VAL.markAsSystemDefined", "systemDefined",
                        dnsRule));
            }
        });
    }

    private boolean isGlobalRule(DNSRule dnsRule) {
        return dnsRule.getName().equals("Global Do Not Block Rule") ||
                dnsRule.getName().equals("Global Blacklist Rule");
    }
}
