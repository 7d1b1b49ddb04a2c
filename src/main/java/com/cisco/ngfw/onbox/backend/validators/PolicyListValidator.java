/*
 * Validates a policy list entity on create and update, collecting violation messages rather than
 * throwing; delete and dependent-change checks report nothing. The shared validate method runs two
 * passes over the traced entity. The first pass flags standard access list references in any match
 * category (addresses, next hops, route sources) that also has prefix lists set. The second pass
 * flags every interface whose name is blank. Each violation is attached to the tracer of the
 * offending element through the inherited addViolation, so the message points at a specific
 * reference rather than the whole list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Class containing validation of PolicyList Entity
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("PolicyListValidator")
public class PolicyListValidator extends SmartCLIEntityValidator<PolicyList> {

  @Autowired
  protected ConfigurationEntityRepository configurationEntityRepository;

  @Autowired
  CommonRules commonRules;

  /**
   * Create and update apply the same rule set; the action and validation context are not
   * consulted.
   */
  protected List<MessageData> validateCreate(ActionType action, Tracer<PolicyList> policyListTracer, ValidationContext context) {
    return validate(policyListTracer);
  }

  protected List<MessageData> validateUpdate(ActionType action, Tracer<PolicyList> policyListTracer, ValidationContext context) {
    return validate(policyListTracer);
  }

  /**
   * Removing a policy list raises no violations in this validator.
   */
  protected List<MessageData> validateDelete(ActionType action, Tracer<PolicyList> policyListTracer, ValidationContext context) {
    return Collections.emptyList();
  }

  /**
   * Changes to referenced entities never trigger re-validation here, whatever the traversal depth
   * or relation name.
   */
  protected List<MessageData> validateDependentChange(Tracer<PolicyList> policyListTracer, ConfigEntity target,
                                                      String relName, int traversalDepth, ValidationContext context) {
    return Collections.emptyList();
  }

  /**
   * Exclusivity violations are added before interface-name violations, so they come first in the
   * returned list.
   */
  private List<MessageData> validate(Tracer<PolicyList> policyListTracer) {
    List<MessageData> violations = new ArrayList<>();

    validateAccessListPrefixList(violations, policyListTracer);

    validateInterfaces(violations, policyListTracer);

    return violations;
  }

  /**
   * Each category allows either standard access lists or prefix lists, not both. When the tracer
   * reports both present, one violation is raised per standard access list entry and none for the
   * prefix list entries. For example, two access lists plus one prefix list for addresses yield
   * two violations.
   */
  private void validateAccessListPrefixList(List<MessageData> violations, Tracer<PolicyList> policyListTracer ) {
    if(policyListTracer.getList(PolicyList::getStandardAccessListAddresses).isPresent() &&
            policyListTracer.getList(PolicyList::getIpv4PrefixListAddresses).isPresent())
      policyListTracer.getList(PolicyList::getStandardAccessListAddresses).forEach(t->addViolation(violations,"VAL.onlyPrefixOrAccessList",t));
    if(policyListTracer.getList(PolicyList::getStandardAccessListNextHops).isPresent() &&
            policyListTracer.getList(PolicyList::getIpv4PrefixListNextHops).isPresent())
      policyListTracer.getList(PolicyList::getStandardAccessListNextHops).forEach(t->addViolation(violations,"VAL.onlyPrefixOrAccessList",t));
    if(policyListTracer.getList(PolicyList::getStandardAccessListRouteSources).isPresent() &&
            policyListTracer.getList(PolicyList::getIpv4PrefixListRouteSources).isPresent())
      policyListTracer.getList(PolicyList::getStandardAccessListRouteSources).forEach(t->addViolation(violations,"VAL.onlyPrefixOrAccessList",t));
  }

  public void validateInterfaces(List<MessageData> violations, Tracer<PolicyList> policyListTracer) {
    // Interfaces are checked only when the tracer reports the list as present.
    if(policyListTracer.getList(PolicyList::getInterfaces).isPresent()){
      for( Tracer<AddressableNetworkInterface> interfaceTracer : policyListTracer.getList(PolicyList::getInterfaces)){
        // isBlank treats null, empty and whitespace-only names alike, so a name of three spaces is
        // rejected.
        if(StringUtils.isBlank(interfaceTracer.getString(AddressableNetworkInterface::getName).value()))
          addViolation(violations, "VAL.interfaceNameNull", interfaceTracer);
      }
    }
  }
}
