package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * This config analyzer is used to analyze the impact of NAT rule configuration on their interfaces which
 * are having two different VRFs associated. The interfaces that are part of NAT rules, two of them having 
 * different VRF impact traffic from being NAT'ed if their source and destination interface are changed.
 */
@Component
public class NatRuleBaseConfigAnalyzer implements ConfigAnalyzer
{

    /**
     * Gives the committed and deployed versions of each NAT rule changed since the last
     * deployment.
     */
    private final PendingChangesFetcher pendingChangesFetcher;
    
    private final ConfigurationEntityRepository configurationEntityRepository;
    
    private static final String INTERFACE_FILTER_KEY = "interfaceid";
    
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Autowired
    public NatRuleBaseConfigAnalyzer(PendingChangesFetcher deploymentRepository, ConfigurationEntityRepository configurationEntityRepository)
    {
        this.pendingChangesFetcher = deploymentRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Returns at most one warning; the first NAT rule whose interfaces span different VRFs ends
     * the scan.
     */
    @Override
    public List<ConfigIssueMessage> getMessages()
    {
        Stopwatch watch = Stopwatch.createStarted();
        RepositoryParam param = RepositoryParam.internal();
        // An empty filter list makes the fetch return every changed NatRuleBase without narrowing.
        param.setFilterCriterias(new ArrayList<>());
        List<String> entityTypesSimpleNames = new ArrayList<>();
        entityTypesSimpleNames.add(NatRuleBase.class.getSimpleName());

        List<List<String>> entityTypes = new ArrayList<>();
        entityTypes.add(entityTypesSimpleNames);

        Iterable<Map<String, ConfigEntity>> committedToDeployedList = pendingChangesFetcher
                        .fetchAllObjectsModifiedSinceLastDeployment(entityTypes, null, null, param, null);
        
        watch.stop();
        LOGGER.info("Retrieving committedToDeployedList took "+watch.elapsed(TimeUnit.MILLISECONDS)+" milli seconds");

        for (Map<String, ConfigEntity> committedToDeployed : committedToDeployedList) 
        {
            // The committed version is never null-checked here, so every entry is assumed to carry
            // one; the deployed version is null for a rule that was never deployed.
            NatRuleBase committedEntity = (NatRuleBase) committedToDeployed.get("committed");
            NatRuleBase deployedEntity = (NatRuleBase) committedToDeployed.get("deployed");        
            
            if (isNatRuleOperatingBetweenDifferentVRFToBeNotified(committedEntity, deployedEntity)) 
            {
                ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
                configIssueMessage.setConfigResolution(ConfigResolution.NAT);
                configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
                configIssueMessage
                            .setDescription(new MessageData("VAL.natRuleImpactWithVRFConfig", new String[] {}).getMessage());
                // One warning is enough for the whole rule base, so no further rules are checked.
                return Lists.newArrayList(configIssueMessage);
            }
        }
        return Collections.emptyList();
    }

    
    // Returns the VRFs associated with the given interface, falling back to the global VRF
    private EntityList<VirtualRouter> getVirtualRouterByInterfaceId(final String intfUUID) {
        // The filter key and ":" separator select VirtualRouters whose interfaces include this
        // uuid.
        FilterCriteria filterCriteria = new FilterCriteria(INTERFACE_FILTER_KEY, intfUUID, ":");
        List<FilterCriteria> filterCriteriaList = new ArrayList<>();
        filterCriteriaList.add(filterCriteria);

        RepositoryParam param = new RepositoryParam();
        param.setFilterCriterias(filterCriteriaList);

        EntityList<VirtualRouter> vrfEntityList = configurationEntityRepository.getAll(VirtualRouter.class, param);
        
        // An interface with no explicit VRF is treated as belonging to the fixed VRF uuid below,
        // so the VRF comparison never sees an empty list.
        if( Objects.isNull(vrfEntityList) || vrfEntityList.getEntities().isEmpty() ) 
        {
            // if no VRF associated to IF, then add global VRF.
            param.setFilterCriterias(new ArrayList<>());
            // The filter list is cleared first, so the interface filter does not narrow this
            // lookup by uuid.
            VirtualRouter vrfObject = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", param);
            
            List<VirtualRouter> vrfList = new ArrayList<>();
            vrfList.add(vrfObject);
            vrfEntityList = new EntityList<>();
            // The count is set by hand to match the one-entry list built here.
            vrfEntityList.setCount(1L);
            vrfEntityList.setEntities(vrfList);
        }
        return vrfEntityList;
    }
    
    
    // If any of source or destination interface of two NAT rules (committed and deployment NAT rule object) having different source and destination interface 
    //  such that the VRF associated to either source or destination are different, then WARNING should be raised. 
    private boolean isNatRuleOperatingBetweenDifferentVRFToBeNotified(NatRuleBase committedEntity, NatRuleBase deployedEntity)
    {
        // Only the committed rule's interfaces are checked against VRFs; the deployed rule is used
        // only to see whether they changed.
        InterfaceBase sourceInterfaceOfDeployingNatRule = committedEntity.getSourceInterface();
        InterfaceBase destinationInterfaceOfDeployingNatRule = committedEntity.getDestinationInterface();
        
        if (Objects.isNull(sourceInterfaceOfDeployingNatRule) || Objects.isNull(destinationInterfaceOfDeployingNatRule)) 
        {
            // these interfaces can not be null for raising warning on NAT rule
            return false;
        }
        
        // When both rule versions use the same source and destination interface uuids, nothing
        // moved and no warning is due. A never-deployed rule skips this test, so a new rule is
        // always checked against VRFs.
        if (!Objects.isNull(deployedEntity))
        {
            // this means if the source and destination of committed NAT rule is not the source and destination of deployed NAT rule then we prefer to notify
            InterfaceBase sourceInterfaceOfDeployedNatRule = deployedEntity.getSourceInterface();
            InterfaceBase destinationInterfaceOfDeployedNatRule = deployedEntity.getDestinationInterface();
            if( StringUtils.equals(sourceInterfaceOfDeployingNatRule.getUuid(), Objects.isNull(sourceInterfaceOfDeployedNatRule) ? null : sourceInterfaceOfDeployedNatRule.getUuid()) &&
                    StringUtils.equals(destinationInterfaceOfDeployingNatRule.getUuid(), Objects.isNull(destinationInterfaceOfDeployedNatRule) ? null : destinationInterfaceOfDeployedNatRule.getUuid())
                    )
            {
                // the NAT rule interfaces have not changed, so no warning is raised
                return false;
            }
        }
        
        if (Objects.nonNull(deployedEntity))
        {
            // This assumes a committed rule that has a deployed version always has a predecessor.
            ActionType actionType = committedEntity.getPredecessor().getAction();
            
            if (ActionType.DEL.equals(actionType)) 
            {
                // since the NAT rule is going to be deleted from policy, the interface were part of NAT rule can change, but
                // deleting and adding the interface with different VRF does not need a notification
                return false;
            }
        }
        
        // Each call runs its own repository query, so every rule reaching this point costs two VRF
        // lookups.
        EntityList<VirtualRouter> srcVRFEntityList = getVirtualRouterByInterfaceId(sourceInterfaceOfDeployingNatRule.getUuid());
        EntityList<VirtualRouter> dstVRFEntityList = getVirtualRouterByInterfaceId(destinationInterfaceOfDeployingNatRule.getUuid());

        if (Objects.isNull(srcVRFEntityList) || Objects.isNull(dstVRFEntityList)) 
        {
            // these VRFs can not be null for raising warning on NAT rule
            return false;
        }
        // Returns true as soon as any pair of source and destination VRFs differs; with one VRF
        // each, this is a plain uuid comparison.
        for (VirtualRouter srcVRF : srcVRFEntityList.getEntities()) {
            for (VirtualRouter dstVRF : dstVRFEntityList.getEntities()) {
                if (!srcVRF.getUuid().equals(dstVRF.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }
}
