package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilterBase;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for SSLRule objects.
 */
@Component
public class SSLRuleValidator extends FTDRuleBaseValidator<SSLRule> {
    /**
     * Location keys are passed to MessageData so each violation is attached to the matching field
     * of the rule.
     */
    private static final String EMBEDDED_APP_FILTER_LOCATION = "EMBEDDED_APP_FILTER";
    private static final String SOURCE_PORTS_LOCATION = "SOURCE_PORTS";
    private static final String DESTINATION_PORTS_LOCATION = "DESTINATION_PORTS";
    private static final String SSL_V3_LOCATION = "sslv3";
    private ConfigurationEntityRepository configurationEntityRepository;
    private SSLPolicyValidator sslPolicyValidator;
    private ApplicationFilterValidator applicationFilterValidator;
    private CommonRules commonRules;

    @Autowired
    public SSLRuleValidator(ConfigurationEntityRepository configurationEntityRepository,
                            SSLPolicyValidator sslPolicyValidator,
                            ApplicationFilterValidator applicationFilterValidator, CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.sslPolicyValidator = sslPolicyValidator;
        this.applicationFilterValidator = applicationFilterValidator;
        this.commonRules = commonRules;
    }

    private static Logger logger = LoggerFactory.getLogger(SSLRuleValidator.class);

    /**
     * Function to check the constraint violation on the origin {@link SSLRule} before persisting this object in the
     * database
     *
     * @param action       Requested {@link ActionType}
     * @param entity       {@link SSLRule} to be created
     * @param context      Information related to the created object to verify if its property is valid
     * @return List of {@link MessageData} with constraint violation for the given object
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SSLRule entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Only CREATE_CONTAINED and IMPORT can create a rule, because a rule is created as part of
        // its parent SSL policy. Any other action gives a single invalidAction violation, and no
        // other check runs.
        if (action != ActionType.CREATE_CONTAINED && action != ActionType.IMPORT) {
            MessageData violationData = new MessageData("VAL.invalidAction", new String[]{action.toString()});
            constraintViolations.add(violationData);
        } else {
            // On create the uuid argument is empty, so every existing SSLRule with the same name
            // counts as a duplicate.
            constraintViolations.addAll(commonRules.checkForDuplicateName(
                    SSLRule.class, entity.getName(), "", context));

            // A null rule action is reported here instead of being passed on, since
            // checkRuleAction compares it against the parent policy.
            if (entity.getRuleAction() == null) {
                MessageData violationData = new MessageData("VAL.SSLRuleNullRuleAction", entity);
                constraintViolations.add(violationData);
            } else {
                checkRuleAction(action, entity, context, constraintViolations);
            }

            // The remaining checks do not depend on one another. All of them run, so one call
            // returns every violation at once.
            checkEventLogAction(entity, constraintViolations);
            checkVersionCheckboxes(entity, constraintViolations);
            checkForValidUsersInSSLRule(entity, constraintViolations);
            checkNewlyAddedURLCategories(entity, constraintViolations);
        }

        return constraintViolations;
    }

    /**
     * Stops at the first bad user entry, so at most one user violation is reported for each call.
     * A null or empty user list is accepted without any check.
     */
    private void checkForValidUsersInSSLRule(SSLRule entity, List<MessageData> constraintViolations) {
        RepositoryParam param = new RepositoryParam().numRefLevels(1);
        if (entity.getUsers() != null && entity.getUsers().size() > 0) {
            Set<String> duplicateNames = new HashSet<>();

            List<TrafficEntry> users = entity.getUsers();
            for (int i = 0; i < users.size(); i++) {
                TrafficEntry user = users.get(i);
                String username = user.getName();
                String userType = user.getKind();
                // This dereferences the identity source before the type checks below, so an entry
                // with no identity source fails here and produces no violation.
                String identitySourceId = user.getIdentitySource().getUuid();

                if (!(user instanceof TrafficUserEntry) && !(user instanceof TrafficGroupEntry)) {
                    MessageData violationData = new MessageData("VAL.invalidUserTypeInRule", entity);
                    constraintViolations.add(violationData);
                    return;
                }

                if (!(user.getIdentitySource() instanceof IdentityRealmBase)
                        && !(user.getIdentitySource() instanceof LocalIdentitySource)) {
                    MessageData violationData = new MessageData("VAL.invalidUserIdentitySourceTypeInRule", entity);
                    constraintViolations.add(violationData);
                    return;
                }

                // Local identity sources only take individual users; a group entry from one is
                // rejected.
                if (user.getIdentitySource() instanceof LocalIdentitySource && user instanceof TrafficGroupEntry) {
                    MessageData violationData = new MessageData("VAL.invalidLocalUserType", entity);
                    constraintViolations.add(violationData);
                    return;
                }

                // Validate the local user
                if (user.getIdentitySource() instanceof LocalIdentitySource) {
                    User localUser = configurationEntityRepository.getObjectByName(
                            User.class, user.getName(), param);
                    // A local user must exist, must have the RA_VPN service type, and must belong
                    // to the identity source with the fixed uuid shown here.
                    if (localUser == null || !UserUtils.containsUserServiceType(localUser, UserServiceType.RA_VPN)
                            || !localUser.getIdentitySourceId().equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9")) { //LocalIdentitySource Uuid
                        MessageData violationData = new MessageData("VAL.invalidLocalUserInRule", entity);
                        constraintViolations.add(violationData);
                        return;
                    }

                    // Local names are lowercased for the duplicate key, so "Bob" and "bob" from
                    // the local source count as one user.
                    username = localUser.getName().toLowerCase();
                }

                // The key joins name, kind and source uuid, so the same name from two sources, or
                // as both user and group, is still allowed.
                if (!duplicateNames.add(username + userType + identitySourceId)) {
                    MessageData violationData = new MessageData("VAL.duplicateUserInRule", null, entity,
                            username);
                    constraintViolations.add(violationData);
                    return;
                }
            }
        }
    }

    /**
     * Function to check the constraint violation on the origin {@link SSLRule} before updating this object with its changes
     *
     * @param action       Requested {@link ActionType}
     * @param entity       {@link SSLRule} to be updated
     * @param context      Information related to the current and updated object to verify if its property is valid
     * @return List of {@link MessageData} with constraint violation for the given object
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SSLRule entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Updates mirror the create rules, but the action must be EDIT_CONTAINED or IMPORT.
        if (action != ActionType.EDIT_CONTAINED && action != ActionType.IMPORT) {
            MessageData violationData = new MessageData("VAL.invalidAction", new String[]{action.toString()});
            constraintViolations.add(violationData);
        } else {
            // Passing the rule's own uuid keeps the stored copy of this rule from being counted as
            // a name clash.
            constraintViolations.addAll(commonRules.checkForDuplicateName(
                    SSLRule.class, entity.getName(), entity.getUuid(), context));

            if (entity.getRuleAction() == null) {
                MessageData violationData = new MessageData("VAL.SSLRuleNullRuleAction", entity);
                constraintViolations.add(violationData);
            } else {
                checkRuleAction(action, entity, context, constraintViolations);
            }

            checkEventLogAction(entity, constraintViolations);
            checkVersionCheckboxes(entity, constraintViolations);
            // Only updates run this check, since a new rule has no stored ruleId to compare
            // against.
            checkRuleIdChange(entity, context, constraintViolations);
            checkForValidUsersInSSLRule(entity, constraintViolations);
            checkNewlyAddedURLCategories(entity, constraintViolations);
        }

        return constraintViolations;
    }

    private void checkRuleIdChange(SSLRule sslRule, ValidationContext context,
                                   List<MessageData> constraintViolations) {
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);
        // Assumes the rule already exists in storage. If the lookup returns null, the next line
        // throws.
        SSLRule ruleFromDb = configurationEntityRepository.getObjectByUuid(
                SSLRule.class, sslRule.getUuid(), param);

        // Once a ruleId is set, it cannot be changed.
        if (ruleFromDb.getRuleId() != null && ruleFromDb.getRuleId() > 0L) {
            // If the stored ruleId is null or 0, the incoming value may be anything. Once it is
            // positive, it must match exactly, and a null incoming value counts as a change.
            if (!ruleFromDb.getRuleId().equals(sslRule.getRuleId())) {
                MessageData violationData = new MessageData("VAL.policyRuleIdNotEditable", sslRule,
                        ruleFromDb.getRuleId().toString(), "" + sslRule.getRuleId());
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Validates the event log action of the rule; it must be set, and a syslog server cannot be used while event
     * logging is off.
     * @param entity {@link SSLRule} to be validated
     * @param constraintViolations List of {@link MessageData} to store constraint violations
     */
    private void checkEventLogAction(SSLRule entity, List<MessageData> constraintViolations) {
        // Event logging is a mandatory field
        if (entity.getEventLogAction() == null) {
            MessageData violationData = new MessageData("VAL.SSLRuleNullEventLogAction", entity);
            constraintViolations.add(violationData);
        } else if (entity.getSyslogServer() != null
                && SSLRule.EventLogActionSSL.LOG_NONE.equals(entity.getEventLogAction())) {
            MessageData violationData = new MessageData("VAL.SSLRuleSyslogWithEventOff",
                    "eventLogAction", entity);
            constraintViolations.add(violationData);
        }
    }


    /**
     * Validates the version check boxes present in SSLRule object. Atleast one of the check boxes must be
     * selected to perform ssl traffic
     * @param entity {@link SSLRule} to be validated
     * @param constraintViolations List of {@link MessageData} to store constraint violations
     */
    private void checkVersionCheckboxes(SSLRule entity, List<MessageData> constraintViolations) {
        // Each getter is unboxed. A null flag makes this line throw instead of counting as
        // unselected.
        if (!entity.getSslv3() && !entity.getTls10() && !entity.getTls11() && !entity.getTls12()) {
            MessageData violationData = new MessageData("VAL.SSLRuleNeedVersion", SSL_V3_LOCATION, entity);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Validates the rule action against the parent ssl policy
     * @param action ActionType to get if the object is being created/updated
     * @param entity {@link SSLRule} to be validated
     * @param context  Information related to the current and updated object to verify if its property is valid
     * @param constraintViolations List of {@link MessageData} to store constraint violations
     */
    private void checkRuleAction(ActionType action, SSLRule entity,
                                 ValidationContext context, List<MessageData> constraintViolations) {
        // Find the parent SSL policy
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(1).includeCurrent(false);

        // Takes the first parent SSLPolicy from the context without checking. If the context has
        // none, next() throws NoSuchElementException.
        SSLPolicy sslPolicy = context.getAll(SSLPolicy.class, contextParam).iterator().next();

        // Which rule actions are allowed is decided by the policy validator, based on the parent
        // policy.
        sslPolicyValidator.validateSSLRuleAction(sslPolicy, entity, constraintViolations);
    }

    /**
     * Function to check the integrity of {@link SSLRule} when a change is made the any of its dependent objects
     * @param entity The origin {@link SSLRule}
     * @param target The updated relationship target
     * @param relName Relationship / property name being altered
     * @param traversalDepth Depth at which this element is visited from the origin
     * @param context Information related to the entire feed save operation.
     * @return List of {@link MessageData} with constraint violation for the given object
     */
    @Override
    protected List<MessageData> validateDependentChange(SSLRule entity, ConfigEntity target,
                                                        String relName, int traversalDepth,
                                                        ValidationContext context) {

        // Base-class violations come first, and the SSL-specific checks add to the same list.
        List<MessageData> constraintViolations = super.validateDependentChange(entity, target,
                relName, traversalDepth, context);

        // When only a port relation changed, only the ports are checked again. A null or empty
        // relName means a full check, and any other relation adds nothing here.
        if (SOURCE_PORTS_LOCATION.equals(relName) || DESTINATION_PORTS_LOCATION.equals(relName)) {
            validatePorts(entity, context, constraintViolations);
        } else if (relName == null || relName.isEmpty()) {
            validatePorts(entity, context, constraintViolations);
            validateAppFilter(entity, context, constraintViolations);
            validateUrlFields(entity, context, constraintViolations);
        }

        return constraintViolations;
    }

    /**
     * Verifies the that the references {@link TCPPortObject} (source and destination port lists) are of valid protocol
     * @param entity The SSLRule
     * @param context Validation context
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     */
    private void validatePorts(SSLRule entity, ValidationContext context, List<MessageData> constraintViolations) {
        validatePortsNotTCP(entity, ValidationUtils.resolveReferencedPorts(entity.getSourcePorts(), this, context),
                constraintViolations, true);
        validatePortsNotTCP(entity, ValidationUtils.resolveReferencedPorts(entity.getDestinationPorts(), this, context),
                constraintViolations, false);
    }

    /**
     * Adds a {@link MessageData} for each port object in the passed in collection that is not a
     * {@link TCPPortObject}
     * @param entity The origin {@link SSLRule}
     * @param portObjects Resolved {@link PortObjectBase} collection
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     * @param isSource True if the port list provided was the source port one
     */
    private void validatePortsNotTCP(SSLRule entity, List<GenericPortObject> portObjects,
                                     List<MessageData> constraintViolations, boolean isSource) {
        String location = isSource ? SOURCE_PORTS_LOCATION : DESTINATION_PORTS_LOCATION;
        String sourceOrDest = isSource ? "SOURCE" : "DESTINATION";

        // The double cast only retypes the list so every element can be checked. Each non-TCP port
        // object adds its own violation.
        for (PortObjectBase portObject : (List<PortObjectBase>) (List) portObjects) {
            if (!(portObject instanceof TCPPortObject)) {
                MessageData violationData = new MessageData("VAL.SSLPolicyOnlyTCPPorts", location, entity,
                        portObject.getName(), sourceOrDest);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Validates application filter as part of embedded filter conditions
     * @param entity The SSLRule
     * @param context Validation context
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     */
    private void validateAppFilter(SSLRule entity, ValidationContext context, List<MessageData> constraintViolations) {
        EmbeddedAppFilter embeddedAppFilter = entity.getEmbeddedAppFilter();
        if (embeddedAppFilter == null) {
            return;
        }
        ContextParam contextParam =
                new ContextParam().userName(context.getParam().getUserName()).includeCurrent(false);

        // A filter with every field empty is rejected. The condition checks only run when
        // conditions are present, and the two branches never both apply.
        if (embeddedAppFilter.allFieldsEmpty()) {
            MessageData violationData = new MessageData("VAL.appFilterEmptyMatchers", entity, "");
            constraintViolations.add(violationData);
        } else if (embeddedAppFilter.getApplicationFilterConditions() != null
                && embeddedAppFilter.getApplicationFilterConditions().size() > 0) {
            applicationFilterValidator.checkApplicationFilterConditions(entity, embeddedAppFilter.getApplicationFilterConditions(),
                    constraintViolations, context);
        }

        applicationFilterValidator.checkForDeprecatedApps(embeddedAppFilter.getApplications(), context,
                constraintViolations, contextParam);
        validateApplicationsHaveSSLTag(entity, embeddedAppFilter, context, constraintViolations);

        // The checks above also run during upgrade import/export; only the check on applications
        // inside referenced filters is skipped.
        ValidationContext validationContext = context;
        RepositoryParam repositoryParam = (RepositoryParam)validationContext.getParam();
        boolean skipAccessRuleValidation = (repositoryParam != null ?
                repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT : false);
        if(skipAccessRuleValidation) {
            logger.info("Skipping Application filter validation check for SSL rule for requestSource Type {}.",
                    repositoryParam.getRequestSource());
            return;
        }

        validateApplicationsInApplicationFilterHaveSSLTag(entity, embeddedAppFilter, context, constraintViolations);
    }

    /**
     * Checks if the embedded application filter contains applications that do not have the SSL tagging associated.
     * @param entity The SSLRule
     * @param embedFilter Embedded application filter
     * @param context Validation context
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     */
    private void validateApplicationsHaveSSLTag(SSLRule entity, EmbeddedAppFilterBase embedFilter,
                                                ValidationContext context, List<MessageData> constraintViolations) {
        if (embedFilter.getApplications() != null) {
            for (Application app : embedFilter.getApplications()) {
                // References are resolved to full entities so their tags can be read. Tags are
                // resolved in place the same way before checkForSSLTag is called.
                app = resolveReferencedEntity(Application.class, app, context);
                // An application with null tags is passed over without a check. The first
                // application missing the SSL tag ends the scan with one violation.
                if (app.getTags() != null) {
                    for (ApplicationTag tag : app.getTags()) {
                        tag = resolveReferencedEntity(ApplicationTag.class, tag, context);
                    }
                    if (!app.checkForSSLTag()) {
                        MessageData violationData =
                                new MessageData("VAL.SSLPolicyAppMustHaveSSL", EMBEDDED_APP_FILTER_LOCATION, entity);
                        constraintViolations.add(violationData);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Checks if the application filters referenced by the rule's embedded application filter contain only
     * applications having an SSL tag associated.
     * @param entity The SSLRule
     * @param embedFilter Embedded application filter
     * @param context Validation context
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     */
    private void validateApplicationsInApplicationFilterHaveSSLTag(SSLRule entity, EmbeddedAppFilterBase embedFilter,
                                                                   ValidationContext context,
                                                                   List<MessageData> constraintViolations) {
        // This reads the filter from the rule again and ignores embedFilter.
        EmbeddedAppFilter embeddedAppFilter = entity.getEmbeddedAppFilter();
        if (embeddedAppFilter == null || embeddedAppFilter.getApplicationFilters() == null) {
            return;
        }
        for (ApplicationFilter applicationFilter : embeddedAppFilter.getApplicationFilters()) {
            applicationFilter = resolveReferencedEntity(ApplicationFilter.class, applicationFilter, context);
            SortedSet<Application> applications = applicationFilter.getApplications();
            if (applications != null) {
                for (Application app : applications) {
                    app = resolveReferencedEntity(Application.class, app, context);
                    if (app.getTags() != null) {
                        if (!app.checkForSSLTag()) {
                            MessageData violationData =
                                    new MessageData("VAL.SSLPolicyAppFilterAppsMustHaveSSL",
                                            EMBEDDED_APP_FILTER_LOCATION, entity);
                            constraintViolations.add(violationData);
                            logger.info("SSLRule Validation failure due to presence of non-SSL applications in Application filter.");
                            // The break ends only this filter's application loop. Each referenced
                            // filter that holds a non-SSL application adds one violation.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates the url category matchers of the ssl rule: each needs a category or a reputation, and categories
     * must be neither deleted nor duplicated
     *
     * @param entity {@link SSLRule} which needs to be validated
     * @param context Validation context
     * @param constraintViolations {@link MessageData} collection to add the resulting constraint violations to
     */
    private void validateUrlFields(SSLRule entity, ValidationContext context, List<MessageData> constraintViolations) {
        if (entity.getUrlCategories() != null && !entity.getUrlCategories().isEmpty()) {

            List<URLCategory> urlCats = new ArrayList<URLCategory>();
            boolean nullCatFound = false;
            // This expression does nothing.
            new Integer(0);
            for (URLCategoryMatcher matcher : entity.getUrlCategories()) {
                URLReputation urlRep = matcher.getUrlReputation();
                URLCategory urlCat = matcher.getUrlCategory();
                if (urlCat == null && urlRep == null) {
                    MessageData violationData = new MessageData("VAL.acRuleUrlCatRepBothNull", entity);
                    constraintViolations.add(violationData);
                    continue;
                }
                // A matcher with no category matches any category by reputation. A second such
                // matcher is reported as a duplicate "Any".
                if (urlCat == null) {
                    if (nullCatFound) {
                        MessageData violationData = new MessageData("VAL.acRuleDupUrlCat", entity, "Any");
                        constraintViolations.add(violationData);
                        continue;
                    }
                    nullCatFound = true;
                    continue;
                }
                // Deleted categories are reported and kept out of the duplicate check, so one
                // category does not produce two errors.
                if (urlCat.getState() == URLCategoryState.URL_CATEGORY_DELETED) {
                    MessageData violationData = new MessageData("VAL.ruleUrlCatStateDeleted", entity, "SSL");
                    constraintViolations.add(violationData);
                    continue;
                }
                urlCats.add(matcher.getUrlCategory());
            }
            if (urlCats.isEmpty()) {
                return;
            }
            Set<String> uuids = new HashSet<String>();
            for (URLCategory urlCat : urlCats) {
                // Duplicates are found by resolved uuid and not by object identity. For example,
                // categories A, B, A give one duplicate violation that names A.
                urlCat = resolveReferencedEntity(URLCategory.class, urlCat, context);
                if (uuids.contains(urlCat.getUuid())) {
                    MessageData violationData = new MessageData("VAL.acRuleDupUrlCat", entity, urlCat.getName());
                    constraintViolations.add(violationData);
                    continue;
                }
                uuids.add(urlCat.getUuid());
            }
        }
    }

    /**
     * Function to check that the source and destination zones of the ssl rule are not in PASSIVE mode
     * @param sslRule SSLRule object to be validated
     * @param context Information related to the current and updated object to verify if its property is valid
     * @param constraintViolations List of {@link MessageData} to store constraint violations
     */
    @Override
    public void validateModeOfSecurityZoneReference(SSLRule sslRule,
                                              ValidationContext context,
                                              List<MessageData> constraintViolations) {
        // Each zone is resolved to read its mode. If the zone lists are null, stream() throws, and
        // entries that are not SecurityZone are skipped.
        List<SecurityZone> passiveSourceZones = sslRule.getSourceZones().stream()
                                                                        .filter(SecurityZone.class::isInstance)
                                                                        .map(SecurityZone.class::cast)
                                                                        .filter(zone ->
                                                         resolveReferencedEntity(SecurityZone.class, zone, context)
                                                         .getMode().equals(InterfaceModeType.PASSIVE))
                                                                        .collect(Collectors.toList());

        List<SecurityZone> passiveDestinationZones =
                                                    sslRule.getDestinationZones().stream()
                                                    .filter(SecurityZone.class::isInstance)
                                                    .map(SecurityZone.class::cast)
                                                    .filter(zone -> resolveReferencedEntity(SecurityZone.class, zone, context)
                                                                        .getMode().equals(InterfaceModeType.PASSIVE))
                                                    .collect(Collectors.toList());

        // If any passive zone appears on either side, exactly one violation is added.
        if (!passiveDestinationZones.isEmpty() || !passiveSourceZones.isEmpty()) {
            constraintViolations.add(new MessageData("VAL.SslRuleCannotHavePassiveZone", new String[0]));
        }
    }

    /**
     * Flags a rule whose matchers all hold newly added categories, and reports their names joined
     * by spaces.
     */
    private void checkNewlyAddedURLCategories(SSLRule sslRule,
                                                     List<MessageData> constraintViolations) {

        // A null list adds no violation. An empty list, or any matcher that is by reputation
        // only or not newly added, adds no violation.
        Optional.ofNullable(sslRule.getUrlCategories())
                .filter(urlcat -> !urlcat.isEmpty())
                .filter(matchers -> matchers.stream()
                        .allMatch(matcher -> matcher.getUrlCategory() != null &&
                                matcher.getUrlCategory().getState() == URLCategoryState.URL_CATEGORY_ADDED))
                .ifPresent(matchers -> {
                    logger.info("Only Newly added URL categories are present in the ssl rule");
                    constraintViolations.add(new MessageData("VAL.AccessSslRulesWithNewlyAddedCategories",
                            matchers.stream()
                                    .map(URLCategoryMatcher::getUrlCategory)
                                    .map(URLCategory::getName)
                                    .collect(Collectors.joining(" "))));
                });
    }
}
