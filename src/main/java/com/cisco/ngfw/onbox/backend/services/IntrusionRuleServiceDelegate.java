/*
 * Creates, updates, deletes and reads intrusion rules. Create and update parse the raw rule data
 * into rule fields and gather every validation message before anything is written to the Snort 3
 * rule repository. Update loads the stored rule and overlays only the group names and rule data
 * from the request. It checks the result against the old revision, writes an audit record, and
 * tells the repository only about groups the rule joined or left. The list and single-rule reads
 * are refused unless Snort 3 is enabled.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.validators.IntrusionRuleValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.utils.IntrusionRuleUtils;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service layer implementation for /intrusionRules.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class IntrusionRuleServiceDelegate implements EntityServiceDelegate<IntrusionRule> {

  private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleServiceDelegate.class);

  private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
  private final ConfigurationEntityService configurationEntityService;
  private final IntrusionRuleUtils intrusionRuleUtils;
  private final IntrusionRuleValidator intrusionRuleValidator;
  /**
   * Not final because it is assigned only when the qualified analyser bean exists; otherwise it
   * stays null.
   */
  private EntityDifferenceAnalyser entityDifferenceAnalyser;
  private final AuditService auditService;
  private final SnortRepository snortRepository;

  @Autowired
  public IntrusionRuleServiceDelegate(IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
      ConfigurationEntityService configurationEntityService,
      IntrusionRuleUtils intrusionRuleUtils,
      IntrusionRuleValidator intrusionRuleValidator,
      @Qualifier("auditEntityDifferenceAnalyser") Optional<EntityDifferenceAnalyser> entityDifferenceAnalyser,
      AuditService auditService, SnortRepository snortRepository) {
    this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
    this.configurationEntityService = configurationEntityService;
    this.intrusionRuleUtils = intrusionRuleUtils;
    this.intrusionRuleValidator = intrusionRuleValidator;
    this.snortRepository = snortRepository;
    // The analyser is injected as an Optional, so a missing bean leaves the field unset instead of
    // failing construction.
    entityDifferenceAnalyser.ifPresent(analyser -> this.entityDifferenceAnalyser = analyser);
    this.auditService = auditService;
  }

  @Override
  public IntrusionRule create(@NotNull Class<IntrusionRule> entityClass,
      @NotNull IntrusionRule object, @NotNull ServiceParam serviceParam,
      NgfwCallable<IntrusionRule> entityService) throws NGFWApplicationException {
    // Keep a copy of what the client sent, because parsing below replaces object with the derived
    // rule and the raw input is still needed for the state and consistency checks.
    IntrusionRule inputObject = new IntrusionRule();
    object.copyToTarget(inputObject);
    try {
      // validate rule data before create operation
      object = intrusionRuleUtils.ruleDataToIntrusionRule(object);
    } catch (ValidationException e) {
      throw new NGFWApplicationException(e);
    } catch (IOException ex) {
      LOGGER.error(ex.getMessage(), ex);
      throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
    }
    List<MessageData> validation = intrusionRuleValidator.validateCustomRulesCreate(object);
    // now add any other validation logic implemented for IntrusionRule's
    if (inputObject.getDefaultState() != null || inputObject.getOverrideState() != null) {
      validation.add(new MessageData("VAL.OverriddenAndDefaultStateInputNotAllowed"));
    }
    // Compares the raw input with the parsed rule; a null result means they agree.
    MessageData consistentValidation = intrusionRuleValidator.
        validateInputConsistency(inputObject, object);
    if (consistentValidation != null) {
      validation.add(consistentValidation);
    }
    // All violations are collected first so one exception reports every problem at once.
    if (CollectionUtils.isNotEmpty(validation)) {
      throw new ValidationException(validation);
    }
    return intrusionRuleRepositorySnort3.create(object,
        RepositoryParam.internal());
  }

  @Override
  public IntrusionRule update(@NotNull Class<IntrusionRule> entityClass,
      @NotNull IntrusionRule object, @NotNull ServiceParam serviceParam,
      NgfwCallable<IntrusionRule> entityService)
      throws NGFWApplicationException {
    // Starts as the stored rule's groups; the loop before the repository call turns it into the
    // set of groups whose membership changed.
    Set<String> affectedRuleGroups = new HashSet<>();
    IntrusionRule oldRule = configurationEntityService
        .getObjectByUuid(IntrusionRule.class, object.getUuid(), new ServiceParam());
    IntrusionRule inputObject = new IntrusionRule();
    object.copyToTarget(inputObject);
    if (oldRule == null) {
      throw new ValidationException("VAL.noIntrusionRuleFound", new String[]{object.getUuid()});
    }
    affectedRuleGroups.addAll(oldRule.getGroupNames());
    // Captured before the setters below overwrite the stored rule.
    int oldRevision = oldRule.getRevision();
    String oldRuleData = String.valueOf(oldRule.getRuleData());
    boolean isRuleDataSame = false;
    // update rule data, group names and re-calculate
    oldRule.setGroupNames(object.getGroupNames());
    oldRule.setRuleData(object.getRuleData());
    try {
      // validate rule data before update operation
      object = intrusionRuleUtils.ruleDataToIntrusionRule(oldRule);
    } catch (ValidationException e) {
      throw new NGFWApplicationException(e);
    } catch (IOException ex) {
      LOGGER.error(ex.getMessage(), ex);
      throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
    }
    // check if rule data changed
    if (StringUtils.equals(oldRuleData, object.getRuleData())) {
      isRuleDataSame = true;
    }
    List<MessageData> validation = intrusionRuleValidator.
        validateCustomRulesUpdate(object, oldRevision, isRuleDataSame);
    // now add any other validation logic implemented for IntrusionRule's
    if (inputObject.getDefaultState() != null || inputObject.getOverrideState() != null) {
      validation.add(new MessageData("VAL.OverriddenAndDefaultStateInputNotAllowed"));
    }
    MessageData consistentValidation = intrusionRuleValidator.
        validateInputConsistency(inputObject, object);
    if (consistentValidation != null) {
      validation.add(consistentValidation);
    }
    if (CollectionUtils.isNotEmpty(validation)) {
      throw new ValidationException(validation);
    }
    // The rule is fetched again for the audit diff because oldRule has already been overwritten
    // with the new group names and rule data.
    generateAuditForCustomRuleUpdate(configurationEntityService
            .getObjectByUuid(IntrusionRule.class, object.getUuid(), new ServiceParam()),
        object, serviceParam);
    // keep only groups the rule was added to or removed from
    for (String s : object.getGroupNames()) {
      if (affectedRuleGroups.contains(s)) {
        affectedRuleGroups.remove(s);
      } else {
        affectedRuleGroups.add(s);
      }
    }
    return intrusionRuleRepositorySnort3.update(object, affectedRuleGroups,
        RepositoryParam.internal());
  }

  @Override
  public IntrusionRule delete(@NotNull Class<IntrusionRule> entityClass, @NotNull String uuid,
      @NotNull ServiceParam serviceParam, NgfwCallable<IntrusionRule> entityService) {
    // Delete skips validation here and passes the UUID straight to the repository.
    return intrusionRuleRepositorySnort3.delete(uuid, RepositoryParam.internal());
  }


  /**
   * Diffs the stored rule against the updated one and logs an update event. The event carries the
   * caller's IP and user name plus the stored rule's kind, UUID and name.
   */
  private void generateAuditForCustomRuleUpdate(IntrusionRule oldRule, IntrusionRule newRule,
      ServiceParam serviceParam) {
    EntityDiffAnalyserResult result = entityDifferenceAnalyser.findChangesOfEntity(oldRule, newRule);
    EntityUpdate entityUpdate = result.getUpdated();
    AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(serviceParam.getIpAddress(),
        serviceParam.getUserName(), oldRule.getKind(), oldRule.getUuid(), oldRule.getName());
    event.setEntityChanges(ImmutableList.of(new AuditEntityChange(entityUpdate)));
    auditService.log(event);
  }

  /**
   * Not marked as an override. Like the single-rule read, it rejects the call when Snort 3 is off,
   * then checks the filter criteria before querying.
   */
  public EntityList<IntrusionRule> getAll(@NotNull Class<IntrusionRule> entityClass,
      Collection<String> sortBy, Long skip,
      Long limit, @NotNull ServiceParam serviceParam,
      NgfwCallable<EntityList<IntrusionRule>> entityService) throws NGFWApplicationException {
    if (!snortRepository.isSnort3Enabled()) {
      throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
    }
    IntrusionRuleValidator.validateGetRuleFilters(serviceParam.getFilterCriterias());
    return intrusionRuleRepositorySnort3.
        getAll(sortBy, skip, limit, serviceParam);
  }

  @Override
  public IntrusionRule getObjectByUuid(@NotNull Class<IntrusionRule> entityClass,
      @NotEmpty String uuid,
      @NotNull ServiceParam param, NgfwCallable<IntrusionRule> entityService)
      throws NGFWApplicationException {
    if (!snortRepository.isSnort3Enabled()) {
      throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
    }
    // Filters are validated even for a single-UUID lookup, since the same repository read path
    // receives the parameters.
    IntrusionRuleValidator.validateGetRuleFilters(param.getFilterCriterias());
    return intrusionRuleRepositorySnort3.getObjectByUuid(uuid, param);
  }

  @Override
  public IntrusionRule getObjectByName(Class<IntrusionRule> entityClass, String name,
      ServiceParam param, NgfwCallable<IntrusionRule> entityService)
      throws NGFWApplicationException {
    return null;
  }

}
