/*
 * Once every imported entity passes validation, re-saves the committed routing objects that belong
 * to each committed user VRF, meaning any VRF not named Global. It loads all VRFs, BGP objects and
 * OSPF objects once. It drops uncommitted ones and those tied to the fixed default VRF id. Then,
 * for each user VRF, it updates every committed static route in that VRF's container and the first
 * matching BGP and OSPF object. All reads and writes use an internal repository parameter, and the
 * other import hooks do nothing.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Only proxyMode is set, so the bean keeps Spring's default singleton scope and is injected
 * through a class-based proxy.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class VirtualRouterCfgImportGlobalHandler implements CfgImportGlobalHandler {

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ContainerEntityRepository containerEntityRepository;

    @Autowired
    public VirtualRouterCfgImportGlobalHandler(ConfigurationEntityRepository configurationEntityRepository,
                                               ContainerEntityRepository containerEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    /**
     * No preparation is needed before import starts; this hook and the pre-validation one are
     * empty.
     */
    @Override
    public void beforeImportAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
    }

    @Override
    public void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    /**
     * Runs only after validation succeeds. Example: with committed VRFs Global and blue and a
     * pending VRF red, only blue's static routes, BGP and OSPF are updated.
     */
    @Override
    public void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        RepositoryParam repositoryParam = RepositoryParam.internal();
        // The name test ignores case, so a VRF named "GLOBAL" is also treated as the default and
        // skipped.
        final Predicate<VirtualRouter> isNonDefaultVRF =
                virtualRouter -> !"Global".equalsIgnoreCase(virtualRouter.getName());
        final Predicate<ConfigEntity> isCommittedEntity =
                entity -> ObjectState.COMMITTED == entity.getObjectState();
        // BGP and OSPF objects carrying the fixed default VRF id are excluded, leaving only those
        // that can be matched to a user VRF below.
        final Predicate<BGP> isBGPNotFromDefaultVRF =
                entity -> !"42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(entity.getVrfId());
        final Predicate<OSPF> isOSPFNotFromDefaultVRF =
                entity -> !"42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(entity.getVrfId());

        //get all committed user (non-default) virtual routers
        Collection<VirtualRouter>  allCommittedUserVRFEntities = configurationEntityRepository.getAllObjectsOfType(VirtualRouter.class, repositoryParam).stream()
                .filter(isNonDefaultVRF.and(isCommittedEntity))
                .collect(Collectors.toList());

        // Loaded once before the loop, so each VRF searches the same in-memory list instead of
        // querying the repository again.
        Collection<BGP> allCommittedUserVRFBGPEntities = configurationEntityRepository.getAllObjectsOfType(BGP.class, repositoryParam).stream()
                .filter(isBGPNotFromDefaultVRF.and(isCommittedEntity))
                .collect(Collectors.toList());

        Collection<OSPF> allCommittedUserVRFOSPFEntities = configurationEntityRepository.getAllObjectsOfType(OSPF.class, repositoryParam).stream()
                .filter(isOSPFNotFromDefaultVRF.and(isCommittedEntity))
                .collect(Collectors.toList());


        //Update respective objects of each user vrf
        for (VirtualRouter vrf : allCommittedUserVRFEntities) {

            //Update Static Routes
            String srContainerUUID = vrf.getStaticRouteContainerUuid();
            // The container is looked up by the uuid the VRF records, and its committed members
            // are then re-saved one by one.
            StaticRouteEntryContainer staticRouteContainer = containerEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class, srContainerUUID, repositoryParam);
            List<ConfigEntity> allStaticRoutesCommittedUnderVRF = containerEntityRepository.getContainedObjects(staticRouteContainer, -1L, -1L, repositoryParam)
                    .stream()
                    .filter(isCommittedEntity)
                    .collect(Collectors.toList());
            for (ConfigEntity srEntry : allStaticRoutesCommittedUnderVRF) {
                // The cast expects every object in a static route container to be a
                // StaticRouteEntry; any other type would throw ClassCastException.
                configurationEntityRepository.update(StaticRouteEntry.class, (StaticRouteEntry)srEntry, repositoryParam);
            }

            //update BGP
            BGP bgpEntity = allCommittedUserVRFBGPEntities.stream()
                    .filter(bgp -> vrf.getUuid().equals(bgp.getVrfId())
                    )
                    .findFirst()
                    .orElse(null);
            // findFirst means at most one BGP object per VRF is updated, even if several carry
            // that VRF's uuid; a VRF without BGP is skipped.
            if(Objects.nonNull(bgpEntity)) {
               configurationEntityRepository.update(BGP.class, bgpEntity, repositoryParam);
            }

            //update OSPF
            OSPF ospfEntity = allCommittedUserVRFOSPFEntities.stream()
                    .filter(ospf -> vrf.getUuid().equals(ospf.getVrfId())
                    )
                    .findFirst()
                    .orElse(null);
            // Same rule for OSPF: only the first committed object whose VRF id matches the VRF's
            // uuid is re-saved.
            if(Objects.nonNull(ospfEntity)) {
               configurationEntityRepository.update(OSPF.class, ospfEntity, repositoryParam);
            }
        }
    }

    /**
     * Nothing is undone or cleaned up when validation fails.
     */
    @Override
    public void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }
}
