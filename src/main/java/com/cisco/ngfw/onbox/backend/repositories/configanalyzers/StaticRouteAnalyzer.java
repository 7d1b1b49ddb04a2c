/*
 * Reports a configuration issue when static routes in one fixed container use the same gateway
 * value through more than one interface. Routes are grouped by gateway value into sets of
 * interface UUIDs. Every gateway reaching two or more distinct interfaces adds its interface count
 * to a total. A non-zero total yields a single error message carrying that count and pointing to
 * static route resolution; otherwise the list is empty.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class StaticRouteAnalyzer implements ConfigAnalyzer
{
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ContainerEntityRepository containerEntityRepository;

    public StaticRouteAnalyzer(ConfigurationEntityRepository configurationEntityRepository,
            ContainerEntityRepository containerEntityRepository)
    {
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    @Override
    public List<ConfigIssueMessage> getMessages()
    {
        // Internal repository access; the container is looked up by a fixed UUID rather than by
        // name.
        RepositoryParam<?> param = RepositoryParam.internal();
        StaticRouteEntryContainer container =
                this.configurationEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class,
                        "a47ce00b-fe55-11e4-8e99-2742f8625c8f", param);
        Map<String, Set<String>> gatewayInterfaces = new HashMap<>();
        Collection<StaticRouteEntry> entries =
                this.containerEntityRepository.getContainedObjects(container, -1l, -1l, param);
        for (StaticRouteEntry entry : entries)
        {
            String interfaceId = entry.getIface().getUuid();
            String gatewayValue = entry.getGateway().getValue();
            // The sets drop repeated interfaces, so two routes with the same gateway and the same
            // interface count as one.
            if (gatewayInterfaces.containsKey(gatewayValue))
            {
                gatewayInterfaces.get(gatewayValue).add(interfaceId);
            }
            else
            {
                gatewayInterfaces.put(gatewayValue, Sets.newHashSet(interfaceId));
            }
        }
        int numIssues = 0;
        for (Map.Entry<String, Set<String>> entry : gatewayInterfaces.entrySet())
        {
            // Example: gateway G used by interfaces A, B and C, and gateway H used only by A, give
            // sets of size 3 and 1, so numIssues is 3.
            if (entry.getValue().size() > 1)
            {
                numIssues += entry.getValue().size();
            }
        }
        if (numIssues == 0)
        {
            return Collections.emptyList();
        }
        ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
        configIssueMessage.setErrorType(ConfigIssueMessageType.ERROR);
        configIssueMessage.setDescription(new MessageData("VAL.staticRouteDupGatewayForDiffInterfacesConfigCheck",
                new String[] { String.valueOf(numIssues) }).getMessage());
        configIssueMessage.setConfigResolution(ConfigResolution.STATIC_ROUTE);
        // Exactly one message is returned however many gateways are shared; the count is the only
        // detail it carries.
        return Collections.singletonList(configIssueMessage);
    }

}
