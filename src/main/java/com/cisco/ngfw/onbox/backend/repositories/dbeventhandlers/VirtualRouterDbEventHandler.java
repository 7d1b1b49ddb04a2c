/*
 * Keeps each virtual router (VRF) linked to a static route container on write, and fills in the
 * Global VRF's interfaces on read. Before a create, a non-Global VRF is tied to a container named
 * after it, which is either found or created. Before an edit, the stored container UUID is copied
 * back onto the incoming entity. After a single or full read, a Global VRF among the results is
 * given every routable interface that no other VRF lists, replacing the interfaces it was read
 * with.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DB Event Handlers for Virtual Router Entity.
 */
@Component
public class VirtualRouterDbEventHandler implements ConfigEntityDbEventHandler<VirtualRouter> {
    /**
     * Used for the container lookup and creation, the stored VRF on edit, and the interface list
     * on read.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    private EntityRepository entityRepository;

    @Override
    public void beforeDbWriteEvent(VirtualRouter entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // only applies to non predefined VRF
        if ("Global".equals(entity.getName())) {
            return;
        }

        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();

        if (dbEventType == DbEventParams.DbEventType.CREATE) {
            // For a VRF named "vrf1" the container is "vrf1-SRC"; a container that already has
            // that name is reused instead of a second one being created.
            String srContainerName = entity.getName() + "-SRC";
            //fetch the exiting StaticRouteContainer
            StaticRouteEntryContainer srContainer = configurationEntityRepository.getObjectByName(StaticRouteEntryContainer.class, srContainerName, repositoryParam);
            if ( Objects.isNull(srContainer)) {
                srContainer = new StaticRouteEntryContainer();
                srContainer.setName(srContainerName);

                //create staticRouteContainer for adding static routes later
                StaticRouteEntryContainer newStaticRouteContainer = configurationEntityRepository.create(StaticRouteEntryContainer.class, srContainer, repositoryParam);
                srContainer = newStaticRouteContainer;
            }
            // srContainer is now the stored container, whether it was found or just created.
            entity.setStaticRouteContainerUuid(srContainer.getUuid());
        } else if (dbEventType == DbEventParams.DbEventType.EDIT) {
            // Loads the stored version with one reference level and copies its container UUID onto
            // the incoming entity, so the link set at create time is kept whatever the edit
            // carried.
            VirtualRouter originalVRF = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, entity.getUuid(), repositoryParam.numRefLevels(1));
            entity.setStaticRouteContainerUuid(originalVRF.getStaticRouteContainerUuid());
        }

    }

    @Override
    public void afterDbReadEvent(Collection<VirtualRouter> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        VirtualRouter globalVRF = null;
        // Only single and full reads fill in the Global VRF; other event types leave the entities
        // untouched.
        if ((dbEventType == DbEventParams.DbEventType.READ_SINGLE) || (dbEventType == DbEventParams.DbEventType.READ_ALL)) {
             globalVRF = filterGlobalVRF(entities);
        }

        if (globalVRF != null) {
            // VRFs are listed with internal parameters, while interfaces are read with the
            // caller's parameters.
            EntityList<VirtualRouter> allVRFEntities = entityRepository.getAll(VirtualRouter.class, RepositoryParam.internal());
            Collection<AddressableNetworkInterface> allAddressableIntfSet = configurationEntityRepository
                    .getAll(AddressableNetworkInterface.class, repositoryParam).getEntities();
            // A TreeSet without a comparator orders by natural ordering, so the interface objects
            // must be mutually comparable or add throws ClassCastException.
            SortedSet<AddressableNetworkInterface> globalVRFIntfs = new TreeSet<>();

            // Example: a routed interface listed by no user VRF is kept; the same interface listed
            // by VRF "red" is dropped, as is any interface in a non-routed mode.
            allAddressableIntfSet.stream()
                    .filter(intf -> isRoutableInterface(intf))
                    .filter(intf -> !isReferencedByUserVRF(allVRFEntities, intf))
                    .forEach(globalVRFIntfs::add);
            // The Global VRF is one of the read entities, so the caller sees the new set.
            globalVRF.setInterfaces(globalVRFIntfs);
        }
    }

    /**
     * Rebuilds every user VRF's UUID set on each call, so the work grows as interfaces times VRFs;
     * a null list means no VRF claims the interface.
     */
    private boolean isReferencedByUserVRF(EntityList<VirtualRouter> allVRFEntities, AddressableNetworkInterface intf) {
        if (Objects.nonNull(allVRFEntities)) {
            for (VirtualRouter vrf: allVRFEntities.getEntities()) {
                if ("Global".equalsIgnoreCase(vrf.getName())) {
                    // skip the Global VRF
                    continue;
                }
                Set<String> intfUuidsOfUserVRF = vrf.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
                if (intfUuidsOfUserVRF.contains(intf.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entity named "Global" in any letter case, or null, which skips the
     * interface filling.
     */
    private VirtualRouter filterGlobalVRF(Collection<VirtualRouter> entities) {
        for (VirtualRouter vrf: entities) {
            if ("Global".equalsIgnoreCase(vrf.getName())) {
                return vrf;
            }
        }
        return null;
    }

    /**
     * Determine if an interface is routable and can be presented in
     * global virtual router
     * @param intf the passed the network interface
     * @return boolean if this is a routable interface
     */
    private boolean isRoutableInterface(AddressableNetworkInterface intf){
        boolean isRouted = false;
        if (intf instanceof InterfaceBase) {
            // Only ROUTED mode counts; types that are neither interface kind stay false.
            isRouted = ((InterfaceBase)intf).getMode() == InterfaceModeType.ROUTED;
        } else if (intf instanceof BridgeGroupInterface) {
            return true;
        }
        return isRouted;
    }

}
