/*
 * Validates IPv4 prefix lists by handing create and update to the shared IPPrefixEntryValidator,
 * which fills a new list with violation message keys. Delete and dependent-change both return an
 * empty list, so those actions add no prefix-list checks here.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("IPV4PrefixListValidator")
public class IPV4PrefixListValidator extends SmartCLIEntityValidator<IPV4PrefixList> {

  /**
   * The injected entry validator is typed on IPV4PrefixList, so the lists it receives here take
   * its IPv4 path.
   */
  private IPPrefixEntryValidator<IPV4PrefixList> ipPrefixEntryValidator;

  @Autowired
  public IPV4PrefixListValidator(IPPrefixEntryValidator<IPV4PrefixList> ipPrefixEntryValidator) {
    this.ipPrefixEntryValidator = ipPrefixEntryValidator;
  }

  /**
   * Each call allocates a fresh list, so the entry validator's isEmpty gates see only this
   * entity's own violations.
   */
  private List<MessageData> validateConstraintValidations(Tracer<IPV4PrefixList> entity,
                                                          ValidationContext context) {

    List<MessageData> constraintViolations = new ArrayList<>();
    ipPrefixEntryValidator.validate(constraintViolations, entity, context);
    return constraintViolations;
  }

  @Override
  protected List<MessageData> validateDelete(ActionType action,
                                             Tracer<IPV4PrefixList> entityTracer, ValidationContext context) {
    // Collections.emptyList is immutable, so a caller cannot add violations to this result.
    return Collections.emptyList();
  }

  @Override
  protected List<MessageData> validateCreate(ActionType action, Tracer<IPV4PrefixList> entity,
                                             ValidationContext context) {
    // Create and update run identical checks; nothing here compares the entity with an earlier
    // state.
    return validateConstraintValidations(entity, context);
  }

  @Override
  protected List<MessageData> validateUpdate(ActionType action, Tracer<IPV4PrefixList> entity,
                                             ValidationContext context) {
    return validateConstraintValidations(entity, context);
  }

  @Override
  protected List<MessageData> validateDependentChange(Tracer<IPV4PrefixList> entity,
                                                       ConfigEntity target, String relName,
                                                       int traversalDepth, ValidationContext context) {
    // Changes to related entities add no checks for IPv4 prefix lists.
    return Collections.emptyList();
  }
}
