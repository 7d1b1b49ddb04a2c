/*
 * Validates the BGP routing entity on create, update, delete and dependent changes, delegating
 * address-family checks to an AFBaseValidator. Create is refused when a BGP entity already exists;
 * otherwise the AS number must equal that of any existing general settings before the
 * address-family checks run. Update reruns those checks and rejects any change to the stored AS
 * number, while delete adds no violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.bgp.AFBaseValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name BGPValidator and exposed through a class-based proxy.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("BGPValidator")
public class BGPValidator extends SmartCLIEntityValidator<BGP> {

  private static final Logger LOGGER = Logger.getLogger(BGPValidator.class);

  private AFBaseValidator afBaseValidator;

  @Autowired
  public BGPValidator(AFBaseValidator afBaseValidator) {
    this.afBaseValidator = afBaseValidator;
  }

  /**
   * Shared by the create, update and dependent-change hooks; address-family findings are appended
   * to the caller's list.
   */
  private void validateProcess(
      List<MessageData> violations,
      Tracer<BGP> bgpTracer,
      ValidationContext context) {
    afBaseValidator.validate(violations, bgpTracer, context);
  }



  @Override
  protected List<MessageData> validateCreate(
      ActionType actionType, Tracer<BGP> bgpTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    Collection<BGP> entities = context.getAll(BGP.class, context.getParam());
    // An existing BGP entity blocks creation, and the early return skips the AS-number and
    // address-family checks.
    if (optional(entities).size() > 0) {
      LOGGER.error("Only one BGP configuration is allowed at a time");
      addViolation(violations, "VAL.invalidBGPExceededLimit", bgpTracer.get(BGP::getAsNumber));
      return violations;
    }
    validateAsNumber(violations, bgpTracer, context);
    validateProcess(violations, bgpTracer, context);
    return violations;
  }

  /**
   * When no general settings exist, the check is skipped and any AS number is accepted. Otherwise
   * the first entry is compared exactly, so settings AS 65000 against BGP AS 65001 adds
   * VAL.bgpInvalidASNumber.
   */
  private void validateAsNumber(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
    String asNumber = bgpTracer.getString(BGP::getAsNumber).value();
    Collection<BGPGeneralSettings> bgpGeneralSettingsList =
        context.getAll(
            BGPGeneralSettings.class, context.getParam());
    if (bgpGeneralSettingsList.size() > 0) {
      BGPGeneralSettings bgpGeneralSettings =
          bgpGeneralSettingsList.iterator().next();
      if (bgpGeneralSettings == null
          || !bgpGeneralSettings.getAsNumber().equals(asNumber)) {
        LOGGER.error(
            "AS number doesn't match that of General Settings");
        addViolation(
            violations, "VAL.bgpInvalidASNumber", bgpTracer.get(BGP::getAsNumber));
      }
    }
  }

  @Override
  protected List<MessageData> validateUpdate(ActionType action, Tracer<BGP> bgpTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    validateProcess(violations, bgpTracer, context);
    // Loads the stored BGP entity by the tracer's uuid so its AS number can be compared with the
    // incoming one; the assert runs only when JVM assertions are enabled.
    BGP repoEntity = context.getObjectByUuidFromDb(BGP.class, Tracer.getString(bgpTracer.get(IdEntity::getUuid)), context.getParam());
    assert repoEntity != null : "Something is wrong, an entity must've existed in DB but not found";
    // Two nulls compare equal here, and any other change, such as 65000 to 65001, adds
    // VAL.bgpInvalidASNumberUpdated.
    if(!StringUtils.equals(repoEntity.getAsNumber(), bgpTracer.getString(BGP::getAsNumber).value())){
      LOGGER.error("BGP as number cannot be updated after bgp is created");
      addViolation(violations, "VAL.bgpInvalidASNumberUpdated", bgpTracer.get(BGP::getAsNumber));
    }
    return violations;
  }

  @Override
  protected List<MessageData> validateDelete(ActionType action, Tracer<BGP> bgpTracer,
                                             ValidationContext context) {
    // No checks are made, so this validator never blocks a delete.
    List<MessageData> violations = new ArrayList<>();
    return violations;
  }


  /**
   * A change to a related entity reruns only the address-family checks.
   */
  @Override
  protected List<MessageData> validateDependentChange(Tracer<BGP> bgpTracer, ConfigEntity target, String relName, int traversalDepth,
                                                      ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    validateProcess(violations, bgpTracer, context);
    return violations;
  }

}
