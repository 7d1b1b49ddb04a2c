/*
 * Validates object NAT rules along two paths. validateDependentChange reacts to a change in a
 * referenced entity. It picks port, network or subnet checks by the relationship name, or runs all
 * of them when the name is null or blank. checkAllRuleFields overrides the base validator's field
 * check: it checks the rule's own fields, then calls the superclass. Referenced objects are
 * resolved through the ValidationContext, and every check appends MessageData to one shared
 * violation list. The duplicate-original-network check also asks the repository for every entity
 * that points at the rule's original network.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NatRuleBase.NatType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ObjectNatRule;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/********************************************************************************
 * Validator rules for {@link ObjectNatRule} entity
 */

@Component
public class ObjectNatRuleValidator extends NatRuleBaseValidator<ObjectNatRule> {

    /**
     * Used only by checkUniqueOriginalNetwork, first to find the node ids of entities that
     * reference the original network and then to load those entities.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public ObjectNatRuleValidator(CommonRules commonRules,
            ConfigurationEntityRepository configurationEntityRepository) {
        super(commonRules);
        this.configurationEntityRepository = configurationEntityRepository;
    }

    private static Logger logger = LoggerFactory.getLogger(ObjectNatRuleValidator.class);

    /**
     * Relationship names compared with relName in validateDependentChange; each name selects which
     * checks run after a dependent change.
     */
    private static final String DESTINATION_PORT = "DESTINATION_PORT";
    private static final String TRANSLATED_PORT = "TRANSLATED_PORT";
    private static final String ORIGINAL_NETWORK = "ORIGINAL_NETWORK";
    private static final String TRANSLATED_NETWORK = "TRANSLATED_NETWORK";
    private static final String DESTINATION_INTERFACE = "DESTINATION_INTERFACE";

    @Override
    public List<MessageData> validateDependentChange(ObjectNatRule entity,
            ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {

        // The base class violations form the list that every check below appends to and that is
        // returned at the end.
        List<MessageData> constraintViolations = super.validateDependentChange(entity, target, relName, traversalDepth, context);

        // A port relationship never matches the network branch or the blank-name branch below, so
        // only the port checks run for it.
        if (DESTINATION_PORT.equals(relName) || TRANSLATED_PORT.equals(relName)) {
            validatePortReferences(entity, context, constraintViolations);
        }

        if (ORIGINAL_NETWORK.equals(relName) || TRANSLATED_NETWORK.equals(relName) ||
                DESTINATION_INTERFACE.equals(relName)) {
            // A network or destination-interface change rechecks address versions; only a
            // translated-network change also rechecks the dynamic-rule subnet restriction.
            validateIpAddressVersion(entity, context, constraintViolations);
            if (TRANSLATED_NETWORK.equals(relName)) {
                validateTranslatedNetworkSubnet(entity, context, constraintViolations);
            }
        } else if (relName == null || relName.trim().isEmpty()) {
            // A null or blank relation name runs all three checks; any other name not listed above
            // runs none of them.
            validatePortReferences(entity, context, constraintViolations);
            validateTranslatedNetworkSubnet(entity, context, constraintViolations);
            validateIpAddressVersion(entity, context, constraintViolations);
        }
        return constraintViolations;
    }

    /**
     * Expands the original and translated networks into network objects and fills uuid-keyed
     * address and mask maps from both. It then checks only the translated addresses: mixed IPv4
     * and IPv6 are flagged, and any IPv6 requires IPv6 on the destination interface. The resulting
     * lists and maps are passed to validateIpAddresssMapping as an AUTO_ADDRESS check.
     */
    private void validateIpAddressVersion(ObjectNatRule objectNatRule, ValidationContext context,
            List<MessageData> constraintViolations) {
        NetworkObject origNw = objectNatRule.getOriginalNetwork();
        NetworkObjectBase transNw = objectNatRule.getTranslatedNetwork();

        Map<String, IPAddress> nwUuidtoIpAddrMap = new HashMap<>();
        Map<String, IPMask> nwUuidToIpMaskMap = new HashMap<>();

        // extractNetworkObjects turns the reference into a list of network objects; the same
        // expansion is applied to the translated network next.
        List<NetworkObject> origNwObjs = extractNetworkObjects(origNw, context);
        populateAddressMaps(origNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        List<NetworkObject> mappedNwObjs = extractNetworkObjects(transNw, context);
        populateAddressMaps(mappedNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap);

        // Sized for the translated objects; addToIpAddresses looks up each object's address in the
        // map filled above.
        List<IPAddress> mappedIpAddrs = new ArrayList<>(mappedNwObjs.size());
        addToIpAddresses(mappedIpAddrs, mappedNwObjs, nwUuidtoIpAddrMap);

        // Ensures the mixed-version message is added at most once, even though two different
        // conditions below can raise it.
        boolean mixedIpVersionFound = false;
        if (hasMixedIpv4AndIpv6(mappedIpAddrs)) {
            MessageData violationData = new MessageData("VAL.objectNatTransNetworkHasIpv6AndIpv4Addresses",
                    objectNatRule);
            constraintViolations.add(violationData);
            mixedIpVersionFound = true;
        }
        if (countIpv6Addresses(mappedIpAddrs) > 0) {
            // the destination interface must have ipv6 enabled when the translated network has ipv6 addresses
            if (objectNatRule.getDestinationInterface() != null) {
                InterfaceBase destIntf = resolveReferencedEntity(InterfaceBase.class,
                        objectNatRule.getDestinationInterface(), context);
                // A missing IPv6 configuration counts as disabled, the same as an explicit false.
                boolean ipv6Enabled = (destIntf.getIpv6() != null && destIntf.getIpv6().isEnabled());
                if (!ipv6Enabled) {
                    MessageData violationData = new MessageData("VAL.objectNatDestIntfIpv6DisabledWithIpv6InTransNetwork",
                            objectNatRule, destIntf.getName());
                    constraintViolations.add(violationData);
                }
            }
            // With IPv6 in the translated network and the interface also part of that network, the
            // same mixed-version message is used, unless it was already reported above.
            if (!mixedIpVersionFound && isTrue(objectNatRule.getInterfaceInTranslatedNetwork())) {
                MessageData violationData = new MessageData(
                        "VAL.objectNatTransNetworkHasIpv6AndIpv4Addresses", objectNatRule);
                constraintViolations.add(violationData);
                mixedIpVersionFound = true;
            }
        }
        // Runs whatever the checks above found, using maps that hold both original and translated
        // objects.
        validateIpAddresssMapping(objectNatRule, context, constraintViolations, objectNatRule.getNatType(), origNwObjs,
                mappedNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap, AddressFieldType.AUTO_ADDRESS);
    }

    /**
     * Only non-static rules are checked. Every translated network object of subtype NETWORK is
     * collected by name into one comma-separated list, and that list becomes one violation. For
     * example, subnets netA and netB give "netA, netB".
     */
    private void validateTranslatedNetworkSubnet(ObjectNatRule objectNatRule, ValidationContext context,
            List<MessageData> constraintViolations) {
        NetworkObjectBase transNw = objectNatRule.getTranslatedNetwork();

        if (transNw == null || objectNatRule.getNatType() == NatType.STATIC) {
            // translatedNetwork is null or rule is STATIC, nothing to do
            return;
        }

        List<NetworkObject> networkObjects = extractNetworkObjects(transNw, context);
        // An empty builder means no name has been added yet, which decides whether a ", "
        // separator is needed.
        StringBuilder sb = new StringBuilder("");
        for (NetworkObject nw : networkObjects) {
            if (nw.getSubType() == NetworkObjectType.NETWORK) {
                if (sb.length() == 0) {
                    sb.append(nw.getName());
                } else {
                    sb.append(", ").append(nw.getName());
                }
            }
        }

        // One message names all offending subnets rather than one message per object.
        if (sb.length() > 0) {
            MessageData violationData = new MessageData(
                    "VAL.objectNatSubnetNotAllowedInDynamicRuleTransNet", objectNatRule, sb.toString());
            constraintViolations.add(violationData);
        }
    }

    //Port matching is required only for TCP and UDP protocols
    private void validatePortReferences(ObjectNatRule objectNatRule, ValidationContext context,
            List<MessageData> constraintViolations) {

        // Both ports are resolved through the context; either may be null, which is handled after
        // the shared check.
        GenericPortObject origPort = resolveReferencedEntity(GenericPortObject.class,
                objectNatRule.getOriginalPort(), context);
        GenericPortObject transPort = resolveReferencedEntity(GenericPortObject.class,
                objectNatRule.getTranslatedPort(), context);

        // The overloaded base check runs before the null test below, so it also sees absent ports.
        validatePortReferences(objectNatRule, origPort, transPort, context, constraintViolations);

        if (origPort == null || transPort == null) {
            return;
        } else {
            // The range check runs only when both ports are TCP or both are UDP; a mixed pair
            // skips it. For example, TCP "80-90" mapped to TCP "8080" adds
            // natPortRangeNotSupported.
            if (origPort instanceof TCPPortObject && transPort instanceof TCPPortObject) {
                String origVal = ((TCPPortObject) origPort).getPort();
                String transVal = ((TCPPortObject) transPort).getPort();
                if (isPortRange(origVal) || isPortRange(transVal)) {
                    MessageData violationData = new MessageData("VAL.natPortRangeNotSupported", objectNatRule);
                    constraintViolations.add(violationData);
                }

            } else if (origPort instanceof UDPPortObject && transPort instanceof UDPPortObject) {
                String origVal = ((UDPPortObject) origPort).getPort();
                String transVal = ((UDPPortObject) transPort).getPort();
                if (isPortRange(origVal) || isPortRange(transVal)) {
                    MessageData violationData = new MessageData("VAL.natPortRangeNotSupported", objectNatRule);
                    constraintViolations.add(violationData);
                }
            }
        }
    }


    /**
     * The four object-NAT checks run in this order, then the base checks. Each one appends on its
     * own, so one rule can collect several messages.
     */
    @Override
    protected void checkAllRuleFields(ObjectNatRule natRule,
            ValidationContext context, List<MessageData> constraintViolations) {

        checkUniqueOriginalNetwork(natRule, context, constraintViolations);
        checkPortFieldsAndFlags(natRule, context, constraintViolations);
        checkFieldInterfaceInTranslatedNetwork(natRule, context, constraintViolations);
        checkFieldRouteLookup(natRule, context, constraintViolations);
        super.checkAllRuleFields(natRule, context, constraintViolations);
    }

    /**
     * Requires an original network, then looks for other object NAT rules with the same original
     * network. The path goes from the network's node id, to the repository's incoming-relationship
     * sources, to loading those ids, to resolving each entity through the context. A match is an
     * ObjectNatRule with another uuid, not pending deletion, whose resolved original network has
     * the same uuid.
     */
    private void checkUniqueOriginalNetwork(ObjectNatRule natRule, ValidationContext context,
            List<MessageData> constraintViolations) {
        //original network is required
        if(natRule.getOriginalNetwork() == null) {
            MessageData violationData = new MessageData("VAL.objectNatOrigNetworkIsNull",
                    natRule);
            constraintViolations.add(violationData);
            return;
        }

        // Repository queries run under the user name taken from the validation context.
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
        NetworkObject origNetwork = resolveReferencedEntity(NetworkObject.class,
                natRule.getOriginalNetwork(), context);
        Long origNetworkNodeId = origNetwork.getNodeId();
        //Get the list of entities which are connected to this Network object
        Iterable<Long> srcEntityIdsRes = configurationEntityRepository
                .getIncomingRelationshipsSourcesForTarget(
                ConfigEntity.class, origNetworkNodeId, param);

        // The Iterable of ids is copied into a List so it can be passed to getObjsByIds.
        List<Long> srcEntityIds = new ArrayList<>();
        for (Long id : srcEntityIdsRes) {
            srcEntityIds.add(id);
        }

        List<ObjectNatRule> dupRulesInDb = new ArrayList<>(1);
        Iterable<ConfigEntity> srcEntities = configurationEntityRepository.getObjsByIds(ConfigEntity.class,
                srcEntityIds, param);
        for(ConfigEntity srcEntity: srcEntities) {
            // Resolving through the context replaces the stored entity with the context's version,
            // which can be null and is checked next.
            srcEntity = resolveReferencedEntity(ConfigEntity.class, srcEntity, context);
            //Skip entities which are null, not ObjectNatRule, and with same uuid as natRule
            if (srcEntity != null && srcEntity instanceof ObjectNatRule
                    && !srcEntity.getUuid().equals(natRule.getUuid())) {
                // A rule counts unless its predecessor action is DEL or DEL_CONTAINED, so a rule
                // being removed does not block another rule that uses the same network.
                if (srcEntity.getPredecessor() == null ||
                        (srcEntity.getPredecessor().getAction() != ActionType.DEL && srcEntity.getPredecessor().getAction() != ActionType.DEL_CONTAINED)) {
                    //The entity is an ObjectNatRule with a different uuid, and this rule
                    //is not scheduled to be deleted
                    ObjectNatRule thisRule = (ObjectNatRule) srcEntity;

                    NetworkObject thisOrigNetwork = resolveReferencedEntity(NetworkObject.class,
                            thisRule.getOriginalNetwork(), context);
                    // Uuids of the resolved objects are compared, not the reference objects.
                    if (origNetwork.getUuid().equals(thisOrigNetwork.getUuid())) {
                        dupRulesInDb.add(thisRule);
                    }
                }
            }
        }

        // More than one existing duplicate is only logged; it still produces a single violation
        // below.
        if (dupRulesInDb.size() > 1) {
            logger.error("Numer of ObjectNatRule in DB with same originalNetwork {}: {}",
                    origNetwork.getName(), dupRulesInDb.size());
        }
        if (dupRulesInDb.size() > 0) {
            MessageData violationData = new MessageData("VAL.objectNatDupRuleWithSameOrigNetwork",
                    natRule);
            constraintViolations.add(violationData);
        }

        return;
    }

    /**
     * If either port is set, a DYNAMIC type and DNS rewrite are each reported, so both messages
     * can appear together.
     */
    private void checkPortFieldsAndFlags(ObjectNatRule natRule, ValidationContext context,
            List<MessageData> constraintViolations) {

        if(natRule.getOriginalPort() != null || natRule.getTranslatedPort() != null){
            //If NatType is DYNAMIC, port object is not allowed
            if (natRule.getNatType() == NatType.DYNAMIC) {
                MessageData violationData = new MessageData("VAL.objectNatPortNotAllowedWithDynamicRule",
                        natRule);
                constraintViolations.add(violationData);
            }
            //If DNS rewrite is enabled, port object is not allowed
            if (isTrue(natRule.getDns())) {
                MessageData violationData = new MessageData("VAL.objectNatPortNotAllowedWithDnsEnabled",
                        natRule);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * If interfaceInTranslatedNetwork is true, a destination interface is required; if it is
     * false, a translated network is required. A static rule may not have both the flag and a
     * translated network. For example, a static rule with the flag true, translated network X and
     * an interface gets only the third message.
     */
    private void checkFieldInterfaceInTranslatedNetwork(ObjectNatRule natRule, ValidationContext context,
            List<MessageData> constraintViolations) {

        if (isTrue(natRule.getInterfaceInTranslatedNetwork()) &&
            natRule.getDestinationInterface() == null) {
            //InterfaceInTranslatedNetwork is set to true, so interface needs to be specified
            MessageData violationData = new MessageData("VAL.objectNatDestIntfIsNullWithIntfInTransNetwork",
                    natRule);
            constraintViolations.add(violationData);
        }

        if (!isTrue(natRule.getInterfaceInTranslatedNetwork()) && natRule.getTranslatedNetwork() == null) {
            MessageData violationData = new MessageData("VAL.objectNatTransNetIsNullAndIntfInTransNetIsFalse",
                    natRule);
            constraintViolations.add(violationData);
        }

        if (natRule.getNatType() == NatType.STATIC) {
            if (isTrue(natRule.getInterfaceInTranslatedNetwork()) && natRule.getTranslatedNetwork() != null) {
                MessageData violationData = new MessageData(
                        "VAL.objectNatStaticTransNetNotNullAndIntfInTransNetIsTrue", natRule);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Runs only when routeLookup is true. Any non-static rule gets one message and stops there. A
     * static rule needs both interfaces, the interface flag off, and the same original and
     * translated network.
     */
    private void checkFieldRouteLookup(ObjectNatRule natRule, ValidationContext context,
            List<MessageData> constraintViolations) {

        if (!isTrue(natRule.getRouteLookup())) {
            return;
        }
        if (natRule.getNatType() != NatType.STATIC) {
            // Dynamic rule does not support route lookup
            MessageData violationData = new MessageData("VAL.natDynamicRuleNotSupportRouteLookup",
                    natRule);
            constraintViolations.add(violationData);
            // Dynamic Rule, nothing more to test
            return;
        }
        if (natRule.getSourceInterface() == null || natRule.getDestinationInterface() == null) {
            // Route Lookup set, but no interface selected
            MessageData violationData = new MessageData(
                    "VAL.objectNatNoInterfaceSelectedWithRouteLookup", natRule);
            constraintViolations.add(violationData);
        }
        if (isTrue(natRule.getInterfaceInTranslatedNetwork())) {
            MessageData violationData = new MessageData(
                    "VAL.objectNatRouteLookupAndIntfInTransNet", natRule);
            constraintViolations.add(violationData);
        }
        // Starts true, so a rule with neither network set counts as identical.
        boolean networkIdentical = true;

        // Since && binds tighter than ||, this is true when exactly one network is null; when both
        // are null the else branch is skipped and the value stays true.
        if (natRule.getOriginalNetwork() == null && natRule.getTranslatedNetwork() != null
                || natRule.getOriginalNetwork() != null && natRule.getTranslatedNetwork() == null) {
            networkIdentical = false;
        } else if (natRule.getOriginalNetwork() != null) {
            NetworkObjectBase origNetwork = resolveReferencedEntity(NetworkObjectBase.class,
                    natRule.getOriginalNetwork(), context);
            NetworkObjectBase transNetwork = resolveReferencedEntity(NetworkObjectBase.class,
                    natRule.getTranslatedNetwork(), context);
            // Uuids of the resolved network objects are compared, so two different objects with
            // the same address still count as a mismatch.
            if (!origNetwork.getUuid().equals(transNetwork.getUuid())) {
                networkIdentical = false;
            }
        }
        if (!networkIdentical) {
            // If route lookup is enabled, original and translated networks need to be identical
            MessageData violationData = new MessageData(
                    "VAL.objectNatRouteLookupNetworksMismatch", natRule);
            constraintViolations.add(violationData);
        }
    }
}
