/*
 * Validates create, update, delete and dependent-change actions on an EIGRP routing process,
 * collecting violation messages in a list rather than stopping at the first problem. Create
 * rejects a new process once the limit is reached, and otherwise runs the shared process checks.
 * Update runs the same checks and also rejects a change of AS number compared with the stored
 * entity. Delete rejects removal while an OSPF or BGP entity redistributes from, or has an
 * outgoing distribute list naming, this AS number. The shared checks call five injected
 * sub-validators plus a local pass over the process's network entries, all appending to one list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpDistributeListValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpNeighborValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpProcessConfigurationValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpRedistributeProtocolValidator;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpRoutingInterfaceValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("EIGRPValidator")
public class EIGRPValidator extends SmartCLIEntityValidator<EIGRP> {
  /**
   * Compared with >= against the count of existing EIGRP entities: with zero stored, 0 >= 1 is
   * false and create proceeds; with one stored, 1 >= 1 rejects it.
   */
  private static final Integer MAX_EIGRP_ALLOWED = 1;
  private static final Logger LOGGER = Logger.getLogger(EIGRPValidator.class);
  /**
   * Sub-validators are set once by the constructor and each appends its findings to the caller's
   * violations list.
   */
  private EigrpProcessConfigurationValidator eigrpProcessConfigurationValidator;
  private EigrpDistributeListValidator eigrpDistributeListValidator;
  private EigrpNeighborValidator eigrpNeighborValidator;
  private EigrpRoutingInterfaceValidator eigrpRoutingInterfaceValidator;
  private EigrpRedistributeProtocolValidator eigrpRedistributeProtocolValidator;

  @Autowired
  public EIGRPValidator(
      EigrpProcessConfigurationValidator eigrpProcessConfigurationValidator,
      EigrpDistributeListValidator eigrpDistributeListValidator,
      EigrpNeighborValidator eigrpNeighborValidator,
      EigrpRoutingInterfaceValidator eigrpRoutingInterfaceValidator,
      EigrpRedistributeProtocolValidator eigrpRedistributeProtocolValidator) {
    this.eigrpProcessConfigurationValidator = eigrpProcessConfigurationValidator;
    this.eigrpDistributeListValidator = eigrpDistributeListValidator;
    this.eigrpNeighborValidator = eigrpNeighborValidator;
    this.eigrpRoutingInterfaceValidator = eigrpRoutingInterfaceValidator;
    this.eigrpRedistributeProtocolValidator = eigrpRedistributeProtocolValidator;
  }

  @Override
  protected List<MessageData> validateCreate(
      ActionType actionType, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    // The count covers only entities returned for the current context parameter, so the limit
    // applies per that scope.
    Collection<EIGRP> entities = context.getAll(EIGRP.class, context.getParam());
    if (optional(entities).size() >= MAX_EIGRP_ALLOWED) {
      LOGGER.error("Exceeded maximum allowed number of EIGRP processes");
      this.addViolation(
          violations, "VAL.invalidEigrpExceededLimit", eigrpTracer.get(EIGRP::getAsNumber));
      // Returning early skips the process checks, so a create over the limit reports only the
      // limit violation.
      return violations;
    }
    validateProcess(violations, eigrpTracer, context);
    return violations;
  }

  @Override
  protected List<MessageData> validateUpdate(
      ActionType action, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    // Process checks run before the AS comparison, so configuration problems and an AS change are
    // reported together.
    validateProcess(violations, eigrpTracer, context);
    // The stored entity is looked up by the UUID carried in the tracer; the assertion is evaluated
    // only when JVM assertions are enabled.
    EIGRP repoEntity =
        context.getObjectByUuidFromDb(
            EIGRP.class, Tracer.getString(eigrpTracer.get(IdEntity::getUuid)), context.getParam());
    assert repoEntity != null
        : "Something is wrong, an entity must've existed in DB but not found";
    // StringUtils.equals treats two nulls as equal; e.g. stored "100" against incoming "200" adds
    // invalidEigrpProcessUpdated.
    if (!StringUtils.equals(
        repoEntity.getAsNumber(), Tracer.getString(eigrpTracer.get(EIGRP::getAsNumber)))) {
      LOGGER.error("EIGRP Autonomous System cannot be updated after eigrp is created ");
      this.addViolation(
          violations, "VAL.invalidEigrpProcessUpdated", eigrpTracer.get(EIGRP::getAsNumber));
    }
    return violations;
  }

  @Override
  protected List<MessageData> validateDelete(
      ActionType action, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    // The cast selects the Function overload of getString, and value() unwraps the traced AS
    // number.
    String asNumber =
        eigrpTracer.getString((Function<EIGRP, String>) EIGRP::getAsNumber).value();
    // Both protocol checks always run, so a delete can collect up to four dependency violations;
    // process configuration is not revalidated on delete.
    validateOSPFProtocol(violations, eigrpTracer, context, asNumber);
    validateBGPProtocol(violations, eigrpTracer, context, asNumber);
    return violations;
  }

  private void validateOSPFProtocol(
      List<MessageData> violations,
      Tracer<EIGRP> eigrpTracer,
      ValidationContext context,
      String asNumber) {
    Collection<OSPF> ospfEntities = context.getAll(OSPF.class, context.getParam());
    Optional<OSPF> redistributingProtocol = getOSPFRedistributingProtocols(ospfEntities, asNumber);
    // Only the first matching OSPF process is reported, so two OSPF processes redistributing the
    // same AS yield one violation naming the first.
    redistributingProtocol.ifPresent(
        ospf -> {
          LOGGER.error(
              "EIGRP process cannot be deleted when OSPF process is redistributing to this process.");
          this.addViolation(
              violations,
              "VAL.invalidSmartCliActionDependency",
              eigrpTracer.get(EIGRP::getAsNumber),
              ospf.getName());
        });

    getDistributeListOSPFProcess(ospfEntities, asNumber)
        .ifPresent(
            ospf -> {
              LOGGER.error(
                  "EIGRP process cannot be deleted when OSPF process is distributed to this process.");
              this.addViolation(
                  violations,
                  "VAL.invalidSmartCliActionDependency",
                  eigrpTracer.get(EIGRP::getAsNumber),
                  ospf.getName());
            });
  }

  /**
   * A match needs a RedistributeEIGRP entry whose AS number equals the one being deleted; other
   * redistribute types are ignored.
   */
  private Optional<OSPF> getOSPFRedistributingProtocols(
      Collection<OSPF> entities, String asNumber) {
    return optional(entities).stream()
        .filter(
            o ->
                optional(o.getRedistributeProtocols()).stream()
                    .anyMatch(
                        r ->
                            r instanceof RedistributeEIGRP
                                && ((RedistributeEIGRP) r).getAsNumber().equals(asNumber)))
        .findFirst();
  }

  /**
   * processId here is the EIGRP AS number; only outgoing filter rules with protocol EIGRP and that
   * process id count, and the null check keeps rules without a protocol from matching.
   */
  private Optional<OSPF> getDistributeListOSPFProcess(
      Collection<OSPF> entities, String processId) {
    return optional(entities).stream()
        .filter(
            b ->
                optional(b.getFilterRules()).stream()
                    .filter(OutgoingRouteFilter.class::isInstance)
                    .map(OutgoingRouteFilter.class::cast)
                    .anyMatch(
                        outFilter ->
                            Objects.nonNull(outFilter.getProtocol())
                                && outFilter.getProtocol().equals(FilterProtocol.EIGRP)
                                && outFilter.getProcessId().equals(processId)))
        .findFirst();
  }

  /**
   * Mirrors the OSPF check against BGP entities, naming the BGP entity in each violation.
   */
  private void validateBGPProtocol(
      List<MessageData> violations,
      Tracer<EIGRP> eigrpTracer,
      ValidationContext context,
      String asNumber) {
    Collection<BGP> bgpEntities = context.getAll(BGP.class, context.getParam());
    Optional<BGP> redistributingProtocol = getBGPRedistributingProtocols(bgpEntities, asNumber);
    redistributingProtocol.ifPresent(
        bgp -> {
          LOGGER.error(
              "EIGRP process cannot be deleted when OSPF process is redistributing to this process.");
          this.addViolation(
              violations,
              "VAL.invalidSmartCliActionDependency",
              eigrpTracer.get(EIGRP::getAsNumber),
              bgp.getName());
        });

    getDistributeListBGPProcess(bgpEntities, asNumber)
        .ifPresent(
            bgp -> {
              LOGGER.error(
                  "EIGRP process cannot be deleted when OSPF process is distributed to this process.");
              this.addViolation(
                  violations,
                  "VAL.invalidSmartCliActionDependency",
                  eigrpTracer.get(EIGRP::getAsNumber),
                  bgp.getName());
            });
  }

  /**
   * BGP entities without an IPv4 address family are skipped before their redistribute list is
   * read.
   */
  private Optional<BGP> getBGPRedistributingProtocols(
      Collection<BGP> entities, String asNumber) {
    return optional(entities).stream()
        .filter(
            b ->
                b.getAddressFamilyIPv4() != null
                    && optional(b.getAddressFamilyIPv4().getRedistributeProtocols()).stream()
                        .anyMatch(
                            r ->
                                r instanceof RedistributeEIGRP
                                    && ((RedistributeEIGRP) r).getAsNumber().equals(asNumber)))
        .findFirst();
  }

  /**
   * Reads distribute lists from the IPv4 address family and applies the same outgoing EIGRP filter
   * match as the OSPF variant.
   */
  private Optional<BGP> getDistributeListBGPProcess(Collection<BGP> entities, String processId) {
    return optional(entities).stream()
        .filter(
            b ->
                b.getAddressFamilyIPv4() != null
                    && optional(b.getAddressFamilyIPv4().getDistributeLists()).stream()
                        .filter(OutgoingRouteFilter.class::isInstance)
                        .map(OutgoingRouteFilter.class::cast)
                        .anyMatch(
                            outFilter ->
                                Objects.nonNull(outFilter.getProtocol())
                                    && outFilter.getProtocol().equals(FilterProtocol.EIGRP)
                                    && outFilter.getProcessId().equals(processId)))
        .findFirst();
  }

  /**
   * When a related entity changes, the full process checks are rerun on this EIGRP process; the
   * target and relation details do not affect the result.
   */
  @Override
  protected List<MessageData> validateDependentChange(
      Tracer<EIGRP> eigrpTracer,
      ConfigEntity target,
      String relName,
      int traversalDepth,
      ValidationContext context) {
    List<MessageData> violations = new ArrayList<>();
    validateProcess(violations, eigrpTracer, context);
    return violations;
  }

  /**
   * Every step runs regardless of earlier findings, so one call reports all problems across
   * configuration, networks, interfaces, neighbors, distribute lists and redistribution.
   */
  private void validateProcess(
      List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
    eigrpProcessConfigurationValidator.validate(violations, eigrpTracer, context);
    validateNetworkObject(violations, eigrpTracer.getAllEntities(EIGRP::getNetworks), context);
    eigrpRoutingInterfaceValidator.validate(violations, eigrpTracer, context);
    eigrpNeighborValidator.validate(violations, eigrpTracer, context);
    eigrpDistributeListValidator.validate(violations, eigrpTracer, context);
    eigrpRedistributeProtocolValidator.validate(violations, eigrpTracer, context);
  }

  private void validateNetworkObject(
      List<MessageData> violations,
      List<EntityTracer<NetworkObject>> networkObjectTracerList,
      ValidationContext context) {
    // Holds raw network strings already seen in this process, so duplicates are detected only
    // within one EIGRP entity; the bridge group interfaces are fetched once for all entries.
    Set<String> networkObjects = new HashSet<>();
    Collection<BridgeGroupInterface> bridgeGroupInterfaceList =
        context.getAll(BridgeGroupInterface.class, context.getParam());
    networkObjectTracerList.forEach(
        ent -> {
          String networkValue = ent.value().getValue();
          String ipAddressArray[] = networkValue.split("/");
          String netMask = generateNetMask(ipAddressArray, networkValue);
          if ("0.0.0.0".equals(ipAddressArray[0])) {
            LOGGER.error(
                "IPV4 address.EIGRP network not supported in ANY4 network."
                    + " EIGRP is not supported on BVI interface.\"");
            addViolation(violations, "VAL.invalidEigrpBVINetwork", ent);
          }
          if (!networkObjects.add(String.format(networkValue))) {
            LOGGER.error("Duplicate Network Configuration.");
            addViolation(violations, "VAL.invalidEigrpDuplicateNetwork", ent, networkValue);
          }
          // Each bridge group interface inside the network adds its own violation, so two such
          // interfaces produce two messages for one entry.
          optional(bridgeGroupInterfaceList)
              .forEach(
                  bridgeGroupInterface -> {
                    if (ValidationUtils.isInterfaceInNetwork(
                        bridgeGroupInterface, ipAddressArray[0], netMask)) {
                      LOGGER.error(
                          "Bridge group interface falls on the same network. "
                              + "EIGRP is not supported on BVI interface.");
                      addViolation(violations, "VAL.invalidEigrpBVINetwork", ent);
                    }
                  });
        });
  }

  // Derives a dotted netmask from "address/mask" or "address/prefix"; a host mask if none is given.
  private String generateNetMask(String[] ipAddressArray, String networkValue) {
    // Used when the value has no mask part, so a bare address is tested as a single host.
    String netMask = "255.255.255.255";
    if (ipAddressArray.length == 2) {
      if (ipAddressArray[1].contains(".")) {
        netMask = ipAddressArray[1];
      } else if (ipAddressArray[1].matches("0+")) {
        netMask = "0.0.0.0";
      } else {
        // Otherwise the whole value is converted and the second space-separated token of the
        // result is taken as the mask; a null result leaves the host mask in place.
        String resolvedAddressValue = SubnetUtilities.convertToDecimalNotation(networkValue);
        if (null != resolvedAddressValue) {
          netMask = resolvedAddressValue.split(" ")[1];
        }
      }
    }
    return netMask;
  }
}
