/*
 * Validates a standard access list on create, update and dependent change, all with the same full
 * check; deleting raises nothing. Each entry's network references are flattened through
 * ValidationUtils into network objects, which must have the HOST or NETWORK subtype and must not
 * resolve to an IPv6 address. A final pass across all entries rejects any network object that
 * appears in more than one entry. Violations for each entry are attached to that entry's tracer,
 * not to the individual network reference.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.acl.StandardAccessEntry;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("StandardAccessListValidator")
public class StandardAccessListValidator extends SmartCLIEntityValidator<StandardAccessList> {


    @Override
    protected List<MessageData> validateCreate(ActionType actionType,
          Tracer<StandardAccessList> standardAccessListTracer, ValidationContext context) {
        return validate(standardAccessListTracer, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
          Tracer<StandardAccessList> standardAccessListTracer, ValidationContext context) {
        return validate(standardAccessListTracer, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
          Tracer<StandardAccessList> standardAccessListTracer, ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<StandardAccessList> standardAccessListTracer,
          ConfigEntity target, String relName,
          int traversalDepth, ValidationContext context) {//NOSONAR
        // Unlike delete, a change to a referenced network runs every rule again, because a changed
        // object can alter its subtype, address family or group membership.
        return validate(standardAccessListTracer, context);
    }

    private List<MessageData> validate(Tracer<StandardAccessList> standardAccessListTracer,
                                       ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        for (Tracer<StandardAccessEntry> stdAccessTracer : standardAccessListTracer.getList(StandardAccessList::getEntries)) {
            List<EntityTracer<NetworkObjectBase>> entityTracers = stdAccessTracer.getAllEntities(StandardAccessEntry::getNetworks);
            // Unwrapping the tracers leaves plain values, so later violations can only point at
            // the entry, not at a single reference.
            List<NetworkObjectBase> entities = entityTracers.stream().map(EntityTracer::value).collect(Collectors.toList());

            validateNetworks(violations, stdAccessTracer, entities, context);
        }

        // Uniqueness is appended after all per-entry violations, because it compares entries with
        // each other.
        violations.addAll(validateUniqueEntries(standardAccessListTracer, context));

        return violations;
    }

    private List<NetworkObject> extractNetworkObjects(List<NetworkObjectBase> entities, ValidationContext context){
       return ValidationUtils.extractNetworkObjects(entities, context, this);
    }


    private void checkNetworkObjectSubType(List<MessageData> violations,
                                                  Tracer<StandardAccessEntry> standardAccessEntryTracer,
                                                  List<NetworkObject> networks)
    {
        // Any object whose subtype is neither HOST nor NETWORK, including a null subtype, is
        // listed; for example two such objects named a and b give "a, b".
        String unsupportedNetworkNames = networks.stream()
                .filter(netObj -> (netObj.getSubType() != NetworkObjectType.HOST &&
                                   netObj.getSubType() != NetworkObjectType.NETWORK ))
                .map(NetworkObjectBase::getName)
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotBlank(unsupportedNetworkNames)) {
            addViolation(violations, "VAL.acRuleNetworkObjectSubtypesNotSupported",
                  standardAccessEntryTracer, unsupportedNetworkNames);
        }

    }



    private void validateNetworks(List<MessageData> violations,
                                           Tracer<StandardAccessEntry> standardAccessEntryTracer,
                                           List<NetworkObjectBase> networks,
                                           ValidationContext context)
    {
        List<NetworkObject> networkObjects = extractNetworkObjects(networks, context);

        // check sub-types restrictions
        checkNetworkObjectSubType(violations, standardAccessEntryTracer, networkObjects);

        // check IPv6 restrictions
        String networkIPv6Names = networkObjects.stream()
                .filter(netObj -> Optional.ofNullable(NetworkObjectUtils.getIPAddress(netObj))
                                          .filter(IPAddress::isIPV6)
                                          .isPresent())
                .map(NetworkObjectBase::getName)
                .collect(Collectors.joining(", "));
        if (StringUtils.isNotBlank(networkIPv6Names)) {
            addViolation(violations, "VAL.onlyIPv4NetworksAllowed",
                  standardAccessEntryTracer, networkIPv6Names);
        }

    }
    private List<MessageData> validateUniqueEntries(Tracer<StandardAccessList> entity,  ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // This set spans every entry; the per-entry HashSet below removes repeats within one entry
        // first, so only repeats across entries are reported.
        Set<NetworkObject> aclNetworkSet = new HashSet<>();

        for (Tracer<StandardAccessEntry> entry : entity.getList(StandardAccessList::getEntries)) {
            Set<NetworkObject> networkObjects = new HashSet<>(extractNetworkObjects(entry.getAllEntities(
                  StandardAccessEntry::getNetworks).stream().map(EntityTracer::value).collect(Collectors.toList()), context));
            for (NetworkObject networkObject : networkObjects) {
                // Example: entry 1 with {A, B} and entry 2 with {B, C} give exactly one violation,
                // attached to entry 2 for B.
                if (!aclNetworkSet.add(networkObject)) {
                    addViolation(constraintViolations, "VAL.standardAccessListNetworksNotUnique", entry);
                }
            }
        }

        return constraintViolations;
    }

}
