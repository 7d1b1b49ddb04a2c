/*
 * Validates an extended access list when it is created or updated, or when an entity it references
 * changes; deleting it raises nothing. For each entry, network references are flattened into
 * network objects so source and destination IP families can be compared, and port references are
 * flattened out of port groups so TCP/UDP rules can be checked through ValidationUtils. Create and
 * update also check that the logging fields agree with the logging option, then reject repeated
 * entries across the whole list. Helpers append to one shared violation list, so violations appear
 * in entry order, followed by the uniqueness results.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolType;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.LogLevel;
import com.cisco.ngfw.onbox.models.acl.LoggingOption;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ExtendedAccessListValidator")
public class ExtendedAccessListValidator extends SmartCLIEntityValidator<ExtendedAccessList> {

    @Override
    protected List<MessageData> validateCreate(ActionType action,
          Tracer<ExtendedAccessList> entity, ValidationContext context) {
        // Create and update run the same full check, including the logging and uniqueness rules.
        return validateEntry(entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
          Tracer<ExtendedAccessList> entity, ValidationContext context) {
        return validateEntry(entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
          Tracer<ExtendedAccessList> extendedAccessListTracer, ValidationContext context) {
        // Removing an access list has nothing to check, so no violation is ever returned.
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<ExtendedAccessList> entity,
          ConfigEntity target, String relName,
          int traversalDepth, ValidationContext context) {//NOSONAR
        // A change to a referenced object can only affect the flattened networks and ports, so
        // only those two checks run here; logging fields and entry uniqueness are not re-checked.
        List<MessageData> constraintViolations = new ArrayList<>();
        for (Tracer<ExtendedAccessEntry> entry : entity.getList(ExtendedAccessList::getEntries)) {
            validateSourceDestinationNetworks(entry, constraintViolations, context);
            validateSourceDestinationPorts(entry, constraintViolations, context);
        }
        return constraintViolations;
    }

    /**
     * Collects every per-entry violation first and runs the list-wide uniqueness check last,
     * returning them all in one list.
     */
    private List<MessageData> validateEntry(Tracer<ExtendedAccessList> entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        TracerList<ExtendedAccessEntry> extendedAccessListEntryTracer =
              entity.getList(ExtendedAccessList::getEntries);

        extendedAccessListEntryTracer.forEach(extendedAccessEntryTracer -> {
            validateSourceDestinationNetworks(extendedAccessEntryTracer, constraintViolations, context);
            validateSourceDestinationPorts(extendedAccessEntryTracer, constraintViolations, context);
            EnumTracer<LoggingOption> loggingTracer =
                    extendedAccessEntryTracer.getEnum(ExtendedAccessEntry::getLogging);
            EnumTracer<LogLevel> loggingLevelTracer =
                    extendedAccessEntryTracer.getEnum(ExtendedAccessEntry::getLogLevel);
            IntegerTracer intervalTracer =
                    extendedAccessEntryTracer.getInteger(ExtendedAccessEntry::getLogInterval);
            // DEFAULT and DISABLED forbid a log level or interval, while PER_ACCESS_LIST_ENTRY
            // needs both; for example PER_ACCESS_LIST_ENTRY with level null and interval 300 fails
            // the third branch. Any other logging value, or null, is not checked.
            if (loggingTracer.value() == LoggingOption.DEFAULT &&
                    (loggingLevelTracer.value() != null || intervalTracer.value() != null)) {
                addViolation(constraintViolations, "VAL.invalidDefaultLoggingValues", loggingTracer);
            } else if (loggingTracer.value() == LoggingOption.DISABLED &&
                    (loggingLevelTracer.value() != null || intervalTracer.value() != null)) {
                addViolation(constraintViolations, "VAL.invalidDisabledLoggingValues", loggingTracer);
            } else if (loggingTracer.value() == LoggingOption.PER_ACCESS_LIST_ENTRY &&
                    (loggingLevelTracer.value() == null || intervalTracer.value() == null)) {
                addViolation(constraintViolations, "VAL.invalidPerAccessListLoggingValues", loggingTracer);
            }
        });
        // Runs once per list, not per entry, because duplicates only show when entries are
        // compared with each other.
        validateUniqueEntries(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Checks TCP/UDP consistency between an entry's source and destination ports; each rule adds
     * its own message, so one entry can collect several port violations.
     */
    private void validateSourceDestinationPorts(Tracer<ExtendedAccessEntry> entry,
          List<MessageData> constraintViolations, ValidationContext context) {

        // The tracers are kept only to mark where a violation belongs; the checks themselves run
        // on the flattened object lists below.
        TracerList<PortObjectBase> sourcePortObjectsTracer =
              entry.getList(ExtendedAccessEntry::getSourcePorts);
        TracerList<PortObjectBase> destinationPortObjectsTracer =
              entry.getList(ExtendedAccessEntry::getDestinationPorts);
        // Group references are expanded here, so a group holding a UDP member is judged by that
        // member, not by the group.
        List<GenericPortObject> sourcePorts =
              resolveReferencedPorts(entry.getAllEntities(ExtendedAccessEntry::getSourcePorts), context);
        List<GenericPortObject> destinationPorts =
              resolveReferencedPorts(entry.getAllEntities(ExtendedAccessEntry::getDestinationPorts), context);
        // Any non-TCP/UDP source port names are joined into one string; a blank result means every
        // source port passed.
        String invalidSourcePortNames = ValidationUtils.getNonTCPUDPPortsNames(sourcePorts);
        if (StringUtils.isNotBlank(invalidSourcePortNames)) {
            addViolation(constraintViolations, "VAL.acRuleProtocolNotAllowedInSrcPorts",
                  sourcePortObjectsTracer,
                  invalidSourcePortNames);
        }

        // source/destination TCP/UDP types must match if both are present
        // if source ports are of TCP type, destination ports must only contain TCP ports
        if (ValidationUtils
              .isPortTypeInvalid(TCPPortObject.class, sourcePorts, destinationPorts)) {
            addViolation(constraintViolations, "VAL.acRuleSrcTcpPortWithOtherDestPort",
                  sourcePortObjectsTracer);
        }
        // if source ports are UDP, destination ports must be UDP
        if (ValidationUtils
              .isPortTypeInvalid(UDPPortObject.class, sourcePorts, destinationPorts)) {
            addViolation(constraintViolations, "VAL.acRuleSrcUdpPortWithOtherDestPort",
                  sourcePortObjectsTracer);
        }

        // destination protocol objects (TCP or UDP) must match source port type if the source port is present
        String invalidDestPortObjectsNames = ValidationUtils
              .getInvalidDestPortObjectsNames(sourcePorts, destinationPorts);
        if (StringUtils.isNotBlank(invalidDestPortObjectsNames)) {
            addViolation(constraintViolations, "VAL.acRuleDestProtocolNotAllowedWithSrcPort",
                  destinationPortObjectsTracer, invalidDestPortObjectsNames);
        }

        // if dest port is TCP and dest protocol is TCP, it must match
        String invalidPortAndProtocolObjects = ValidationUtils
              .getInvalidPortAndProtocolObjects(TCPPortObject.class, ProtocolType.TCP,
                    destinationPorts);
        if (StringUtils.isNotBlank(invalidPortAndProtocolObjects)) {
            addViolation(constraintViolations, "VAL.acRuleDestTcpProtocolNotAllowedWithTcpDestPort",
                  destinationPortObjectsTracer,
                  invalidPortAndProtocolObjects);
        }

        // if dest port is UDP and dest protocol is UDP, it must match
        invalidPortAndProtocolObjects = ValidationUtils
              .getInvalidPortAndProtocolObjects(UDPPortObject.class, ProtocolType.UDP,
                    destinationPorts);
        if (StringUtils.isNotBlank(invalidPortAndProtocolObjects)) {
            addViolation(constraintViolations, "VAL.acRuleDestUdpProtocolNotAllowedWithUdpDestPort",
                  destinationPortObjectsTracer,
                  invalidPortAndProtocolObjects);

        }
        // dest port TCP/UDP must match source port type if the source port is present
        //if destination ports is a TCP port, source ports must only contain TCP ports
        if (ValidationUtils
              .isPortTypeInvalid(TCPPortObject.class, destinationPorts, sourcePorts)) {
            addViolation(constraintViolations, "VAL.acRuleDestTcpPortWithOtherSrcPort",
                  destinationPortObjectsTracer);
        }
        // if destination ports are UDP, source ports must be UDP
        if (ValidationUtils
              .isPortTypeInvalid(UDPPortObject.class, destinationPorts, sourcePorts)) {
            addViolation(constraintViolations, "VAL.acRuleDestUdpPortWithOtherSrcPort",
                  destinationPortObjectsTracer);
        }

    }

    /**
     * Turns port references into a flat list of port objects. A port object is added as it is, and
     * a port group adds each of its members after resolving it through the context. References of
     * any other type are skipped, and a null or empty input returns an empty list.
     */
    private List<GenericPortObject> resolveReferencedPorts(
          List<EntityTracer<PortObjectBase>> referencedPorts, ValidationContext context) {
        List<GenericPortObject> ports = new ArrayList<>();
        if (referencedPorts == null || referencedPorts.isEmpty()) {
            return ports;
        }
        // resolve port groups, retrieve all port member objects
        referencedPorts.forEach(portBase -> {
            if (portBase.filter(t -> t instanceof GenericPortObject).isPresent()) {
                ports.add((GenericPortObject) portBase.value());
            } else if (portBase.filter(t -> t instanceof PortObjectGroup).isPresent()) {
                PortObjectGroup group = (PortObjectGroup) portBase.value();
                // A group with no member list contributes nothing instead of failing.
                if (group.getPortObjects() != null) {
                    for (GenericPortObject portMember : group.getPortObjects()) {
                        portMember = resolveReferencedEntity(GenericPortObject.class, portMember, context);
                        ports.add(portMember);
                    }
                }
            }
        });
        return ports;
    }

    /**
     * Flattens network references into plain network objects. Groups are passed to ValidationUtils
     * together with the same result list, so their members are appended there. Other reference
     * types are skipped, and a null or empty input gives an empty list.
     */
    private List<NetworkObject> extractNetworkObjects(List<EntityTracer<NetworkObjectBase>> networks,
                                                      ValidationContext context) {
        List<NetworkObject> networkObjectList =  new ArrayList<>();
        if (null == networks || networks.isEmpty()) {
            return networkObjectList;
        }

        networks.forEach(nw->{
            if (NetworkObjectGroup.class.isInstance(nw.value())) {
                ValidationUtils.extractNetworkObjectsFromNestedNetworkGroups(networkObjectList,
                        NetworkObjectGroup.class.cast(nw.value()), context, this);
            } else if (NetworkObject.class.isInstance(nw.value())) {
                NetworkObject networkObject = (NetworkObject) nw.value();
                networkObjectList.add(networkObject);
            }
        });

        return networkObjectList;
    }

    /**
     * Compares source and destination networks of one entry: both sides must be empty or both
     * non-empty, and their IPv4/IPv6 families must be able to match.
     */
    private void validateSourceDestinationNetworks(Tracer<ExtendedAccessEntry> entry,
                                                   List<MessageData> constraintViolations,
                                                   ValidationContext context) {
        TracerList<NetworkObjectBase> sourceNetworkObjectsTracer =
              entry.getList(ExtendedAccessEntry::getSourceNetworks);
        TracerList<NetworkObjectBase> destinationNetworkObjectsTracer =
              entry.getList(ExtendedAccessEntry::getDestinationNetworks);

        List<NetworkObject> sourceNetworkObjects = extractNetworkObjects(
                entry.getAllEntities(ExtendedAccessEntry::getSourceNetworks), context);
        List<NetworkObject> destNetworkObjects = extractNetworkObjects(
                  entry.getAllEntities(ExtendedAccessEntry::getDestinationNetworks), context);


        List<IPAddress> sourceIpAddresses = NetworkObjectUtils.getIpAddresses(sourceNetworkObjects);
        List<IPAddress> destIpAddresses = NetworkObjectUtils.getIpAddresses(destNetworkObjects);


        // Any address that is not IPv6 counts as IPv4, because the IPv4 count is the total minus
        // the IPv6 count.
        long numSrcIpv6 = sourceIpAddresses.stream().filter(IPAddress::isIPV6).count();
        long numSrcIpv4 = sourceIpAddresses.size() - numSrcIpv6;

        long numDestIpv6 = destIpAddresses.stream().filter(IPAddress::isIPV6).count();
        long numDestIpv4 = destIpAddresses.size() - numDestIpv6;


        // Emptiness is judged on the network objects, not on the addresses, so an object that
        // yields no address still counts as present.
        if ( sourceNetworkObjects.isEmpty() && !destNetworkObjects.isEmpty()) {
            addViolation(constraintViolations, "VAL.aceSourceEmptyDestinationIsNot",
                  destinationNetworkObjectsTracer);
        }
        if ( destNetworkObjects.isEmpty() && !sourceNetworkObjects.isEmpty()) {
            addViolation(constraintViolations, "VAL.aceDestinationEmptySourceIsNot",
                  sourceNetworkObjectsTracer);
        }

        // if we have source IP addresses of both ipv4 and ipv6, then there should
        // be destinations of both ipv4 and ipv6
        if (numSrcIpv4 > 0 && numSrcIpv6 > 0) {
            if (numDestIpv4 <= 0 || numDestIpv6 <= 0) {
               addViolation(constraintViolations, "VAL.aceSourceDestinationNoMatchingIPV",
                     destinationNetworkObjectsTracer);
            }
        }
        // if we have destination IP addresses of both ipv4 and ipv6, then there should
        // be source of both ipv4 and ipv6
        if (numDestIpv4 > 0 && numDestIpv6 > 0) {
            if (numSrcIpv4 <= 0 || numSrcIpv6 <= 0) {
                addViolation(constraintViolations, "VAL.aceSourceDestinationNoMatchingIPV",
                      destinationNetworkObjectsTracer);
            }
        }

        // Covers two single-family sides of opposite families, such as only IPv4 sources against
        // only IPv6 destinations. Checked case by case, at most one family violation is added per
        // entry, and an empty side never triggers one.
        if ( (!sourceIpAddresses.isEmpty() && numSrcIpv4 == sourceIpAddresses.size())
                && (!destIpAddresses.isEmpty() && numDestIpv6 == destIpAddresses.size())) {
            addViolation(constraintViolations, "VAL.aceSourceDestinationNoMatchingIPV",
                  destinationNetworkObjectsTracer);
        } else if ((!sourceIpAddresses.isEmpty() && numSrcIpv6 == sourceIpAddresses.size())
                && (!destIpAddresses.isEmpty() && numDestIpv4 == destIpAddresses.size())) {
            addViolation(constraintViolations, "VAL.aceSourceDestinationNoMatchingIPV",
                  destinationNetworkObjectsTracer);
        }
    }

    /**
     * Builds a key from the names in each source network, destination network, source port and
     * destination port combination of every entry. A key already produced by an earlier
     * combination marks the current entry as not unique.
     */
    private void validateUniqueEntries(Tracer<ExtendedAccessList> entity,
          List<MessageData> constraintViolations, ValidationContext context) {
        HashSet<String> stringEntries = new HashSet<>();
        NetworkObject fillerNetworkObject = new NetworkObject();
        fillerNetworkObject.setName("fillerNetworkObject");
        TCPPortObject fillerPortObject = new TCPPortObject();
        fillerPortObject.setName("fillerNetworkPort");

        for (Tracer<ExtendedAccessEntry> entry : entity.getList(ExtendedAccessList::getEntries)) {
            // Copying into a HashSet drops objects that are equal, so repeats inside one entry's
            // own lists don't count as duplicates.
            Set<NetworkObject> sourceNetworkObjects =
                new HashSet<>(extractNetworkObjects(
                    entry.getAllEntities(ExtendedAccessEntry::getSourceNetworks), context));
            if (sourceNetworkObjects.isEmpty()) {
                sourceNetworkObjects.add(fillerNetworkObject);
            }

            Set<NetworkObject> destinationNetworkObjects =
                new HashSet<>(extractNetworkObjects(
                    entry.getAllEntities(ExtendedAccessEntry::getDestinationNetworks), context));
            if (destinationNetworkObjects.isEmpty()) {
                destinationNetworkObjects.add(fillerNetworkObject);
            }
            Set<GenericPortObject> sourcePorts =
                  new HashSet<>(resolveReferencedPorts(entry.getAllEntities(ExtendedAccessEntry::getSourcePorts), context));
            if (sourcePorts.isEmpty()) {
                sourcePorts.add(fillerPortObject);
            }

            Set<GenericPortObject> destinationPorts =
                  new HashSet<>(resolveReferencedPorts(entry.getAllEntities(ExtendedAccessEntry::getDestinationPorts), context));
            if (destinationPorts.isEmpty()) {
                destinationPorts.add(fillerPortObject);
            }

            for (NetworkObject sourceNetwork : sourceNetworkObjects) {
                for (NetworkObject destinationNetwork : destinationNetworkObjects) {
                    for (GenericPortObject sourcePort : sourcePorts) {
                        for (GenericPortObject destinationPort : destinationPorts) {
                            // For example, two entries that both have source A, destination B and
                            // no ports each give "A;B;fillerNetworkPort;fillerNetworkPort", so the
                            // second entry is flagged.
                            String line = String.format("%s;%s;%s;%s",
                                    sourceNetwork.getName(), destinationNetwork.getName(),
                                    sourcePort.getName(), destinationPort.getName());
                            // Every repeated combination adds its own violation, so an entry
                            // overlapping an earlier one in several combinations is reported
                            // several times.
                            if (!stringEntries.add(line)) {
                                addViolation(constraintViolations, "VAL.accessListEntriesNotUnique",
                                      entry);
                            }
                        }
                    }
                }

            }

        }

    }

}
