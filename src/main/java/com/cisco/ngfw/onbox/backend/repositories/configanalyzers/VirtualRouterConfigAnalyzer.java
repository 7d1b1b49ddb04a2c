/*
 * Warns about pending virtual-router changes that move interfaces between routers. getMessages
 * pulls every virtual router changed since the last deployment as committed/deployed pairs and
 * passes each pair to getInterfacesImpactingTraffic, which works out the set of interfaces whose
 * router membership changes. For the first pair with a non-empty set, isReferencedByNat checks
 * each of those interfaces against NAT rules. The result is at most one warning: a NAT-specific
 * one if any moved interface is used by a NAT rule with both interfaces set, otherwise a generic
 * traffic-impact one.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * This config analyzer is used to analyze the impact of Virtual Router configuration on their associated interfaces.
 * If one or more interfaces are associated with newly added implicit VRF, then delta analysis will provide lists those interfaces
 *  and impact of NAT rules using this interface when VRF is removed from interface(s) 
 */
@Component
public class VirtualRouterConfigAnalyzer implements ConfigAnalyzer
{
    /**
     * Supplies the committed/deployed pairs of changed virtual routers; set once by the
     * constructor.
     */
    private final PendingChangesFetcher pendingChangesFetcher;

    /**
     * Used only by isReferencedByNat to find NAT rules that point at an interface.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public VirtualRouterConfigAnalyzer(PendingChangesFetcher deploymentRepository,
                    ConfigurationEntityRepository configurationEntityRepository)
    {
        this.pendingChangesFetcher = deploymentRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /* Involved in checking
     * 1. ADD/DEL/MODIFY of interface associations with VRF.
     * 2. VRF deployed.
     * 3. VRF committed.
     */
    public List<ConfigIssueMessage> getMessages()
    {
        RepositoryParam param = RepositoryParam.internal();
        param.setFilterCriterias(new ArrayList<>());
        List<String> entityTypesSimpleNames = new ArrayList<>();
        entityTypesSimpleNames.add(VirtualRouter.class.getSimpleName());

        // The fetcher takes a nested list of type names; here there is a single group holding only
        // the VirtualRouter simple name.
        List<List<String>> entityTypes = new ArrayList<>();
        entityTypes.add(entityTypesSimpleNames);

        Iterable<Map<String, ConfigEntity>> committedToDeployedList = pendingChangesFetcher
                        .fetchAllObjectsModifiedSinceLastDeployment(entityTypes, null, null, param, null);

        for (Map<String, ConfigEntity> committedToDeployed : committedToDeployedList)
        {
            // For a router that has never been deployed, the "deployed" entry is null, and
            // getInterfacesImpactingTraffic handles that case. The "committed" entry is
            // dereferenced there without a check.
            VirtualRouter deployedEntity = (VirtualRouter) committedToDeployed.get("deployed");
            VirtualRouter committedEntity = (VirtualRouter) committedToDeployed.get("committed");
            SortedSet<AddressableNetworkInterface> interfacesImpactingTraffic = getInterfacesImpactingTraffic(committedEntity, deployedEntity);
            // Pairs whose interface membership is unchanged yield an empty set and are skipped, so
            // a rename-only change raises nothing.
            if (CollectionUtils.isNotEmpty(interfacesImpactingTraffic))
            {
                ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
                for (AddressableNetworkInterface intf : interfacesImpactingTraffic)
                {
                    // Returns on the first interface used by NAT, so the NAT warning replaces the
                    // generic one rather than joining it.
                    if (isReferencedByNat(intf))
                    {
                        final ConfigIssueMessage natconfigIssueMessage = new ConfigIssueMessage();
                        natconfigIssueMessage.setConfigResolution(ConfigResolution.VIRTUAL_ROUTER);
                        natconfigIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
                        natconfigIssueMessage
                                        .setDescription(new MessageData("VAL.natRuleImpactWithInterfaceChangingVRFConfig", new String[]
                                        { }).getMessage());
                        return Lists.newArrayList(natconfigIssueMessage);
                    }
                }

                // Reached only when no moved interface is referenced by NAT; the first pair with a
                // non-empty set decides the whole result.
                configIssueMessage.setConfigResolution(ConfigResolution.VIRTUAL_ROUTER);
                configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
                configIssueMessage.setDescription(
                        new MessageData("VAL.interfaceTrafficImpactWithConfig", new String[]
                        { }).getMessage());
                return Lists.newArrayList(configIssueMessage);
            }
        }
        return Collections.emptyList();
    }

    private SortedSet<AddressableNetworkInterface> getInterfacesImpactingTraffic(VirtualRouter committedEntity,
                    VirtualRouter deployedEntity)
    {
        // A TreeSet without a comparator orders and de-duplicates the interfaces by their natural
        // ordering (compareTo).
        final SortedSet<AddressableNetworkInterface> intfsMoving = new TreeSet<>();
        final SortedSet<AddressableNetworkInterface> associatedInterfacesWithDeployingVRF = committedEntity.getInterfaces();

        // Case for a newly added router: every committed interface is moving onto it.
        if (Objects.isNull(deployedEntity) && CollectionUtils.isNotEmpty(associatedInterfacesWithDeployingVRF))
        {
            intfsMoving.addAll(associatedInterfacesWithDeployingVRF);
        }
        else if (!Objects.isNull(deployedEntity))
        {
            // The predecessor's action is read only when a deployed version exists, so it tells
            // whether this pending change deletes the router.
            ActionType actionType = committedEntity.getPredecessor().getAction();
            final SortedSet<AddressableNetworkInterface> associatedInterfacesWithDeployedVRF = deployedEntity.getInterfaces();

            if (CollectionUtils.isNotEmpty(associatedInterfacesWithDeployedVRF))
            {
                if (ActionType.DEL.equals(actionType))
                {
                    // A deleted router releases all of its deployed interfaces, whatever the
                    // committed version lists.
                    intfsMoving.addAll(associatedInterfacesWithDeployedVRF);
                    return intfsMoving;
                }

                if (CollectionUtils.isNotEmpty(associatedInterfacesWithDeployingVRF))
                {
                    // Builds the symmetric difference. For example, deployed {A,B} and committed
                    // {B,C} give the union {A,B,C}; removing B, which appears in both, leaves
                    // {A,C}.
                    intfsMoving.addAll(associatedInterfacesWithDeployedVRF);
                    intfsMoving.addAll(associatedInterfacesWithDeployingVRF);

                    for (AddressableNetworkInterface intf : associatedInterfacesWithDeployedVRF)
                    {
                        if (associatedInterfacesWithDeployingVRF.contains(intf))
                        {
                            intfsMoving.remove(intf);
                        }
                    }
                }
                else
                {
                    // All interfaces were removed from the router, so every deployed one is
                    // moving.
                    intfsMoving.addAll(associatedInterfacesWithDeployedVRF);
                }
            }
            else if (CollectionUtils.isNotEmpty(associatedInterfacesWithDeployingVRF))
            {
                // The deployed router had no interfaces, so every committed one is newly attached.
                intfsMoving.addAll(associatedInterfacesWithDeployingVRF);
            }
        }
        return intfsMoving;
    }

    private boolean isReferencedByNat(AddressableNetworkInterface intf)
    {
        List<Class<? extends ConfigEntity>> incomingEntityClassList = Collections.singletonList(NatRuleBase.class);
        // Follows one reference level, run as "system-user".
        RepositoryParam param = new RepositoryParam().userName("system-user").numRefLevels(1);

        // Looks up by graph node id rather than uuid.
        List<Long> rootNodeIds = Collections.singletonList(intf.getNodeId());

        Collection<ConfigEntity> refSourceEntities = configurationEntityRepository
                        .getIncomingConfigEntities(AddressableNetworkInterface.class, rootNodeIds, incomingEntityClassList, param);

        if (Objects.isNull(refSourceEntities))
        {
            return false;
        }

        for (ConfigEntity config : refSourceEntities)
        {
            // The cast relies on the incoming-class list above containing only NatRuleBase.
            InterfaceBase sourceInterface = ((NatRuleBase) config).getSourceInterface();
            InterfaceBase destinationInterface = ((NatRuleBase) config).getDestinationInterface();
            // Only a rule with both source and destination interfaces set counts. A rule with one
            // side unset is skipped, matching how NatRuleBaseConfigAnalyzer ignores such rules.
            if (Objects.nonNull(sourceInterface) && Objects.nonNull(destinationInterface))
            {
                return true;
            }
        }
        return false;
    }
}
