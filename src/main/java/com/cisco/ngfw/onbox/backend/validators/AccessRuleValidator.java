/*
 * Validates access control rules before they are created, edited or imported, and collects each
 * problem as a MessageData entry instead of stopping at the first one. validateCreate and
 * validateUpdate each accept only their own action types, then run a shared chain of private
 * checks: duplicate and reserved names, required rule and event log actions, time ranges, policy
 * and syslog references, identity-rule coverage, user entries, newly added URL categories and
 * system-defined intrusion policies. The update path also checks that a rule id already assigned
 * by the backend is unchanged. validateDependentChange adds the application and URL filter checks
 * to the inherited ones, but only when no relation name is given. Stored state is read through the
 * injected repositories and the ValidationContext, and the isSnort3Enabled flag decides whether
 * time ranges are size-checked or rejected outright.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessRuleValidator extends FTDRuleBaseValidator<AccessRule> {

    /**
     * Name of the intrusion policy that validateActionAndPolicyRefs rejects when it is attached to
     * a rule; the comparison uses equals, so it is case-sensitive.
     */
    public static final String NO_RULES_ACTIVE = "No Rules Active";
    /**
     * Reloads rules, local users, URL categories and reputations by uuid or name, so checks work
     * on the repository's values rather than only on the references in the request.
     */
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Delegate for the application filter condition check and the deprecated-application check.
     */
    private ApplicationFilterValidator applicationFilterValidator;
    private static final Logger logger = Logger.getLogger(AccessRuleValidator.class);
    /**
     * Supplies the duplicate-name check used by both the create and update paths.
     */
    private CommonRules commonRules;

    /**
     * Set by field injection and also assigned in the constructor; its isSnort3Enabled result
     * chooses between the one-object time range limit and rejecting time ranges entirely.
     */
    @Autowired
    SnortRepository snortRepository;

    /**
     * Constructor injection; the four collaborators are stored for use by the private checks
     * below.
     */
    @Autowired
    public AccessRuleValidator(ConfigurationEntityRepository configurationEntityRepository,
                               ApplicationFilterValidator applicationFilterValidator,
                               CommonRules commonRules,
                               SnortRepository snortRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.applicationFilterValidator = applicationFilterValidator;
        this.commonRules = commonRules;
        this.snortRepository = snortRepository;
    }

    /**
     * Starts from the list returned by the inherited check and appends to it, so that list must be
     * mutable. The filter checks run only when relName is null or empty; when a relation name is
     * passed, only the superclass result comes back.
     */
    @Override
    public List<MessageData> validateDependentChange(AccessRule acRule, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {

        List<MessageData> constraintViolations = super.validateDependentChange(acRule, target, relName, traversalDepth, context);
        // Let the regular validations happen
        if (relName == null || relName.isEmpty()) {
            validateApplicationFilters(acRule, context, constraintViolations);
            validateUrlFilters(acRule, context, constraintViolations);
        }
        return constraintViolations;
    }

    /**
     * Four independent rules, so up to four messages can be added: a file or intrusion policy
     * requires PERMIT as the rule action, a syslog server requires an event log action, the
     * intrusion policy may not be the one named NO_RULES_ACTIVE, and logFiles requires a file
     * policy. Example: a rule whose action is not PERMIT and whose intrusion policy is named No
     * Rules Active gets both the action message and the IPS message.
     */
    private void validateActionAndPolicyRefs(AccessRule acRule, ArrayList<MessageData> constraintViolations) {

        // Validate action-policy references

        if ((acRule.getFilePolicy() != null) || (acRule.getIntrusionPolicy() != null)) {
            if (acRule.getRuleAction() != AccessControlRuleBase.AcRuleAction.PERMIT) {
                MessageData violationData =
                        new MessageData("VAL.acRuleFilePolicyInvalidAction");
                constraintViolations.add(violationData);
            }
        }

        // Validate syslog server reference

        if (acRule.getSyslogServer() != null) {
            // A null event log action is treated the same as LOG_NONE, so either one with a syslog
            // server is reported.
            if ((acRule.getEventLogAction() == null) ||
                    (acRule.getEventLogAction() == AccessControlRuleBase.EventLogAction.LOG_NONE)) {
                MessageData violationData =
                        new MessageData("VAL.acRuleSyslogOnWithEventLogOff", acRule);
                constraintViolations.add(violationData);
            }
        }

        // The 'No Rules Active' IPS policy is not allowed in a rule

        if (acRule.getIntrusionPolicy() != null) {
            if (NO_RULES_ACTIVE.equals(acRule.getIntrusionPolicy().getName())) {
                MessageData violationData =
                        new MessageData("VAL.acPolicyInvalidIPS");
                constraintViolations.add(violationData);
            }
        }

        // Log Files should not be enable without File Policy

        if ((acRule.getFilePolicy() == null) && (acRule.getLogFiles())) {
            MessageData violationData =
                    new MessageData("VAL.acRuleLogFilesInvalidAction");
            constraintViolations.add(violationData);
        }
    }

    /**
     * Only CREATE_CONTAINED is validated; any other action yields a single VAL.invalidAction
     * message carrying the action's name. The duplicate-name check gets an empty uuid here, where
     * validateUpdate passes the rule's own uuid. None of the checks short-circuit, so one request
     * can return several messages.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, AccessRule acRule, ValidationContext validationContext) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>();

        if (action == ActionType.CREATE_CONTAINED) {
            constraintViolations.addAll(commonRules.
                    checkForDuplicateName(AccessControlRuleBase.class, acRule.getName(),
                            "", validationContext));
            checkReservedRuleName(acRule, validationContext, constraintViolations);
            if (acRule.getRuleAction() == null) {
                MessageData violationData =
                        new MessageData("VAL.acRuleNullRuleAction", acRule);
                constraintViolations.add(violationData);
            }
            // A missing event log action is reported, and the log level check is skipped because
            // it needs that value.
            if (acRule.getEventLogAction() == null) {
                MessageData violationData =
                        new MessageData("VAL.acRuleNullEventLogAction", acRule);
                constraintViolations.add(violationData);
            }
            else {
                // Perform the log level checks only when we have an existing event log value
                validateLogLevel(acRule, validationContext, constraintViolations);
            }
            // With time ranges present and Snort 3 off, at most one time range object is allowed;
            // with Snort 3 on, the later validateTimeBasedACLWithSnort3 call rejects any time
            // range instead.
            if(CollectionUtils.isNotEmpty(acRule.getTimeRangeObjects())) {
                if(!snortRepository.isSnort3Enabled()) {
                    validateTimeRangeObjects(acRule, constraintViolations);
                }
            }
            validateActionAndPolicyRefs(acRule, constraintViolations);
            checkForIdentityRuleWithAuth(acRule, validationContext, constraintViolations);
            checkForValidUsersInACRule(acRule, constraintViolations);
            checkNewlyAddedURLCategories(acRule, constraintViolations);
            validateCustomIntrusionPolicy(acRule, constraintViolations);
            if (snortRepository.isSnort3Enabled()) {
                validateTimeBasedACLWithSnort3(acRule, constraintViolations);
            }
        }
        else {
            MessageData violationData =
                    new MessageData("VAL.invalidAction", new String[] {action.toString()});
            constraintViolations.add(violationData);
        }

        return constraintViolations;
    }

    /**
     * Adds one message only when the URL filter has at least one matcher and every matcher has a
     * category in URL_CATEGORY_ADDED state; if any matcher has no category or a category in
     * another state, nothing is added. A null filter or a null or empty matcher list also adds
     * nothing, because the Optional becomes empty. The message argument joins the category names
     * with single spaces; for example, matchers for categories A and B give "A B".
     */
    private void checkNewlyAddedURLCategories(AccessRule accessRule, List<MessageData> constraintViolations) {
        Optional.ofNullable(accessRule.getUrlFilter())
                .map(EmbeddedURLFilter::getUrlCategories)
                .filter(matchers -> !matchers.isEmpty() &&
                matchers.stream().allMatch(matcher -> matcher.getUrlCategory()!= null &&
                        matcher.getUrlCategory().getState() == URLCategoryState.URL_CATEGORY_ADDED))
                .ifPresent(allMatch -> {
                    logger.info("Only Newly added URL categories are present in the access rule.");

                    constraintViolations.add(
                            new MessageData("VAL.AccessSslRulesWithNewlyAddedCategories", new String[]{
                                    allMatch.stream()
                                            .map(URLCategoryMatcher::getUrlCategory)
                                            .map(URLCategory::getName)
                                            .collect(Collectors.joining(" "))}));
                });
    }

    /**
     * Two names are reserved and compared without regard to case, so "default action" is rejected
     * just like "Default Action"; the message carries the name as the user typed it.
     */
    private void checkReservedRuleName(AccessRule accessRule, ValidationContext validationContext, List<MessageData> constraintViolations) {
        if("Active Auth for Identity".equalsIgnoreCase(accessRule.getName()) ||
                "Default Action".equalsIgnoreCase(accessRule.getName())) {
            MessageData violationData =
                    new MessageData("VAL.acRuleCannotUseReservedRuleName", accessRule, new String[]{accessRule.getName()});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Applies only to rules that match on identity sources or users. It takes the first
     * AccessPolicy from the context and requires an identity policy. That policy's default rule
     * must have PASSIVE as its auth action, or some identity rule in the context must have ACTIVE
     * or PASSIVE. Otherwise VAL.missingIdentityRuleWithAuth is added with the rule name. A missing
     * identity policy adds the same message and returns at once.
     */
    private void checkForIdentityRuleWithAuth(AccessRule acRule, ValidationContext validationContext, List<MessageData> constraintViolations) {

        // If there are no identity sources / users, then this check doesn't apply
        if ((acRule.getIdentitySources() == null || acRule.getIdentitySources().size() == 0) &&
                (acRule.getUsers()== null || (acRule.getUsers().size() == 0))) {
            return;
        }

        boolean containsRuleWithAuth = false;

        // An empty user name and one reference level; the same parameter is reused for the
        // identity rule lookup below.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<AccessPolicy> containerList = validationContext.getAll(AccessPolicy.class, contextParam);
        AccessPolicy accessPolicy = containerList.iterator().next();

        // Sanity
        if (accessPolicy == null) {
            return;
        }

        IdentityPolicy identityPolicy = accessPolicy.getIdentityPolicy();
        // If identity policy is not assigned, default action won't help
        if (identityPolicy == null) {
            MessageData violationData =
                    new MessageData("VAL.missingIdentityRuleWithAuth", acRule, new String[]{acRule.getName()});
            constraintViolations.add(violationData);

            return;
        }
        // A PASSIVE default identity rule already meets the requirement, although the loop below
        // still runs.
        if (identityPolicy.getDefaultIdentityRule().getAuthAction() == AuthAction.PASSIVE) {
            containsRuleWithAuth = true;
        }

        Collection<IdentityRule> identityRules = validationContext.getAll(IdentityRule.class, contextParam);
        // Identity rules come from the whole context, not from the policy found above; the first
        // ACTIVE or PASSIVE one ends the search.
        for(IdentityRule rule : identityRules) {
            if(rule.getAction() == AuthAction.ACTIVE || rule.getAction() == AuthAction.PASSIVE) {
                containsRuleWithAuth = true;
                break;
            }
        }
        if(!containsRuleWithAuth) {
            MessageData violationData =
                    new MessageData("VAL.missingIdentityRuleWithAuth", acRule, new String[]{acRule.getName()});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Accepts EDIT_CONTAINED and IMPORT; any other action returns only VAL.invalidAction. Runs the
     * same chain as validateCreate, except that the rule's own uuid goes to the duplicate-name
     * check and checkRuleIdChange runs before the policy reference checks.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, AccessRule acRule, ValidationContext validationContext) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>();

        if ((action == ActionType.EDIT_CONTAINED) || (action == ActionType.IMPORT)) {
            constraintViolations.addAll(commonRules.
                    checkForDuplicateName(AccessControlRuleBase.class, acRule.getName(),
                            acRule.getUuid(), validationContext));
            checkReservedRuleName(acRule, validationContext, constraintViolations);

            if (acRule.getRuleAction() == null) {
                MessageData violationData =
                        new MessageData("VAL.acRuleNullRuleAction", acRule);
                constraintViolations.add(violationData);
            }
            if (acRule.getEventLogAction() == null) {
                MessageData violationData =
                        new MessageData("VAL.acRuleNullEventLogAction", acRule);
                constraintViolations.add(violationData);

            }
            else {
                // Perform the log level checks only when we have an existing event log value
                validateLogLevel(acRule, validationContext, constraintViolations);
            }
            if(CollectionUtils.isNotEmpty(acRule.getTimeRangeObjects())) {
                if(!snortRepository.isSnort3Enabled()) {
                    validateTimeRangeObjects(acRule, constraintViolations);
                }
            }
            checkRuleIdChange(acRule, validationContext, constraintViolations);
            validateActionAndPolicyRefs(acRule, constraintViolations);
            checkForIdentityRuleWithAuth(acRule, validationContext, constraintViolations);
            checkForValidUsersInACRule(acRule, constraintViolations);
            checkNewlyAddedURLCategories(acRule, constraintViolations);
            validateCustomIntrusionPolicy(acRule, constraintViolations);
            if (snortRepository.isSnort3Enabled()) {
                validateTimeBasedACLWithSnort3(acRule, constraintViolations);
            }
        }
        else {
            MessageData violationData =
                    new MessageData("VAL.invalidAction", new String[]{action.toString()});
            constraintViolations.add(violationData);
        }

        return constraintViolations;
    }

    /**
     * Walks the user entries in order and returns at the first problem, so each call adds at most
     * one message. Each entry must be a user or a group entry. Its identity source must be a realm
     * or the local source, and the local source allows only user entries. A local user must also
     * exist as a stored User that has the RA_VPN service type and one fixed identity source id.
     * Surviving entries are deduplicated on name, kind and identity source uuid.
     */
    private void checkForValidUsersInACRule(AccessRule acRule, ArrayList<MessageData> constraintViolations) {

        if(acRule.getUsers() != null && acRule.getUsers().size() > 0) {

            Set<String> duplicateNames = new HashSet<>();
            // One reference level for the by-name lookup of local users.
            RepositoryParam param = (new RepositoryParam()).numRefLevels(1);

            List<TrafficEntry> users = acRule.getUsers();
            for(int i = 0; i < users.size(); i++) {

                TrafficEntry user = users.get(i);
                String username = user.getName();
                String userType = user.getKind();
                // These three values are read before the type checks below, and together they form
                // the duplicate key at the end of the loop.
                String identitySourceId = user.getIdentitySource().getUuid();

                if(!(user instanceof TrafficUserEntry || user instanceof TrafficGroupEntry)) {
                    MessageData violationData =
                            new MessageData("VAL.invalidUserTypeInRule", acRule);
                    constraintViolations.add(violationData);
                    return;
                }

                if(!(user.getIdentitySource() instanceof IdentityRealmBase ||
                        user.getIdentitySource() instanceof LocalIdentitySource)) {
                    MessageData violationData =
                            new MessageData("VAL.invalidUserIdentitySourceTypeInRule", acRule);
                    constraintViolations.add(violationData);
                    return;
                }

                if(user.getIdentitySource() instanceof LocalIdentitySource &&
                   user instanceof TrafficGroupEntry) {
                    MessageData violationData =
                            new MessageData("VAL.invalidLocalUserType", acRule);
                    constraintViolations.add(violationData);
                    return;
                }

                if(user.getIdentitySource() instanceof LocalIdentitySource) {
                    /*
                     Access Rule can have only Remote Access VPN users:
                     a local user with service type RA_VPN and identity source
                     "e3e74c32-3c03-11e8-983b-95c21a1b6da9".
                    */

                    User localUser = configurationEntityRepository.getObjectByName(User.class, users.get(i).getName(), param);
                    // All three failures (no stored user, no RA_VPN service type, or a different
                    // identity source id) produce the same VAL.invalidLocalUserInRule message.
                    if(localUser == null ||
                            !UserUtils.containsUserServiceType(localUser, UserServiceType.RA_VPN) ||
                            !localUser.getIdentitySourceId().equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9")) {
                        MessageData violationData =
                                new MessageData("VAL.invalidLocalUserInRule", acRule);
                        constraintViolations.add(violationData);
                        return;
                    }
                    // For local users the key uses the stored User's name in lower case, while
                    // realm entries keep the name as given, so only local names are compared
                    // without regard to case.
                    username = localUser.getName().toLowerCase();
                }

                // HashSet.add returns false on a repeated key. The key is the three strings joined
                // with no separator, and the message names the user as keyed.
                if(!duplicateNames.add(username + userType + identitySourceId)) {
                    MessageData violationData =
                            new MessageData("VAL.duplicateUserInRule", null, acRule, new String[]{username});
                    constraintViolations.add(violationData);
                    return;
                }
            }
        }
    }

    /**
     * Reloads the stored rule by uuid with no reference levels and compares its rule id with the
     * incoming one. A stored id that is null or not positive means none has been assigned yet, and
     * any incoming id is accepted. Example: stored 7 and incoming 9 give
     * VAL.policyRuleIdNotEditable with arguments "7" and "9"; an incoming null gives "7" and
     * "null".
     */
    private void checkRuleIdChange(AccessRule acRule, ValidationContext context, ArrayList<MessageData> constraintViolations) {

        RepositoryParam param = (new RepositoryParam()).userName(context.getParam().getUserName()).numRefLevels(0);
        AccessRule ruleFromDb = configurationEntityRepository.getObjectByUuid(AccessRule.class, acRule.getUuid(), param);

        if(ruleFromDb.getRuleId() == null || ruleFromDb.getRuleId() <= 0) {
            // RuleID is not yet assigned by backend, skip the check
            return;
        }
        if(!ruleFromDb.getRuleId().equals(acRule.getRuleId())) {
            MessageData violationData =
                    new MessageData("VAL.policyRuleIdNotEditable", acRule, new String[] {ruleFromDb.getRuleId().toString(), acRule.getRuleId() + ""});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Does nothing without an embedded app filter. A filter whose fields are all empty is
     * reported. Otherwise, any filter conditions are passed to the delegate. The
     * deprecated-application check runs in both cases, with includeCurrent set to false on its
     * context parameter.
     */
    private void validateApplicationFilters(AccessRule acRule, ValidationContext context, List<MessageData> constraintViolations) {

        if (acRule.getEmbeddedAppFilter() == null) {
            return;
        }

        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).
                includeCurrent(false);

        EmbeddedAppFilter embeddedAppFilter = acRule.getEmbeddedAppFilter();
        if (embeddedAppFilter.allFieldsEmpty()) {
            MessageData violationData =
                    new MessageData("VAL.appFilterEmptyMatchers", acRule, new String[] {""});
            constraintViolations.add(violationData);
        }
        else if ((embeddedAppFilter.getApplicationFilterConditions() != null) &&
                (embeddedAppFilter.getApplicationFilterConditions().size() > 0)) {
            applicationFilterValidator.checkApplicationFilterConditions(
                    acRule, embeddedAppFilter.getApplicationFilterConditions(), constraintViolations, context);
        }

        applicationFilterValidator.checkForDeprecatedApps(embeddedAppFilter.getApplications(), context,
                constraintViolations, contextParam);
    }

    /**
     * Two passes over the URL matchers. The first reloads each matcher's reputation and category
     * by uuid. It reports matchers that have neither, allows only one matcher without a category
     * (a second one is reported as a duplicate "Any"), reports deleted categories, and collects
     * the remaining categories. The second pass resolves each collected category through the
     * context and reports repeated uuids by category name. Example: matchers [rep only, rep only,
     * cat X, cat X] give one "Any" duplicate and one X duplicate.
     */
    private void validateUrlFilters(AccessRule acRule, ValidationContext context, List<MessageData> constraintViolations) {

        if ((acRule.getUrlFilter() == null) || (acRule.getUrlFilter().getUrlCategories() == null) ||
                (acRule.getUrlFilter().getUrlCategories().isEmpty())) {
            return;
        }

        List<URLCategory> urlCats = new ArrayList<>();
        boolean nullCatFound = false;
        Integer i = new Integer(0);

        RepositoryParam param = (new RepositoryParam()).numRefLevels(1);

        // Validate individual matchers
        for (URLCategoryMatcher matcher : acRule.getUrlFilter().getUrlCategories()) {

            // The reloaded objects replace the matcher's references, so the null and state checks
            // below use what the repository returns.
            URLReputation urlRep = matcher.getUrlReputation();
            if (null != urlRep) {
                urlRep = configurationEntityRepository.getObjectByUuid(URLReputation.class, urlRep.getUuid(), param);
            }

            URLCategory urlCat = matcher.getUrlCategory();
            if (null != urlCat) {
                urlCat = configurationEntityRepository.getObjectByUuid(URLCategory.class, urlCat.getUuid(), param);
            }

            if ((urlCat == null) && (urlRep == null)) {
                MessageData violationData =
                        new MessageData("VAL.acRuleUrlCatRepBothNull", acRule);
                constraintViolations.add(violationData);
            }
            else if (urlCat == null) {
                if (nullCatFound) {
                    MessageData violationData =
                            new MessageData("VAL.acRuleDupUrlCat", acRule, new String[] { "Any" });
                    constraintViolations.add(violationData);
                }
                else {
                    nullCatFound = true;
                }
            }
            else {
                // A deleted category is reported and left out of the duplicate pass, so it cannot
                // also be counted as a duplicate.
                if (urlCat.getState() == URLCategoryState.URL_CATEGORY_DELETED) {
                    MessageData violationData =
                            new MessageData("VAL.ruleUrlCatStateDeleted", acRule, new String[] { "Access" });
                    constraintViolations.add(violationData);
                }
                else {
                    urlCats.add(urlCat);
                }
            }
        }

        if (urlCats.isEmpty()) {
            return;
        }

        // Set to check for duplicate URL categories
        Set<String> uuids = new HashSet<>();
        for(URLCategory urlCat : urlCats) {
            // resolveReferencedEntity is inherited; a null result skips that category without
            // adding a message.
            urlCat = resolveReferencedEntity(URLCategory.class, urlCat, context);
            if(null == urlCat) {
                continue;
            }
            if(uuids.contains(urlCat.getUuid())) {
                MessageData violationData =
                        new MessageData("VAL.acRuleDupUrlCat", acRule, new String[] { urlCat.getName() });
                constraintViolations.add(violationData);
            }
            else {
                uuids.add(urlCat.getUuid());
            }
        }
    }

    /**
     * Delegates to a static check in AccessPolicyValidator with the rule's event log action and
     * rule action. Callers invoke it only when the event log action is non-null.
     */
    private void validateLogLevel(AccessRule acRule, ValidationContext context, List<MessageData> constraintViolations) {
        AccessPolicyValidator.checkEventLogActionAndRuleAction(acRule,
                constraintViolations,
                acRule.getEventLogAction(),
                acRule.getRuleAction());
    }

    /**
     * Allows at most one time range object. Callers reach this only when the list is non-empty and
     * Snort 3 is off.
     */
    private void validateTimeRangeObjects(AccessRule entity, List<MessageData> constraintViolations) {
        if(entity.getTimeRangeObjects().size() > 1) {
            MessageData violationData =
                    new MessageData("VAL.acRuleTimeRangeObjectInvalidSize", entity);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Rejects an intrusion policy whose isSystemDefined flag is Boolean.TRUE; a null flag is
     * treated as not system defined.
     */
    private void validateCustomIntrusionPolicy(AccessRule accessRule, List<MessageData> constraintViolations) {
        if(accessRule != null &&
                accessRule.getIntrusionPolicy() != null &&
            Boolean.TRUE.equals(accessRule.getIntrusionPolicy().getIsSystemDefined())){
            constraintViolations.add(new MessageData("VAL.acRuleCannotUseSystemDefinedPolicy"));
        }
    }

    /**
     * With Snort 3 enabled, any time range object is rejected, and the message carries the field
     * name and the objects themselves.
     */
    private void validateTimeBasedACLWithSnort3(AccessRule entity, List<MessageData> constraintViolations) {
        if (CollectionUtils.isNotEmpty(entity.getTimeRangeObjects())) {
            MessageData violationData =
                    new MessageData("VAL.TimeBasedACLNotSupportedWithSnort3", "timeRangeObjects",
                            entity.getTimeRangeObjects());
            constraintViolations.add(violationData);
        }
    }
}
