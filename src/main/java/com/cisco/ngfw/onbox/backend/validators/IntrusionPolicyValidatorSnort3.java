/*
 * Validates Snort 3 intrusion policy create, update and delete requests, rule and rule-group
 * override updates, and the query filters used when listing rule groups and rules. Create and
 * update share one path. Unless the request comes from upgrade/import/export, the policy must not
 * be system defined and must name a system-defined base policy. After that, names are checked for
 * duplicates. Rule-override updates check policy ownership, version, the configured rule-count
 * limit, and that each referenced rule or group exists in the repositories. Most methods return
 * MessageData lists. verifyPolicyExists, throwExceptionIfToggleInProgress and the static filter
 * checks throw instead.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Registered as the "intrusionPolicyValidator" bean. The inherited create/update/delete hooks
 * route into the Snort 3 methods below, and services call the public rule, group and filter checks
 * directly.
 */
@Component("intrusionPolicyValidator")
public class IntrusionPolicyValidatorSnort3 extends ConfigEntityValidator<IntrusionPolicy> {
  private static Logger logger = LoggerFactory.getLogger(
          IntrusionPolicyValidatorSnort3.class
  );

  /**
   * Upper bound on rule configs accepted in one update, injected from the updateRules.maxConfig
   * property. A list of exactly this size passes, and one more is rejected before any repository
   * lookup.
   */
  @Value("${updateRules.maxConfig}")
  private int maximumRulesToUpdate;
  /**
       The following enums are used to abstract the basic java types to support
   filters for the api and allows users to query for the string representation of
   for example security level instead of an int. These enums are not used except
   in support of filtering
   */
  enum NullEnum {
    /**
     * validateFilterCriteria upper-cases values before calling valueOf, so "null" in any case is
     * the only accepted value for keys mapped to this enum.
     */
    NULL
  } // used for filtering queries that only support an operator but no value

  /**
   * Accepted values for the rule state filter keys. For example "alert" becomes "ALERT" and
   * parses, while "pass" fails and the error lists these five constants.
   */
  enum IntrusionRuleStateEnum {
    NULL,
    DISABLED,
    ALERT,
    DROP,
    BLOCK
  }

  /**
   * Accepted values for the overridesecuritylevel rule-group filter, matched after upper-casing,
   * e.g. "level2" parses as LEVEL2.
   */
  enum OverrideSecurityLevelEnum {
    NULL,
    DISABLED,
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4
  }

  /**
   The following pairs define, for a filter key, the supported operators and
   the class (enum or basic type) its value must parse as.
   */

  public static final String FTS = "fts";

  /**
   * Compared against the lower-cased filter value, so "True" and "TRUE" are both accepted.
   */
  private static final ImmutableSet<String> BOOLEAN_OPTIONS = ImmutableSet.of(
          "true",
          "false"
  );

  /**
   * Boolean.valueOf(String) returns false rather than throwing on unknown text, so BOOLEAN_OPTIONS
   * is what actually rejects values such as "yes" for keys using this pair.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          BOOLEAN_COMBINATIONS = Pair.of(
          ImmutableSet.of(
                  FilterCriteria.Operator.EQUALS,
                  FilterCriteria.Operator.NOTEQUALS
          ),
          Boolean.class
  );

  /**
   * Only equality tests against the literal NULL, e.g. childgroups EQUALS null to find groups
   * without children.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          NULL_COMBINATIONS = Pair.of(
          ImmutableSet.of(
                  FilterCriteria.Operator.EQUALS,
                  FilterCriteria.Operator.NOTEQUALS
          ),
          NullEnum.class
  );

  /**
   * Full-text search accepts only SIMILAR. String-typed values skip the valueOf parse, so any text
   * passes.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          FTS_COMBINATIONS = Pair.of(
          ImmutableSet.of(FilterCriteria.Operator.SIMILAR),
          String.class
  );

  /**
   * Rule-group names allow SIMILAR in addition to equality. The rules map uses the no-SIMILAR
   * string pair for its name key instead.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          NAME_COMBINATIONS = Pair.of(
          ImmutableSet.of(
                  FilterCriteria.Operator.EQUALS,
                  FilterCriteria.Operator.NOTEQUALS,
                  FilterCriteria.Operator.SIMILAR
          ),
          String.class
  );

  /**
   * Values are parsed with SecurityLevel's static valueOf(String) after upper-casing, so they must
   * match its constant names.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          SECURITY_LEVEL_COMBINATIONS = Pair.of(
          ImmutableSet.of(
                  FilterCriteria.Operator.EQUALS,
                  FilterCriteria.Operator.NOTEQUALS
          ),
          SecurityLevel.class
  );

  /**
   * Same operators as the security-level pair, but values parse against OverrideSecurityLevelEnum,
   * which adds NULL and DISABLED.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          OVERRIDE_LEVEL_COMBINATIONS = Pair.of(
          ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS),
          OverrideSecurityLevelEnum.class
  );

  /**
   * Exact-match string keys. Because the type is String, no value parsing happens.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          STRING_COMBINATIONS_NO_SIMILAR = Pair.of(
          ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS),
          String.class
  );

  /**
   * Shared by the default, current and override state keys of the rules filter map.
   */
  private static final Pair<ImmutableSet<FilterCriteria.Operator>, Class>
          STATE_COMBINATIONS = Pair.of(
          ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS),
          IntrusionRuleStateEnum.class
  );

  // mapping of field -> (operators, value type) pair
  private static final ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>>
          RULE_GROUP_SUPPORTED_FILTER_COMBINATIONS = ImmutableMap
          .<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>>
                  builder()
          .put("expandreferences", BOOLEAN_COMBINATIONS)
          .put("issystemdefined", BOOLEAN_COMBINATIONS)
          .put("searchchildren", BOOLEAN_COMBINATIONS)
          .put("childgroups", NULL_COMBINATIONS)
          .put("currentsecuritylevel", SECURITY_LEVEL_COMBINATIONS)
          .put("defaultsecuritylevel", SECURITY_LEVEL_COMBINATIONS)
          .put("overridesecuritylevel", OVERRIDE_LEVEL_COMBINATIONS)
          .put(FTS, FTS_COMBINATIONS)
          .put("name", NAME_COMBINATIONS)
          .put("rulegroupid", STRING_COMBINATIONS_NO_SIMILAR)
          .build();

  /**
   * Field map for rule listing filters. Keys must stay lower case because validateFilterCriteria
   * lower-cases each incoming key before lookup.
   */
  private static final ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>>
          RULES_SUPPORTED_FILTER_COMBINATIONS =
          ImmutableMap.<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>>builder()
                  .put("defaultstate", STATE_COMBINATIONS)
                  .put("currentstate", STATE_COMBINATIONS)
                  .put("overridestate", STATE_COMBINATIONS)
                  .put("name", STRING_COMBINATIONS_NO_SIMILAR)
                  .put("gid", STRING_COMBINATIONS_NO_SIMILAR)
                  .put("sid", STRING_COMBINATIONS_NO_SIMILAR)
                  .put("uuid", STRING_COMBINATIONS_NO_SIMILAR)
                  .put("intrusionrulegroup", STRING_COMBINATIONS_NO_SIMILAR)
                  .put("excludecount", BOOLEAN_COMBINATIONS)
                  .put("issystemdefined", BOOLEAN_COMBINATIONS)
                  .put(FTS, FTS_COMBINATIONS)
                  .build();

  /**
   * Used to look up a policy by uuid, to pick the policy whose rule groups are listed, and to
   * fetch those groups.
   */
  @Autowired
  IntrusionPolicyRepositorySnort3 intrusionPolicyRepoSnort3;

  @Autowired
  IntrusionRuleGroupRepository intrusionRuleGroupRepository;

  /**
   * Resolves requested rule uuids to a uuid-keyed map. A uuid missing from that map's keys counts
   * as a rule that does not exist.
   */
  @Autowired
  IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

  @Autowired
  SnortRepository snortRepository;

  @Override
  protected List<MessageData> validateCreate(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    return validateCreateSnort3(action, entity, context);
  }

  // Throws a validation exception if the policy is not found
  public void verifyPolicyExists(String policyUuid) {
    // Looks up the policy with the internal repository parameter. Unlike the list-returning
    // checks, a missing policy here throws a ValidationException immediately.
    IntrusionPolicy intrusionPolicy =
            intrusionPolicyRepoSnort3.getObjectByUuid(
                    policyUuid,
                    RepositoryParam.internal());
    if (intrusionPolicy == null) {
      throw new ValidationException(new MessageData(
              "VAL.entityNotFoundWithUuid",
              new String[] {IntrusionPolicy.class.getSimpleName(), policyUuid}
      ));
    }
  }

  @Override
  protected List<MessageData> validateUpdate(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    return validateUpdateSnort3(action, entity, context);
  }

  protected List<MessageData> validateCreateSnort3(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    // Create and update apply identical rules. Updates are distinguished from creates only by the
    // uuid comparison in checkNameConflict.
    return createUpdateCommonValidation(action, entity, context);
  }

  protected List<MessageData> validateUpdateSnort3(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    return createUpdateCommonValidation(action, entity, context);
  }

  protected List<MessageData> createUpdateCommonValidation(
          ActionType actionType,
          IntrusionPolicy policy,
          ValidationContext context
  ) {
    // The same context parameter, with an empty user name and one reference level, is used for
    // both the base-policy lookup and the policy listing.
    ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

    List<MessageData> msgs = new ArrayList<>();
    // Upgrade/import/export requests skip the system-defined and base-policy checks and go
    // straight to the name conflict check.
    if (
              !context.getParam()
                      .isFromEitherOf(new RepositoryParam.RequestSourceType[] {
                              RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT}))
      {
      // A system-defined policy is flagged, but validation continues, so the base-policy messages
      // can be added to the same list.
      if (policy.getIsSystemDefined()) {
        MessageData violationData = new MessageData(
                "VAL.systemDefinedObject",
                new String[] {}
        );
        msgs.add(violationData);
      }

      // With no base policy the method returns at once, so no name-conflict check runs for this
      // request.
      if (policy.getBasePolicy() == null) {
        logger.error("No base policy set for incoming intrusion policy");
        msgs.add(new MessageData("VAL.NoBasePolicySet", new String[] {}));
        return msgs;
      } else {
        // The base policy is resolved through the validation context. Only system-defined policies
        // are valid bases, and a user policy as base returns early with VAL.InvalidBasePolicySet.
        IntrusionPolicy intrusionPolicy = context.getObjectByUuid(
                IntrusionPolicy.class,
                policy.getBasePolicy().getUuid(),
                contextParam
        );
        if (!intrusionPolicy.getIsSystemDefined()) {
          logger.error("Base policy set for incoming intrusion policy is not a Cisco base policy");
          msgs.add(new MessageData("VAL.InvalidBasePolicySet", new String[] {}));
          return msgs;
        }
      }
    }
    // Reached for import/export requests and for other requests whose base policy is valid.
    msgs.addAll(checkNameConflict(policy, context, contextParam));
    return msgs;
  }

  protected List<MessageData> checkNameConflict(
          IntrusionPolicy policy,
          ValidationContext context,
          ContextParam contextParam
  ) {
    List<MessageData> msgs = new ArrayList<>();
    // Compares against every policy in the context, including the incoming one. The uuid test
    // excludes a policy matching itself, so an update that keeps its name passes. Example:
    // renaming uuid 1 to "X" while uuid 2 is named "X" adds one VAL.duplicateName with "X".
    // StringUtils.equals treats two null names as equal.
    Collection<IntrusionPolicy> allIntrusionPolicies =
            context.getAll(IntrusionPolicy.class, contextParam);
    for (IntrusionPolicy intrusionPolicy : allIntrusionPolicies) {
      if (
              StringUtils.equals(intrusionPolicy.getName(), policy.getName())
              && !StringUtils.equals(intrusionPolicy.getUuid(), policy.getUuid())
      ) {
        logger.error("An intrusion Policy with this name already exists");
        msgs.add(
                new MessageData(
                        "VAL.duplicateName",
                        new String[] {intrusionPolicy.getName()}
                )
        );
        break; // check one name conflict is sufficient.
      }
    }
    return msgs;
  }

  @Override
  protected List<MessageData> validateDelete(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    return validateDeleteSnort3(action, entity, context);
  }

  protected List<MessageData> validateDeleteSnort3(
          ActionType action,
          IntrusionPolicy entity,
          ValidationContext context
  ) {
    List<MessageData> msgs = new ArrayList<>();
    // Deleting is refused only for system-defined policies. No reference or usage checks are made
    // here.
    if (entity.getIsSystemDefined()) {
      MessageData violationData = new MessageData(
              "VAL.systemDefinedObject",
              new String[] {}
      );
      msgs.add(violationData);
    }
    return msgs;
  }

  @Override
  protected List<MessageData> validateDependentChange(
          IntrusionPolicy entity,
          ConfigEntity target,
          String relName,
          int traversalDepth,
          ValidationContext context
  ) {
    // No checks are run when a related entity changes.
    return null;
  }

  public List<MessageData> validateClearPolicyOverrides(IntrusionPolicy entity) {
    // Clearing overrides applies the same ownership rule as rule updates: only user-defined
    // policies may change.
    return validatePolicyIsNotSystemDefined(entity);
  }

  public List<MessageData> validateRuleConfigsForPolicyUpdate(
          IntrusionPolicy entity,
          IntrusionPolicyRuleUpdate ruleUpdate,
          ServiceParam param
  ) {
    List<MessageData> validationMsgs = new ArrayList<>();
    // A null policy yields a single not-found message, using the uuid carried by the update
    // request, and stops further checks.
    if (entity == null) {
      validationMsgs.add(
              new MessageData(
                      "VAL.entityNotFoundWithUuid",
                      new String[] {
                              IntrusionPolicy.class.getSimpleName(),
                              ruleUpdate.getUuid()
                      }
              )
      );
      return validationMsgs;
    }

    Optional.ofNullable(validatePolicyIsNotSystemDefined(entity))
            .ifPresent(validationMsgs::addAll);
    // Optimistic-lock check using null-safe Objects.equals, so a request and entity that both lack
    // a version are treated as matching.
    if (!Objects.equals(entity.getVersion(), ruleUpdate.getVersion())) {
      logger.error(
              "Attempting to modify an entity:" + entity.getClass().getSimpleName()
              + "/" + entity.getUuid()
              + ", mismatched version"
      );

      validationMsgs.add(
              new MessageData(
                      "VAL.mismatchedVersion",
                      new String[] {}
              )
      );
    }

    // With neither rule nor group configs, only the policy and version checks apply.
    if (
              CollectionUtils.isEmpty(ruleUpdate.getRuleGroupConfigs())
              && CollectionUtils.isEmpty(ruleUpdate.getRuleConfigs())
      ) {
      return validationMsgs;
    }

    // param must be a RepositoryParam at runtime, because both calls cast it and a different
    // ServiceParam type throws ClassCastException.
    validationMsgs.addAll(
            validateRuleConfigs(
                    entity,
                    ruleUpdate.getRuleConfigs(),
                    (RepositoryParam) param
            )
    );
    validationMsgs.addAll(
            validateRuleGroupConfigs(
                    ruleUpdate.getRuleGroupConfigs(),
                    (RepositoryParam) param
            )
    );

    return validationMsgs;
  }

  public List<MessageData> validateRuleConfigs(
          IntrusionPolicy entity,
          List<IntrusionRuleConfig> ruleConfigs,
          RepositoryParam<?> param
  ) {
    List<MessageData> validationMsgs = new ArrayList<>();
    // The policy must be non-null here, because validatePolicyIsNotSystemDefined dereferences it.
    validationMsgs.addAll(validatePolicyIsNotSystemDefined(entity));

    if (CollectionUtils.isNotEmpty(ruleConfigs)) {
      // Example: with a limit of 500, 501 configs return a single VAL.sruMaximumRuleUpdate message
      // carrying "500", with no repository lookup.
      if (ruleConfigs.size() > maximumRulesToUpdate) {
        logger.error(
                "Unable to process more than " + maximumRulesToUpdate
                + " rules per transaction"
        );

        validationMsgs.add(
                new MessageData(
                        "VAL.sruMaximumRuleUpdate",
                        new String[] {
                                Integer.toString(maximumRulesToUpdate)
                        }
                )
        );
        return validationMsgs;
      }

      // collect all of the uuids for id -> gid-sid mapping
      List<String> ruleConfigUuids = ruleConfigs.stream()
              .map(IntrusionRuleConfig::getUuid)
              .collect(Collectors.toList());
      // The repository lookup returns entries only for rules it finds. Example: uuids [a, b, c]
      // with keys {a, c} mark b as missing.
      Map<String, String> rules =
              intrusionRuleRepositorySnort3.getUuidToGidSidMappingFromUuid(
                      ruleConfigUuids
              );
      List<String> missingRuleConfigUuids = ruleConfigUuids.stream()
              .filter(uuid -> !rules.containsKey(uuid))
              .collect(Collectors.toList());

      // One message is added per missing uuid, in request order. A uuid repeated in the request is
      // reported once per occurrence.
      for (String ruleConfigUuid : missingRuleConfigUuids) {
        logger.error(
                "{} with UUID {} does not exist",
                IntrusionRule.class.getSimpleName(),
                ruleConfigUuid
        );
        validationMsgs.add(
                new MessageData(
                        "VAL.IntrusionRuleNotFound",
                        new String[] {ruleConfigUuid}
                )
        );
      }
    }
    return validationMsgs;
  }

  public List<MessageData> validateRuleGroupConfigs(
          List<IntrusionRuleGroupConfig> configs,
          RepositoryParam param
  ) {
    // Null and empty config lists are treated alike and produce no messages.
    if (CollectionUtils.isEmpty(configs)) {
      return new ArrayList<>();
    }
    List<IntrusionRuleGroup> groups = new ArrayList<>();
    // Builds temporary groups that hold only the requested uuid and security level, so
    // validateRuleGroups can match them by uuid, with useName false.
    for (IntrusionRuleGroupConfig config : configs) {
      IntrusionRuleGroup group = new IntrusionRuleGroup();
      group.setUuid(config.getUuid());
      group.setOverrideSecurityLevel(config.getSecurityLevel());
      groups.add(group);
    }
    return validateRuleGroups(groups, param, false);
  }

  public List<MessageData> validateRuleGroups(
          List<IntrusionRuleGroup> groups,
          RepositoryParam param,
          boolean useName
  ) {
    List<MessageData> messages = new ArrayList<>();
    if (CollectionUtils.isEmpty(groups)) {
      return messages;
    }

    // Takes the uuid of whichever policy getAll returns first, and groups are checked against that
    // policy. Optional.get throws NoSuchElementException if no policy exists.
    String policyId =
            intrusionPolicyRepoSnort3.getAll(param)
                    .getEntities()
                    .stream()
                    .findFirst()
                    .get()
                    .getUuid();

    // Indexes every rule group of that policy by name or uuid, depending on useName.
    // Collectors.toMap throws IllegalStateException if two stored groups share a key.
    Map<String, IntrusionRuleGroup> keyGroupsMap =
            intrusionPolicyRepoSnort3.getAllRuleGroups(
                            policyId,
                            Collections.emptyList(),
                            -1L,
                            -1L,
                            param
                    )
                    .getEntities()
                    .stream()
                    .collect(
                            Collectors.toMap(
                                    useName
                                    ? IntrusionRuleGroup::getName
                                    : IntrusionRuleGroup::getUuid,
                                    ruleGroup -> ruleGroup
                            )
                    );

    // Each requested group is checked independently. An unknown key adds a not-found message and
    // skips the remaining checks for that group only.
    for (IntrusionRuleGroup group : groups) {
      String key = useName ? group.getName() : group.getUuid();
      // A null key is rejected before lookup, and the message then carries null as its argument.
      if (key == null || !keyGroupsMap.containsKey(key)) {
        String descriptor = useName ? "name" : "id";
        String template = useName
                          ? "VAL.IntrusionRuleGroupNotFoundWithName"
                          : "VAL.IntrusionRuleGroupNotFound";
        logger.error(
                "{} with {} {} does not exist",
                IntrusionRuleGroup.class.getSimpleName(),
                descriptor,
                key
        );
        messages.add(new MessageData(template, new String[] {key}));
        continue;
      }
      // The override check uses the request's group, because only it holds the requested security
      // level.
      messages.addAll(validateRuleGroupHasOverride(group));
      // The parent check uses the stored group, because request groups built from configs carry no
      // child groups.
      IntrusionRuleGroup groupFromDB = keyGroupsMap.get(key);
      messages.addAll(validateRuleGroupIsNotParent(groupFromDB));
    }

    return messages;
  }

  public List<MessageData> validateRuleUpdate(
          IntrusionPolicy policy,
          IntrusionRule rule,
          String ruleUuid,
          IntrusionRuleState ruleState
  ) {
    // All applicable messages are collected with no early return, so a null state, a
    // system-defined policy and a missing rule can all be reported together.
    List<MessageData> messages = new ArrayList<>();

    if (ruleState == null) {
      messages.add(
              new MessageData(
                      "VAL.IntrusionRuleOverrideStateCannotBeNull",
                      new String[] {}
              )
      );
    }

    // policy must be non-null, because this call dereferences it.
    messages.addAll(validatePolicyIsNotSystemDefined(policy));

    if (rule == null) {
      // This message also names the "objId" field and an empty IntrusionRule, alongside the rule
      // type and requested uuid.
      messages.add(
              new MessageData(
                      "VAL.entityNotFoundWithUuid", "objId",
                      new IntrusionRule(),
                      new String[] {
                              IntrusionRule.class.getSimpleName(),
                              ruleUuid
                      }
              )
      );
    }
    // Drops any null entries before returning the collected messages.
    return messages.stream().filter(Objects::nonNull).collect(Collectors.toList());
  }

  public List<MessageData> validateRuleGroupUpdate(
          String policyUuid,
          IntrusionRuleGroup ruleGroup,
          IntrusionRuleGroup ruleGroupFromDb
  ) {
    // The policy is reloaded by uuid with the internal repository parameter rather than passed in,
    // so a stale or wrong uuid yields a not-found message.
    IntrusionPolicy policy = configurationEntityRepository.getObjectByUuid(
            IntrusionPolicy.class,
            policyUuid,
            RepositoryParam.internal()
    );

    List<MessageData> validationMsgs = new ArrayList<>();

    if (policy == null) {
      validationMsgs.add(
              new MessageData(
                      "VAL.entityNotFoundWithUuid",
                      new String[] {
                              IntrusionPolicy.class.getSimpleName(),
                              policyUuid
                      }
              )
      );
    } else {
      Optional.ofNullable(validatePolicyIsNotSystemDefined(policy))
              .ifPresent(validationMsgs::addAll);
    }
    // The not-found message uses the incoming group's uuid, so ruleGroup must be non-null even
    // when ruleGroupFromDb is null.
    if (ruleGroupFromDb == null) {
      validationMsgs.add(
              new MessageData(
                      "VAL.entityNotFoundWithUuid",
                      new String[] {
                              IntrusionRuleGroup.class.getSimpleName(),
                              ruleGroup.getUuid()
                      }
              )
      );
    } else {
      // The parent check reads the stored group, whose child groups reflect the database state.
      Optional.of(validateRuleGroupIsNotParent(ruleGroupFromDb))
              .ifPresent(validationMsgs::addAll);
    }
    // Runs whether or not the group or policy was found, so a request can return several messages
    // at once.
    Optional.of(validateRuleGroupHasOverride(ruleGroup))
            .ifPresent(validationMsgs::addAll);

    return validationMsgs;
  }

  public static void throwExceptionIfToggleInProgress(NGFWCache ngfwCache) {
    // A null cache, or a missing cache key, counts as no toggle in progress. A stored value must
    // be a Boolean, or the cast fails.
    Boolean isToggleInProgress = null;
    if (ngfwCache != null) {
      isToggleInProgress =
              (Boolean) ngfwCache.getKey(
                      "SNORT_TOGGLE_IN_PROGRESS"
              );
    }

    // During a toggle, every caller gets an HTTP 422 resource exception wrapping
    // VAL.CannotUseApiDuringSnortToggle instead of a message list.
    if (isToggleInProgress != null && isToggleInProgress) {
      throw new NGFWResourceException(
              new Status(422),
              new NGFWApplicationException(
                      (new ApplicationException(
                              new MessageData(
                                      "VAL.CannotUseApiDuringSnortToggle",
                                      new String[] {}
                              )
                      )
                      )
              )
      );
    }
  }

  public List<MessageData> validatePolicyIsNotSystemDefined(IntrusionPolicy policy) {
    List<MessageData> messages = new ArrayList<>();
    // The policy must be non-null. User-defined policies produce an empty list, never null.
    if (policy.getIsSystemDefined()) {
      messages.add(
              new MessageData(
                      "VAL.CannotUpdateSystemDefinedIntrusionPolicy",
                      new String[] {}
              )
      );
    }
    return messages;
  }

  private List<MessageData> validateRuleGroupIsNotParent(
          IntrusionRuleGroup group
  ) {
    List<MessageData> messages = new ArrayList<>();
    // Any non-null child group list counts as a parent, including an empty one.
    if (group.getChildGroups() != null) {
      messages.add(
              new MessageData(
                      "VAL.CanNotUpdateAParentGroup",
                      new String[] {group.getUuid()}
              )
      );
    }
    return messages;
  }

  private List<MessageData> validateRuleGroupHasOverride(
          IntrusionRuleGroup group
  ) {
    List<MessageData> messages = new ArrayList<>();
    // A group update without an override security level is rejected, since the level is the value
    // being applied.
    if (group.getOverrideSecurityLevel() == null) {
      messages.add(
              new MessageData(
                      "VAL.MustSpecifySecurityLevelForRuleGroup",
                      new String[] {}
              )
      );
    }
    return messages;
  }

  public static void validateRuleGroupFilters(List<FilterCriteria> filterCriteriaList)
          throws NGFWApplicationException {
    // Criteria first pass through IntrusionPolicyUtils.transformCommaSepFilterCriteria, and the
    // resulting list is validated against the rule-group field map.
    List<FilterCriteria> filterCriterias = IntrusionPolicyUtils
            .transformCommaSepFilterCriteria(filterCriteriaList);
    validateFilterCriteria(filterCriterias, RULE_GROUP_SUPPORTED_FILTER_COMBINATIONS);
  }

  public static void validateRulesFilters(List<FilterCriteria> filterCriteriaList)
          throws NGFWApplicationException {
    // Same flow as validateRuleGroupFilters, but checked against the rules field map.
    List<FilterCriteria> filterCriterias = IntrusionPolicyUtils
            .transformCommaSepFilterCriteria(filterCriteriaList);
    validateFilterCriteria(filterCriterias, RULES_SUPPORTED_FILTER_COMBINATIONS);
  }

  private static void validateFilterCriteria(
          List<FilterCriteria> filterCriteriaList,
          ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>> supportedFilterCombinations
  ) throws NGFWApplicationException {
    // Stops at the first invalid criterion by throwing. Earlier criteria in the list are not
    // reported separately.
    for (FilterCriteria filterCriteria : filterCriteriaList) {
      // Keys are lower-cased to match the map keys. Values are upper-cased so they match enum
      // constant names, e.g. "level1" becomes "LEVEL1".
      String key = filterCriteria.getKey().toLowerCase();
      String value = filterCriteria.getValue().toUpperCase();

      // Order of checks: unknown key first, then unsupported operator, then an invalid value.
      if (!supportedFilterCombinations.containsKey(key)) {
        throw new ApplicationException("VAL.filterNotSupported", new String[] {});
      }

      Pair<ImmutableSet<FilterCriteria.Operator>, Class> supportedCombination =
              supportedFilterCombinations.get(key);
      ImmutableSet<FilterCriteria.Operator> supportedOperators =
              supportedCombination.getFirst();
      Class supportedClass = supportedCombination.getSecond();

      if (!supportedOperators.contains(filterCriteria.getOperator())) {
        throw new ApplicationException("VAL.operatorNotSupported", new String[] {});
      }

      try {
        // Example: "True" becomes "TRUE", then "true", and passes. "yes" fails with
        // VAL.invalidBooleanQueryParam carrying "YES", since Boolean.valueOf alone would never
        // fail.
        if (supportedClass.equals(Boolean.class) && !BOOLEAN_OPTIONS.contains(value.toLowerCase())) {
          throw new ApplicationException("VAL.invalidBooleanQueryParam", new String[] {value});
        }
        // verify type correctness
        if (!supportedClass.equals(String.class)) {
          // Calls the type's static valueOf(String) by reflection, and the target argument is
          // ignored for static methods. An enum rejects an unknown name with
          // IllegalArgumentException, which arrives wrapped in InvocationTargetException.
          supportedClass.getMethod("valueOf", String.class)
                  .invoke(supportedClass, value); // will throw exception if incorrect enum is passed in
        }
      } catch (NoSuchMethodException e) {
        // Reached when a mapped type has no valueOf(String). Such a map entry makes every filter
        // on that key fail with GENERAL.unknownError.
        logger.error(
                "exception when trying to get the method valueOf for "
                + supportedClass.getSimpleName(),
                e
        );
        // this is programmer error
        throw new ApplicationException("GENERAL.unknownError", new String[] {});
      } catch (IllegalAccessException e) {
        logger.error(
                "exception when trying to invoke the method valueOf "
                + supportedClass.getSimpleName(),
                e
        );
        // this is a programmer error
        throw new ApplicationException("GENERAL.unknownError", new String[] {});
      } catch (InvocationTargetException e) {
        // For enums the message lists every constant. Example: currentstate=PASS reports "PASS",
        // "currentstate" and "NULL, DISABLED, ALERT, DROP, BLOCK".
        if (supportedClass.isEnum()) {
          String enums = Arrays.stream(supportedClass.getEnumConstants())
                  .map(Object::toString)
                  .collect(Collectors.joining(", "));
          throw new ApplicationException(
                  "VAL.invalidEnumForFilter",
                  new String[] {
                          value,
                          key,
                          enums
                  }
          );
        } else {
          // Non-enum types report the value, key and simple class name instead of a list of
          // options.
          throw new ApplicationException(
                  "VAL.invalidTypeForFilter",
                  new String[] {value, key, supportedClass.getSimpleName()}
          );
        }
      }
    }
  }
}
