/*
 * Serves virtual router (VRF) lookups and deletion on top of the configuration repository. getAll
 * and getEntity read through ConfigurationEntityRepository and, for a router named "Global",
 * replace its interface set with only its named, non tunnel interfaces by way of
 * getNamedInterfacesInVRF. When filter criteria are given, getAll answers interface and name
 * filters by looking up the Global router by its fixed uuid and returning it alone on a match.
 * delete removes the router's static routes and their container, then the OSPF, OSPF interface
 * settings and BGP objects whose vrfId matches, and the router last, passing the same ServiceParam
 * to every call.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.VirtualRouterRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gets virtual router list and handles virtual router related operations (Add/Edit/Delete).
 *
 */
@Component
public class VirtualRouterServiceImpl implements VirtualRouterService {

    /**
     * Generic store used for the list query, the uuid lookups and every delete in this class.
     */
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Supplies the static route entries of a router during delete.
     */
    private VirtualRouterRepository virtualRouterRepository;
    /**
     * Deletes each static route entry out of its container during delete.
     */
    private ContainerEntityService containerEntityService;

    /**
     * Filter keys that getAll looks for among the caller's criteria; any other key is ignored by
     * the in-memory step.
     */
    private static final String INTERFACE_FILTER = "interfaceId";
    private static final String VRF_NAME_FILTER = "name";

    /**
     * Constructor.
     *
     * @param configurationEntityRepository configuration entity repository
     * @param virtualRouterRepository virtual router repository
     * @param containerEntityService container entity service
     */
    @Autowired
    public VirtualRouterServiceImpl(ConfigurationEntityRepository configurationEntityRepository,
                                    VirtualRouterRepository virtualRouterRepository,
                                    ContainerEntityService containerEntityService) {

        this.configurationEntityRepository = configurationEntityRepository;
        this.virtualRouterRepository = virtualRouterRepository;
        this.containerEntityService = containerEntityService;
    }

    @Override
    @Transactional(readOnly = true)
    public EntityList<VirtualRouter> getAll(final Collection<String> sortBy, final Long skip, final Long limit,
                                            final ServiceParam param) throws NGFWApplicationException {

        // Keys with no matching criterion leave these null; findAny picks one criterion if several
        // share a key.
        FilterCriteria filterOnInterface;
        FilterCriteria filterOnName;
        boolean isNameSearchForGlobalVRF = false;

        List<FilterCriteria> filterCriteria = param.getFilterCriterias();
        // The repository query runs with the caller's filters still set, so entityList is the
        // filtered result that is returned when neither Global rule below matches.
        EntityList<VirtualRouter> entityList = configurationEntityRepository.getAll(VirtualRouter.class, sortBy, skip,
                limit, param);

        /**
         * In case of filter criteria existing with sort-by or filter-by parameters we apply the below logic for
         * in-memory filtering on Global VR object
         */
        if (filterCriteria != null && !filterCriteria.isEmpty()) {
            filterOnInterface = filterCriteria.stream()
                    .filter(criteria -> INTERFACE_FILTER.equals(criteria.getKey()))
                    .findAny()
                    .orElse(null);

            filterOnName = filterCriteria.stream()
                    .filter(criteria -> VRF_NAME_FILTER.equals(criteria.getKey()))
                    .findAny()
                    .orElse(null);

            if (filterOnName != null) {
                // Only an exact, case-sensitive value of "Global" counts as a name search for the
                // Global router.
                isNameSearchForGlobalVRF = "Global".equals(filterOnName.getValue());
            }

            // Clears the filters on the caller's param so the uuid lookup below is not narrowed by
            // them; the caller's param keeps this empty list after the call returns.
            param.setFilterCriterias(new ArrayList<>());

            // Only Global VRF object can be added here
            VirtualRouter globalVRF = getEntity("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", param);
            // Any filtered request fails when the Global router cannot be loaded, even one that
            // does not name it.
            if (globalVRF == null) {
                ApplicationException applicationException = new ApplicationException("Unable to find Global VRF");
                throw new NGFWApplicationException(applicationException);
            }

            // A name filter of "Global" with no interface filter returns the Global router alone,
            // with count 1.
            if (isNameSearchForGlobalVRF && filterOnInterface == null) {
                entityList.setEntities(Collections.singletonList(globalVRF));
                entityList.setCount(1L);
                return entityList;
            } else if (filterOnInterface != null && (filterOnName == null || isNameSearchForGlobalVRF)) {
                // These are already pruned by getEntity, so an unnamed or tunnel interface of
                // Global never produces a match here.
                SortedSet<AddressableNetworkInterface> allInterfacesOfGlobalVRF = globalVRF.getInterfaces();
                AddressableNetworkInterface matchingIntf =
                        allInterfacesOfGlobalVRF.stream().filter(intf -> filterOnInterface.getValue().equals(intf.getUuid()))
                        .findAny().orElse(null);

                if (matchingIntf != null) {
                    entityList.setEntities(Collections.singletonList(globalVRF));
                    entityList.setCount(1L);
                    return entityList;
                }
            }
        } else {
            // Without filters, every router named "Global" in the page gets its interfaces pruned
            // in place.
            entityList.getEntities().forEach(entity -> {
                if ("Global".equals(entity.getName())) {
                    entity.setInterfaces(getNamedInterfacesInVRF(entity));
                }
            });
        }

        return entityList;
    }

    @Override
    @Transactional(readOnly = true)
    public VirtualRouter getEntity(final String vrfId, final ServiceParam param) throws NGFWApplicationException {

        final VirtualRouter vrfObject = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, vrfId, param);

        // Only a router named "Global" has its interfaces pruned; other routers and a null result
        // come back as the repository gave them.
        if (Objects.nonNull(vrfObject) && "Global".equals(vrfObject.getName())) {
            vrfObject.setInterfaces(getNamedInterfacesInVRF(vrfObject));
        }

        return vrfObject;
    }

    /**
     * Runs under a write lock with a 60000 ms timeout, inside one transaction, with auditing.
     */
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    public VirtualRouter delete(@NotNull Class<VirtualRouter> entityClass, @NotNull String uuidToDelete,
                                @NotNull ServiceParam param) throws NGFWApplicationException {

        final VirtualRouter virtualRouter =
            configurationEntityRepository.getObjectByUuid(VirtualRouter.class, uuidToDelete,
                                                                              param);
        // Handles deleting VRF & the dependent objects
        String staticRouteContainerUUID = virtualRouter.getStaticRouteContainerUuid();
        // Sets the container uuid on param before the static route lookup; every later call in
        // this method receives param with this entry.
        param.putCustomParam("containerUuid", staticRouteContainerUUID);
        List<StaticRouteEntry> staticRouteEntries = virtualRouterRepository.getAllStaticRoutes(virtualRouter, param);

        // Contained entries are removed one at a time before their container is deleted; entries
        // with a null uuid are skipped.
        if (!staticRouteEntries.isEmpty()) {

            Iterable<String> staticRouteIds =
                staticRouteEntries.stream().map(sr -> sr.getUuid()).collect(Collectors.toList());

            for (String uuid: staticRouteIds) {

                if (null != uuid) {
                    containerEntityService.deleteContained(StaticRouteEntry.class, staticRouteContainerUUID, uuid, param);
                }
            }
        }

        configurationEntityRepository.delete(StaticRouteEntryContainer.class, staticRouteContainerUUID, param);

        // Deleting OSPFs tied to VRF
        EntityList<OSPF> ospfEntries = configurationEntityRepository.getAll(OSPF.class, param);

        // Scans all OSPF objects and deletes only those whose vrfId equals the router's uuid; the
        // two loops below do the same for OSPF interface settings and BGP.
        if (ospfEntries.getCount() > 0) {
            Iterable<String> ospfIds =
                    ospfEntries.getEntities().stream().filter(i -> i.getVrfId().equals(uuidToDelete)).map(o -> o.getUuid()).collect(Collectors.toList());

            ospfIds.forEach(uuid -> {
                OSPF ospf = configurationEntityRepository.delete(OSPF.class, uuid, param);
            });
        }

        // Deleting OSPF InterfaceSettings tied to VRF
        EntityList<OSPFInterfaceSettings> ospfInterfaceEntries = configurationEntityRepository.getAll(OSPFInterfaceSettings.class, param);

        if (ospfInterfaceEntries.getCount() > 0) {
            Iterable<String> ospfIds =
                    ospfInterfaceEntries.getEntities().stream().filter(i -> i.getVrfId().equals(uuidToDelete)).map(o -> o.getUuid()).collect(Collectors.toList());

            ospfIds.forEach(uuid -> {
                OSPFInterfaceSettings settings = configurationEntityRepository.delete(OSPFInterfaceSettings.class, uuid, param);
            });
        }

        // Deleting BGPs tied to VRF
        EntityList<BGP> bgpEntries = configurationEntityRepository.getAll(BGP.class, param);

        if (bgpEntries.getCount() > 0) {
            Iterable<String> bgpIds =
                    bgpEntries.getEntities().stream().filter(i -> i.getVrfId().equals(uuidToDelete)).map(o -> o.getUuid()).collect(Collectors.toList());

            bgpIds.forEach(uuid -> {
                BGP bgp= configurationEntityRepository.delete(BGP.class, uuid, param);
            });
        }

        // The router itself is deleted last, after its dependents, and the deleted object is
        // returned.
        return configurationEntityRepository.delete(VirtualRouter.class, uuidToDelete, param);
    }

    /**
     * Gets the interfaces of a VRF object; for the Global VRF only the named,
     * non virtual tunnel interfaces are kept.
     *
     * @param vrfObject  virtual router domain object
     * @return list of sorted AddressableNetworkInterface
     */
    private SortedSet<AddressableNetworkInterface> getNamedInterfacesInVRF(VirtualRouter vrfObject) {

        // The TreeSet keeps the kept interfaces in their natural order.
        SortedSet<AddressableNetworkInterface> globalVRFIntfs = new TreeSet<>();
        if (vrfObject != null && "Global".equals(vrfObject.getName())) {
            // Drops tunnel interfaces and interfaces with a blank name; for example {outside,
            // unnamed, a tunnel} leaves {outside}.
            vrfObject.getInterfaces().stream()
                    .filter(intf -> !(intf instanceof VirtualTunnelInterface) && StringUtils.isNotBlank(intf.getName()))
                    .forEach(globalVRFIntfs::add);
            return globalVRFIntfs;
        }

        // For a router not named "Global" the router's own set is returned unchanged, not a copy.
        return vrfObject.getInterfaces();
    }
}
