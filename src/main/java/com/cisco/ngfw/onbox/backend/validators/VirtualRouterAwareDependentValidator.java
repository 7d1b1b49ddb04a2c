/*
 * Checks what a change to a virtual router does to entities bound to its interfaces.
 * notifyDependents gathers the router's interfaces from the given model and its stored copy. For
 * each interface it looks up the entities that reference it, keeps those of the router-aware
 * classes, and hands each one to its own validator through validateDependent. Messages from all
 * interfaces go into one list, and the interface validator's overlapping-subnet check runs for an
 * interface only while that list is still empty.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VirtualRouterAwareDependentValidator {

    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    PhysicalInterfaceValidator interfaceValidator;

    private static Logger logger = LoggerFactory.getLogger(VirtualRouterAwareDependentValidator.class);

    /**
     * Classes whose instances are passed to their validators; matching uses the exact runtime
     * class, so a subclass of a listed class is not picked up.
     */
    private List<Class<? extends ConfigEntity>> vrfAwareEntityList = new ArrayList<>();
    /**
     * Classes skipped when the action is a delete. Every class in the first list except
     * StaticRouteEntry is here, so deleting a router runs the dependent checks of static routes
     * only.
     */
    private List<Class<? extends ConfigEntity>> vrfDeletionExcludeList = new ArrayList<>();

    public VirtualRouterAwareDependentValidator() {
        vrfAwareEntityList.add(StaticRouteEntry.class);
        vrfAwareEntityList.add(OSPF.class);
        vrfAwareEntityList.add(OSPFInterfaceSettings.class);
        vrfAwareEntityList.add(SyslogServer.class);
        vrfAwareEntityList.add(RaVpn.class);
        vrfAwareEntityList.add(DataDNSSettings.class);
        vrfAwareEntityList.add(SToSConnectionProfile.class);
        vrfAwareEntityList.add(ECMPZone.class);

        //These are the list of entities that can tie themselves to a Virtual Router
        // but deletion of a VRF should not be prevented because of dependencies.
        vrfDeletionExcludeList.add(OSPF.class);
        vrfDeletionExcludeList.add(OSPFInterfaceSettings.class);
        vrfDeletionExcludeList.add(ECMPZone.class);
        vrfDeletionExcludeList.add(SyslogServer.class);
        vrfDeletionExcludeList.add(DataDNSSettings.class);
        vrfDeletionExcludeList.add(RaVpn.class);
        vrfDeletionExcludeList.add(SToSConnectionProfile.class);
    }


    @Transactional(readOnly = true)
    public List<MessageData> notifyDependents(final VirtualRouter virtualRouter, final int traversalDepth, ValidationContext context) {

        ArrayList<MessageData> violations = new ArrayList<>(1);
        // The list is shared across interfaces, so once one interface yields a message the subnet
        // overlap check is skipped for every interface after it.
        getImpactedInterfaces(virtualRouter, context).forEach(intf -> {
            violations.addAll(notifyInterfaceDependents(intf, virtualRouter, traversalDepth, context));
            if (violations.isEmpty()) {
                interfaceValidator.validateOverlappingSubnet(violations, context, intf);
            }
        });

        return violations;
    }

    //The interfaces of the virtual router may have changed on edit, so the interfaces stored in the DB
    //are added to those of the given model to evaluate the impact properly.
    private SortedSet<AddressableNetworkInterface> getImpactedInterfaces(VirtualRouter virtualRouter, ValidationContext context) {
        // A TreeSet keeps an interface present in both the model and the stored router only once,
        // as judged by the interfaces' ordering.
        SortedSet<AddressableNetworkInterface> interfaces = new TreeSet<>(virtualRouter.getInterfaces());
        // A router without a UUID has no stored copy to merge; one fixed UUID is also left out of
        // the lookup, so for it only the model's interfaces count.
        if (virtualRouter.getUuid() != null && !StringUtils.equals(virtualRouter.getUuid(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
            VirtualRouter vrfFromDB = context.getObjectByUuidFromDb(VirtualRouter.class, virtualRouter.getUuid(), context.getParam());
            // If no stored router is found, only the model's interfaces are used.
            if (Objects.nonNull(vrfFromDB)) {
                interfaces.addAll(vrfFromDB.getInterfaces());
            }
        }
        return interfaces;
    }

    private List<MessageData> notifyInterfaceDependents(final AddressableNetworkInterface intf,
                                                                  final VirtualRouter virtualRouter,
                                                                  final int traversalDepth,
                                                                  ValidationContext context) {
        ArrayList<MessageData> violations = new ArrayList<>(1);
        // The result maps each relation type to the entities that point at this interface by that
        // relation; the type is passed on to the dependent's validator.
        Map<String, List<IdEntity>> resultMap = entityRepository.getIncomingEntities(ConfigEntity.class, intf.getUuid(), context.getParam());
        if (null != resultMap && !resultMap.isEmpty()) {
            //Iterate through each relation mapping
            for (String relType : resultMap.keySet()) {
                List<ConfigEntity> dependentList = resultMap.get(relType).stream()
                        .filter(configEntity -> vrfAwareEntityList.contains(configEntity.getClass()))
                        .map(ConfigEntity.class::cast)
                        .collect(Collectors.toList());

                for (ConfigEntity dependent : dependentList) {
                    if (context.getAction().equals(ActionType.DEL) && vrfDeletionExcludeList.contains(dependent.getClass())) {
                        //During delete remove the Excluded list from validations as their impact should not be evaluated.
                        continue;
                    }

                    // The validator is chosen by the dependent's class; a dependent with no
                    // validator only produces a debug log entry and adds no message.
                    ConfigEntityValidator validator = (ConfigEntityValidator) context.getNGFWValidatorFactory().validatorFor(dependent.getClass());
                    if (null != validator) {
                        // The dependent is fetched again through the context by class and UUID, so
                        // the validator works on the context's copy rather than the one from the
                        // relation lookup.
                        ConfigEntity resolvedDependent = (ConfigEntity) context.getObjectByUuid(dependent.getClass(), dependent.getUuid(), context.getParam());
                        // The router given is the model being validated, not the stored one, and
                        // traversalDepth is passed on unchanged.
                        List<MessageData> valResult = validator.validateDependent(resolvedDependent, virtualRouter, relType, traversalDepth, context);
                        if (null != valResult && 0 < valResult.size()) {
                            violations.addAll(valResult);
                        }
                    } else {
                        logger.debug("Could not find custom validator for:" + intf.getClass().getSimpleName());
                    }
                }
            }
            return violations;
        }
        return violations;
    }

}
