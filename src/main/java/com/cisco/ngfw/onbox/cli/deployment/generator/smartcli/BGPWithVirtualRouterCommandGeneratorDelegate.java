/*
 * Builds the BGP address-family header line, or its negation, for a BGP entity, adding a vrf
 * clause named after its virtual router. The router is looked up in the current configuration
 * first and then in the deployed one, so a router present only in the deployed configuration is
 * still named. The global virtual router UUID gets the bare header.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.Optional;

public class BGPWithVirtualRouterCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {
    
    private static final String NEGATE_BGP_COMMAND = "no address-family ipv4 unicast";
    private static final String BGP_COMMAND = "address-family ipv4 unicast";
    private static final String VRF_COMMAND = " vrf ";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateBGPAddressFamilyCommand(context, new StringBuilder(BGP_COMMAND));
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateBGPAddressFamilyCommand(context, new StringBuilder(NEGATE_BGP_COMMAND));
    }

    private String generateBGPAddressFamilyCommand(SmartCliDeltaGenContext context, StringBuilder cliCommand) {
        BGP entity = context.getEntityAsType(BGP.class);
        String vrfId  = entity.getVrfId();
        RepositoryParam param = context.getDeltaGenContext().getParam();
        // Both lookups run before the global check, because orElse evaluates its argument eagerly,
        // and their result is unused on the global branch.
        VirtualRouter vrfObj = Optional.ofNullable(context.getDeltaGenContext().
                getConfigurationEntityRepository().
                getObjectByUuid(VirtualRouter.class, vrfId, param)).
            orElse(context.getDeltaGenContext().getConfigurationEntityRepository().
                    getDeployedObjectByUuid(VirtualRouter.class, vrfId, param));
        // global virtual router gets no vrf suffix
        if ("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(vrfId)) {
            return cliCommand.toString();
        }
        // Example for router "blue": "address-family ipv4 unicast vrf blue", or "no address-family
        // ipv4 unicast vrf blue" when negated; VRF_COMMAND supplies the surrounding spaces. If
        // neither lookup finds the router, the header has no vrf clause.
        return vrfObj != null ? cliCommand.append(VRF_COMMAND).append(vrfObj.getName()).toString() : cliCommand.toString();
    }
}
