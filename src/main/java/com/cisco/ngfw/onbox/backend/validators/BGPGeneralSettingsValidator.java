/*
 * Validates BGP general settings entities on create, update, delete and dependent changes,
 * collecting MessageData violations into a list that each hook returns. Create is refused when
 * general settings already exist; otherwise it checks that the AS number's dot format agrees with
 * the dot-notation flag and runs the graceful restart and timer sub-validators. Update reruns
 * those sub-validators, rejects any change to the AS number stored in the database and repeats the
 * dot check. Delete is refused while an OSPF or EIGRP process redistributes BGP with this AS
 * number, or has an outgoing BGP distribute-list filter naming it.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.bgp.BGPGracefulRestartValidator;
import com.cisco.ngfw.onbox.backend.validators.bgp.BGPTimersValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpFilterProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteBGP;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name BGPGeneralSettingsValidator and exposed through a class-based
 * proxy, so callers hold a proxy object rather than the instance itself.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("BGPGeneralSettingsValidator")
public class BGPGeneralSettingsValidator extends SmartCLIEntityValidator<BGPGeneralSettings> {

  private static final Logger LOGGER = Logger.getLogger(BGPValidator.class);

  /**
   * Both sub-validators are injected through the constructor and used only by validateProcess.
   */
  private BGPGracefulRestartValidator bgpGracefulRestartValidator;
  private BGPTimersValidator bgpTimersValidator;

  @Autowired
  public BGPGeneralSettingsValidator(
      BGPGracefulRestartValidator bgpGracefulRestartValidator,
      BGPTimersValidator bgpTimersValidator) {
    this.bgpGracefulRestartValidator = bgpGracefulRestartValidator;
    this.bgpTimersValidator = bgpTimersValidator;
  }

  /**
   * Shared by the create, update and dependent-change hooks. Both sub-validators append to the
   * same list, so graceful-restart findings come before timer findings.
   */
  private void validateProcess(
      List<MessageData> violations,
      Tracer<BGPGeneralSettings> bgpTracer,
      ValidationContext context) {
      bgpGracefulRestartValidator.validate(violations, bgpTracer, context);
      bgpTimersValidator.validateBGPTimers(violations, bgpTracer, context);
  }

  /**
   * The two checks cannot both fire: a dot in the AS number requires the dot-notation flag, and
   * the flag requires a dot. For example, 1.10 with the flag off adds
   * VAL.bgpAsDotNotationNotEnabled, and 65000 with the flag on adds VAL.bgpAsDotNotationEnabled,
   * while 1.10 with the flag on or 65000 with it off adds nothing. A null AS number counts as
   * having no dot, because StringUtils.contains returns false for null.
   */
  private void validateAsDot(
      List<MessageData> violations, Tracer<BGPGeneralSettings> bgpTracer) {
    if (!bgpTracer.getBoolean(BGPGeneralSettings::getAsnotationDot).value()
        && org.apache.commons.lang3.StringUtils.contains(
        bgpTracer.getString(BGPGeneralSettings::getAsNumber).value(), ".")) {
      LOGGER.error("AS dot notation entered, but the as AS dot notation line is not enabled.");
      addViolation(violations, "VAL.bgpAsDotNotationNotEnabled",
          bgpTracer.get(BGPGeneralSettings::getAsNumber));
    }
    if (bgpTracer.getBoolean(BGPGeneralSettings::getAsnotationDot).value()
        && !org.apache.commons.lang3.StringUtils.contains(
        bgpTracer.getString(BGPGeneralSettings::getAsNumber).value(), ".")) {
      LOGGER.error("As Dot Notation line is enabled, but the entered value is not in dot format.");
      addViolation(violations, "VAL.bgpAsDotNotationEnabled",
          bgpTracer.get(BGPGeneralSettings::getAsNumber));
    }
  }



  @Override
  protected List<MessageData> validateCreate(
      ActionType actionType, Tracer<BGPGeneralSettings> bgpGeneralSettingsTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    Collection<BGPGeneralSettings> entities = context.getAll(BGPGeneralSettings.class, context.getParam());
    // Any general settings entity already in the context blocks creation. The early return skips
    // the dot and sub-validator checks, so the caller sees just the limit violation.
    if (optional(entities).size() > 0) {
      LOGGER.error("Only one BGP General Settings configuration is allowed at a time");
      addViolation(violations, "VAL.invalidBGPExceededLimit", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber));
      return violations;
    }
    validateAsDot(violations, bgpGeneralSettingsTracer);
    validateProcess(violations, bgpGeneralSettingsTracer, context);
    return violations;
  }

  @Override
  protected List<MessageData> validateUpdate(ActionType action, Tracer<BGPGeneralSettings> bgpGeneralSettingsTracer,
                                             ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    // The sub-validators run first, so their violations come before the AS-number and dot-format
    // ones in the returned list.
    validateProcess(violations, bgpGeneralSettingsTracer, context);
    // Loads the stored version by the uuid carried in the tracer, so the incoming AS number can be
    // compared with what was saved at create time.
    BGPGeneralSettings repoEntity = context.getObjectByUuidFromDb(BGPGeneralSettings.class, Tracer.getString(bgpGeneralSettingsTracer.get(IdEntity::getUuid)), context.getParam());
    // The stored entity is expected to exist because an update targets a persisted entity; this
    // assert is evaluated only when JVM assertions are enabled.
    assert repoEntity != null : "Something is wrong, an entity must've existed in DB but not found";
    // StringUtils.equals treats two nulls as equal. Any other difference, such as 65000 changed to
    // 65001, adds VAL.bgpInvalidASNumberUpdated.
    if(!StringUtils.equals(repoEntity.getAsNumber(), bgpGeneralSettingsTracer.getString(BGPGeneralSettings::getAsNumber).value())){
      LOGGER.error("BGP as number cannot be updated after bgp general settings is created");
      addViolation(violations, "VAL.bgpInvalidASNumberUpdated", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber));
    }
    validateAsDot(violations, bgpGeneralSettingsTracer);
    return violations;
  }

  @Override
  protected List<MessageData> validateDelete(ActionType action, Tracer<BGPGeneralSettings> bgpGeneralSettingsTracer,
                                             ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    // This AS number is matched against OSPF and EIGRP configuration. The OSPF collection is
    // fetched once and reused for both OSPF lookups.
    String thisAsNumber = bgpGeneralSettingsTracer.getString(BGPGeneralSettings::getAsNumber).value();
    Collection<OSPF> ospfEntities = context.getAll(OSPF.class, context.getParam());
    Optional<OSPF> redistributingProtocol = getBGPRedistributingProtocols(ospfEntities, thisAsNumber);
    // Only the first redistributing OSPF process is reported, with its name as the message
    // argument.
    redistributingProtocol.ifPresent(ospf -> {
      LOGGER.error("BGP process cannot be deleted when another process is redistributing to this process.");
      addViolation(violations, "VAL.invalidSmartCliActionDependency", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber), ospf.getName());
    });
    // For distribute lists, the filter's process id is compared with this AS number rather than
    // with an OSPF identifier.
    getDistributeListBGPProcess(ospfEntities, thisAsNumber).ifPresent(ospf -> {
      LOGGER.error("BGP process cannot be deleted when OSPF process is distributed to this process.");
      addViolation(violations, "VAL.invalidSmartCliActionDependency", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber), ospf.getName());
    });
    // EIGRP findings go into the same list, so one delete can return up to four dependency
    // violations.
    validateEIGRPProtocol(violations, bgpGeneralSettingsTracer, context, thisAsNumber);
    return violations;
  }

  /**
   * Comparison is exact String.equals on the AS number text, so for example 65000 and 065000 do
   * not match. The first OSPF process with such a RedistributeBGP entry is returned, or an empty
   * Optional if none has one.
   */
  private Optional<OSPF> getBGPRedistributingProtocols(Collection<OSPF> entities, String asNumber) {
    return optional(entities)
            .stream()
            .filter(o -> optional(o.getRedistributeProtocols())
                    .stream()
                    .anyMatch(r -> r instanceof RedistributeBGP && ((RedistributeBGP) r).getAsNumber().equals(asNumber)))
            .findFirst();
  }

  /**
   * Rules that are not OutgoingRouteFilter are dropped before the cast. The protocol null check
   * runs before equals, and only BGP filters whose process id equals the given value match.
   */
  private Optional<OSPF> getDistributeListBGPProcess(Collection<OSPF> entities, String processId) {
    return optional(entities)
            .stream()
            .filter(b -> optional(b.getFilterRules()).stream()
                    .filter(OutgoingRouteFilter.class::isInstance)
                    .map(OutgoingRouteFilter.class::cast)
                    .anyMatch(outFilter -> Objects.nonNull(outFilter.getProtocol()) && outFilter.getProtocol().equals(FilterProtocol.BGP) && outFilter.getProcessId().equals(processId)))
            .findFirst();
  }

  /**
   * When a related entity changes, only the graceful restart and timer sub-validators run again;
   * the AS number and dot-format checks are not repeated.
   */
  @Override
  protected List<MessageData> validateDependentChange(Tracer<BGPGeneralSettings> bgpGeneralSettingsTracer, ConfigEntity target, String relName, int traversalDepth,
                                                      ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    validateProcess(violations, bgpGeneralSettingsTracer, context);
    return violations;
  }

  /**
   * EIGRP counterpart of the OSPF delete checks. The EIGRP collection is fetched once and shared
   * by both lookups.
   */
  private void validateEIGRPProtocol(List<MessageData> violations, Tracer<BGPGeneralSettings> bgpGeneralSettingsTracer, ValidationContext context, String asNumber) {
    Collection<EIGRP> eigrpEntities = context.getAll(EIGRP.class, context.getParam());
    Optional<EIGRP> redistributingProtocol = getEIGRPRedistributingProtocols(eigrpEntities, asNumber);
    redistributingProtocol.ifPresent(eigrp -> {
      LOGGER.error("BGP process cannot be deleted when another process is redistributing to this process.");
      addViolation(violations, "VAL.invalidSmartCliActionDependency", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber), eigrp.getName());
    });
    getDistributeLisEIGRPProcess(eigrpEntities, asNumber).ifPresent(eigrp -> {
      LOGGER.error("BGP process cannot be deleted when EIGRP process is distributed to this process.");
      addViolation(violations, "VAL.invalidSmartCliActionDependency", bgpGeneralSettingsTracer.get(BGPGeneralSettings::getAsNumber), eigrp.getName());
    });
  }

  /**
   * Same exact-text match as the OSPF lookup, but against EigrpRedistrbuteBGP entries.
   */
  private Optional<EIGRP> getEIGRPRedistributingProtocols(Collection<EIGRP> entities, String asNumber) {
    return optional(entities)
            .stream()
            .filter(o -> optional(o.getRedistributeProtocols())
                    .stream()
                    .anyMatch(r -> r instanceof EigrpRedistrbuteBGP && ((EigrpRedistrbuteBGP) r).getAsNumber().equals(asNumber)))
            .findFirst();
  }

  /**
   * Reads the EIGRP distribution list rather than filter rules, and matches
   * EigrpOutgoingRouteFilter entries whose protocol is EigrpFilterProtocol.BGP and whose process
   * id equals the given value.
   */
  private Optional<EIGRP> getDistributeLisEIGRPProcess(Collection<EIGRP> entities, String processId) {
    return optional(entities)
            .stream()
            .filter(b -> optional(b.getDistributionList()).stream()
                    .filter(EigrpOutgoingRouteFilter.class::isInstance)
                    .map(EigrpOutgoingRouteFilter.class::cast)
                    .anyMatch(outFilter -> Objects.nonNull(outFilter.getProtocol()) && outFilter.getProtocol().equals(EigrpFilterProtocol.BGP) && outFilter.getProcessId().equals(processId)))
            .findFirst();
  }
}
