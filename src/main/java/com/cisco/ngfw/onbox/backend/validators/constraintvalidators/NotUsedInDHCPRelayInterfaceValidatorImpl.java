/*
 * Fails validation when an interface held by the field is also bound to the DHCP relay
 * configuration. isValid accepts one interface graph or a collection of them, gathers their uuids
 * plus a uuid-to-name map, and intersects those uuids with the ones referenced by the relay
 * service's agents and servers, which are read from the repository. Any overlap produces a failure
 * whose text lists each clashing interface by name, or by uuid when the name is empty. The
 * annotation stored by initialize is read later when the message is built, so initialize must run
 * before isValid.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotUsedInDHCPRelayInterface;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.constraintvalidators.NotUsedInDHCPRelayInterfaceValidator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.DHCPRelayAgent;
import com.cisco.ngfw.onbox.models.DHCPRelayServer;
import com.cisco.ngfw.onbox.models.DHCPRelayService;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the constraintAnnotation field set by
 * initialize is not shared between uses.
 */
@Component
@Scope("prototype")
public class NotUsedInDHCPRelayInterfaceValidatorImpl
        extends NgfwConstraintValidator<NotUsedInDHCPRelayInterface, Object> implements NotUsedInDHCPRelayInterfaceValidator {

    private final static Logger LOGGER = LoggerFactory.getLogger(NotUsedInDHCPRelayInterfaceValidatorImpl.class);

    @Autowired
    private ConfigEntityValidationService validationService;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    private NotUsedInDHCPRelayInterface constraintAnnotation;

    private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");

    @Override
    public void initialize(NotUsedInDHCPRelayInterface constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {
        // interfaceList holds the uuids to check, and interfaceName maps each uuid to a display
        // name for the failure message.
        Set<String> interfaceList = new HashSet<>();
        Map<String, String> interfaceName = new HashMap<>();
        // An absent value has no interfaces to clash and passes.
        if (!value.isPresent()) {
            return true;
        }
        if (value.isInstance(InterfaceBase.class)) {
            Graph<InterfaceBase> myintf = value.cast(InterfaceBase.class);
            interfaceList.add(myintf.stringValue(InterfaceBase::getUuid));
            // The name map is keyed by the same uuid added to interfaceList, so the message loop
            // below can look the name up.
            interfaceName.put(myintf.stringValue(InterfaceBase::getUuid), myintf.stringValue(AddressableNetworkInterface::getName));
        } else if (value.isInstance(Collection.class)) {
            // Collect the uuids of all interfaces in the collection
            if (!isValidCollection(value.cast(Collection.class).getCollection(c -> c), context, constraintAnnotation)) {
                // isValidCollection has already recorded the violation, so this only stops further
                // checks.
                return false;
            }
            interfaceList.addAll(getFieldInterfaceUuids(value.cast(Collection.class).getCollection(c -> c), interfaceName
                    , context, constraintAnnotation));
        } else {
            // Any other value type replaces the default message with a fixed template and fails.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotInDHCPRelayInterfaceAnnotation")
                    .addConstraintViolation();
            LOGGER.error("NotUsedInDHCPRelayInterface annotation is being used on an unsupported field. "
                    + "Please correct this.");
            return false;
        }
        // When no uuid was collected, such as for an empty collection, the repository is not
        // queried and the value passes.
        if (interfaceList.size() > 0) {
            Set<String> dhcpRelayIntf = new HashSet<>();
            dhcpRelayIntf.addAll(getAllDHCPRelayInterfaces());
            Sets.SetView<String> commonIntf  = Sets.intersection(dhcpRelayIntf, interfaceList);
            if (!commonIntf.isEmpty()) {
                // Each clashing uuid appends a space and its name or, when the name is empty, the
                // uuid itself; uuids u1 named outside and u2 with no name give " outside u2", with
                // order following hash set iteration.
                String interfaceStr = "";
                for (String intfUuid : commonIntf) {
                    String intfName = interfaceName.get(intfUuid);
                    if (!StringUtils.isEmpty(intfName)) {
                        interfaceStr = interfaceStr.concat(" " + intfName);
                    } else {
                        interfaceStr = interfaceStr.concat(" " + intfUuid);
                    }
                }
                LOGGER.error("NotUsedInDHCPRelayInterface - Found interface(s) used by DHCP Relay:" + interfaceStr);
                // The custom message is added only under the conditions checked in
                // addConstraintAnnotation; otherwise the default violation stays.
                addConstraintAnnotation(interfaceStr, context);
                return false;
            }
        }
        return true;
    }

    private Set<String> getAllDHCPRelayInterfaces() {
        Set<String> dhcpRelayInterfaces = new HashSet<>();
        // The read uses the parameters held by the current validation context.
        ValidationContext validationContext = validationService.getValidationContext();
        EntityList<DHCPRelayService> dhcpRelayEntities = configurationEntityRepository
                .getAll(DHCPRelayService.class, (RepositoryParam) validationContext.getParam());
        if (dhcpRelayEntities.getCount() > 0) {
            // Only the first relay service entity returned is examined.
            DHCPRelayService dhcpRelayService = dhcpRelayEntities.getEntities().iterator().next();
            if (dhcpRelayService.getAgents() != null) {
                for (DHCPRelayAgent relayAgent : dhcpRelayService.getAgents()) {
                    // Every agent and server adds the uuid of its interface; a null agent or
                    // server list is skipped.
                    dhcpRelayInterfaces.add(relayAgent.getIntf().getUuid());
                }
            }
            if (dhcpRelayService.getServers() != null) {
                for (DHCPRelayServer relayServer : dhcpRelayService.getServers()) {
                    dhcpRelayInterfaces.add(relayServer.getIntf().getUuid());
                }
            }
        }
        return dhcpRelayInterfaces;
    }



    /**
     * Keeps only elements that are interfaces, silently dropping others, and fills the caller's
     * interfaceName map as a side effect while returning their uuids.
     */
    private Set<String> getFieldInterfaceUuids (Collection<Graph<Object>> collectionObjects, Map<String, String> interfaceName
            , ConstraintValidatorContext context, NotUsedInDHCPRelayInterface constraintAnnotation) {
        Set<String> uuidList = new HashSet<>();
        Collection<Graph<InterfaceBase>> interfaceSet = collectionObjects.stream().
                filter(i -> i.isInstance(InterfaceBase.class)).map(i -> i.cast(InterfaceBase.class)).
                collect(Collectors.toList());
        interfaceSet.stream().forEach(ib -> {
            uuidList.add(ib.stringValue(InterfaceBase::getUuid));
            interfaceName.put(ib.stringValue(InterfaceBase::getUuid),
                    ib.stringValue(AddressableNetworkInterface::getName));
        });
        return uuidList;
    }

    private boolean isValidCollection(Collection<Graph<Object>> collectionObjects, ConstraintValidatorContext context
            , NotUsedInDHCPRelayInterface constraintAnnotation) {
        // Only the first element's type is checked; an empty collection passes, and later
        // non-interface elements are dropped by getFieldInterfaceUuids.
        if (collectionObjects.stream().findFirst().filter(o -> !o.isInstance(InterfaceBase.class)).isPresent()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotInDHCPRelayInterfaceAnnotation")
                    .addConstraintViolation();
            LOGGER.error("NotUsedInDHCPRelayInterface annotation is being used on an unsupported field. "
                    + "Please correct this.");
            return false;
        }
        return true;
    }

    /**
     * The message is replaced only when the annotation keeps the message
     * "VAL.dhcpRelayMemberInterface" and dependingObjectName is not blank; with
     * dependingObjectName X and interfaceStr " outside" the template becomes
     * "VAL.memberInterfaceCannotBeUsed|X| outside".
     */
    private void addConstraintAnnotation(String interfaceStr, ConstraintValidatorContext context) {
        // Replace the default message with one naming the depending object and the interfaces in use
        if (constraintAnnotation.message().equals("VAL.dhcpRelayMemberInterface") &&
                StringUtils.isNotBlank(constraintAnnotation.dependingObjectName())) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.memberInterfaceCannotBeUsed" +
                    "|" + constraintAnnotation.dependingObjectName() + "|" + interfaceStr).addConstraintViolation();
        }
    }
}
