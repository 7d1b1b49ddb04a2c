/*
 * Decides whether an ether channel change forces a full deployment. A created ether channel is
 * compared with each ether channel the repository returns as deleted. It needs a full deployment
 * if it shares the ether channel ID or any member hardware name with one of them. An updated ether
 * channel needs one when its set of member hardware names differs from the deployed one. Deletions
 * and child updates never do.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Requests a full deployment when a created ether channel reuses the ether channel ID or any member interface
 * of a deleted ether channel, or when an updated ether channel changes its member interfaces.
 */
@Component
public class EtherChannelInterfaceFullCliDeploymentInspector
        implements FullCliDeploymentInspector<EtherChannelInterface> {

    /**
     * Repository options for the deleted-object lookup, built once per instance; the member
     * interfaces of each returned ether channel are read from these results.
     */
    private final RepositoryParam param = new RepositoryParam().numRefLevels(1)
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    private ConfigurationEntityRepository configRepository;

    @Autowired
    public EtherChannelInterfaceFullCliDeploymentInspector(ConfigurationEntityRepository configurationRepository) {
        this.configRepository = configurationRepository;
    }

    @Override
    public boolean createdEntityNeedsFullDeployment(EtherChannelInterface committedEntity, DeltaGenContext context) {
        return checkIfReusedSpecificDataOfDeletedInterface(committedEntity);
    }

    @Override
    public boolean updatedEntityNeedsFullDeployment(EtherChannelInterface committedEntity,
            EtherChannelInterface predecessorEntity,
            DeltaGenContext context) {
        // Comparing sets ignores order and duplicates. Members A,B against B,A give equal sets and
        // no full deployment, while A,B against A,C give true, as does adding or removing a
        // member.
        Set<String> deployingMemberInterfaces = new HashSet<>();
        Set<String> deployedMemberInterfaces = new HashSet<>();
        for (InterfaceBase deployingMember : committedEntity.getMemberInterfaces()) {
            deployingMemberInterfaces.add(deployingMember.getHardwareName());
        }
        for (InterfaceBase deployedMember : predecessorEntity.getMemberInterfaces()) {
            deployedMemberInterfaces.add(deployedMember.getHardwareName());
        }

        // return true if incoming member interfaces and deployed member interfaces are not equal.
        return !deployingMemberInterfaces.equals(deployedMemberInterfaces);
    }

    @Override
    public boolean deletedEntityNeedsFullDeployment(EtherChannelInterface deployedEntity, DeltaGenContext context) {
        return false;
    }

    public <V extends ConfigEntity> boolean needsInspectOnChildUpdate(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V deployedChild, DeltaGenContext context) {
        // This has been configured to avoid inspection on children entity changes of a ether channel interface.
        return false;
    }

    /**
     * Scans the deleted ether channels in order and returns true at the first one that shares the
     * ID or a member; an empty deleted list yields false. The committed members' names are
     * collected once before the loop and reused for every comparison.
     */
    private boolean checkIfReusedSpecificDataOfDeletedInterface(EtherChannelInterface committedEntity) {
        Set<String> usedInterfaces = getMembersHardwareNames(committedEntity);
        List<EtherChannelInterface> deletedECs = configRepository.getAllDeletedObjects(EtherChannelInterface.class,
                param);
        for (EtherChannelInterface deletedEC : deletedECs) {
            boolean hasReusedEtherChannelId = checkIfUsedCommonEtherChannelId(committedEntity, deletedEC);
            if (hasReusedEtherChannelId) {
                return true;
            }
            boolean hasReusedInterface = checkIfUsedAnyCommonMember(usedInterfaces, deletedEC);
            if (hasReusedInterface) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the two IDs with equals, so IDs count as reused when their values are equal, even
     * if they are different objects.
     */
    private boolean checkIfUsedCommonEtherChannelId(EtherChannelInterface ec0, EtherChannelInterface ec1) {
        return ec0.getEtherChannelID().equals(ec1.getEtherChannelID());
    }

    /**
     * Collections.disjoint is true when no name is shared, so its negation is true as soon as one
     * hardware name appears in both sets.
     */
    private boolean checkIfUsedAnyCommonMember(Set<String> usedHardwareNames, EtherChannelInterface otherEC) {
        Set<String> usedInterfacesByOtherEC = getMembersHardwareNames(otherEC);
        return !Collections.disjoint(usedHardwareNames, usedInterfacesByOtherEC);
    }

    /**
     * Members are keyed by hardware name, so two member objects with the same hardware name count
     * once.
     */
    private Set<String> getMembersHardwareNames(EtherChannelInterface container) {
        Set<String> hardwareNames = new HashSet<>();
        container.getMemberInterfaces().forEach(member -> hardwareNames.add(member.getHardwareName()));
        return hardwareNames;
    }
}
